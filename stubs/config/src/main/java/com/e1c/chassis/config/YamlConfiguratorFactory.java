// Stand-in: each configuration is the file <config directory>/<name>.yml, bound to the fields of
// its class, read at every getConfig and written whole by setConfig.
package com.e1c.chassis.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class YamlConfiguratorFactory implements IConfiguratorFactory {

	private final Path configDirectory;
	private final ObjectMapper mapper = new YAMLMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	public YamlConfiguratorFactory(Path configDirectory) {
		this.configDirectory = configDirectory;
	}

	@Override
	public <T> IConfigurator<T> getConfigurator(String name, Class<T> type) {
		Path file = configDirectory.resolve(name + ".yml");
		return new IConfigurator<>() {
			@Override
			public T getConfig() {
				if (!Files.isRegularFile(file)) {
					throw new ConfigNotFoundException("Configuration file " + file + " not found.");
				}
				try {
					return mapper.readValue(file.toFile(), type);
				} catch (IOException e) {
					throw new UncheckedIOException("Cannot read configuration file " + file, e);
				}
			}

			@Override
			public void setConfig(T config) {
				try {
					mapper.writeValue(file.toFile(), config);
				} catch (IOException e) {
					throw new UncheckedIOException("Cannot write configuration file " + file, e);
				}
			}
		};
	}
}
