// Stand-in: the lifecycle log.
package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LifecycleLog {

	public static final Logger LOGGER = LoggerFactory.getLogger("lifecycle");

	private LifecycleLog() {}
}
