/*
 * One metric sample whose getters give the field names that are pushed. After construction only
 * endpoint can be set, and tags can only be extended through addTag.
 */
package cn.melvoza.monitor;

/**
 * 上报监控代理的一个指标,字段即push接口的格式
 */
public class MetricData {
    private String endpoint;
    private String metric;
    /**
     * Unix time in seconds, taken when the object is built rather than when it is sent.
     */
    private long timestamp = System.currentTimeMillis() / 1000;
    private int step = 60;
    private Number value;
    private String counterType = "GAUGE";
    private String tags;

    /**
     * @param tags 形如k=v,k=v,可为null
     */
    public MetricData(String metric, Number value, String tags) {
        this.metric = metric;
        this.value = value;
        this.tags = tags;
    }

    public void addTag(String key, String value) {
        String tag = key + "=" + value;
        // Starts the list when tags is null or empty and appends otherwise: tags "a=1" plus
        // addTag("b", "2") becomes "a=1,b=2".
        tags = (tags == null || tags.length() == 0) ? tag : tags + "," + tag;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getMetric() {
        return metric;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStep() {
        return step;
    }

    public Number getValue() {
        return value;
    }

    public String getCounterType() {
        return counterType;
    }

    public String getTags() {
        return tags;
    }
}
