/*
 * Checks a running server end to end, using plain HTTP requests to the shared TestServer, whose
 * routes come from TestWebApps. The checks cover JSON mapping and enum binding, and template and
 * static file lookup with the web-dev folder. They also cover Origin and method checks, URI
 * normalization, session cookies and linked sessions, and the reported address. Further checks
 * cover the worker scheduler's operation context, and confirm that Spring Boot's own web server
 * and FreeMarker setup are off. All tests share one started server and its session store, and the
 * session tests begin their sessions with requests that carry no cookie.
 */
package com.e1c.g5rt.server.http.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.e1c.g5rt.server.http.server.info.ServerInfo;
import com.e1c.g5rt.server.operations.OperationContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.web.reactive.result.view.freemarker.FreeMarkerConfig;

import reactor.core.scheduler.Scheduler;

/**
 * The jobs of a started server, through the tests' caller on the shared server.
 */
class HttpServerTest {

	/**
	 * Started on first use and then reused by every test in the run.
	 */
	private final TestServer server = TestServer.shared();

	@Test
	void answersJsonThroughTheCustomizedMapperAndBindsEnumParameters() {
		// Mixed-case LoUd binds to LOUD, and the body shows the server's indented output with keys
		// in TreeMap order.
		HttpResponse<String> loud = server.get("/alpha/json?kind=LoUd");
		assertThat(loud.statusCode()).isEqualTo(200);
		assertThat(loud.body()).isEqualTo("{\n  \"kind\" : \"LOUD\",\n  \"name\" : \"alpha\"\n}");
		// an unknown constant binds as null, and null values are left out
		assertThat(server.get("/alpha/json?kind=bogus").body()).doesNotContain("kind").contains("alpha");

		// The body carries a backslash-quote escape, which standard JSON does not define; the
		// server's mapper reads it as a plain quote. Lower-case loud also binds to LOUD.
		HttpResponse<String> echo = server.send(HttpRequest.BodyPublishers.ofString("{\"text\":\"a\\'b\",\"kind\":\"loud\"}"),
				"POST", "/alpha/echo", "Content-Type", "application/json");
		assertThat(echo.body()).contains("\"text\" : \"a'b\"", "\"kind\" : \"LOUD\"");
	}

	@Test
	void rendersTemplatesFromTheClassPathOrTheWebDevFolder() {
		// alpha has no web-dev folder, so its template comes from the class path; beta's comes
		// from dev/beta, as set in the shared server's web-dev.yml.
		assertThat(server.get("/alpha/page").body()).isEqualTo("<p>alpha from the class path</p>\n");
		assertThat(server.get("/beta/page").body()).isEqualTo("<p>beta from the dev folder</p>\n");
	}

	@Test
	void servesStaticFiles() {
		// A bundled file gets its content type from its extension and a public cache of one year,
		// which is 31536000 seconds.
		HttpResponse<String> bundled = server.get("/static/alpha/bundled/file.txt");
		assertThat(bundled.body()).isEqualTo("alpha file\n");
		assertThat(bundled.headers().firstValue("Content-Type")).hasValue("text/plain");
		assertThat(bundled.headers().firstValue("Cache-Control")).hasValue("max-age=31536000, public");

		// HEAD reports the 11-byte length of the file but sends no body.
		HttpResponse<String> head = server.send("HEAD", "/static/alpha/bundled/file.txt");
		assertThat(head.statusCode()).isEqualTo(200);
		assertThat(head.headers().firstValue("Content-Length")).hasValue("11");
		assertThat(head.body()).isEmpty();

		// A file from the web-dev folder is sent with no-cache instead of the year-long cache that
		// bundled files get.
		HttpResponse<String> dev = server.get("/static/beta/bundled/dev.txt");
		assertThat(dev.body()).isEqualTo("dev beta\n");
		assertThat(dev.headers().firstValue("Cache-Control")).hasValue("no-cache");
		// a file that the dev folder lacks comes from the class path
		HttpResponse<String> fallback = server.get("/static/beta/bundled/bundled.txt");
		assertThat(fallback.body()).isEqualTo("bundled beta\n");
		assertThat(fallback.headers().firstValue("Cache-Control")).hasValue("max-age=31536000, public");

		// A missing file answers 404 for both GET and HEAD, and so does any file of gamma, which
		// is not a registered application.
		assertThat(server.get("/static/alpha/bundled/missing.txt").statusCode()).isEqualTo(404);
		assertThat(server.send("HEAD", "/static/alpha/bundled/missing.txt").statusCode()).isEqualTo(404);
		assertThat(server.get("/static/gamma/bundled/file.txt").statusCode()).isEqualTo(404);
	}

