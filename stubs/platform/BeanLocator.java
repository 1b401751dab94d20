// Stands in for the hosting platform: its bean locator, a standard MBean over named beans.
package platform;

import java.util.Map;

public class BeanLocator implements BeanLocatorMBean {
    private final Map<String, Object> beans;

    public BeanLocator(Map<String, Object> beans) {
        this.beans = beans;
    }

    // Returns null for a name the platform doesn't hold.
    public Object findBean(String name) {
        return this.beans.get(name);
    }
}
