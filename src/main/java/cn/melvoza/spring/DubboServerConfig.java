/*
 * Pulls in DubboConfig and supplies the provider protocol: the name from
 * dubbo.service.server.protocol, default dubbo, and the port from dubbo.service.server.port,
 * default 20880; a non-numeric port fails startup.
 */
package cn.melvoza.spring;

import cn.melvoza.util.IConfig;

import com.alibaba.dubbo.config.ProtocolConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import(DubboConfig.class)
public class DubboServerConfig {
    @Bean
    public ProtocolConfig protocolConfig() {
        ProtocolConfig protocolConfig = new ProtocolConfig();

        protocolConfig.setName(IConfig.getInstance().getWithDefault("dubbo.service.server.protocol", "dubbo"));
        protocolConfig.setPort(Integer.parseInt(IConfig.getInstance().getWithDefault("dubbo.service.server.port", "20880")));

        return protocolConfig;
    }

}
