/**
 * Stand-in for the nullness annotations module; the HTTP server module also reads jcip and slf4j
 * through it.
 */
module com.e1c.annotations {
	requires transitive jcip.annotations;
	requires transitive org.slf4j;

	exports com.e1c.annotations;
}
