/*
 * Runs the module's embedded Jersey REST server on Jetty, listening on a configurable port.
 * startServer builds the Jersey configuration and an unstarted Jetty server, then swaps in a
 * custom HTTP connector. It also wraps the Jersey handler inside CustomResourceHandler and hardens
 * each HTTP connection factory. The server is started on a daemon thread once the lifecycle
 * manager reports startup ready. The AtomicReference is both the current-server state and the lock
 * for start and shutdown, so at most one server is held. A change to the port config shuts the
 * server down and starts it again.
 */
package com.lanlafen.n6platform.eassist.rest;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.IntegerConfig;
import com.markit.n6platform.server.core.incidents.IncidentTracker;
import com.markit.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.markit.n6platform.server.core.lifecycle.LifeCycleManager;
import com.lanlafen.n6platform.eassist.EassistFunctionalArea;
import com.lanlafen.n6platform.eassist.auth.RequestInterceptor;
import com.lanlafen.n6platform.eassist.chat.EAssistService;
import com.lanlafen.n6platform.eassist.utils.EAssistUrlService;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.internal.inject.GuiceBridgeBinder;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.validation.ValidationFeature;

@Singleton
@Slf4j
public class EAssistRestServer implements LifeCycleComponent {
    public static final String MAIN_REST_PACKAGE = "com.lanlafen.n6platform.eassist";
    public static final long DEFAULT_WAIT_FOR_REDIS_INTERVAL_MILLIS = 10_000;
    private static final String HTTP_LOCALHOST = "http://localhost:";

    private final IntegerConfig restPort;
    private final LifeCycleManager lifeCycleManager;
    private final GuiceBridgeBinder bridge;
    private final Clock clock;
    private final Injector injector;
    /**
     * Null when no server is held. startServer sets it before the asynchronous start, so a second
     * start() during the wait returns early.
     */
    private final AtomicReference<Server> server = new AtomicReference<>();
    private final CustomResourceHandler customResourceHandler;
    private final EAssistUrlService eAssistUrlService;

    @Setter
    private long waitForRedisIntervalMillis = DEFAULT_WAIT_FOR_REDIS_INTERVAL_MILLIS;

    @Inject
    public EAssistRestServer(@ModuleProperty("Eassist.rest.port") IntegerConfig restPort,
                             CustomResourceHandler customResourceHandler,
                             IncidentTracker incidentTracker,
                             LifeCycleManager lifeCycleManager,
                             GuiceBridgeBinder bridge,
                             Clock clock,
                             EAssistUrlService eAssistUrlService,
                             Injector injector) {
        this.customResourceHandler = customResourceHandler;

        this.restPort = restPort;
        this.lifeCycleManager = lifeCycleManager;
        this.bridge = bridge;
        this.clock = clock;
        this.injector = injector;
        this.eAssistUrlService = eAssistUrlService;
        // On a port change, shutdown() clears the reference so that start() builds a new server on
        // the new port. Failures go to the incident tracker instead of propagating out of the
        // listener.
        this.restPort.addListener(() -> {
            try {
                shutdown();
                start();
            } catch (Exception exception) {
                incidentTracker.track(EAssistRestServer.class, "Restarting eAssist REST server.", null, EassistFunctionalArea.INSTANCE, exception);
            }
        });

        // The component hands itself to the lifecycle manager as the last step of construction.
        lifeCycleManager.register(this);
    }

    public void start() throws Exception {
        synchronized (server) {
            if (server.get() != null) {
                return;
            }

            startServer();
        }
    }

    @SuppressWarnings("unchecked")
    private void startServer() {
        ResourceConfig resourceConfig = new ResourceConfig();
        // The service is fetched from Guice and registered as an instance, so Jersey uses that
        // object rather than creating its own.
        resourceConfig.register(injector.getInstance(EAssistService.class));
        resourceConfig.property("jersey.config.server.contentLength.buffer", 0); // Do not buffer response
        resourceConfig.register(bridge);
        resourceConfig.register(ObjectMapperProvider.class);
        resourceConfig.register(RequestInterceptor.class);
        resourceConfig.register(ServerExceptionMapper.class);
        resourceConfig.register(new ValidationFeature());
        resourceConfig.property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);

        // The base URI is built from the current port value. The false argument leaves the server
        // unstarted, so its handlers and connectors can be changed first.
        Server newServer = JettyHttpContainerFactory.createServer(URI.create(HTTP_LOCALHOST + restPort.get() + "/"),
                resourceConfig, false);
        // Must be set before initJettyConnector and createHttpConnector, because both read the
        // server through server.get().
        server.set(newServer);
        initJettyConnector();
        // The Jersey handler created by the factory becomes the resource handler's child, and the
        // resource handler becomes the server's root.
        customResourceHandler.setHandler(newServer.getHandlers().getFirst());
        newServer.setHandler(customResourceHandler);
        // Runs after initJettyConnector, so the settings reach the connector that is actually
        // installed rather than the discarded defaults.
        disableSendingJettyVersion(newServer);

