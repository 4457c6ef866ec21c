/*
 * Adds EnumConverterFactory to the WebFlux formatters, so string values such as request parameters
 * convert to enum types by case-insensitive name.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import org.springframework.format.FormatterRegistry;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.config.WebFluxConfigurer;

@Component("HttpServer.ConvertersConfigurer")
class ConvertersConfigurer implements WebFluxConfigurer {

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverterFactory(new EnumConverterFactory());
    }
}
