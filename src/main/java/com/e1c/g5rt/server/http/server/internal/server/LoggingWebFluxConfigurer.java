/*
 * Turns on request-detail logging in the default WebFlux codecs, so form data and headers can
 * appear in codec debug and trace logs.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.config.WebFluxConfigurer;

@Component("HttpServer.LoggingWebFluxConfigurer")
class LoggingWebFluxConfigurer implements WebFluxConfigurer {

    @Override
    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
        configurer.defaultCodecs().enableLoggingRequestDetails(true);
    }

}
