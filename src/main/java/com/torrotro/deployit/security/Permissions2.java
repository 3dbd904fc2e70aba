/*
 * Reads the current user's name from Spring Security's thread-bound context.
 */
package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class Permissions2 {

    private Permissions2() {
    }

    /**
     * The name of the current thread's authentication, or null when there is none.
     */
    public static String getAuthenticatedUserName() {
        // getContext() never returns null; an empty context simply has no authentication.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
