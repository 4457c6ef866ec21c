/*
 * Runs servers of their own, each on a fresh instance and free port. The tests check the startup
 * and shutdown states, the session limit, and the message for a port already in use. TestWebApps'
 * static gates hold its start or stop step open, so a test can probe the server while applications
 * are not yet, or no longer, published. openGates clears both gates after every test, so later
 * servers are not held.
 */
package com.e1c.g5rt.server.http.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.e1c.g5rt.server.http.server.webapps.WebAppSessionCounter;
import com.e1c.g5rt.server.http.testapp.TestWebApps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starting and stopping the server, each test with its own instance.
 */
class ServerLifecycleTest {

	@AfterEach
	void openGates() {
		TestWebApps.startGate = null;
		TestWebApps.stopGate = null;
	}

	/**
	 * Writes server.yml with a loopback address on a free port, followed by the given extra
	 * settings; the server is not started here.
	 */
	private static TestServer newServer(String settings) {
		int port = TestServer.freePort();
		return new TestServer(TestServer.instance(Map.of("config/server.yml",
				"http:\n  address: 127.0.0.1:" + port + "\n" + settings)), port, HttpClient.newHttpClient());
	}

	/**
	 * Polls GET /alpha/json every 50 ms for up to 30 seconds, until the predicate holds.
	 * Connection failures are retried while the port is not yet listening. After the deadline, the
	 * last response is returned or the last failure is rethrown.
	 */
	private static HttpResponse<String> await(TestServer server, Predicate<HttpResponse<String>> until) throws Exception {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (true) {
			try {
				HttpResponse<String> response = server.get("/alpha/json");
				if (until.test(response) || System.nanoTime() > deadline) {
					return response;
				}
			} catch (UncheckedIOException e) {
				if (System.nanoTime() > deadline) {
					throw e;
				}
			}
			Thread.sleep(50);
		}
	}

	@Test
	void answersApplicationsOnlyWhileTheyAreStarted() throws Exception {
		TestServer server = newServer("");
		// A closed gate keeps TestWebApps.start blocked, so start runs on another thread and the
		// applications stay unpublished.
		TestWebApps.startGate = new CountDownLatch(1);
		CompletableFuture<TestServer> started = CompletableFuture.supplyAsync(server::start);

		// Takes the first response of any kind, which arrives while start is still blocked.
		HttpResponse<String> starting = await(server, response -> true);
		// Before the applications are published, the server answers 503 with Retry-After 30, and
		// the body names the same 30 seconds.
		assertThat(starting.statusCode()).isEqualTo(503);
		assertThat(starting.headers().firstValue("Retry-After")).hasValue("30");
		assertThat(starting.body()).contains("30");

		// Opening the gate lets start publish its events, after which alpha answers 200.
		TestWebApps.startGate.countDown();
		started.get(30, TimeUnit.SECONDS);
		assertThat(server.get("/alpha/json").statusCode()).isEqualTo(200);

		// Stop publishes its events first and then blocks on this gate, so the context stays open
		// with the applications withdrawn.
		TestWebApps.stopGate = new CountDownLatch(1);
		CompletableFuture<Void> stopped = CompletableFuture.runAsync(server.context::close);
		HttpResponse<String> stopping = await(server, response -> response.statusCode() == 503);
		assertThat(stopping.statusCode()).isEqualTo(503);
		// While stopping, the 503 carries no Retry-After, unlike during startup.
		assertThat(stopping.headers().firstValue("Retry-After")).isEmpty();

		TestWebApps.stopGate.countDown();
		stopped.get(30, TimeUnit.SECONDS);
		// Once close finishes, the port no longer accepts connections, so the client throws.
		assertThatThrownBy(() -> server.get("/alpha/json")).isInstanceOf(UncheckedIOException.class);
	}

	@Test
	void limitsSessionsAndWritesANewLimitToServerYml() throws Exception {
		// With a limit of one session, the first request without a cookie takes the only slot and
		// the next one is refused.
		TestServer server = newServer("webSessionsLimit: 1\n").start();
		try {
			assertThat(server.get("/alpha/visits").statusCode()).isEqualTo(200);
			HttpResponse<String> refused = server.get("/alpha/visits");
			assertThat(refused.statusCode()).isEqualTo(503);
			// The refused request gets no cookie, so no session was stored for it.
			assertThat(refused.headers().firstValue("Set-Cookie")).isEmpty();

			WebAppSessionCounter limit = server.context.getBean(WebAppSessionCounter.class);
			// Zero is rejected. The valid limit of 5 is kept, written into server.yml, and frees
			// room for a new session at once.
			assertThatThrownBy(() -> limit.setCount(0)).isInstanceOf(IllegalArgumentException.class);
			limit.setCount(5);
			assertThat(limit.getCount()).isEqualTo(5);
			assertThat(Files.readString(server.root.resolve("config/server.yml"))).contains("webSessionsLimit: 5");
			assertThat(server.get("/alpha/visits").statusCode()).isEqualTo(200);
		} finally {
			server.context.close();
		}
	}

	@Test
	void tellsWhereToChangeATakenPort() {
		// Reuses the shared server's port, which is already bound, for a second server.
		int port = TestServer.shared().port;
		TestServer second = new TestServer(TestServer.instance(Map.of("config/server.yml",
				"http:\n  address: 127.0.0.1:" + port + "\n")), port, HttpClient.newHttpClient());
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output, so the test can check that the port and the file name are
		// printed as well as thrown.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			assertThatThrownBy(second::start)
					.hasMessageContaining(String.valueOf(port))
					.hasMessageContaining(second.root.resolve("config/server.yml").toString());
		} finally {
			System.setOut(console);
		}
		assertThat(printed.toString(StandardCharsets.UTF_8)).contains(String.valueOf(port), "server.yml");
		// The failed second start leaves the shared server answering.
		assertThat(TestServer.shared().get("/alpha/json").statusCode()).isEqualTo(200);
	}
}
