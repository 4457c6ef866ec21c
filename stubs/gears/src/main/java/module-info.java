/**
 * Stand-in for the gears utility packages: preconditions, thread factories, network interfaces,
 * variable resolution and deadlines.
 */
module com.e1c.chassis.gears {
	requires org.slf4j;

	exports com.e1c.chassis.gears.base;
	exports com.e1c.chassis.gears.concurrent;
	exports com.e1c.chassis.gears.net;
	exports com.e1c.chassis.gears.string;
	exports com.e1c.chassis.gears.time;
}
