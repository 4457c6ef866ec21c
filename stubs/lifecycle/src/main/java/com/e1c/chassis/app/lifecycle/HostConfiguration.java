// Stand-in: the beans that the lifecycle framework gives every module.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.chassis.app.security.keystore.api.FileKeyStoreFactory;
import com.e1c.chassis.app.security.keystore.api.IKeyStoreFactory;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.config.YamlConfiguratorFactory;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.webflux.support.proxy.DefaultAppPathProxy;
import com.e1c.g5rt.server.webflux.support.proxy.EmbeddedAppPathProxy;
import com.e1c.g5rt.server.webflux.support.proxy.WebAppPathProxy;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

@Configuration(proxyBeanMethods = false)
@EnableAutoConfiguration
public class HostConfiguration {

	static final String INSTANCE_ROOT = "instance.root";
	/**
	 * The setting that holds the password of the instance's key stores.
	 */
	static final String KEY_STORE_PASSWORD = "keystore.password";

	@Bean
	LifecycleHost lifecycleHost(ConfigurableListableBeanFactory beanFactory) {
		return new LifecycleHost(beanFactory);
	}

	@Bean
	IInstance instance(@Value("${" + INSTANCE_ROOT + "}") String root) {
		Path rootDirectory = Path.of(root);
		return new IInstance() {
			@Override
			public Path getRootDirectory() {
				return rootDirectory;
			}

			@Override
			public Path getConfigDirectory() {
				return rootDirectory.resolve("config");
			}
		};
	}

	@Bean
	IInstanceProperties instanceProperties(@Value("${instance.quiet:false}") boolean quiet) {
		return () -> quiet;
	}

	@Bean
	IConfiguratorFactory configuratorFactory(IInstance instance) {
		return new YamlConfiguratorFactory(instance.getConfigDirectory());
	}

	@Bean
	IKeyStoreFactory keyStoreFactory(IInstance instance, Environment environment) {
		return new FileKeyStoreFactory(instance.getRootDirectory(), KEY_STORE_PASSWORD,
				environment.getProperty(KEY_STORE_PASSWORD));
	}

	@Bean
	OperationContext operationContext() {
		return new OperationContext();
	}

	@Bean
	@Primary
	WebAppPathProxy webAppPathProxy() {
		return new WebAppPathProxy();
	}

	@Bean
	DefaultAppPathProxy defaultAppPathProxy() {
		return new DefaultAppPathProxy();
	}

	@Bean
	EmbeddedAppPathProxy embeddedAppPathProxy() {
		return new EmbeddedAppPathProxy();
	}
}
