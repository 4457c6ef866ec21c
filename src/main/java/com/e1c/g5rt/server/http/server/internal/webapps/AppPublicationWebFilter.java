/*
 * Gates every request on whether the web application owning its path has started or is stopping,
 * answering 503 with a localized plain-text message until it may pass. Start and stop events add
 * the named application's path patterns to two pattern conditions, and the application-ready event
 * replaces the started set with a match-all pattern. The event handlers replace the conditions
 * under a lock, while filter reads the volatile fields without locking. A request matching a
 * stopping pattern gets the shutdown answer; one matching no started pattern gets the starting
 * answer with a Retry-After header.
 */
package com.e1c.g5rt.server.http.server.internal.webapps;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.G5I18nSupplierTemplate;
import com.e1c.g5rt.server.http.server.webapps.WebAppStartEvent;
import com.e1c.g5rt.server.http.server.webapps.WebAppStopEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.result.condition.PatternsRequestCondition;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.util.pattern.PathPattern;

import reactor.core.publisher.Mono;

@Component("HttpServer.AppPublicationWebFilter")
@Order(Ordered.HIGHEST_PRECEDENCE)
class AppPublicationWebFilter implements WebFilter
{
	/**
	 * Kept as a string because it goes both into the Retry-After header and into the starting
	 * message text.
	 */
	private static final String retryAfterSeconds = "30";

	private static final Logger log = LoggerFactory.getLogger(AppPublicationWebFilter.class);

	private final WebAppRegistry webAppRegistry;
	private final RequestMappingHandlerMapping handlerMapping;

	/**
	 * Serializes the read-then-replace steps of the event handlers, so that two applications
	 * starting at once cannot lose each other's patterns.
	 */
	private final Object lock = new Object();

	/**
	 * Null until the first application starts, and while null every request gets the starting
	 * response.
	 */
	@GuardedBy("lock")
	private volatile @Nullable PatternsRequestCondition startedPatterns;

	/**
	 * Null while no application is stopping; the shown code only ever adds patterns to it.
	 */
	@GuardedBy("lock")
	private volatile @Nullable PatternsRequestCondition stoppingPatterns;

	@Autowired
	AppPublicationWebFilter(WebAppRegistry webAppRegistry, RequestMappingHandlerMapping handlerMapping)
	{
		if (webAppRegistry == null)
		{
			throw new IllegalArgumentException("webAppRegistry must not be null");
		}
		if (handlerMapping == null)
		{
			throw new IllegalArgumentException("handlerMapping must not be null");
		}
		this.webAppRegistry = webAppRegistry;
		this.handlerMapping = handlerMapping;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain)
	{
		// Checked before the started set, so a path that is both started and stopping gets the
		// shutdown response; each field is read once into a local so the null check and the match
		// use the same instance.
		var stoppingPatterns = this.stoppingPatterns;
		if (stoppingPatterns != null && stoppingPatterns.getMatchingCondition(exchange) != null)
		{
			return writeShutdownResponse(exchange);
		}

		var startedPatterns = this.startedPatterns;
		if (startedPatterns == null || startedPatterns.getMatchingCondition(exchange) == null)
		{
			return writeStartingResponse(exchange);
		}

		return chain.filter(exchange);
	}

	private Mono<Void> writeShutdownResponse(ServerWebExchange exchange)
	{
		exchange.getResponse().setStatusCode(HttpStatus.SERVICE_UNAVAILABLE);
		exchange.getResponse().getHeaders().add(HttpHeaders.CONTENT_TYPE, "text/plain; charset=utf-8");
		// The status and header are set before writeWith, which commits the response.
		return writeMessage(exchange, IMessageList.Messages::serverShuttingDown);
	}

	private Mono<Void> writeStartingResponse(ServerWebExchange exchange)
	{
		exchange.getResponse().setStatusCode(HttpStatus.SERVICE_UNAVAILABLE);
		exchange.getResponse().getHeaders().add(HttpHeaders.CONTENT_TYPE, "text/plain; charset=utf-8");
		exchange.getResponse().getHeaders().add(HttpHeaders.RETRY_AFTER, retryAfterSeconds);

		// The lambda defers building the text until writeMessage runs it under the request's
		// locales.
		return writeMessage(exchange, () -> IMessageList.Messages.serverStarting(retryAfterSeconds));
	}

