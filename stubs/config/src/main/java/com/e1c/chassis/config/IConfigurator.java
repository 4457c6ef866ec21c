// Stand-in: reads and writes one named configuration.
package com.e1c.chassis.config;

public interface IConfigurator<T> {

	/**
	 * @throws ConfigNotFoundException when the configuration does not exist
	 */
	T getConfig();

	void setConfig(T config);
}
