/*
 * Unchecked business exception that carries an optional error code, a detail message and a context
 * map that grows through addContext.
 */
package cn.melvoza.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务异常<br>
 * 带错误码、错误内容与详细信息,上下文信息可传给调用方<br>
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String errcode;
    private String detailMessage;
    private Map<String, Object> context = new HashMap<String, Object>();

    /**
     * errcode and detailMessage stay null with this constructor.
     */
    public BaseException(String message) {
        super(message);
    }

    public BaseException(String errcode, String message) {
        super(message);
        this.errcode = errcode;
    }

    public BaseException(String errcode, String message, String detailMessage) {
        this(errcode, message);
        this.detailMessage = detailMessage;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    /**
     * Returns this so calls chain, e.g. new BaseException("E1", "bad").addContext("id",
     * 7).addContext("step", "save"); a repeated key overwrites the earlier value.
     */
    public BaseException addContext(String key, Object value) {
        context.put(key, value);
        return this;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
