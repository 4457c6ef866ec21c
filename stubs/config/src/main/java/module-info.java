/**
 * Stand-in for the configuration module: named configurations kept as YAML files in the
 * instance's configuration directory. It also hands the gears packages on to its readers.
 */
module com.e1c.chassis.config {
	requires transitive com.e1c.chassis.gears;
	requires com.fasterxml.jackson.databind;
	requires com.fasterxml.jackson.dataformat.yaml;

	exports com.e1c.chassis.config;
}
