// Stands in for the hosting platform: the management interface of its bean locator.
package platform;

public interface BeanLocatorMBean {
    Object findBean(String name);
}
