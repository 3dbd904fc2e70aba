/*
 * Holds the one piece of state items share, a mutable id, and derives name, Type, equality and
 * text from it.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * The common base of configuration items: an id such as Infrastructure/host, whose last segment
 * is the item's name. Items are equal by class and id.
 */
public class BaseConfigurationItem {
    private String id;

    public BaseConfigurationItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        // With no slash lastIndexOf gives -1, so an id of host yields host.
        return id.substring(id.lastIndexOf('/') + 1);
    }

    public Type getType() {
        return Type.valueOf(getClass());
    }

    @Override
    public boolean equals(Object o) {
        // The class must match exactly: an Application and a Container with the same id are not
        // equal.
        return o != null && o.getClass() == getClass() && id.equals(((BaseConfigurationItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
