// Stand-in: the lifecycle log under the name that static imports use.
package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;

public final class LifecycleLogHolder {

	public static final Logger log = LifecycleLog.LOGGER;

	private LifecycleLogHolder() {}
}
