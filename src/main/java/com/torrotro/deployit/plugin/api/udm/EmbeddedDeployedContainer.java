/*
 * Item bound at construction to the container that holds it; the container reference is final,
 * while the inherited id can still change.
 */
package com.torrotro.deployit.plugin.api.udm;

/**
 * A deployed item of deployable type D, placed in container C; its id lies under the container's.
 */
public class EmbeddedDeployedContainer<D, C extends BaseConfigurationItem> extends BaseConfigurationItem {
    private final C container;

    public EmbeddedDeployedContainer(String id, C container) {
        super(id);
        this.container = container;
    }

    public C getContainer() {
        return container;
    }
}
