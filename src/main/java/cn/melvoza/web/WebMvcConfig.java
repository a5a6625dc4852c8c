/*
 * Sets up Spring MVC so that every path accepts cross-origin calls, and adds WebAuthInterceptor
 * when the config key web.authinterceptor is "Y". When the flag is set, it looks up the optional
 * gateway proxy and log-producer beans, reads the test token, the include and exclude paths and
 * the log topic, and registers the interceptor on those paths. A missing bean is logged and passed
 * on as null, which turns off authorization or access logging in the interceptor.
 */
package cn.melvoza.web;

import cn.melvoza.izen.ApiGatewayProxy;
import cn.melvoza.spring.SpringContextUtils;
import cn.melvoza.transfer.mq.MqProducer;
import cn.melvoza.util.IConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
/**
 * 对微服务进行跨域访问<br>
 * 若配置web.authinterceptor=Y则插入接口鉴权拦截器;<br>
 * include配置的路由未配置到exclude的其它url都会进行认证;<br>
 * 未配置include=/**,exclude=/xxx/**后则xxx的请求方法不会被拦截;<br>
 * include支持";"分隔多个URL三种格式:<br>
 * <1>.单层路由:/*<br>
 * <2>.多层路由:/**<br>
 * <3>.指定路由:/abc<br>
 *
 */
public class WebMvcConfig extends WebMvcConfigurerAdapter {
    private static Logger logger = LoggerFactory.getLogger(WebMvcConfig.class);
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // All origins and the five listed methods are allowed on every path, without credentials,
        // and preflight results may be cached for 3600 seconds.
        registry.addMapping("/**")
                .allowedOrigins("*")
                .allowedMethods("POST", "GET", "PUT", "OPTIONS", "DELETE")
                .maxAge(3600)
                .allowCredentials(false);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        String flag = IConfig.getInstance().get("web.authinterceptor");
        // Only the exact string "Y" enables the interceptor. Any other value, or none, registers
        // nothing extra.
        if ("Y".equals(flag)){
            ApiGatewayProxy apiGatewayProxy = null;
            MqProducer sender = null;

            String testToken = IConfig.getInstance().get("web.authinterceptor.testtoken");
            // Bean lookup failures are caught and logged at info level. A null proxy makes the
            // interceptor skip authorization, and a null sender stops access logging.
            try {
                apiGatewayProxy = SpringContextUtils.getBean("apiGatewayProxy", ApiGatewayProxy.class);
            } catch (Exception ex) {
                logger.info("apiGatewayProxy not configured.");
            }

            try {
                sender = (MqProducer) SpringContextUtils.getBean("webLogSender");
            } catch (Exception ex) {
                logger.info("webLogSender not configured.");
            }

            String includeurl = IConfig.getInstance().get("web.authinterceptor.includeurl");
            String excludeurl = IConfig.getInstance().get("web.authinterceptor.excludeurl");
            String topic = IConfig.getInstance().get("web.log.topic");

            // With no include setting the interceptor covers every path. The include value may
            // hold several patterns separated by ";".
            if (includeurl == null || includeurl.trim().length() == 0) {
                includeurl = "/**";
            }
            WebAuthInterceptor authInterceptor = new WebAuthInterceptor(apiGatewayProxy,sender,topic,testToken);
            InterceptorRegistration interceptorRegistration = registry.addInterceptor(authInterceptor)
                    .addPathPatterns(includeurl.split(";"));
            // The exclude value is passed as one pattern and is not split on ";".
            if (excludeurl != null){
                interceptorRegistration.excludePathPatterns(excludeurl);
            }
        }
        super.addInterceptors(registry);
    }
}
