/**
 * Stand-in for the server configuration module: the classes bound from server.yml. The package is
 * opened so that the configuration reader can bind their fields.
 */
module com.e1c.g5rt.server.config {
	exports com.e1c.g5rt.server.config;
	opens com.e1c.g5rt.server.config;
}
