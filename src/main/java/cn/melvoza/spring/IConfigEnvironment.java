/*
 * Appends IConfig as the lowest-precedence Spring property source, so IConfig answers only keys
 * that no other source defines.
 */
package cn.melvoza.spring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

public class IConfigEnvironment implements EnvironmentPostProcessor {
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        environment.getPropertySources().addLast(new IConfigPropertySource("IConfig"));
    }
}
