/*
 * Starts and stops the embedded HTTPS server as a lifecycle component. On activation it reads the
 * server configuration and acts only if an https section exists. It then creates dedicated event
 * loop groups and binds a reactor-netty server with a TLS context built from the configured key
 * store, serving requests with the default handler. On deactivation it disposes the bound server
 * first and then shuts down its event loop groups. The null state of the server and eventLoops
 * fields is how isRunning and stop tell whether anything was started.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.security.keystore.api.IKeyStoreFactory;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.server.config.HttpsEndpoint;
import com.e1c.g5rt.server.config.ServerConfig;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLog;

import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.netty.ChannelBindException;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.tcp.DefaultSslContextSpec;
import reactor.netty.tcp.SslProvider;

@Component("HttpServer.HttpsServer")
public class HttpsServer {

    private static final Logger LOG = LoggerFactory.getLogger(HttpsServer.class);
    private final IConfiguratorFactory configuratorFactory;
    private final IKeyStoreFactory keyStoreFactory;
    private final HandlerFactory handlerFactory;
    private final IInstance instance;
    private final IInstanceProperties instanceProperties;

    /**
     * Set only by start; stays null when HTTPS is not configured or when startup threw.
     */
    @Nullable
    private DisposableServer server;
    /**
     * Assigned before binding, so stop can shut the groups down even if binding failed.
     */
    @Nullable
    private EventLoopHolder eventLoops;

    @Autowired
    HttpsServer(IConfiguratorFactory configuratorFactory,
            IKeyStoreFactory keyStoreFactory,
            HandlerFactory handlerFactory,
            IInstance instance,
            IInstanceProperties instanceProperties) {
        this.configuratorFactory = configuratorFactory;
        this.keyStoreFactory = keyStoreFactory;
        this.handlerFactory = handlerFactory;
        this.instance = instance;
        this.instanceProperties = instanceProperties;
    }

    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void start() {
        LifecycleLog.LOGGER.debug("The embedded https-server will be initialized.");
        // A missing https section leaves server null; otherwise startServer blocks until the
        // socket is bound or throws.
        this.server = this.configuratorFactory.getConfigurator("server", ServerConfig.class)
                .getConfig()
                .https()
                .map(this::startServer)
                .orElse(null);
        LifecycleLog.LOGGER.debug("The embedded https-server has been initialized.");
    }

    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    void stop() {
        LifecycleLog.LOGGER.debug("The embedded https-server will be shut down.");
        // disposeNow waits a bounded time for the channel to close and throws
        // IllegalStateException on timeout. That exception is only logged, so the event loops are
        // still shut down.
        if (this.server != null) {
            try {
                this.server.disposeNow();
            } catch (IllegalStateException e) {
                LOG.debug("A socket wasn't closed in 3 seconds.", e);
            }
        }

        // the event loop groups are owned by this server and are shut down separately
        if (this.eventLoops != null) {
            this.eventLoops.shutdown();
        }
        LifecycleLog.LOGGER.debug("The embedded https-server has been shut down.");
    }

    boolean isRunning() {
        return this.server != null;
    }

    private DisposableServer startServer(HttpsEndpoint config) {
        var handler = this.handlerFactory.createDefaultHandler();

        // Creates new groups on each start; their thread names end in -https because the config is
        // an HttpsEndpoint.
        this.eventLoops = EventLoopHolder.create(HttpsServer.class.getName(), config);
        try {
            // The bind is blocked on, so this returns only once the socket is listening. An empty
            // result stops the new event loops and fails startup.
            return HttpServer.create()
                    .host(config.getAddress().getHostName())
                    .port(config.getAddress().getPort())
                    .runOn(EventLoopResources.of(this.eventLoops.getAcceptorGroup(), this.eventLoops.getSelectorGroup()))
                    .secure(spec -> configureSsl(spec, config))
                    .handle(handler)
                    .bind()
                    .blockOptional()
                    .orElseThrow(() -> {
                        this.eventLoops.shutdown();
                        return new ServerException("Cannot start WebFlux server");
                    });
        } catch (ChannelBindException exception) {
            // A port clash is reported with the host, the port and the absolute path of server.yml
            // under the instance config directory. The message is printed to standard output
            // unless the instance runs quiet, then rethrown with the bind exception as its cause.
            Path serverConfigPath = this.instance.getConfigDirectory().resolve("server.yml");
            String message = IMessageList.Messages.cannotStartServerPortAlreadyInUse(
                    "https",
                    config.getAddress().getHostName(),
                    Integer.toString(config.getAddress().getPort()),
                    serverConfigPath.toAbsolutePath().toString()
            );
            if (!this.instanceProperties.isQuiet()) {
                System.out.println(message);
            }
            throw new ServerException(message, exception);
        }
    }

    /**
     * Loads the key store named in the config and builds a server TLS context from a key manager
     * that uses the platform default algorithm. Any algorithm or key store error becomes a
     * ServerException.
     */
    private void configureSsl(SslProvider.SslContextSpec sslContextSpec, HttpsEndpoint httpsConfig) {
        try {
            String keyStorePath = httpsConfig.getServerCertificateStore();
            var keyStore = this.keyStoreFactory.getKeyStoreAndPassword(keyStorePath);
            var keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            String pwd = httpsConfig.getServerCertificatePassword();
            // A null or empty configured password falls back to the password stored with the key
            // store; for example, a blank serverCertificatePassword uses keyStore.getPassword().
            if (pwd == null || pwd.isEmpty()) {
                pwd = keyStore.getPassword();
            }
            keyManagerFactory.init(keyStore.getKeyStore(), pwd.toCharArray());
            sslContextSpec.sslContext(DefaultSslContextSpec.forServer(keyManagerFactory));
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException e) {
            throw new ServerException("Cannot create SSL context to setup an HTTPS server.", e);
        }
    }

}
