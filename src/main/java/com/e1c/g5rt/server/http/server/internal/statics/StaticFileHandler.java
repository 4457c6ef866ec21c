/*
 * Serves the bundled static resources of web applications for GET and HEAD requests. The path's
 * base segment is mapped to an application name through the registry. If the dev lookup knows that
 * application, the file is read from disk with a no-cache header; otherwise, or when the dev file
 * is absent, the bytes come from the classpath under statics/, are kept in an in-memory cache and
 * are marked publicly cacheable for a year. GET writes the bytes as the body, while HEAD only sets
 * Content-Type and Content-Length. A missing file surfaces as a LocalizedFailure and any other
 * read error as a WrappedFailure.
 */
package com.e1c.g5rt.server.http.server.internal.statics;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.http.server.internal.dev.WebDevFileLookup;
import com.e1c.g5rt.server.http.server.internal.webapps.WebAppRegistry;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedFailure;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.WrappedFailure;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller ("http.server.StaticFilesController")
final class StaticFileHandler
{
	private static final Logger log = LoggerFactory.getLogger (StaticFileHandler.class);
	// Lifetime for classpath resources; setPublicCache turns it into max-age=31536000 (365 × 86400
	// seconds).
	private static final int CACHE_MAX_AGE_DAYS = 365;

	private final WebAppRegistry webApps;
	private final WebDevFileLookup devResources;
	private final Scheduler scheduler;

	// Keyed by the full classpath path and holding whole file contents; the size limit counts
	// entries, not bytes, so at most 100 resources stay in memory whatever their size.
	private final Cache<String, byte[]> resourceCache = CacheBuilder.newBuilder ().initialCapacity (100)
			.maximumSize (100).build ();

	@Autowired
	StaticFileHandler (WebAppRegistry webApps, WebDevFileLookup devResources, Scheduler scheduler)
	{
		this.webApps = webApps;
		this.devResources = devResources;
		this.scheduler = scheduler;
	}

	@RequestMapping (
			value = "/static/{basePath}/bundled/{*resource}",
			method = { RequestMethod.GET, RequestMethod.HEAD })
	@Nonnull
	public Mono<Void> serveBundled (ServerWebExchange exchange, @PathVariable ("basePath") String basePath,
			@PathVariable ("resource") String resource)
	{
		// subscribeOn moves the blocking disk and classpath reads onto the injected scheduler; an
		// exception thrown inside flatMap becomes an error signal of the returned Mono.
		return Mono.just (exchange).subscribeOn (scheduler)
			.flatMap (signal -> {
				return serveApplication (exchange, basePath, resource);
			});
	}

	@Nonnull
	private Mono<Void> serveApplication (ServerWebExchange exchange, String basePath, String resource)
	{
		HttpMethod method = exchange.getRequest ().getMethod ();
		// A null name means no application is registered for this base path, and the request fails
		// with the applicationNotSpecified message.
		String appName = webApps.findNameByPath (basePath);
		if (appName == null)
		{
			throw new LocalizedFailure (IMessageList.Messages::applicationNotSpecified);
		}

		// fromCallable defers the branch choice until subscription, and flatMap then runs the
		// chosen supplier, so failures from the reads also arrive as error signals.
		return Mono.fromCallable (() -> selectHandler (exchange, method, appName, resource))
			.flatMap (Supplier::get);
	}

	@Nonnull
	private Supplier<Mono<Void>> selectHandler (ServerWebExchange exchange, HttpMethod method, String appName,
			String resource)
	{
		// The choice is made on every request, so an application added to or removed from the dev
		// lookup switches source without a restart.
		return devResources.hasApplication (appName) ? () -> {
			return serveDevFile (appName, resource, method, exchange);
		} : () -> {
			return serveStaticResource (appName, resource, method, exchange);
		};
	}

	@Nonnull
	private Mono<Void> serveDevFile (String appName, String resource, HttpMethod method, ServerWebExchange exchange)
	{
		// Set first so edited files are refetched; if the method falls back to
		// serveStaticResource, setPublicCache replaces this header.
		setNoCache (exchange.getResponse ());

		final File file = devResources.findFile (appName, resource);
		if (file == null)
		{
			// A dev application may override only some files; any other file is served from the
			// classpath as usual.
			return serveStaticResource (appName, resource, method, exchange);
		}

		final String contentType = MimeTypes.contentTypeOf (resource);
		// Only GET and HEAD are mapped, so the else branch handles HEAD.
		if (HttpMethod.GET.equals (method))
		{
			return writeResponse (exchange, contentType, () -> readFile (file));
		}
		else
		{
			return writeDeferredResponse (exchange.getResponse (), contentType, () -> readFile (file));
		}
	}

