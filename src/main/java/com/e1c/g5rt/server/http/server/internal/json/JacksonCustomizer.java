/*
 * Adjusts the Jackson object mapper builder that Spring Boot uses, so each mapper built from it
 * pretty-prints output, matches enum names ignoring case, leaves out null properties and accepts a
 * backslash escape before any character.
 */
package com.e1c.g5rt.server.http.server.internal.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MapperFeature;

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.stereotype.Component;

@Component("HttpServer.JacksonCustomizer")
public class JacksonCustomizer implements Jackson2ObjectMapperBuilderCustomizer {
    @Override
    public void customize(Jackson2ObjectMapperBuilder jacksonObjectMapperBuilder) {
        jacksonObjectMapperBuilder.indentOutput(true);
        // With this feature, a JSON value such as "high" binds to an enum constant HIGH.
        jacksonObjectMapperBuilder.featuresToEnable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
        jacksonObjectMapperBuilder.serializationInclusion(JsonInclude.Include.NON_NULL);
        enableBackslashEscaping(jacksonObjectMapperBuilder);
    }

    private static void enableBackslashEscaping(Jackson2ObjectMapperBuilder builder) {
        // With this parser feature, a JSON string containing \q reads as q instead of causing a
        // parse error.
        builder.featuresToEnable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
    }
}
