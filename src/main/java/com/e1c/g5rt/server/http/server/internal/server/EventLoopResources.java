/*
 * Adapts two existing NIO event loop groups to the reactor-netty LoopResources contract, so a
 * server runs on them instead of on loops the library creates. The acceptor group is returned for
 * accepting connections and the selector group for connection I/O.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nonnull;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import reactor.netty.resources.LoopResources;

final class EventLoopResources implements LoopResources {

    private final NioEventLoopGroup acceptorGroup;
    private final NioEventLoopGroup selectorGroup;

    /**
     * Rejects null groups up front, so both server methods always return a non-null group.
     */
    @Nonnull
    public static EventLoopResources of(NioEventLoopGroup acceptorGroup, NioEventLoopGroup selectorGroup) {
        if (acceptorGroup == null) {
            throw new IllegalArgumentException("acceptorGroup cannot be null.");
        }
        if (selectorGroup == null) {
            throw new IllegalArgumentException("selectorGroup cannot be null.");
        }
        return new EventLoopResources(acceptorGroup, selectorGroup);
    }

    private EventLoopResources(NioEventLoopGroup acceptorGroup, NioEventLoopGroup selectorGroup) {
        this.acceptorGroup = acceptorGroup;
        this.selectorGroup = selectorGroup;
    }

    /**
     * The useNative flag is ignored; the NIO group is returned either way.
     */
    @Nonnull
    @Override
    public EventLoopGroup onServerSelect(boolean useNative) {
        return this.acceptorGroup;
    }

    @Nonnull
    @Override
    public EventLoopGroup onServer(boolean useNative) {
        return this.selectorGroup;
    }

}
