/*
 * Pulls in DubboConfig and sets the default consumer call timeout from dubbo.timeout, 30000 ms
 * when unset; a non-numeric value fails startup.
 */
package cn.melvoza.spring;

import cn.melvoza.util.IConfig;

import com.alibaba.dubbo.config.ConsumerConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import(DubboConfig.class)
public class DubboConsumerConfig {
    @Bean
    public ConsumerConfig consumerConfig() {
        ConsumerConfig consumerConfig = new ConsumerConfig();

        consumerConfig.setTimeout(Integer.parseInt(IConfig.getInstance().getWithDefault("dubbo.timeout", "30000")));

        return consumerConfig;
    }
}
