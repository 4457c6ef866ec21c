/*
 * Wraps each exchange so that downstream filters and handlers see a normalized request before it
 * is passed down the chain. The URI goes through URI.normalize, and the context path has runs of
 * slashes collapsed into one. Both values are computed on first use and cached in the decorated
 * request.
 */
package com.e1c.g5rt.server.http.server.internal.webapps;

import com.e1c.annotations.Nonnull;
import com.google.common.annotations.VisibleForTesting;

import java.net.URI;
import java.util.regex.Pattern;

import org.springframework.http.server.RequestPath;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebExchangeDecorator;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component("HttpServer.BasicUriNormalizationFilter")
public class BasicUriNormalizationFilter implements WebFilter
{
	/**
	 * Matches one or more consecutive slashes; replacing each run with "/" turns "//app///" into
	 * "/app/".
	 */
	private static final Pattern slashRunPattern = Pattern.compile("(/+)");

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain)
	{
		return chain.filter(normalizeExchange(exchange));
	}

	@Nonnull
	@VisibleForTesting
	ServerWebExchangeDecorator normalizeExchange(ServerWebExchange exchange)
	{
		ServerHttpRequestDecorator decoratedRequest = new ServerHttpRequestDecorator(exchange.getRequest())
		{
			RequestPath path;
			URI uri;

			@Override
			public URI getURI()
			{
				if (uri == null)
				{
					// URI.normalize removes "." and ".." segments, so "/a/./b/../c" becomes
					// "/a/c".
					uri = super.getURI().normalize();
				}
				return uri;
			}

			@Override
			public RequestPath getPath()
			{
				if (path == null)
				{
					// Rebuilds the path from the normalized URI, keeping the original context path
					// with its slash runs collapsed.
					path = RequestPath.parse(getURI(), slashRunPattern.matcher(super.getPath().contextPath().value()).replaceAll("/"));
				}
				return path;
			}
		};

		return new ServerWebExchangeDecorator(exchange)
		{
			@Override
			public ServerHttpRequest getRequest()
			{
				// Every downstream caller gets the same decorated request, so the cached URI and
				// path are shared across the chain.
				return decoratedRequest;
			}
		};
	}

}
