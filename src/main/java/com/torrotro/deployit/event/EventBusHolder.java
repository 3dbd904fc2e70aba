/*
 * Holds one process-wide T2Bus and exposes static methods that register and deregister listeners
 * on it and post events to it. After Spring constructs the component, it scans for classes
 * annotated with DeployitEventListener, creates one instance of each and registers it. Before an
 * event is posted, an auditable event gets the authenticated user name, or "system" when there is
 * none.
 */
package com.torrotro.deployit.event;

import com.torrotro.deployit.engine.spi.event.AuditableDeployitEvent;
import com.torrotro.deployit.engine.spi.event.DeployitEventListener;
import com.torrotro.deployit.security.Permissions2;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import nl.javadude.scannit.Scannit;
import nl.javadude.t2bus.EventHandlerStrategy;
import nl.javadude.t2bus.T2Bus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventBusHolder {

    /**
     * The bus is static and created when the class loads, so the static methods work before Spring
     * runs registerListeners; the shown code never replaces it.
     */
    private static final AtomicReference<T2Bus> EVENT_BUS = new AtomicReference<T2Bus>(new T2Bus());

    @PostConstruct
    public void registerListeners() throws InstantiationException, IllegalAccessException {
        logger.info("Finding all Listeners...");
        Set<Class<?>> listeners = Scannit.getInstance().getTypesAnnotatedWith(DeployitEventListener.class);
        for (Class<?> clazz : listeners) {
            logger.info("Registering Listener: {}", clazz);
            // newInstance needs an accessible no-argument constructor; if one class fails, the
            // exception ends the loop and the remaining listeners are not registered.
            register(clazz.newInstance());
        }
    }

    public static void register(Object listener) {
        EVENT_BUS.get().register(listener);
    }

    public static void deregister(Object listener) {
        EVENT_BUS.get().unregister(listener);
    }

    public static void publish(Object event) {
        fillUsername(event);
        EVENT_BUS.get().post(event);
    }

    public static void publish(Object event, EventHandlerStrategy strategy) {
        fillUsername(event);
        EVENT_BUS.get().post(event, strategy);
    }

    private static void fillUsername(Object event) {
        // The user name is set before post, so every listener receives the event with it already
        // filled in.
        if (event instanceof AuditableDeployitEvent) {
            String userName = Permissions2.getAuthenticatedUserName();
            ((AuditableDeployitEvent) event).username = (userName != null) ? userName : "system";
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(EventBusHolder.class);
}
