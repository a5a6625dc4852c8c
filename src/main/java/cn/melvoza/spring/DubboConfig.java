/*
 * Builds Dubbo's application and registry beans from two IConfig keys. Each value is read once,
 * when Spring creates the singleton bean, so later config changes do not reach it.
 */
package cn.melvoza.spring;

import cn.melvoza.util.IConfig;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import org.springframework.context.annotation.Bean;

/**
 * DUBBO应用与注册中心配置,注册中心地址形如zookeeper://host:port
 */
public class DubboConfig {
    @Bean
    public ApplicationConfig applicationConfig() {
        return new ApplicationConfig(IConfig.getInstance().get("jsapplication.name"));
    }

    @Bean
    public RegistryConfig registryConfig() {
        return new RegistryConfig(IConfig.getInstance().get("dubbo.registry.address"));
    }
}
