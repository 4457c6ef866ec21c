/*
 * Marks the point at which the HTTP server components are up. The constructor exists only so that
 * HttpServerManager and HttpsServer are created first, and start and stop only log in the same
 * lifecycle group.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.server.http.server.HttpServerMarker;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HttpServer.ActivatedHttpServer")
class ActivatedHttpServer implements HttpServerMarker {

    /**
     * The parameters are unused; without them, nothing would order this component after the
     * servers.
     */
    @Autowired
    ActivatedHttpServer(HttpServerManager httpServerManager, HttpsServer httpsServer) {
        // Declare a dependency on the http(s) server, so the latter starts before this component
    }

    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void start() {
        LifecycleLogHolder.log.debug("http(s) is up and running.");
    }

    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    void stop() {
        LifecycleLogHolder.log.debug("http(s) is no longer running.");
    }

}
