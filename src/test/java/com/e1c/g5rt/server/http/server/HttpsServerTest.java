/*
 * Starts a server of its own with both HTTP and HTTPS listeners, using a fresh self-signed PKCS12
 * certificate made with the JDK's keytool. Checks that HTTPS answers and sets Secure cookies, that
 * HTTP redirects to HTTPS with 308, and that the server reports the https address.
 */
package com.e1c.g5rt.server.http.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.e1c.g5rt.server.http.server.info.ServerInfo;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class HttpsServerTest {

	@Test
	void servesHttpsAndRedirectsHttpToIt() throws Exception {
		int http = TestServer.freePort();
		int https = TestServer.freePort();
		// redirectAddress points at the HTTPS port, so plain HTTP requests are redirected there.
		Path root = TestServer.instance(Map.of("config/server.yml", "http:\n  address: 127.0.0.1:" + http
				+ "\n  redirectAddress: 127.0.0.1:" + https + "\nhttps:\n  address: 127.0.0.1:" + https
				+ "\n  serverCertificateStore: config/server.p12\n"));
		Path store = root.resolve("config/server.p12");
		// A random store password, set as the keystore.password system property only while start
		// runs.
		String password = UUID.randomUUID().toString();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password)
				.inheritIO().start();
		assertThat(keytool.waitFor()).isZero();
		// The client trusts only the certificates in the generated store.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(store.toFile(), password.toCharArray()));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);

		TestServer server = new TestServer(root, http, HttpClient.newBuilder().sslContext(ssl).build());
		System.setProperty("keystore.password", password);
		try {
			server.start();
		} finally {
			// Cleared in finally, so the password is not left behind even if start throws.
			System.clearProperty("keystore.password");
		}
		try {
			HttpResponse<String> secure = server.get("https://127.0.0.1:" + https + "/alpha/visits");
			assertThat(secure.statusCode()).isEqualTo(200);
			assertThat(secure.headers().firstValue("Set-Cookie").orElseThrow()).contains("Secure");

			// The encoded %2F and %26 must reach the Location header unchanged, along with the
			// rest of the query.
			HttpResponse<String> redirect = server.get("/alpha/a%2Fb/json?kind=loud&note=a%26b");
			// 308 tells the client to repeat the same method and body at the new location.
			assertThat(redirect.statusCode()).isEqualTo(308);
			assertThat(redirect.headers().firstValue("Location").orElseThrow())
					.startsWith("https://").endsWith(":" + https + "/alpha/a%2Fb/json?kind=loud&note=a%26b");

			ServerInfo info = server.context.getBean(ServerInfo.class);
			assertThat(info.getScheme()).isEqualTo("https");
			assertThat(info.getHost()).isEqualTo("https://127.0.0.1:" + https);
		} finally {
			// This is not the shared server, so the test closes it itself.
			server.context.close();
		}
	}
}
