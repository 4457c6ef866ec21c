// Stand-in: the configuration that a mapper may read; the server module's mapper reads nothing.
package com.e1c.chassis.app.config.spring.api;

public interface IConfigurationReader {}
