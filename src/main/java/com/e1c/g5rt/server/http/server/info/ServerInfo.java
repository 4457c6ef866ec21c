package com.e1c.g5rt.server.http.server.info;

import com.e1c.annotations.Nonnull;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

/**
 * Base server information.
 */
public interface ServerInfo {

	/**
	 * Adds an address change listener.
	 * @param callback the callback to call with address updates
	 */
	void addAddressListener(Consumer<InetSocketAddress> callback);

	/**
	 * Gets a socket address.
	 * @return a currently used server address
	 */
	@Nonnull
	InetSocketAddress getAddress();

	/**
	 * Gets a server host name.
	 * @return a full host name that is used by server.
	 */
	@Nonnull
	String getHost();

	/**
	 * Gets a context path that is used by server.
	 * <p><i>Empty string is valid.</i></p>
	 * @return a context path that is used by server.
	 */
	@Nonnull
	String getContextPath();

	/**
	 * Gets a server scheme.
	 * @return a full protocol scheme that is used by server.
	 */
	@Nonnull
	String getScheme();

	/**
	 * Gets a socket address.
	 * @return a currently used server address
	 */
	@Nonnull
	InetSocketAddress getSocketAddress();

	/**
	 * Gets a connection port.
	 * @return a server connection port
	 */
	int getPort();

	/**
	 * Gets a protocol that are used by the server.
	 * @return a protocol that is used by the server
	 */
	String getProtocol();

}
