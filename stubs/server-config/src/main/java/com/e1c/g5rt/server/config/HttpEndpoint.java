// Stand-in: the HTTP endpoint; with a redirect address it sends every request there over HTTPS.
package com.e1c.g5rt.server.config;

import java.net.InetSocketAddress;

public class HttpEndpoint extends Endpoint {

	private InetSocketAddress redirectAddress;

	/**
	 * @return the redirect address, or null
	 */
	public InetSocketAddress getRedirectAddress() {
		return redirectAddress;
	}
}
