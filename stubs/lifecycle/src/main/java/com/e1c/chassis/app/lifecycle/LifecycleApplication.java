// Stand-in for the lifecycle framework's start: a Spring Boot application over the given modules'
// packages, with the property sources that every IConfigurationMapper found by ServiceLoader maps.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public final class LifecycleApplication {

	private LifecycleApplication() {}

	/**
	 * Starts the instance whose files lie under instanceRoot (its configuration in
	 * instanceRoot/config) and activates its components.
	 *
	 * @param modules a class of each module; the module's beans are found under its package
	 * @return the running application; closing it deactivates the components
	 */
	public static ConfigurableApplicationContext run(Path instanceRoot, Class<?>... modules) {
		StandardEnvironment environment = new StandardEnvironment();
		IConfigurationReader reader = new IConfigurationReader() {};
		for (IConfigurationMapper mapper : ServiceLoader.load(IConfigurationMapper.class)) {
			for (MappedConfiguration mapped : mapper.map(reader)) {
				mapper.additivity().add(environment.getPropertySources(),
						new MapPropertySource(mapped.getName(), mapped.getProperties()));
			}
		}
		environment.getPropertySources().addLast(new MapPropertySource("instance",
				Map.of(HostConfiguration.INSTANCE_ROOT, instanceRoot.toAbsolutePath().normalize().toString())));

		SpringApplication application = new SpringApplication(HostConfiguration.class);
		application.setEnvironment(environment);
		application.setSources(Arrays.stream(modules).map(Class::getPackageName).collect(Collectors.toSet()));
		return application.run();
	}
}
