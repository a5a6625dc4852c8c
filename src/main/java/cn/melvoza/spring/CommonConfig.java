/*
 * Registers the SpringContextUtils and MetricService beans; Spring then runs MetricService's
 * PostConstruct and PreDestroy methods, which start and stop periodic reporting.
 */
package cn.melvoza.spring;

import cn.melvoza.monitor.MetricService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonConfig {
    @Bean
    public SpringContextUtils createSpringContextUtils() {
        return new SpringContextUtils();
    }

    @Bean
    public MetricService createMetricService() {
        return new MetricService();
    }
}
