/**
 * Stand-in for the WebFlux support module: failures that answer with an HTTP status, and the path
 * proxies that tell a request's application path and whether it came over HTTPS.
 */
module com.e1c.g5rt.server.webflux.support {
	requires transitive spring.web;
	requires transitive spring.core;

	exports com.e1c.g5rt.server.webflux.support.failures.exceptions;
	exports com.e1c.g5rt.server.webflux.support.proxy;
}
