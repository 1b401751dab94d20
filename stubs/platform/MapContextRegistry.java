// Stands in for the hosting platform: a context registry over an ordered map of named beans.
package platform;

import java.util.LinkedHashMap;
import java.util.Set;

import com.pb.spectrum.api.web.ContextRegistry;

public class MapContextRegistry implements ContextRegistry {
    private final LinkedHashMap<String, Object> beans;

    public MapContextRegistry(LinkedHashMap<String, Object> beans) {
        this.beans = beans;
    }

    public Set<String> getBeanNames() {
        return this.beans.keySet();
    }

    public Object getBean(String beanName) {
        return this.beans.get(beanName);
    }
}
