/*
 * Builds the Reactor Netty request handlers for the HTTP server: either the full WebFlux handler
 * chain from the application context, or a handler that answers every request with a permanent
 * redirect to an HTTPS address. HttpServerManager picks between them, and
 * ReactorHttpHandlerAdapter turns each Spring HttpHandler into the BiFunction form that Reactor
 * Netty expects.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nonnull;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.stereotype.Component;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

@Component("HttpServer.HttpHandlerFactory")
class HttpHandlerFactory implements HandlerFactory {

    private final ApplicationContext context;

    @Autowired
    HttpHandlerFactory(ApplicationContext context) {
        this.context = context;
    }

    @Override
    @Nonnull
    public BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> createDefaultHandler() {
        // Assembles the WebFlux handler chain from the beans in this application context.
        HttpHandler httpHandler = WebHttpHandlerBuilder.applicationContext(this.context).build();
        return new ReactorHttpHandlerAdapter(httpHandler);
    }

    @Override
    @Nonnull
    public BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> createHandler(InetSocketAddress targetAddress) {
        // Permanently redirects every request to the same path on the given HTTPS address
        HttpHandler httpHandler = (request, response) -> {
            URI uri;
            try {
                URI requestUri = request.getURI();
                // Keeps the request's user info, and its path, query and fragment still escaped as
                // they were sent, and replaces the scheme, host and port.
                uri =
                    new URI("https",
                        requestUri.getUserInfo(),
                        targetAddress.getHostName(),
                        targetAddress.getPort(),
                        null,
                        null,
                        null);
                String query = requestUri.getRawQuery();
                String fragment = requestUri.getRawFragment();
                uri = new URI(uri + requestUri.getRawPath() + (query == null ? "" : "?" + query)
                        + (fragment == null ? "" : "#" + fragment));
            } catch (URISyntaxException e) {
                // A malformed target URI fails this response instead of throwing out of the
                // handler.
                return Mono.error(e);
            }

            // A 308 status keeps the request method and body, unlike 301.
            response.setStatusCode(HttpStatus.PERMANENT_REDIRECT);
            response.getHeaders().setLocation(uri);
            return response.setComplete();
        };

        return new ReactorHttpHandlerAdapter(httpHandler);
    }
}