	private Mono<Void> writeMessage(ServerWebExchange exchange, Supplier<String> message)
	{
		// The body is built only when the write subscribes, and the message is rendered in the
		// locales accepted by the request.
		return exchange.getResponse().writeWith(Mono.fromSupplier(() ->
		{
			String messageText = G5I18nSupplierTemplate.executeWithLocale(getAcceptedLocales(exchange), message::get);
			return exchange.getResponse().bufferFactory().wrap(messageText.getBytes(StandardCharsets.UTF_8));
		}));
	}

	@EventListener
	public void onWebAppStarted(WebAppStartEvent e)
	{
		// The lookup is done outside the lock, and an unknown name throws before any state
		// changes.
		var config = webAppRegistry.getWebAppByName(e.getWebAppName());
		synchronized (lock)
		{
			var startedPatterns = this.startedPatterns;
			if (startedPatterns == null)
			{
				// A new condition object is assigned rather than changed in place, so a concurrent
				// filter call sees either the old or the new complete set.
				this.startedPatterns = toPatternCondition(config.getPathPatterns());
			}
			else
			{
				this.startedPatterns = appendPatterns(startedPatterns, config.getPathPatterns());
			}
		}
	}

	@EventListener
	public void onApplicationReady(ApplicationReadyEvent e)
	{
		// Once the whole application is ready, every path counts as started, and the patterns
		// gathered so far are replaced.
		var condition = matchAllCondition();
		synchronized (lock)
		{
			this.startedPatterns = condition;
		}
	}

	@EventListener
	public void onWebAppStopping(WebAppStopEvent e)
	{
		var config = webAppRegistry.getWebAppByName(e.getWebAppName());
		synchronized (lock)
		{
			var stoppingPatterns = this.stoppingPatterns;
			if (stoppingPatterns == null)
			{
				this.stoppingPatterns = toPatternCondition(config.getPathPatterns());
			}
			else
			{
				this.stoppingPatterns = appendPatterns(stoppingPatterns, config.getPathPatterns());
			}
		}
	}

	/**
	 * Builds a new condition from the existing patterns followed by the newly parsed ones, leaving
	 * the passed condition untouched.
	 */
	private PatternsRequestCondition appendPatterns(PatternsRequestCondition condition, List<String> additionalPatterns)
	{
		List<PathPattern> extendedPatterns = new ArrayList<>(condition.getPatterns().size() + additionalPatterns.size());
		extendedPatterns.addAll(condition.getPatterns());
		extendedPatterns.addAll(parsePatterns(additionalPatterns));
		return new PatternsRequestCondition(extendedPatterns);
	}

	private PatternsRequestCondition toPatternCondition(List<String> patterns)
	{
		return new PatternsRequestCondition(parsePatterns(patterns));
	}

	private PatternsRequestCondition matchAllCondition()
	{
		return new PatternsRequestCondition(parsePattern("/**"));
	}

	/**
	 * Uses the handler mapping's own parser, so paths are matched by the same rules as the
	 * controller mappings.
	 */
	private PathPattern parsePattern(String pattern)
	{
		return handlerMapping.getPathPatternParser().parse(pattern);
	}

	private List<PathPattern> parsePatterns(List<String> pattern)
	{
		return pattern.stream()
				.map(this::parsePattern)
				.collect(Collectors.toList());
	}

	@Nonnull
	protected List<Locale> getAcceptedLocales(ServerWebExchange exchange)
	{
		try
		{
			// A malformed Accept-Language header throws IllegalArgumentException; the empty list
			// then lets the response still be written.
			return exchange.getRequest().getHeaders().getAcceptLanguageAsLocales();
		}
		catch (IllegalArgumentException e)
		{
			log.warn("Cannot parse requested {}: {}", HttpHeaders.ACCEPT_LANGUAGE,
					exchange.getRequest().getHeaders().get(HttpHeaders.ACCEPT_LANGUAGE), e);
			return List.of();
		}
	}

}
