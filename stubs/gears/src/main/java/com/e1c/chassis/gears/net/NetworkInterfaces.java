// Stand-in: expands a wildcard listening address into the addresses of this machine's interfaces.
package com.e1c.chassis.gears.net;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.io.UncheckedIOException;
import java.util.stream.Stream;

public final class NetworkInterfaces {

	private NetworkInterfaces() {}

	/**
	 * @return one address with the given port for every address of every interface that is up
	 */
	public static Stream<InetSocketAddress> expandWildcardAsStream(int port) {
		try {
			return NetworkInterface.networkInterfaces()
					.filter(NetworkInterfaces::isUp)
					.flatMap(NetworkInterface::inetAddresses)
					.map(address -> new InetSocketAddress(address, port));
		} catch (SocketException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static boolean isUp(NetworkInterface networkInterface) {
		try {
			return networkInterface.isUp();
		} catch (SocketException e) {
			return false;
		}
	}
}
