/*
 * Keeps the JMustache compiler settings in one place, so every template compiled through it treats
 * values and absent keys alike.
 */
package com.torrotro.deployit.service.replacement;

import com.samskivert.mustache.Mustache;

public class MustachePlaceholders {

    private MustachePlaceholders() {
    }

    /**
     * Values are configuration text, not HTML, so nothing is escaped. A key that the context lacks
     * stays a MustacheException.
     */
    public static Mustache.Compiler newMustacheCompiler() {
        return Mustache.compiler().escapeHTML(false);
    }
}
