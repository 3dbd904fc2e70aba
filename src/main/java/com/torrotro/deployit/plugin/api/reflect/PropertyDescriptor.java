/*
 * Gives the PropertyKind that tells how a property's value is shaped.
 */
package com.torrotro.deployit.plugin.api.reflect;

/**
 * Describes a property of a configuration item.
 */
public interface PropertyDescriptor {

    PropertyKind getKind();
}
