/*
 * Application item with only the base id; Dictionary restrictions list these.
 */
package com.torrotro.deployit.plugin.api.udm;

public class Application extends BaseConfigurationItem {

    public Application(String id) {
        super(id);
    }
}
