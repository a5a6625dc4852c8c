/*
 * Mutable carrier for a web or app response: an int code, a string error code, a message with
 * optional detail, and a payload. Nothing is checked, and unset fields stay 0 or null.
 */
package cn.melvoza.model;

/**
 * web/app服务的返回结果
 */
public class WebResult {
    private int code;
    private String errCode;
    private String msg;
    private String msgDetail;
    /**
     * Typed as Object, so any payload fits.
     */
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgDetail() {
        return msgDetail;
    }

    public void setMsgDetail(String msgDetail) {
        this.msgDetail = msgDetail;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
