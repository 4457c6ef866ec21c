/**
 * Stand-in for the configuration mapping API: modules map configuration into Spring property
 * sources, which the lifecycle host applies before the context starts.
 */
module com.e1c.chassis.app.config.spring.api {
	requires transitive spring.core;

	exports com.e1c.chassis.app.config.spring.api;
}
