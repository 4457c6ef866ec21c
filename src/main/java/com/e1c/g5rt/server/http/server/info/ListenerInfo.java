package com.e1c.g5rt.server.http.server.info;

import java.net.InetSocketAddress;
import java.util.Optional;

/**
 * Base information about an HTTP listener.
 */
public interface ListenerInfo {

	/**
	 * Gets local address.
	 * @return the local address of HTTP connection
	 */
	Optional<InetSocketAddress> getLocalAddress();

	/**
	 * Gets remote address.
	 * @return the remote address of HTTP connection
	 */
	Optional<InetSocketAddress> getRemoteAddress();

	/**
	 * True if secure connection is used.
	 * @return true if SSL/TLS is used
	 */
	boolean isSecure();

}
