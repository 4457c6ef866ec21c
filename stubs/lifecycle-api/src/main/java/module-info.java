/**
 * Stand-in for the lifecycle framework's API: the annotations that mark activation methods.
 */
module com.e1c.chassis.app.lifecycle.api {
	exports com.e1c.chassis.app.lifecycle.api;
}
