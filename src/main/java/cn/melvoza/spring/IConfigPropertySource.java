/*
 * Exposes IConfig to Spring by passing each key lookup to IConfig; a null result means the
 * property is absent.
 */
package cn.melvoza.spring;

import cn.melvoza.util.IConfig;

import org.springframework.core.env.PropertySource;

public class IConfigPropertySource extends PropertySource {
    public IConfigPropertySource(String name) {
        super(name);
    }

    @Override
    public Object getProperty(String key) {
        return IConfig.getInstance().get(key);
    }
}
