/*
 * Spring XML web application context that also accepts ready-made bean objects through
 * registerBean and adds them to its bean factory as singletons while the factory is prepared
 * during refresh, so registerBean must be called before refresh to take effect.
 */
package com.pb.spectrum.api.web;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class WebApplicationContext extends XmlWebApplicationContext {
    /**
     * Keyed by bean name; registering the same name again replaces the earlier object.
     */
    private Map<String, Object> beans = new HashMap<>();

    public WebApplicationContext() {
    }

    public void registerBean(String beanName, Object bean) {
        assert beanName != null : "beanName cannot be null";

        assert bean != null : "bean cannot be null";

        this.beans.put(beanName, bean);
    }

    // Externally supplied beans are added to the factory as singletons.
    protected void prepareBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        super.prepareBeanFactory(beanFactory);
        this.beans.forEach(beanFactory::registerSingleton);
    }
}