	@Test
	void checksTheOriginHeader() {
		// Sends GET /alpha/json with the given Origin header and returns the status code.
		Function<String, Integer> status = origin -> server.get("/alpha/json", "Origin", origin).statusCode();
		// The rejected origins carry, in turn, user info, a non-http scheme, port 0, a path, a
		// query, a fragment, or a space in the host.
		for (String rejected : List.of("http://user@host", "file:///x", "http://host:0", "http://host/path",
				"http://host?query", "http://host#fragment", "http://ho st")) {
			assertThat(status.apply(rejected)).as(rejected).isEqualTo(400);
		}
		// An origin of only scheme and host, with or without a port, is accepted, and so is the
		// literal value null.
		for (String accepted : List.of("http://host:8080", "https://host", "null")) {
			assertThat(status.apply(accepted)).as(accepted).isEqualTo(200);
		}
		// Two Origin headers are rejected together, even though each value on its own would pass.
		assertThat(server.get("/alpha/json", "Origin", "http://a", "Origin", "http://b").statusCode()).isEqualTo(400);
	}

	@Test
	void rejectsAnUnknownMethod() {
		// An unknown method name such as FOO gets 400.
		assertThat(server.send("FOO", "/alpha/json").statusCode()).isEqualTo(400);
	}

	@Test
	void normalizesTheUri() {
		// Dot segments are resolved before routing, so /beta/../alpha/json reaches alpha's handler
		// and not beta's.
		assertThat(server.get("/alpha/../alpha/./json").body()).contains("alpha");
		assertThat(server.get("/beta/../alpha/json").statusCode()).isEqualTo(200);
	}

	@Test
	void keepsASessionPerApplicationInItsCookie() {
		// A request without a cookie starts a session. Its cookie is scoped to /alpha, is HttpOnly
		// and SameSite=Lax, and has no Secure flag over plain HTTP.
		HttpResponse<String> first = server.get("/alpha/visits");
		String cookie = first.headers().firstValue("Set-Cookie").orElseThrow();
		assertThat(cookie).startsWith("ALPHA=").contains("Path=/alpha", "HttpOnly", "SameSite=Lax")
				.doesNotContain("Secure");
		// Keeps the name=value part of the cookie, up to the first semicolon, to send back.
		String session = cookie.substring(0, cookie.indexOf(';'));

		// The cookie resumes the same session, so the counter reads 2 and the response sets no new
		// cookie.
		HttpResponse<String> second = server.get("/alpha/visits", "Cookie", session);
		assertThat(second.body()).contains("\"visits\" : 2");
		assertThat(second.headers().firstValue("Set-Cookie")).isEmpty();

		// beta's session uses its own cookie name and path.
		assertThat(server.get("/beta/login?user=u").headers().firstValue("Set-Cookie").orElseThrow())
				.startsWith("BETA=").contains("Path=/beta");
		// a cookie of no stored session is cleared
		assertThat(server.get("/alpha/linked", "Cookie", "ALPHA=gone").headers().firstValue("Set-Cookie").orElseThrow())
				.startsWith("ALPHA=;").contains("Max-Age=0");
	}

