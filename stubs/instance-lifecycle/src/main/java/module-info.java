/**
 * Stand-in for the instance lifecycle module: the log that lifecycle steps write to.
 */
module com.e1c.g5rt.server.instance.lifecycle {
	requires transitive org.slf4j;

	exports com.e1c.g5rt.server.instance.lifecycle;
}
