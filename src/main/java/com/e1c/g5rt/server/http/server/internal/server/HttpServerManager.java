/*
 * Starts and stops the embedded Reactor Netty HTTP server. start reads the "server" configuration
 * and binds a server only when an HTTP endpoint is present. bindServer creates the event-loop
 * groups, takes a redirect-to-HTTPS handler or the default handler from HandlerFactory, and blocks
 * until the port is bound. stop releases the bound server and then its event loops, and a port
 * that cannot be bound yields a localized message and a ServerException.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.server.config.HttpEndpoint;
import com.e1c.g5rt.server.config.ServerConfig;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogHolder;

import java.nio.file.Path;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.netty.ChannelBindException;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

/**
 * Manager of the embedded HTTP server
 */
@Component("HttpServer.HttpServer")
public class HttpServerManager {
    private static final Logger log = LoggerFactory.getLogger(HttpServerManager.class);

    private final IConfiguratorFactory configuratorFactory;
    private final HandlerFactory handlerFactory;
    private final IInstance instance;
    private final IInstanceProperties instanceProperties;

    /**
     * Stays null when no HTTP endpoint is configured, which makes isRunning return false.
     */
    @Nullable
    private DisposableServer disposableServer;
    /**
     * Set by bindServer before binding, and released in stop after the server.
     */
    @Nullable
    private EventLoopHolder resources;

    @Autowired
    HttpServerManager(IConfiguratorFactory configuratorFactory,
                      HandlerFactory handlerFactory,
                      IInstance instance,
                      IInstanceProperties instanceProperties) {
        this.configuratorFactory = configuratorFactory;
        this.handlerFactory = handlerFactory;
        this.instance = instance;
        this.instanceProperties = instanceProperties;
    }

    /**
     * Starts the WebFlux server instance if an HTTP endpoint is configured and stores the related auxiliary resources
     *
     * @throws ServerException if the server cannot be started or bound
     */
    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void start() {
        LifecycleLogHolder.log.debug("The embedded http-server will be initialized.");

        ServerConfig config = configuratorFactory
            .getConfigurator("server", ServerConfig.class)
            .getConfig();

        this.disposableServer = config.http()
            .map(endpoint -> bindServer(config, endpoint))
            .orElse(null);

        LifecycleLogHolder.log.debug("The embedded http-server has been initialized.");
    }

    /**
     * Stops the server gracefully and disposes of the relevant auxiliary resources
     */
    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    void stop() {
        LifecycleLogHolder.log.debug("The embedded http-server will be shut down.");

        // The server is disposed before the event loops it runs on are shut down.
        if (disposableServer != null) {
            try {
                // disposeNow blocks until the server channel closes, and throws
                // IllegalStateException if its timeout passes first.
                disposableServer.disposeNow();
            } catch (IllegalStateException e) {
                // Can throw an exception if the socket wasn't closed in time
                log.debug("A socket wasn't closed in 3 seconds.", e);
            }
        }

        if (resources != null) {
            resources.shutdown();
        }

        LifecycleLogHolder.log.debug("The embedded http-server has been shut down.");
    }

    /**
     * @return {@code true} if the server has been started
     */
    boolean isRunning() {
        return disposableServer != null;
    }

    private DisposableServer bindServer(ServerConfig config, HttpEndpoint endpoint) {
        this.resources = EventLoopHolder.create(this.getClass().getName(), endpoint);

        // When a redirect address is configured, this listener only sends clients on to HTTPS;
        // without one, it serves the application.
        BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> handler;

        // Create a handler that redirects to HTTPS if that is allowed by the config
        handler = config
            .getHttpToHttpsRedirectAddress()
            .map(handlerFactory::createHandler)
            .orElseGet(handlerFactory::createDefaultHandler);

        try {
            // Host and port come from the endpoint address, and the server runs on the holder's
            // acceptor and selector groups instead of Reactor Netty's shared defaults.
            HttpServer server = HttpServer.create()
                .host(endpoint.getAddress().getHostName())
                .port(endpoint.getAddress().getPort())
                .runOn(EventLoopResources.of(resources.getAcceptorGroup(), resources.getSelectorGroup()));
            // Blocking on bind means start returns only after the socket is listening; an empty
            // result shuts the event loops down and fails with ServerException.
            return server.handle(handler).bind().blockOptional().orElseThrow(
                () -> {
                    this.resources.shutdown();
                    return new ServerException("Cannot start WebFlux server");
                }
            );
        } catch (ChannelBindException e) {
            // The message names server.yml in the instance configuration directory, so the user
            // knows where to change the port.
            Path configFile = instance.getConfigDirectory().resolve("server.yml");
            String message =
                IMessageList.Messages.cannotStartServerPortAlreadyInUse("http", endpoint.getAddress().getHostName(),
                    Integer.toString(endpoint.getAddress().getPort()), configFile.toAbsolutePath().toString());
            // Unless the instance runs quiet, the message is also printed to standard output, and
            // it is then rethrown with the bind failure as its cause.
            if (!instanceProperties.isQuiet()) {
                System.out.println(message);
            }
            throw new ServerException(message, e);
        }
    }

}
