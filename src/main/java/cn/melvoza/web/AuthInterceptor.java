/*
 * Authorizes each Spring MVC handler call through the gateway auth service before the handler
 * runs. A token is read from the request attribute "jstoken", with testToken as the fallback. It
 * is sent together with the request URI and the handler method name to
 * izen-auth/authorizeService/authorize. Any result other than success is thrown as a BaseException
 * carrying the matching code. postHandle and afterCompletion do nothing.
 */
package cn.melvoza.web;

import cn.melvoza.izen.ApiGatewayProxy;
import cn.melvoza.model.TrafficParam;
import cn.melvoza.util.BaseException;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * WEB/APP服务鉴权<br>
 * 从请求属性jstoken中取token,未取到时使用testToken,都没有则返回错误码AUTH01<br>
 * 鉴权服务不可用返回AUTH03,鉴权失败返回AUTH05,多租户需选择身份时返回AUTH98<br>
 * 只有鉴权通过后才进入相应的处理方法中处理<br>
 *
 */
@Deprecated
public class AuthInterceptor implements HandlerInterceptor {
    private static Logger logger = LoggerFactory.getLogger(AuthInterceptor.class);
    private ApiGatewayProxy apiGatewayProxy;
    private String testToken = null;

    public AuthInterceptor(ApiGatewayProxy apiGatewayProxy,String testToken) {
        this.apiGatewayProxy = apiGatewayProxy;
        this.testToken = testToken;
    }

    /**
     * The preflight check comes before the HandlerMethod cast. This lets OPTIONS preflights pass
     * even when their handler is not a HandlerMethod.
     */
    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest,
                             HttpServletResponse httpServletResponse, Object handler) throws Exception {
        //跨域预检请求不带token,由CORS配置应答
        if (CorsUtils.isPreFlightRequest(httpServletRequest)) return true;
        String url = httpServletRequest.getRequestURI();
        HandlerMethod handlerMethod=(HandlerMethod)handler;
        Method methodInfo = handlerMethod.getMethod();

        // The token comes from a request attribute, not a header, so it must be set earlier in
        // processing. A null or blank value falls back to testToken when one is set.
        String token = (String)httpServletRequest.getAttribute("jstoken");
        if (token == null || token.trim().length() == 0) {
            if (testToken == null){
                throw new BaseException("AUTH01","token is null.");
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
        trafficParam.addReqData("token",token)
                .addReqData("address",url)
                .addReqData("method",methodInfo.getName());
        resp = apiGatewayProxy.execute(trafficParam);
        // A missing or non-ok gateway response becomes AUTH03. Its detail is errCode and errMsg
        // joined with no separator.
        if (resp == null || !resp.ok()) {
            throw new BaseException("AUTH03","authorizeService is not working.",resp == null ? null : resp.getErrCode() + resp.getErrMsg());
        }

        String authresult = (String) resp.getResp("authresult");
        String authmessage = (String) resp.getResp("authmessage");
        String detailmessage = (String) resp.getResp("detailmessage");
        // An authresult of "0" allows the call. "2" gives AUTH98. Any other value, including null,
        // gives AUTH05.
        if ("0".equals(authresult)) {
            return true;
        } else {
            if (!"2".equals(authresult)){ //非多租户的操作
                throw new BaseException("AUTH05", authmessage, detailmessage);
            } else {
                //多租户,必须选择身份
                BaseException be = new BaseException("AUTH98", authmessage, detailmessage);
                // The delegate id and name ride on the exception context. RestExceptionHandler
                // returns that context as data for AUTH98 only.
                be.addContext("delegate_userid", resp.getResp("delegate_userid"));
                be.addContext("delegate_name",  resp.getResp("delegate_name"));
                throw be;
            }
        }
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest,
                           HttpServletResponse httpServletResponse, Object o,
                           ModelAndView modelAndView) throws Exception {
        return;
    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest,
                                HttpServletResponse httpServletResponse, Object o, Exception e)
            throws Exception {
        return;
    }
}