	@Nonnull
	private Mono<Void> serveStaticResource (String appName, String resource, HttpMethod method,
			ServerWebExchange exchange)
	{
		setPublicCache (exchange.getResponse ());

		// The catch-all resource variable keeps its leading slash, so application "shop" and
		// resource "/js/app.js" give "statics/shop/js/app.js".
		final String path = "statics/" + appName + resource;
		final String contentType = MimeTypes.contentTypeOf (path);
		if (HttpMethod.GET.equals (method))
		{
			return writeResponse (exchange, contentType, () -> loadCachedResource (path));
		}
		else
		{
			return writeDeferredResponse (exchange.getResponse (), contentType, () -> loadCachedResource (path));
		}
	}

	@Nonnull
	private byte[] readFile (File file)
	{
		// A FileNotFoundException is reported as the localized not-found message, for example when
		// the file disappears between lookup and read; other I/O errors are logged and wrapped.
		try (InputStream stream = new FileInputStream (file))
		{
			log.debug ("Read [{}]", file.getAbsolutePath ());
			return stream.readAllBytes ();
		}
		catch (FileNotFoundException e)
		{
			throw new LocalizedFailure (IMessageList.Messages::fileNotFound, e);
		}
		catch (IOException e)
		{
			logReadFailure (file.getName (), e.getMessage ());
			throw new WrappedFailure (e);
		}
	}

	@Nonnull
	private byte[] loadCachedResource (String path)
	{
		try
		{
			// Guava runs the loader only on a miss and does not cache a failed load, so a missing
			// resource is looked up again on each request; loader exceptions arrive wrapped, with
			// the original as cause.
			return resourceCache.get (path, () -> {
				try (InputStream stream = getClass ().getClassLoader ().getResourceAsStream (path))
				{
					if (stream != null)
					{
						log.debug ("Cached [{}]", path);
						return stream.readAllBytes ();
					}
					else
					{
						throw new LocalizedFailure (IMessageList.Messages::fileNotFound);
					}
				}
			});
		}
		catch (Exception e)
		{
			// Unwrapping keeps the user-facing not-found message instead of hiding it inside a
			// generic wrapped failure.
			if (e.getCause () instanceof LocalizedFailure)
			{
				throw (LocalizedFailure)e.getCause ();
			}

			// Falls back to the exception itself when it has no cause, so the log and the wrapper
			// always get a throwable.
			final Throwable cause = e.getCause () != null ? e.getCause () : e;
			logReadFailure (path, cause.getMessage ());
			throw new WrappedFailure (cause);
		}
	}

	private void logReadFailure (String name, String message)
	{
		log.warn ("Cannot read static resource for {}: {}", name, message);
	}

	@Nonnull
	private static Mono<Void> writeResponse (ServerWebExchange exchange, String contentType,
			Supplier<byte[]> supplier)
	{
		ServerHttpResponse response = exchange.getResponse ();
		// The Content-Type header is added before the bytes are read, so it is already on the
		// response if the supplier throws.
		response.getHeaders ().add (HttpHeaders.CONTENT_TYPE, contentType);

		byte[] bytes = supplier.get ();
		// Length comes from the bytes read, so the header matches the body written below.
		response.getHeaders ().setContentLength (bytes.length);

		DataBuffer buffer = exchange.getResponse ().bufferFactory ().wrap (bytes);
		return exchange.getResponse ().writeWith (Mono.just (buffer));
	}

	// Sets the headers only, without writing a body (used for HEAD requests)
	@Nonnull
	private static Mono<Void> writeDeferredResponse (ServerHttpResponse response, String contentType,
			Supplier<byte[]> supplier)
	{
		// The bytes are still read in full, and cached for classpath resources, only to learn
		// their length; then() discards the inner Mono and completes the response without a body.
		return Mono.<Mono<Void>> fromCallable (() -> {
			byte[] bytes = supplier.get ();

			response.getHeaders ().setContentLength (bytes.length);
			response.getHeaders ().add (HttpHeaders.CONTENT_TYPE, contentType);
			return Mono.empty ();
		}).then ();
	}

	private static void setPublicCache (ServerHttpResponse response)
	{
		// Public caching lets shared caches store classpath resources too.
		response.getHeaders ().setCacheControl (CacheControl.maxAge (CACHE_MAX_AGE_DAYS, TimeUnit.DAYS).cachePublic ());
	}

	private static void setNoCache (ServerHttpResponse response)
	{
		// no-cache makes clients revalidate, so edits to dev files show on the next reload.
		response.getHeaders ().setCacheControl (CacheControl.noCache ());
	}
}
