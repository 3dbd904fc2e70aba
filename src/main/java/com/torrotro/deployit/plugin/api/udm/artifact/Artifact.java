/*
 * Base for items with content; the file stays null until setFile, which
 * Placeholders.replacePlaceholders calls on a derived artifact after copying.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.BaseConfigurationItem;
import com.torrotro.overthere.OverthereFile;

/**
 * A configuration item that carries a file.
 */
public class Artifact extends BaseConfigurationItem {
    private OverthereFile file;

    public Artifact(String id) {
        super(id);
    }

    public OverthereFile getFile() {
        return file;
    }

    public void setFile(OverthereFile file) {
        this.file = file;
    }
}
