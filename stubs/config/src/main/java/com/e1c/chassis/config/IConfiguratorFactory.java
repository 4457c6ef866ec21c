// Stand-in: gives the configurator of a named configuration.
package com.e1c.chassis.config;

public interface IConfiguratorFactory {

	<T> IConfigurator<T> getConfigurator(String name, Class<T> type);
}
