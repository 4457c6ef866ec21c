// Stand-in: the HTTPS endpoint and its certificate store.
package com.e1c.g5rt.server.config;

public class HttpsEndpoint extends Endpoint {

	private String serverCertificateStore;
	private String serverCertificatePassword;

	public String getServerCertificateStore() {
		return serverCertificateStore;
	}

	/**
	 * @return the password of the server key, or null to use the key store's own password
	 */
	public String getServerCertificatePassword() {
		return serverCertificatePassword;
	}
}
