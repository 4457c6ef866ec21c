/*
 * Registers a JSON encoder and a JSON decoder with WebFlux, both built on the injected
 * ObjectMapper, so request and response bodies use the same mapper settings as the rest of the
 * application.
 */
package com.e1c.g5rt.server.http.server.internal.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.config.WebFluxConfigurer;

@Component("HttpServer.JacksonWebFluxConfigurer")
public class JacksonWebFluxConfigurer implements WebFluxConfigurer {
    private ObjectMapper mapper;

    @Autowired
    JacksonWebFluxConfigurer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
        // Custom codecs are consulted ahead of the default ones, so these two handle JSON reading
        // and writing.
        configurer.customCodecs().register(new Jackson2JsonEncoder(mapper));
        configurer.customCodecs().register(new Jackson2JsonDecoder(mapper));
    }
}
