// Stands in for the hosting platform: registers its bean locator and serves src/main/webapp in Jetty.
package platform;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.pb.spectrum.api.web.ContextRegistry;

public class Platform {
    // Takes the registry's beans as name=value arguments and serves at port 8080 until stopped.
    public static void main(String[] args) throws Exception {
        LinkedHashMap<String, Object> beans = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            beans.put(pair[0], pair[1]);
        }

        register("configuration", Collections.singletonMap(ContextRegistry.BEAN_NAME, new MapContextRegistry(beans)));
        Server server = start(8080, Collections.emptyMap());
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(((WebAppContext)server.getHandler()).getServletContext());
        beans.keySet().forEach(name -> System.out.println(name + "=" + context.getBean(name)));
        server.join();
    }

    // Registers a locator over the given beans where the listener looks for the node type.
    public static ObjectName register(String nodeType, Map<String, Object> beans) throws Exception {
        ObjectName name = new ObjectName("com.pb.spectrum.platform." + nodeType + ":manager=BeanLocator");
        ManagementFactory.getPlatformMBeanServer().registerMBean(new BeanLocator(beans), name);
        return name;
    }

    // A web app that fails to start stops the server and throws its failure.
    public static Server start(int port, Map<String, String> initParameters) throws Exception {
        Server server = new Server(port);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setThrowUnavailableOnStartupException(true);
        initParameters.forEach(webapp::setInitParameter);
        server.setHandler(webapp);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }
}
