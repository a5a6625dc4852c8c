/*
 * Stores the ApplicationContext in a static field when Spring calls setApplicationContext. Static
 * code can then fetch beans by name, with or without a type check.
 */
package cn.melvoza.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有spring上下文,供非spring管理的类按名称取bean
 */
public class SpringContextUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * Until Spring has set the context the field is null, and this throws NullPointerException.
     */
    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(String name, Class<T> type) {
        return applicationContext.getBean(name, type);
    }
}
