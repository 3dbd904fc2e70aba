/*
 * Tests EventBusHolder through its static methods: a Recorder subscribed to Object is registered
 * before each test and deregistered after, annotated listeners found by Scannit are registered
 * when a Spring context starts on EventBusHolder, auditable events take their username from the
 * security context, and a publish strategy defers delivery.
 */
package com.torrotro.deployit.event;

import com.google.common.collect.ImmutableList;
import com.torrotro.deployit.engine.spi.event.AuditableDeployitEvent;
import com.torrotro.deployit.engine.spi.event.DeployitEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;
import nl.javadude.t2bus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EventBusHolderTest {
    /**
     * Static because the annotated listener instance is created outside the test, which holds no
     * reference to it.
     */
    private static final List<String> annotatedReceived = new CopyOnWriteArrayList<String>();
    private final Recorder recorder = new Recorder();

    public static class TaskEvent extends AuditableDeployitEvent {
    }

    @DeployitEventListener
    public static class AnnotatedListener {
        @Subscribe
        public void onTask(TaskEvent event) {
            annotatedReceived.add("task");
        }

        @Subscribe
        public void onAuditable(AuditableDeployitEvent event) {
            annotatedReceived.add("auditable");
        }
    }

    public static class Recorder {
        final List<Object> events = new CopyOnWriteArrayList<Object>();

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    @Before
    public void register() {
        annotatedReceived.clear();
        EventBusHolder.register(recorder);
    }

    @After
    public void deregister() {
        EventBusHolder.deregister(recorder);
        // The security context is thread-bound, so clearing it keeps alice out of the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void startingSpringRegistersTheListenersThatScannitFinds() {
        // Scannit is booted over com.torrotro before the context starts, so the annotated listener
        // can be found.
        Scannit.boot(Configuration.config().with(new TypeAnnotationScanner()).scan("com.torrotro"));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EventBusHolder.class)) {
            EventBusHolder.publish("not a task");
            // A String matches neither TaskEvent nor AuditableDeployitEvent, so the annotated
            // listener gets nothing.
            assertTrue(annotatedReceived.isEmpty());
            EventBusHolder.publish(new TaskEvent());
            // A TaskEvent reaches both methods, one through its supertype; sorting removes any
            // dependence on delivery order.
            assertEquals(ImmutableList.of("auditable", "task"), annotatedReceived.stream().sorted().collect(ImmutableList.toImmutableList()));
        }
    }

    @Test
    public void auditableEventsCarryTheAuthenticatedUserOrSystem() {
        TaskEvent event = new TaskEvent();
        event.username = "bob";
        EventBusHolder.publish(event);
        // Without an authentication the preset bob is replaced by system.
        assertEquals("system", event.username);

        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", "pw"));
        EventBusHolder.publish(event);
        assertEquals("alice", event.username);

        Object plain = new Object();
        EventBusHolder.publish(plain);
        // Index 2 because the recorder got the TaskEvent twice before this plain object, which
        // came through unchanged.
        assertSame(plain, recorder.events.get(2));
    }

    @Test
    public void deregisteredListenersReceiveNothing() {
        EventBusHolder.publish("first");
        EventBusHolder.deregister(recorder);
        // The @After deregisters the recorder a second time, which must not fail.
        EventBusHolder.publish("second");
        assertEquals(ImmutableList.of("first"), recorder.events);
    }

    @Test
    public void publishingWithAStrategyMakesEachCallThroughIt() {
        List<Runnable> calls = new CopyOnWriteArrayList<Runnable>();
        EventBusHolder.publish("event", calls::add);
        // The strategy receives each delivery as a Runnable; nothing arrives until the test runs
        // them.
        assertTrue(recorder.events.isEmpty());
        calls.forEach(Runnable::run);
        assertEquals(ImmutableList.of("event"), recorder.events);
    }
}
