/*
 * Serializable envelope passed through the gateway. The routing fields service and method select
 * the handler, reqData carries inputs, respData carries outputs, and result, errCode and errMsg
 * report the outcome. A new instance reads invoker and accesskey from IConfig and gets a random
 * trace id. The copy constructor builds a response that keeps the caller's routing and trace
 * fields, which is how ModuleServiceImpl answers on failure. setPath, addReqData, setModule,
 * setService, setMethod and setResult return this, so calls can be chained.
 */
package cn.melvoza.model;

import cn.melvoza.util.IConfig;
import cn.melvoza.util.Result;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrafficParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String META_TRACE_TIME = "__meta_trace_time__";

    private Map<String, Object> metaData = new HashMap<String, Object>();
    private Map<String, Object> reqData = new HashMap<String, Object>(); // 业务参数传入对象
    private Map<String, Object> respData = new HashMap<String, Object>();// 业务结果返回对象
    /**
     * The no-arg constructor replaces this generated UUID with a fresh one, and the copy
     * constructor replaces it with the source's id.
     */
    private String traceId = UUID.randomUUID().toString();  //世系追踪ID
    private String invoker;      //  调用者ID;
    private String accesskey;    //accesskey
    private String invokerIp;    //  调用IP;
    /**
     * Set when the object is created and not copied by the copy constructor, so a response carries
     * its own creation time.
     */
    private long invokerTime = System.currentTimeMillis();   //  调用时间(毫秒时间戳);
    private String clientIp;     //  请求IP;
    private String invokeMode = "dubbo";// 调用模式;
    private String sign;         //  签名串;
    private String version = "1.0";  // 请求调用版本号1.0;
    private String module;       //  模块名称;
    private String moduleVersion = "1.0"; //  模块版本;默认1.0
    private String service;      //  服务名称; 既spring的bean的名称
    private String method;       //  方法名称; 参数类型为TrafficParam
    private String registry;    //注册中心信息

    /**
     * Starts at -1 to mark an unset result; ok() is true only when it equals Result.SUCCESS.
     */
    private int result = -1;     // 处理结果:0成功;1失败
    private String errCode;      // 错误码;如:IZEN000 系统错误;IZEN001服务不存在;IZEN002方法不存在
    private String errMsg;       //  错误内容

    /**
     * Each construction reads dubbo.invoker and dubbo.accesskey from IConfig.
     */
    public TrafficParam() {
        this.invoker = IConfig.getInstance().get("dubbo.invoker");
        this.accesskey = IConfig.getInstance().get("dubbo.accesskey");
        this.traceId = UUID.randomUUID().toString();
    }

    /**
     * Does not chain to the no-arg constructor. accesskey, sign, registry, reqData, respData,
     * result, errCode, errMsg and invokerTime keep their field defaults (empty maps, result -1)
     * instead of the source's values. A null source gives only those defaults plus a new trace id.
     */
    public TrafficParam(TrafficParam source) {
        //拷贝请求
        if (source != null) {
            this.invoker = source.getInvoker();
            this.invokerIp = source.getInvokerIp();
            this.clientIp = source.getClientIp();
            this.invokeMode = source.getInvokeMode();
            this.version = source.getVersion();
            this.service = source.getService();
            this.method = source.getMethod();
            this.module = source.getModule();
            this.moduleVersion = source.getModuleVersion();
            // The map reference is shared, not copied, so metadata added to a response also
            // appears on the request it came from.
            this.metaData = source.getMetaData();
            this.traceId = source.getTraceId();
        }
    }

    @Override
    public String toString() {
        // Includes every field except sign, and the debug logs in ApiGatewayProxy and
        // ModuleServiceImpl print this text.
        return "TrafficParam{" +
                "metaData=" + metaData +
                ", reqData=" + reqData +
                ", respData=" + respData +
                ", traceId='" + traceId + '\'' +
                ", invoker='" + invoker + '\'' +
                ", accesskey='" + accesskey + '\'' +
                ", invokerIp='" + invokerIp + '\'' +
                ", invokerTime=" + invokerTime +
                ", clientIp='" + clientIp + '\'' +
                ", invokeMode='" + invokeMode + '\'' +
                ", version='" + version + '\'' +
                ", module='" + module + '\'' +
                ", moduleVersion='" + moduleVersion + '\'' +
                ", service='" + service + '\'' +
                ", method='" + method + '\'' +
                ", registry='" + registry + '\'' +
                ", result=" + result +
                ", errCode='" + errCode + '\'' +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }

    /**
     * Sets module, service and method together. On the server, service is resolved as a Spring
     * bean name and method as a method that takes one TrafficParam.
     */
    public TrafficParam setPath(String module, String service, String method) {
        this.module = module;
        this.service = service;
        this.method = method;
        return this;
    }

    /**
     * Puts the value into reqData; a repeated name replaces the earlier value.
     */
    public TrafficParam addReqData(String name, Object value) {
        this.reqData.put(name, value);
        return this;
    }


    /**
     * 上游传过来的参数
     *
     * @return
     */
    public Map<String, Object> getReqData() {
        return reqData;
    }

    /**
     * Replaces the map reference; after a null is set here, addReqData and the typed getters throw
     * NullPointerException.
     */
    public void setReqData(Map<String, Object> reqData) {
        this.reqData = reqData;
    }

    /**
     * These typed getters cast without converting, so an Integer stored under the key makes this
     * one throw ClassCastException; a missing key returns null.
     */
    public String getReqDataString(String key) {
        return (String) this.reqData.get(key);
    }

    public Integer getReqDataInteger(String key) {
        return (Integer) this.reqData.get(key);
    }

    public Double getReqDataDouble(String key) {
        return (Double) this.reqData.get(key);
    }


    public Map<String, Object> getRespData() {
        return respData;
    }

    public void setRespData(Map<String, Object> respData) {
        this.respData = respData;
    }

    /**
     * This overload puts one entry into the existing respData map instead of replacing the map.
     */
    public void setRespData(String name, Object value) {
        this.respData.put(name, value);
    }


    public String getInvoker() {
        return invoker;
    }

    public void setInvoker(String invoker) {
        this.invoker = invoker;
    }

    public String getInvokerIp() {
        return invokerIp;
    }

    public void setInvokerIp(String invokerIp) {
        this.invokerIp = invokerIp;
    }

    public long getInvokerTime() {
        return invokerTime;
    }

    public void setInvokerTime(long invokerTime) {
        this.invokerTime = invokerTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getInvokeMode() {
        return invokeMode;
    }

    public void setInvokeMode(String invokeMode) {
        this.invokeMode = invokeMode;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModule() {
        return module;
    }

    public TrafficParam setModule(String module) {
        this.module = module;
        return this;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public String getService() {
        return service;
    }

    public TrafficParam setService(String service) {
        this.service = service;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public TrafficParam setMethod(String method) {
        this.method = method;
        return this;
    }

    public int getResult() {
        return result;
    }

    public TrafficParam setResult(int result) {
        this.result = result;
        return this;
    }


    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }

    public String getRegistry() {
        return registry;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    /**
     * Writes into metaData, which after the copy constructor is the same map as the source
     * param's.
     */
    public void addMetaData(String key, Object value) {
        metaData.put(key, value);
    }


    public Object getSingleMetaData(String key) {
        return metaData.get(key);
    }


    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }

    /**
     * Untyped lookup; like getResp, it returns null for a missing key.
     */
    public Object getReq(String key) {
        return reqData.get(key);
    }

    public Object getResp(String key) {
        return respData.get(key);
    }


    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }


    /**
     * Compares result with Result.SUCCESS; ModuleServiceImpl sets Result.FAIL on each of its error
     * paths.
     */
    public boolean ok() {
        return this.result == Result.SUCCESS;
    }
}
