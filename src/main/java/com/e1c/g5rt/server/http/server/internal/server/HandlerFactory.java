/*
 * Supplies reactor-netty request handlers: a default one, and one built for a given socket
 * address. Each takes a request and a response and returns a Mono that completes when handling is
 * done.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nonnull;

import java.net.InetSocketAddress;
import java.util.function.BiFunction;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

interface HandlerFactory {

    @Nonnull
    BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> createDefaultHandler();

    @Nonnull
    BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> createHandler(InetSocketAddress address);

}
