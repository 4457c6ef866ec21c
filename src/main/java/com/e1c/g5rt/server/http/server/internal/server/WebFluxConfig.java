/*
 * Turns on Spring WebFlux configuration under a named bean and declares nothing of its own.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.config.EnableWebFlux;

@Configuration("HttpServer.WebFluxConfiguration")
@EnableWebFlux
class WebFluxConfig {
}
