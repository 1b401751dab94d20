/*
 * Tests that a web app started in Jetty through the platform stub builds its root Spring context
 * from a ContextRegistry found through a bean locator MBean. Each test registers a locator under a
 * node type with locate, then start passes name/value init parameters to Platform.start and reads
 * the root context back from the servlet context. The server and the locator names live in fields
 * so tearDown can stop the one and unregister the others after every test.
 */
package com.pb.spectrum.api.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

import platform.MapContextRegistry;
import platform.Platform;

public class WebApplicationContextLoaderListenerTest {
    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private final List<ObjectName> locators = new ArrayList<>();
    private Server server;

    @After
    public void tearDown() throws Exception {
        // Stays null when start was never called or threw, since the field is only assigned after
        // Platform.start returns.
        if (this.server != null) {
            this.server.stop();
        }

        // Unregistering frees each ObjectName, so a later test can register the same name without
        // an InstanceAlreadyExistsException.
        for (ObjectName name : this.locators) {
            this.mbeanServer.unregisterMBean(name);
        }
    }

    @Test
    public void copiesRegistryBeansIntoRootContext() throws Exception {
        LinkedHashMap<String, Object> beans = new LinkedHashMap<>();
        // A fresh String and a boxed 4242, which is outside the small Integer cache, are distinct
        // objects, so assertSame proves the context holds the registry's own instances, not equal
        // copies.
        beans.put("greeting", new String("hello"));
        beans.put("answer", 4242);
        this.locate("configuration", ContextRegistry.BEAN_NAME, new MapContextRegistry(beans));

        org.springframework.web.context.WebApplicationContext context = this.start();
        assertTrue(context instanceof WebApplicationContext);
        assertSame(beans.get("greeting"), context.getBean("greeting"));
        assertSame(beans.get("answer"), context.getBean("answer"));
    }

    @Test
    public void contextParamsChooseRegistryLocatorAndServer() throws Exception {
        LinkedHashMap<String, Object> beans = new LinkedHashMap<>();
        beans.put("greeting", "hi");
        this.locate("analysis", "Other.Registry", new MapContextRegistry(beans));
        // Passing the platform server's own id as serverName makes the listener pick it by name.
        String serverId = (String)this.mbeanServer.getAttribute(MBeanServerDelegate.DELEGATE_NAME, "MBeanServerId");

        assertEquals("hi", this.start("registryName", "Other.Registry", "nodeType", "Analysis", "serverName", serverId).getBean("greeting"));
    }

    @Test
    public void failedLookupAbortsStartup() throws Exception {
        // Registers a plain String under the default node type, so the name "plain" resolves to
        // something that is not a registry.
        this.locate("configuration", "plain", "not a registry");

        assertFailure(IllegalStateException.class, "registryName does not reference instance of ContextRegistry", "registryName", "plain");
        assertFailure(RuntimeException.class, "Unable to locate an MBeanServer instance name=[nowhere]", "serverName", "nowhere");
        assertFailure(InstanceNotFoundException.class, "com.pb.spectrum.platform.missing:manager=BeanLocator", "nodeType", "missing");
    }

    private void assertFailure(Class<? extends Exception> cause, String message, String... initParameters) {
        // The startup failure arrives wrapped in a RuntimeException, so the exact class and
        // message of its cause are checked.
        Exception e = assertThrows(RuntimeException.class, () -> this.start(initParameters));
        assertSame(cause, e.getCause().getClass());
        assertEquals(message, e.getCause().getMessage());
    }

    private void locate(String nodeType, String beanName, Object bean) throws Exception {
        this.locators.add(Platform.register(nodeType, Collections.singletonMap(beanName, bean)));
    }

    private org.springframework.web.context.WebApplicationContext start(String... initParameters) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        // Reads arguments as name, value pairs, e.g. ("serverName", "nowhere") gives
        // {serverName=nowhere}; an odd count throws.
        for (int i = 0; i < initParameters.length; i += 2) {
            parameters.put(initParameters[i], initParameters[i + 1]);
        }

        // Port 0 lets the system choose a free port.
        this.server = Platform.start(0, parameters);
        return WebApplicationContextUtils.getWebApplicationContext(((WebAppContext)this.server.getHandler()).getServletContext());
    }
}
