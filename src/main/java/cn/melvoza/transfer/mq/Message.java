/*
 * Serializable value object for one queued message: routing and tracing strings, a header map and
 * a raw byte body.
 */
package cn.melvoza.transfer.mq;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息:主题、来源应用、追踪ID、类型、消息头与消息体
 */
public class Message implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialised messages readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String topic;
    private String sourceApp;
    private String traceID;
    private String msgType;
    private String msgDetailType;
    /**
     * Created with the message, so addHeader never meets null; adding a name twice replaces the
     * earlier value.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private byte[] body;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgDetailType() {
        return msgDetailType;
    }

    public void setMsgDetailType(String msgDetailType) {
        this.msgDetailType = msgDetailType;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Returns the live map, so changes made through it change this message.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The array is stored as given, not copied, so later writes to it change the body.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }
}
