// Stand-in: the "server" configuration (server.yml); a missing endpoint section is not served.
package com.e1c.g5rt.server.config;

import java.net.InetSocketAddress;
import java.util.Optional;

public class ServerConfig {

	private HttpEndpoint http;
	private HttpsEndpoint https;
	private int webSessionsLimit = 20000;
	private int activeEndpointWorkerThreadsCount = 16;

	public Optional<HttpEndpoint> http() {
		return Optional.ofNullable(http);
	}

	public Optional<HttpsEndpoint> https() {
		return Optional.ofNullable(https);
	}

	public int getWebSessionsLimit() {
		return webSessionsLimit;
	}

	public void setWebSessionsLimit(int webSessionsLimit) {
		this.webSessionsLimit = webSessionsLimit;
	}

	public int getActiveEndpointWorkerThreadsCount() {
		return activeEndpointWorkerThreadsCount;
	}

	/**
	 * @return the HTTPS address that the HTTP endpoint redirects every request to, if it has one
	 */
	public Optional<InetSocketAddress> getHttpToHttpsRedirectAddress() {
		return http().map(HttpEndpoint::getRedirectAddress);
	}
}
