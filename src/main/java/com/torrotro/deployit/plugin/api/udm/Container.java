/*
 * Container item with only the base id; Dictionary restrictions list these.
 */
package com.torrotro.deployit.plugin.api.udm;

public class Container extends BaseConfigurationItem {

    public Container(String id) {
        super(id);
    }
}