        // Async wait until startup is ready AND finally start. Otherwise, the server will be ready to accept requests immediately.
        Instant startWaiting = clock.instant();
        Thread startUpThread = new Thread(() -> waitForStartupReady(startWaiting, newServer));
        startUpThread.setName("waitForStartupReady-thread");
        // A daemon thread, so a wait that never finishes does not keep the JVM alive.
        startUpThread.setDaemon(true);
        startUpThread.start();
        log.info("Actor complete, start-up thread {}.", startUpThread.getState());
    }

    /**
     * Besides hiding the server version, sets URI compliance to RFC 3986 while allowing ambiguous
     * path encodings and separators.
     */
    private static void disableSendingJettyVersion(Server newServer) {
        for (Connector connector : newServer.getConnectors()) {
            for (var connectionFactory : connector.getConnectionFactories()) {
                if (connectionFactory instanceof HttpConnectionFactory httpConnectionFactory) {
                    HttpConfiguration httpConfiguration = httpConnectionFactory.getHttpConfiguration();
                    httpConfiguration.setSendServerVersion(false);
                    httpConfiguration.setUriCompliance(UriCompliance.from("RFC3986,AMBIGUOUS_PATH_ENCODING,AMBIGUOUS_PATH_SEPARATOR"));
                }
            }
        }
    }

    /**
     * Starts the server instance captured at creation, even if the field is replaced later.
     * Interruption restores the thread's interrupt flag. Other failures are only logged, and the
     * reference stays set, so start() will not retry until shutdown() clears it.
     */
    private void waitForStartupReady(Instant startWaiting, Server server) {
        log.info("waitForStartupReady - waiting.");
        try {
            lifeCycleManager.waitForStartupReady();
            Duration waitDuration = Duration.between(startWaiting, clock.instant());
            server.start();
            log.info("waitForStartupReady - ready ({}).", waitDuration);
        } catch (InterruptedException intex) {
            log.error("waitForStartupReady - interrupted.", intex);
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.error("waitForStartupReady - Server did not start successfully.", ex);
        }
        log.info("waitForStartupReady - done. State: {}", server.getState());
    }

    /**
     * Uses a 32 KiB output buffer, 8 KiB request and response header limits, and no Date header.
     * Setting the secure port to the REST port keeps redirects on the same port.
     */
    private void initJettyConnector() {
        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSecureScheme("http");
        httpConfig.setSecurePort(restPort.get());
        httpConfig.setOutputBufferSize(32768);
        httpConfig.setRequestHeaderSize(8192);
        httpConfig.setResponseHeaderSize(8192);
        httpConfig.setSendDateHeader(false);

        String dns = eAssistUrlService.getDns();
        Integer port = safeGetPort();
        // The Host customizer is added only when both the DNS name and the port are known.
        // Requests that arrive without a Host header then carry dns:port, which
        // CustomResourceHandler.checkHost accepts.
        if (dns != null && port != null) {
            httpConfig.setCustomizers(
                    List.of(
                            new HostHeaderCustomizer(dns, port)
                    )
            );
        }

        ServerConnector serverConnector = createHttpConnector(httpConfig);

        // Set the connector
        server.get().setConnectors(new Connector[]{serverConnector});
    }

    /**
     * Any exception from getPort is treated as "port not known yet" and returns null.
     */
    private Integer safeGetPort()  {
        try {
            return eAssistUrlService.getPort();
        } catch (Exception e) {
            log.debug("Port not yet available from EAssistUrlService – skipping HostHeaderCustomizer.", e);
            return null;
        }
    }

    @SuppressWarnings("java:S5122")
    private ServerConnector createHttpConnector(HttpConfiguration httpConfig) {
        log.warn("RUNNING IN UNSECURE HTTP MODE!!! THIS WILL ONLY WORK WITH CloudStatus.authenticationEnabled=false");
        ServerConnector serverConnector = new ServerConnector(server.get(), new HttpConnectionFactory(httpConfig));
        serverConnector.setName("http");
        serverConnector.setPort(restPort.get());
        return serverConnector;
    }

    /**
     * stop() runs before the reference is cleared. If stop() throws, the reference stays set and a
     * later start() returns without building a new server.
     */
    public void shutdown() throws Exception {
        synchronized (server) {
            Server currentServer = server.get();
            if (currentServer != null) {
                currentServer.stop();
                server.set(null);
            }
        }
    }
}
