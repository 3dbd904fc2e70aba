/*
 * The public username is overwritten on publish, as EventBusHolderTest shows.
 */
package com.torrotro.deployit.engine.spi.event;

/**
 * An event that records who caused it. EventBusHolder fills in the username when it is published.
 */
public class AuditableDeployitEvent {
    public String username;
}
