/*
 * Exposes the HTTP and HTTPS listen addresses read from the server configuration. loadConfig runs
 * in the InfrastructureComponents-Init lifecycle group and fills both addresses. Before that, or
 * when a section is missing from the config, an address stays null and its getter returns an empty
 * Optional.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.server.config.Endpoint;
import com.e1c.g5rt.server.config.ServerConfig;
import com.e1c.g5rt.server.http.server.info.ListenerInfo;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLog;

import java.net.InetSocketAddress;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HttpServer.HttpServerInfo")
class HttpServerInfo implements ListenerInfo {

    private final IConfiguratorFactory configuratorFactory;
    /**
     * Null when the configuration has no http section, or before loadConfig has run; the same
     * holds for the https field.
     */
    private InetSocketAddress httpAddress;
    private InetSocketAddress httpsAddress;

    @Autowired
    HttpServerInfo(IConfiguratorFactory configuratorFactory) {
        this.configuratorFactory = configuratorFactory;
    }

    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void loadConfig() {
        LifecycleLog.LOGGER.debug("The embedded http-server config will be read.");
        var config = this.configuratorFactory
                .getConfigurator("server", ServerConfig.class)
                .getConfig();
        this.httpAddress = config.http()
                .map(Endpoint::getAddress)
                .orElse(null);
        this.httpsAddress = config.https()
                .map(Endpoint::getAddress)
                .orElse(null);
        LifecycleLog.LOGGER.debug("The embedded http-server config has been read.");
    }

    @Override
    public Optional<InetSocketAddress> getLocalAddress() {
        return Optional.ofNullable(this.httpAddress);
    }

    /**
     * Backed by the HTTPS endpoint address from the config.
     */
    @Override
    public Optional<InetSocketAddress> getRemoteAddress() {
        return Optional.ofNullable(this.httpsAddress);
    }

    /**
     * True exactly when an HTTPS address was loaded, whatever the HTTP address is.
     */
    @Override
    public boolean isSecure() {
        return httpsAddress != null;
    }

}
