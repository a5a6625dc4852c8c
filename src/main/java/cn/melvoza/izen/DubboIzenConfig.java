/*
 * Builds the Dubbo client reference for the ApiGateway interface at version 1.0 and registers it,
 * with its proxy wrapper, as Spring beans. Timeout and retries come from IConfig keys when they
 * are present, and otherwise default to 30000 ms and 0.
 */
package cn.melvoza.izen;

import cn.melvoza.util.IConfig;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * DUBBO框架的izen平台接入配置
 *
 */
@Configuration
public class DubboIzenConfig {

    @Bean
    public ApiGateway apiGateway(ApplicationConfig applicationConfig, RegistryConfig registryConfig) {
        ReferenceConfig<ApiGateway> reference = new ReferenceConfig<ApiGateway>();
        reference.setApplication(applicationConfig);
        reference.setRegistry(registryConfig);
        reference.setInterface(ApiGateway.class);
        reference.setVersion("1.0");
        // A value under either key that is not a number makes Integer.parseInt throw, and bean
        // creation fails.
        int timeout = 30000, retries = 0;
        if (IConfig.getInstance().get("izen.reference.timeout") != null) {
            timeout = Integer.parseInt(IConfig.getInstance().get("izen.reference.timeout"));
        }
        if (IConfig.getInstance().get("izen.reference.retries") != null) {
            retries = Integer.parseInt(IConfig.getInstance().get("izen.reference.retries"));
        }
        reference.setTimeout(timeout);//设置超时时间 毫秒
        reference.setRetries(retries);//默认0 失败后重试机制
        // The tracing filter is attached only when a zipkin.host setting exists; its value is not
        // read here.
        if (IConfig.getInstance().get("zipkin.host") != null) {
            reference.setFilter("tracing"); //应用spanContext
        }
        // get() returns the remote proxy, which is the bean that ApiGatewayProxy receives through
        // @Autowired.
        return reference.get();
    }

    /**
     * 增强的网关代理
     *
     * @return
     */
    @Bean
    public ApiGatewayProxy apiGatewayProxy() {
        return new ApiGatewayProxy();
    }

}
