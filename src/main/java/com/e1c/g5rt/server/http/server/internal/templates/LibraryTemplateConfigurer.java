/*
 * Builds the FreeMarker Configuration behind the WebFlux FreeMarker views, at compatibility level
 * 2.3.25, with the dev-aware loader as its template loader. After the parent's post-processing it
 * sets UTF-8 as the default encoding, disables locale-suffixed lookup, makes template errors
 * propagate, and sizes the template cache.
 */
package com.e1c.g5rt.server.http.server.internal.templates;

import freemarker.cache.MruCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.result.view.freemarker.FreeMarkerConfigurer;

@Component ("HttpServer.FreeMarkerLibraryConfigurer")
class LibraryTemplateConfigurer extends FreeMarkerConfigurer
{
	private final DevAwareTemplateLoader templateLoader;

	@Autowired
	LibraryTemplateConfigurer (DevAwareTemplateLoader templateLoader)
	{
		this.templateLoader = templateLoader;
	}

	@Override
	protected Configuration newConfiguration ()
	{
		return new Configuration (Configuration.VERSION_2_3_25);
	}

	@Override
	protected void postProcessConfiguration (Configuration configuration) throws IOException, TemplateException
	{
		// The parent runs first, so the settings below override any it applied.
		super.postProcessConfiguration (configuration);

		configuration.setTemplateLoader (this.templateLoader);
		configuration.setDefaultEncoding (StandardCharsets.UTF_8.name ());
		// With localized lookup on, FreeMarker would first try names such as index_en_US.ftl and
		// index_en.ftl before index.ftl.
		configuration.setLocalizedLookup (false);
		// RETHROW_HANDLER writes nothing of the error into the page and hands it on, so the view
		// fails with a 500; logging is off because the web handler already logs that failure.
		configuration.setTemplateExceptionHandler (TemplateExceptionHandler.RETHROW_HANDLER);
		configuration.setLogTemplateExceptions (false);

		// Keeps up to 10 recently used templates strongly referenced and up to 100 more softly
		// referenced.
		configuration.setCacheStorage (new MruCacheStorage (10, 100));
	}
}
