/*
 * Checks requests with the gateway auth service before they reach the handler, then optionally
 * sends an access-log record to a message queue afterward. preHandle authorizes only when a
 * gateway proxy was given and the request is not a CORS preflight; otherwise it lets every request
 * through. The token comes from the "jstoken" header, with testToken as the fallback. postHandle
 * builds the log through WebLogSender only when both topic and sender were given.
 */
package cn.melvoza.web;

import cn.melvoza.izen.ApiGatewayProxy;
import cn.melvoza.model.TrafficParam;
import cn.melvoza.transfer.mq.MqProducer;
import cn.melvoza.util.BaseException;
import cn.melvoza.util.HttpUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * WEB/APP服务鉴权<br>
 * 对于需要鉴权的WEB/APP服务,由客户端将token设置在header中用于鉴权,插入该拦截器可完成鉴权<br>
 * 无token且无testToken时返回错误码AUTH01,鉴权失败返回AUTH05,多租户需选择身份时返回AUTH98<br>
 * 配置了topic和sender时,处理后上送访问日志<br>
 *
 */
public class WebAuthInterceptor implements HandlerInterceptor {
    private static Logger logger = LoggerFactory.getLogger(WebAuthInterceptor.class);
    private WebLogSender webLogSender;
    private MqProducer sender;
    private ApiGatewayProxy apiGatewayProxy;
    private String topic;
    private String testToken = null;

    /**
     * webLogSender exists only when sender is non-null. postHandle checks sender before using it,
     * so the null case is never reached there.
     */
    public WebAuthInterceptor(ApiGatewayProxy apiGatewayProxy, MqProducer sender, String topic, String testToken) {
        this.apiGatewayProxy = apiGatewayProxy;
        this.sender = sender;
        if (sender != null) {
            webLogSender = new WebLogSender(sender);
        }
        this.testToken = testToken;
        this.topic = topic;
    }

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler) throws Exception {
        // The client IP is read before the auth branch because it is sent to the auth service as
        // "ip".
        String ip = HttpUtil.getClientIp(request);
        String url = request.getRequestURI();
        String token = null;

        //跨域预检请求不带token,由CORS配置应答
        if (apiGatewayProxy != null && !CorsUtils.isPreFlightRequest(request)) {
            //配置了网关时才鉴权
            token = request.getHeader("jstoken");
            // Only a null or blank header falls back to testToken. With neither, the request fails
            // with AUTH01.
            if (token == null || token.trim().length() == 0) {
                if (testToken == null) {
                    throw new BaseException("AUTH01", "token is null.");
                } else {
                    token = testToken;
                }
            }

            //鉴权
            TrafficParam resp = null;
            TrafficParam trafficParam = new TrafficParam()
                    .setModule("izen-auth")
                    .setService("authorizeService")
                    .setMethod("authorize");
            trafficParam.addReqData("token", token)
                    .addReqData("address", url)
                    .addReqData("ip", ip);
            resp = apiGatewayProxy.execute(trafficParam);
            if (resp == null || !resp.ok()) {
                throw new BaseException("AUTH03", "authorizeService is not working.", resp == null ? null : resp.getErrCode() + resp.getErrMsg());
            }

            String authresult = (String) resp.getResp("authresult");
            String authmessage = (String) resp.getResp("authmessage");
            String detailmessage = (String) resp.getResp("detailmessage");
            // "0" lets the request through. "2" throws AUTH98 carrying the delegate id and name.
            // Any other value, including null, throws AUTH05 with the service's messages.
            if (!"0".equals(authresult)) {
                if (!"2".equals(authresult)) { //非多租户的操作
                    throw new BaseException("AUTH05", authmessage, detailmessage);
                } else {
                    //多租户,必须选择身份
                    BaseException be = new BaseException("AUTH98", authmessage, detailmessage);
                    be.addContext("delegate_userid", resp.getResp("delegate_userid"));
                    be.addContext("delegate_name", resp.getResp("delegate_name"));
                    throw be;
                }
            }
        }

        return true;
    }

    /**
     * Spring calls postHandle only after preHandle returned true and the handler finished without
     * throwing, so failed and rejected requests are not logged.
     */
    @Override
    public void postHandle(HttpServletRequest request,
                           HttpServletResponse response, Object o,
                           ModelAndView modelAndView) throws Exception {
        if (topic != null && sender != null) {
            String ip = HttpUtil.getClientIp(request);
            String token = request.getHeader("jstoken");
            // Here only a missing header falls back to testToken. A blank header is logged as is,
            // unlike in preHandle.
            if (token == null){
                token = testToken;
            }
            // The query-parameter slot is passed as null. Request parameters decoded as UTF-8 go
            // in as the post-parameter map.
            webLogSender.send(
                    topic,
                    token,
                    System.currentTimeMillis(),
                    ip,
                    request.getMethod(),
                    request.getRequestURI(),
                    null,
                    HttpUtil.getRequestParameters(request, "UTF-8"));
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest,
                                HttpServletResponse httpServletResponse, Object o, Exception e)
            throws Exception {
        return;
    }
}
