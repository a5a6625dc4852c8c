/*
 * Publishes a ModuleServiceImpl bean as a Dubbo provider when a DubboServerConfig bean is present,
 * wired to the shared application, registry and protocol settings. Group and version come from
 * jsapplication.name and izen.module.version, so consumers must ask for the same pair to reach it.
 */
package cn.melvoza.spring;

import cn.melvoza.izen.ModuleService;
import cn.melvoza.izen.ModuleServiceImpl;
import cn.melvoza.util.IConfig;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 内部公用的ModuleService服务
 */

@Configuration
@ConditionalOnBean(DubboServerConfig.class)
public class DubboModuleServiceConfig {

    @Bean
    public ModuleService moduleService() {
        return new ModuleServiceImpl();
    }

    @Bean
    public ServiceConfig<ModuleService> moduleServiceServiceConfig(
            ApplicationConfig applicationConfig, RegistryConfig registryConfig,
            ProtocolConfig protocolConfig, ModuleService moduleService) {
        ServiceConfig<ModuleService> service = new ServiceConfig<>();
        service.setApplication(applicationConfig);
        service.setRegistry(registryConfig);
        service.setProtocol(protocolConfig);
        service.setInterface(ModuleService.class);
        service.setRef(moduleService);
        service.setGroup(IConfig.getInstance().get("jsapplication.name"));
        String version = IConfig.getInstance().get("izen.module.version");
        if (version == null) {
            version = "1.0";
        }
        service.setVersion(version);

        // Timeout defaults to 30000 ms and retries to 0, so a failed call is not retried on
        // another provider; either property, when set, must parse as an integer.
        int timeout = 30000;
        int retries = 0;

        if (IConfig.getInstance().get("izen.module.timeout") != null) {
            timeout = Integer.parseInt(IConfig.getInstance().get("izen.module.timeout"));
        }
        if (IConfig.getInstance().get("izen.module.retries") != null) {
            retries = Integer.parseInt(IConfig.getInstance().get("izen.module.retries"));
        }
        service.setTimeout(timeout);
        service.setRetries(retries);

        // The tracing filter is added only when zipkin.host is set, the same key
        // TracingExtensionFactory checks before it supplies Tracing.
        if (IConfig.getInstance().get("zipkin.host") != null) {
            service.setFilter("tracing");
        }

        // Exporting here starts the protocol server and registers the service while the context is
        // still being built.
        service.export();

        return service;
    }
}
