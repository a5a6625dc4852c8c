/*
 * Wraps the injected ApiGateway so that a failed remote call gives null instead of throwing, and
 * times each call for a debug log line.
 */
package cn.melvoza.izen;

import cn.melvoza.model.TrafficParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 实现服务器调用耗时分析 调用参数输出
 */

@Component
public class ApiGatewayProxy {
    private static Logger logger = LoggerFactory.getLogger(ApiGatewayProxy.class);

    @Autowired
    private ApiGateway apiGateway;

    /**
     * 调用izen平台方法
     *
     * @param param
     * @return 调用失败时返回null
     */
    public TrafficParam execute(TrafficParam param) {
        // costTime first holds the start timestamp and, after the call, becomes the elapsed
        // milliseconds.
        long costTime = System.currentTimeMillis();
        TrafficParam resp = null;
        try {
            // Any Throwable from the gateway, errors included, is caught below, so callers must
            // check the result for null.
            resp = apiGateway.execute(param);
        } catch (Throwable e) {
            // 调用异常记录日志，resp保持为null
            logger.warn("call apiGateway failed.", e);
        }
        costTime = System.currentTimeMillis() - costTime;
        if (logger.isDebugEnabled()) {
            logger.debug("cost time:" + costTime + ",TrafficParam-req[" + param.toString() + "],resp[" + resp + "]");
        }
        return resp;
    }

}
