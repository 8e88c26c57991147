// Stand-in for the host gateway's type of this name.
package io.gravitee.gateway.api;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContext {

    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<Class<?>, Object> components = new HashMap<>();

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    public <T> T getComponent(Class<T> componentClass) {
        return componentClass.cast(this.components.get(componentClass));
    }

    public <T> void putComponent(Class<T> componentClass, T component) {
        this.components.put(componentClass, component);
    }
}
