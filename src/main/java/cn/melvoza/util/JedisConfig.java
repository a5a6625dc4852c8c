/*
 * Bean-style holder of redis connection settings, read and written through plain getters and
 * setters. Each field starts from the default shown. Nothing is checked, so an unknown mode or
 * missing servers is accepted as is.
 */
package cn.melvoza.util;

/**
 * redis连接配置<br>
 * mode:single时servers为host:port;sentinel时servers为逗号分隔的哨兵地址,mastername为主节点名<br>
 */
public class JedisConfig {
    /**
     * Defaults to single, so servers is the only setting needed for one node.
     */
    private String mode = "single";
    /**
     * No default; null until it is set.
     */
    private String servers;
    private String mastername;
    /**
     * Defaults: maxTotal 8, maxIdle 8, minIdle 0, and maxWaitMillis 10000, in milliseconds as the
     * name says.
     */
    private int maxTotal = 8;
    private int maxIdle = 8;
    private int minIdle = 0;
    private long maxWaitMillis = 10000;
    private int timeout = 2000;
    private String passwd;
    private int database = 0;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }

    public String getMastername() {
        return mastername;
    }

    public void setMastername(String mastername) {
        this.mastername = mastername;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public long getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public void setMaxWaitMillis(long maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }

    @Override
    public String toString() {
        // Lists every field except passwd, so logging the config does not print the password.
        return "JedisConfig{mode='" + mode + "', servers='" + servers + "', mastername='" + mastername +
                "', maxTotal=" + maxTotal + ", maxIdle=" + maxIdle + ", minIdle=" + minIdle +
                ", maxWaitMillis=" + maxWaitMillis + ", timeout=" + timeout + ", database=" + database + "}";
    }
}
