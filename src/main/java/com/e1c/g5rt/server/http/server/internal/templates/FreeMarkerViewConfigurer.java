/*
 * Registers FreeMarker as the WebFlux view resolver with an empty suffix, so each view name must
 * already include its extension, such as "shop/index.ftl".
 */
package com.e1c.g5rt.server.http.server.internal.templates;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.config.ViewResolverRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;

@Component ("HttpServer.FreeMarkerWebFluxConfigurer")
class FreeMarkerViewConfigurer implements WebFluxConfigurer
{
	@Override
	public void configureViewResolvers (ViewResolverRegistry registry)
	{
		registry.freeMarker ().suffix ("");
	}
}
