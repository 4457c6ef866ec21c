/**
 * Stand-in for the instance API: where the running instance keeps its files, and how it runs.
 */
module com.e1c.chassis.app.instance.api {
	exports com.e1c.chassis.app.instance.api;
}
