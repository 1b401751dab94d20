/*
 * Starts the web application with a Spring context of the local WebApplicationContext type and
 * fills it with beans found through JMX before that context is refreshed. Servlet init parameters
 * choose the registry name, the node type that forms the MBean object name, and the MBeanServer
 * name. The MBean's findBean operation returns a ContextRegistry, and each of its beans is handed
 * to registerBean, so the context's prepareBeanFactory later turns them into singletons. A failure
 * during this lookup ends context startup with a RuntimeException.
 */
package com.pb.spectrum.api.web;

import java.util.Iterator;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

public class WebApplicationContextLoaderListener extends ContextLoaderListener {
    private static final Logger logger = LoggerFactory.getLogger(WebApplicationContextLoaderListener.class);
    private static final String FIND_BEAN = "findBean";
    private static final String REGISTRY_NAME = "registryName";
    private static final String SERVER_NAME = "serverName";
    private static final String NODE_TYPE = "nodeType";
    private static final String DEFAULT_NODE_TYPE = "configuration";
    private static final String MBEAN_NAME_FORMAT = "com.pb.spectrum.platform.%s:manager=BeanLocator";

    public WebApplicationContextLoaderListener() {
    }

    // Copies all beans of the JMX-located context registry into the web application context.
    protected void customizeContext(ServletContext sc, ConfigurableWebApplicationContext wac) {
        super.customizeContext(sc, wac);
        // The cast holds because createWebApplicationContext below always builds this class.
        WebApplicationContext webApplicationContext = (WebApplicationContext)wac;
        String registryName = sc.getInitParameter(REGISTRY_NAME);
        if (registryName == null) {
            registryName = ContextRegistry.BEAN_NAME;
        }

        String nodeType = sc.getInitParameter(NODE_TYPE);
        if (nodeType == null) {
            nodeType = DEFAULT_NODE_TYPE;
        }

        // The node type is lowercased into the object name; for example nodeType "Configuration"
        // gives "com.pb.spectrum.platform.configuration:manager=BeanLocator".
        String jmxObjectName = String.format(MBEAN_NAME_FORMAT, nodeType.toLowerCase());
        // A missing serverName stays null and is passed on to getMBeanServer as is.
        String serverName = sc.getInitParameter(SERVER_NAME);
        logger.debug("Retrieving registry [{}] from [{}] using bean [{}]", new Object[]{registryName, jmxObjectName, serverName});

        try {
            ContextRegistry contextRegistry = this.getContextRegistry(registryName, jmxObjectName, serverName);
            Iterator beanNameIterator = contextRegistry.getBeanNames().iterator();

            while(beanNameIterator.hasNext()) {
                String beanName = (String)beanNameIterator.next();
                Object bean = contextRegistry.getBean(beanName);
                logger.debug("Registering bean from registry [{}]: {}={}", new Object[]{registryName, beanName, bean});
                // Beans are only queued here; they reach the bean factory during refresh, which
                // the base listener runs after customizeContext returns.
                webApplicationContext.registerBean(beanName, bean);
            }

        } catch (Exception e) {
            // Checked JMX exceptions and lookup failures are wrapped unchecked, so a missing or
            // wrong registry aborts context startup.
            throw new RuntimeException(e);
        }
    }

    protected org.springframework.web.context.WebApplicationContext createWebApplicationContext(ServletContext sc) {
        // Ignores any configured context class, which is what lets customizeContext rely on its
        // cast.
        return BeanUtils.instantiateClass(WebApplicationContext.class);
    }

    private ContextRegistry getContextRegistry(String registryName, String jmxObjectName, String serverName) throws MalformedObjectNameException, MBeanException, InstanceNotFoundException, ReflectionException {
        if (registryName == null) {
            throw new IllegalStateException("registryName cannot be null");
        } else {
            MBeanServer server = this.getMBeanServer(serverName);
            // Invokes the MBean operation by name with one String argument, whose type is given in
            // the signature array.
            Object bean = server.invoke(new ObjectName(jmxObjectName), FIND_BEAN, new Object[]{registryName}, new String[]{"java.lang.String"});
            if (!(bean instanceof ContextRegistry)) {
                throw new IllegalStateException("registryName does not reference instance of ContextRegistry");
            } else {
                return (ContextRegistry)bean;
            }
        }
    }

    private MBeanServer getMBeanServer(String serverName) {
        // With a null name every MBeanServer known to the factory is returned; only the first in
        // the list is used.
        List servers = MBeanServerFactory.findMBeanServer(serverName);
        if (servers != null && servers.size() != 0) {
            return (MBeanServer)servers.get(0);
        } else {
            throw new RuntimeException("Unable to locate an MBeanServer instance" + (serverName != null ? " name=[" + serverName + "]" : ""));
        }
    }
}
