/*
 * Runs the library from a plain main method in three steps. It merges two dictionaries and prints
 * one looked-up value and one resolved value. It then writes a properties file into a temporary
 * folder and reads it back through a derived artifact whose placeholders are the merged entries.
 * Finally it scans the com.torrotro packages and publishes an event while a Spring context built
 * from EventBusHolder is open, so the listener below prints it. The only state the steps share is
 * the consolidated dictionary, and the scan is booted before the context is created.
 */
package com.torrotro.deployit.example;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.torrotro.deployit.engine.spi.event.AuditableDeployitEvent;
import com.torrotro.deployit.engine.spi.event.DeployitEventListener;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.io.SourceArtifactFile;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.Dictionaries;

import java.io.File;
import java.io.InputStream;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;
import nl.javadude.t2bus.Subscribe;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Uses the library as a caller would: dictionaries, a derived artifact file and the event bus.
 */
public class Example {

    /**
     * Carries a free-text description; the username the listener prints is a field inherited from
     * AuditableDeployitEvent, not set here.
     */
    public static class DeployedEvent extends AuditableDeployitEvent {
        final String what;

        public DeployedEvent(String what) {
            this.what = what;
        }
    }

    @DeployitEventListener
    public static class PrintingListener {
        @Subscribe
        public void onDeployed(DeployedEvent event) {
            System.out.println("Listener received: " + event.what + " by " + event.username);
        }
    }

    public static void main(String[] args) throws Exception {
        Dictionary common = new Dictionary("Environments/common");
        // The url entry refers to port, which only the second dictionary defines, so expanding it
        // needs both dictionaries.
        common.setEntries(ImmutableMap.of("host", "db1", "url", "jdbc://{{host}}:{{port}}"));
        Dictionary ports = new Dictionary("Environments/ports");
        ports.setEntries(ImmutableMap.of("port", "5432", "host", "db2"));
        // The list order sets precedence: common is consulted before ports.
        ConsolidatedDictionary dictionary = Dictionaries.of(Lists.newArrayList(common, ports)).consolidate();
        System.out.println("Dictionary url: " + dictionary.get("url"));
        System.out.println("Resolved value: " + dictionary.resolve("connect to {{url}}", () -> PropertyKind.STRING));

        File dir = Files.createTempDir();
        File config = new File(dir, "config.properties");
        Files.asCharSink(config, Charsets.UTF_8).write("db.url={{url}}\n");
        SourceArtifact source = new SourceArtifact("Applications/myapp/1.0/config");
        source.setFileUri(config.toURI().toString());
        // The temporary folder serves both as the location of the source file and as the work
        // directory the lazy artifact file copies into.
        source.setFile(SourceArtifactFile.create(source, config.getName(), new WorkDir(dir)));
        DerivedArtifact derived = new DerivedArtifact("Infrastructure/host/config");
        derived.setSourceArtifact(source);
        // The derived file replaces {{url}} in the source text using this map of consolidated
        // entries.
        derived.setPlaceholders(dictionary.getEntries());
        derived.setFile(DerivedArtifactFile.create(derived));
        // try-with-resources closes the stream once its bytes have been printed.
        try (InputStream in = derived.getFile().getInputStream()) {
            System.out.print("Derived file: " + new String(ByteStreams.toByteArray(in), Charsets.UTF_8));
        }

        Scannit.boot(Configuration.config().with(new TypeAnnotationScanner()).scan("com.torrotro"));
        // The event is published inside the try block, so the context is still open; leaving the
        // block closes it.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EventBusHolder.class)) {
            EventBusHolder.publish(new DeployedEvent("config deployed"));
        }
    }
}
