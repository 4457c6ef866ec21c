/*
 * Supplies fixed configuration properties that keep Spring Boot from building its own reactive web
 * server. One property excludes three auto-configuration classes, and another sets the application
 * type to none, so the HTTP server here is bound by HttpServerManager.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.config.spring.api.DefaultPropertyAdditivityStrategies;
import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.IPropertyAdditivityStrategy;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;

import java.util.List;
import java.util.Map;

/**
 * Excludes the reactive web server and FreeMarker auto configurations and disables the Spring Boot web application
 */
public class AutoConfigurationDisablingMapper implements IConfigurationMapper {

    /**
     * This is a single comma-separated value because spring.autoconfigure.exclude takes its list
     * of class names in one property.
     */
    private static final String SPRING_BOOT_AUTO_CONFIGURATION_NAME = "org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration,"
        + "com.e1c.chassis.app.webflux.LifecycleNettyReactiveWebServerFactoryAutoConfiguration,"
        + "org.springframework.boot.autoconfigure.freemarker.FreeMarkerAutoConfiguration";

    @Nonnull
    @Override
    public List<MappedConfiguration> map(IConfigurationReader source) {
        // The result is two named property groups with constant values; the source reader is not
        // consulted.
        return List.of(
            MappedConfiguration.create(
                "reactive-web-server-settings",
                Map.of("spring.autoconfigure.exclude", SPRING_BOOT_AUTO_CONFIGURATION_NAME)),
            MappedConfiguration.create(
                "spring-boot-settings",
                Map.of("spring.main.web-application-type", "none")));
    }

    @Nonnull
    @Override
    public IPropertyAdditivityStrategy additivity() {
        return DefaultPropertyAdditivityStrategies.OVERWRITE;
    }
}
