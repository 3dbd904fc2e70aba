/*
 * Joins parent id and name with a slash: Infrastructure and host give Infrastructure/host, which
 * getName splits back to host.
 */
package com.torrotro.deployit.server.api.util;

import com.torrotro.deployit.plugin.api.udm.BaseConfigurationItem;

public class IdGenerator {

    private IdGenerator() {
    }

    /**
     * The id of an item named name under parent.
     */
    public static String generateId(BaseConfigurationItem parent, String name) {
        return parent.getId() + "/" + name;
    }
}
