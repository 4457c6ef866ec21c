/*
 * Passes a request on only when its method maps to a known HttpMethod; otherwise throws a
 * localized failure that names the raw method string.
 */
package com.e1c.g5rt.server.http.server.internal.webapps;

import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedFailureException;

import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Rejects requests whose HTTP method is not supported by the server.
 */
@Component("HttpServer.HttpMethodsControllingFilter")
public class HttpMethodsControllingFilter implements WebFilter
{
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain)
	{
		// getMethod gives null when the method string is not a standard HTTP method.
		if (exchange.getRequest().getMethod() != null)
		{
			return chain.filter(exchange);
		}

		// Thrown directly rather than returned as an error Mono; the message is built lazily from
		// the raw method text.
		throw new LocalizedFailureException(() ->
				IMessageList.Messages.methodIsNotImplemented(exchange.getRequest().getMethodValue()));
	}

}
