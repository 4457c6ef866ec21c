/**
 * Stand-in for the lifecycle framework, the host program that loads modules: it starts a Spring
 * Boot application over their packages and drives their Activate and Deactivate methods.
 */
module com.e1c.chassis.app.lifecycle {
	requires com.e1c.chassis.app.config.spring.api;
	requires com.e1c.chassis.app.instance.api;
	requires com.e1c.chassis.app.lifecycle.api;
	requires com.e1c.chassis.app.security.keystore.api;
	requires com.e1c.chassis.config;
	requires com.e1c.g5rt.server.operations;
	requires com.e1c.g5rt.server.webflux.support;
	requires spring.beans;
	requires spring.boot;
	requires spring.boot.autoconfigure;
	requires spring.context;
	requires spring.core;
	requires org.slf4j;

	uses com.e1c.chassis.app.config.spring.api.IConfigurationMapper;

	exports com.e1c.chassis.app.lifecycle;
	opens com.e1c.chassis.app.lifecycle to spring.core, spring.beans, spring.context;
}
