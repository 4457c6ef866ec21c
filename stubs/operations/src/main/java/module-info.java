/**
 * Stand-in for the operations module: the context of the operation that the current thread runs.
 */
module com.e1c.g5rt.server.operations {
	exports com.e1c.g5rt.server.operations;
}