	@Test
	void findsLinkedSessionsOfEveryApplication() throws Exception {
		// Each login answers with its session id, which is used below both as a cookie value and
		// as a key of the linked map.
		String alphaBob = server.get("/alpha/login?user=bob").body();
		String betaBob = server.get("/beta/login?user=bob").body();
		// eve's beta session holds a different user, so it must not appear among bob's linked
		// sessions.
		server.get("/beta/login?user=eve");
		// a session of an application that names no linked attribute is not linked
		server.get("/plain/visits");

		// Alpha's bob session finds itself and beta's bob session, each keyed by id and mapped to
		// its application's name.
		assertThat(json(server.get("/alpha/linked", "Cookie", "ALPHA=" + alphaBob)))
				.isEqualTo(Map.of(alphaBob, "alpha", betaBob, "beta"));

		// without a linked value, a session is linked to itself alone
		String visits = server.get("/alpha/visits").headers().firstValue("Set-Cookie").orElseThrow();
		// Takes the id that lies between ALPHA= and the first semicolon of the Set-Cookie value.
		String id = visits.substring("ALPHA=".length(), visits.indexOf(';'));
		assertThat(json(server.get("/alpha/linked", "Cookie", "ALPHA=" + id))).isEqualTo(Map.of(id, "alpha"));
	}

	/**
	 * Reads a JSON object answer into a Map, so it can be compared with Map.of.
	 */
	private static Map<?, ?> json(HttpResponse<String> response) throws Exception {
		return new ObjectMapper().readValue(response.body(), Map.class);
	}

	@Test
	void tellsTheServerAddress() {
		// The shared server has no https section, so the scheme is http and the host is the full
		// origin with the chosen port.
		ServerInfo info = server.context.getBean(ServerInfo.class);
		assertThat(info.getScheme()).isEqualTo("http");
		assertThat(info.getHost()).isEqualTo("http://127.0.0.1:" + server.port);
		assertThat(info.getContextPath()).isEmpty();
		assertThat(info.getPort()).isEqualTo(server.port);
		assertThat(info.getAddress().getPort()).isEqualTo(server.port);
	}

	@Test
	void runsWorkOnWorkersWithTheSchedulingThreadsOperationContext() throws Exception {
		Scheduler scheduler = server.context.getBean(Scheduler.class);
		OperationContext operations = server.context.getBean(OperationContext.class);
		CompletableFuture<String> seen = new CompletableFuture<>();
		CompletableFuture<String> seenByWorker = new CompletableFuture<>();
		// The context is set on this thread and cleared right after scheduling, yet both tasks
		// must report operation-1, so the context is taken at schedule time.
		operations.setCurrentContext("operation-1");
		try {
			scheduler.schedule(() -> seen.complete(Thread.currentThread().getName() + " " + operations.getCurrentContext()));
			Scheduler.Worker worker = scheduler.createWorker();
			worker.schedule(() -> seenByWorker.complete(operations.getCurrentContext()));
		} finally {
			operations.setCurrentContext(null);
		}
		// A task scheduled directly runs on a webflux-worker thread and carries the captured
		// context.
		assertThat(seen.get(10, TimeUnit.SECONDS)).matches("webflux-worker-\\d+ operation-1");
		assertThat(seenByWorker.get(10, TimeUnit.SECONDS)).isEqualTo("operation-1");

		// a pooled thread keeps no context of an earlier task
		for (int i = 0; i < 16; i++) {
			// Sixteen tasks scheduled with no context set must each see null, which shows that no
			// pooled thread kept operation-1.
			CompletableFuture<String> later = new CompletableFuture<>();
			// String.valueOf turns a null context into the text null for the comparison.
			scheduler.schedule(() -> later.complete(String.valueOf(operations.getCurrentContext())));
			assertThat(later.get(10, TimeUnit.SECONDS)).isEqualTo("null");
		}
	}

	@Test
	void turnsOffSpringBootsOwnWebServerAndFreeMarker() {
		// Spring Boot's web server is off: the web application type is none and the context is not
		// a reactive web one.
		assertThat(server.context.getEnvironment().getProperty("spring.main.web-application-type")).isEqualTo("none");
		assertThat(server.context).isNotInstanceOf(ReactiveWebServerApplicationContext.class);
		// The only FreeMarker configuration bean is the server's own configurer.
		assertThat(server.context.getBeansOfType(FreeMarkerConfig.class)).containsOnlyKeys("HttpServer.FreeMarkerLibraryConfigurer");
	}
}
