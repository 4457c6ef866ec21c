/*
 * Builds throwaway instance directories, starts the lifecycle host with the HTTP server module and
 * TestWebApps over them, and sends requests with java.net.http. A caller makes an instance with
 * instance and picks a port with freePort. start must run before the context field is read;
 * requests also need a listening server. shared returns one lazily started server that every
 * caller reuses.
 */
package com.e1c.g5rt.server.http.server;

import com.e1c.chassis.app.lifecycle.LifecycleApplication;
import com.e1c.g5rt.server.http.testapp.TestWebApps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * An instance directory for the tests' caller, the server started over it by the lifecycle host,
 * and plain HTTP requests to it.
 */
final class TestServer {

	/**
	 * Set on the first call to shared and never reset here.
	 */
	private static TestServer shared;

	final Path root;
	final int port;
	/**
	 * Null until start runs; tests with servers of their own close it to stop them.
	 */
	ConfigurableApplicationContext context;
	private final HttpClient client;

	TestServer(Path root, int port, HttpClient client) {
		this.root = root;
		this.port = port;
		this.client = client;
	}

	/**
	 * The server that most tests share: HTTP only, with beta's files in a web-dev folder.
	 */
	static synchronized TestServer shared() {
		// synchronized, so concurrent first calls build and start only one server.
		if (shared == null) {
			int port = freePort();
			shared = new TestServer(instance(Map.of(
					"config/server.yml", "http:\n  address: 127.0.0.1:" + port + "\n",
					"config/web-dev.yml", "applicationFiles:\n  beta: ${instance.root}/dev/beta\n",
					"dev/beta/page.ftl", "<p>${name} from the dev folder</p>\n",
					"dev/beta/dev.txt", "dev beta\n")), port, HttpClient.newHttpClient());
			shared.start();
		}
		return shared;
	}

	/**
	 * Creates a temp directory and writes each entry as a UTF-8 file at its relative path,
	 * creating parent folders. For example, config/server.yml becomes root/config/server.yml.
	 */
	static Path instance(Map<String, String> files) {
		try {
			Path root = Files.createTempDirectory("instance");
			for (Map.Entry<String, String> file : files.entrySet()) {
				Path path = root.resolve(file.getKey());
				Files.createDirectories(path.getParent());
				Files.writeString(path, file.getValue());
			}
			return root;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Binds port 0 so the operating system picks a free port, then closes the socket and returns
	 * that port's number.
	 */
	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	TestServer start() {
		// Returns when the host's run returns; ServerLifecycleTest calls it on another thread
		// while the start gate is closed.
		context = LifecycleApplication.run(root, HttpServerMarker.class, TestWebApps.class);
		return this;
	}

	HttpResponse<String> send(String method, String path, String... headers) {
		return send(HttpRequest.BodyPublishers.noBody(), method, path, headers);
	}

	HttpResponse<String> send(HttpRequest.BodyPublisher body, String method, String path, String... headers) {
		// A path that starts with http is taken as a full URL, as in the HTTPS test; any other
		// path is resolved against loopback on this server's HTTP port.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path
				: "http://127.0.0.1:" + port + path)).method(method, body);
		// headers holds name, value pairs. An empty array is skipped because the builder rejects a
		// call with no pairs.
		if (headers.length > 0) {
			request.headers(headers);
		}
		try {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			// I/O failures become unchecked, so tests can assert on them, as the lifecycle tests
			// do for a closed port.
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before failing.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	HttpResponse<String> get(String path, String... headers) {
		return send("GET", path, headers);
	}
}
