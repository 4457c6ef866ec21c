// Stand-in: the current thread's operation context, a string, null when there is none.
package com.e1c.g5rt.server.operations;

public class OperationContext {

	private final ThreadLocal<String> currentContext = new ThreadLocal<>();

	public String getCurrentContext() {
		return currentContext.get();
	}

	public void setCurrentContext(String context) {
		currentContext.set(context);
	}
}
