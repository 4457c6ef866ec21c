// Stand-in: a configuration that does not exist was read.
package com.e1c.chassis.config;

public class ConfigNotFoundException extends RuntimeException {

	public ConfigNotFoundException(String message) {
		super(message);
	}
}
