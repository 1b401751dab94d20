/*
 * Exposes a named set of beans, fetched one by one by name.
 */
package com.pb.spectrum.api.web;

import java.util.Set;

public interface ContextRegistry {
    String BEAN_NAME = "Platform.ContextRegistry";
    Set<String> getBeanNames();
    Object getBean(String beanName);
}
