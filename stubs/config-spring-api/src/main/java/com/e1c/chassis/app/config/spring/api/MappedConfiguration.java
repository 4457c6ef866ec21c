// Stand-in: one named set of Spring properties.
package com.e1c.chassis.app.config.spring.api;

import java.util.Map;

public final class MappedConfiguration {

	private final String name;
	private final Map<String, Object> properties;

	private MappedConfiguration(String name, Map<String, Object> properties) {
		this.name = name;
		this.properties = properties;
	}

	public static MappedConfiguration create(String name, Map<String, ?> properties) {
		return new MappedConfiguration(name, Map.copyOf(properties));
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
