/*
 * Builds and owns the two Netty NIO event loop groups an endpoint runs on: one accepts connections
 * and the other handles their I/O, each sized from the endpoint's thread settings. Thread names
 * carry the group role and whether the endpoint is HTTPS or HTTP. Callers take the groups from the
 * getters and hand them to the server. Once the server is disposed they call shutdown, which stops
 * both groups and blocks until both have terminated.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.g5rt.server.config.Endpoint;
import com.e1c.g5rt.server.config.HttpsEndpoint;
import com.google.common.util.concurrent.UncheckedExecutionException;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class EventLoopHolder {

    private final NioEventLoopGroup acceptorGroup;
    private final NioEventLoopGroup selectorGroup;

    @Nonnull
    static EventLoopHolder create(String loggingPrefix, Endpoint config) {
        // Each group gets its own thread factory, so for an HTTPS endpoint the two name suffixes
        // are acceptor-https and selector-https.
        NioEventLoopGroup acceptorGroup = new NioEventLoopGroup(
                config.getThreads().getAcceptorThreadCount(),
                createThreadFactory(
                        loggingPrefix,
                        describeGroup("acceptor", config)
                )
        );
        NioEventLoopGroup selectorGroup = new NioEventLoopGroup(
                config.getThreads().getSelectorThreadCount(),
                createThreadFactory(
                        loggingPrefix,
                        describeGroup("selector", config)
                )
        );
        return new EventLoopHolder(acceptorGroup, selectorGroup);
    }

    private EventLoopHolder(NioEventLoopGroup acceptorGroup, NioEventLoopGroup selectorGroup) {
        this.acceptorGroup = acceptorGroup;
        this.selectorGroup = selectorGroup;
    }

    @Nonnull
    NioEventLoopGroup getAcceptorGroup() {
        return this.acceptorGroup;
    }

    @Nonnull
    NioEventLoopGroup getSelectorGroup() {
        return this.selectorGroup;
    }

    /**
     * Starts shutting down both groups at once and then waits for both. A zero quiet period and a
     * zero timeout mean Netty does not wait for an idle interval before terminating.
     */
    void shutdown() {
        CompletableFuture<Void> acceptorFuture = new CompletableFuture<>();
        CompletableFuture<Void> selectorFuture = new CompletableFuture<>();
        CompletableFuture<Void> allFuture = CompletableFuture.allOf(
                acceptorFuture,
                selectorFuture
        );
        this.acceptorGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS)
                .addListener(new ShutdownListener(acceptorFuture));
        this.selectorGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS)
                .addListener(new ShutdownListener(selectorFuture));
        try {
            // Blocks until both listeners have completed their futures. If either group fails,
            // allOf completes exceptionally and get throws ExecutionException.
            allFuture.get();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns without waiting further, so
            // the groups may still be terminating.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The failing group's cause is rethrown wrapped in an unchecked exception.
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    /**
     * Appends -https for an HttpsEndpoint and -http for any other endpoint; for example, acceptor
     * with an HTTPS endpoint gives acceptor-https.
     */
    private static String describeGroup(String groupName, Endpoint config) {
        String name = groupName;
        if (config instanceof HttpsEndpoint) {
            name += "-https";
        } else {
            name += "-http";
        }
        return name;
    }

    /**
     * Passes webflux- plus the suffix, and the logging prefix joined to the suffix with a dot, to
     * the factory. For example, prefix a.B and suffix selector-http give webflux-selector-http and
     * a.B.selector-http.
     */
    private static ThreadFactory createThreadFactory(String loggingPrefix, String suffix) {
        String name = loggingPrefix + "." + suffix;
        return new DefaultThreadFactory(
                "webflux-" + suffix,
                null,
                name,
                Thread.NORM_PRIORITY,
                false
        );
    }

    /**
     * Bridges a Netty termination future to a CompletableFuture, completing it normally on success
     * or exceptionally with the Netty cause on failure.
     */
    private static final class ShutdownListener implements GenericFutureListener<Future<Object>> {

        private final CompletableFuture<Void> completion;

        ShutdownListener(CompletableFuture<Void> completion) {
            this.completion = completion;
        }

        @Override
        public void operationComplete(Future<Object> event) {
            if (event.isSuccess()) {
                this.completion.complete(null);
            } else {
                this.completion.completeExceptionally(event.cause());
            }
        }

    }

}
