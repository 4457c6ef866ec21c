// Stand-in: how the running instance was started.
package com.e1c.chassis.app.instance.api;

public interface IInstanceProperties {
	/**
	 * True when the instance must print nothing to the console.
	 */
	boolean isQuiet();
}
