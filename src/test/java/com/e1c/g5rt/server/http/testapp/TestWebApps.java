/*
 * Stands in for an application during the server tests. It declares three WebAppConfig provider
 * beans and a controller whose routes under /alpha, /beta and /plain return JSON, templates and
 * session data. start waits on startGate and then publishes a start event per provider; stop
 * publishes the stop events and then waits on stopGate. A test that holds a latch therefore keeps
 * the server in its starting or stopping state. The gates are static, so every server in the JVM
 * shares them.
 */
package com.e1c.g5rt.server.http.testapp;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.server.http.server.linkedsessions.LinkedSessionLookup;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfig;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfigProvider;
import com.e1c.g5rt.server.http.server.webapps.WebAppStartEvent;
import com.e1c.g5rt.server.http.server.webapps.WebAppStopEvent;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.WebSession;

/**
 * The tests' caller: web applications "alpha" (applied, linked by "user"), "beta" (system,
 * linked by "login") and "plain" (applied, not linked), published on activation and withdrawn on
 * deactivation, each step held while its gate is set and closed.
 */
@Controller
public class TestWebApps {

	/**
	 * volatile because tests set the gates on their own thread while start or stop reads them on
	 * another; null means no wait.
	 */
	public static volatile CountDownLatch startGate;
	public static volatile CountDownLatch stopGate;

	public enum Kind {
		PLAIN,
		LOUD
	}

	/**
	 * The body of /alpha/echo, read and then written back by the server's JSON mapper.
	 */
	public record Echo(String text, Kind kind) {}

	private final ApplicationEventPublisher publisher;
	private final List<WebAppConfigProvider> webApps;
	private final LinkedSessionLookup linkedSessions;

	TestWebApps(ApplicationEventPublisher publisher, List<WebAppConfigProvider> webApps,
			LinkedSessionLookup linkedSessions) {
		this.publisher = publisher;
		this.webApps = webApps;
		this.linkedSessions = linkedSessions;
	}

	@Bean
	static WebAppConfigProvider alpha() {
		WebAppConfig config = WebAppConfig.forApplied("alpha").withBasePath("alpha").withCookieName("ALPHA")
				.withLinkedAttribute("user").build();
		return () -> config;
	}

	@Bean
	static WebAppConfigProvider beta() {
		WebAppConfig config = WebAppConfig.forSystem("beta").withBasePath("beta").withCookieName("BETA")
				.withLinkedAttribute("login").build();
		return () -> config;
	}

	@Bean
	static WebAppConfigProvider plain() {
		// No linked attribute is set, so plain sessions join no linked set.
		WebAppConfig config = WebAppConfig.forApplied("plain").withBasePath("plain").withCookieName("PLAIN").build();
		return () -> config;
	}

	@Activate
	@LifecycleGroup("Applications-Serve")
	void start() throws InterruptedException {
		// Waiting before publishing keeps every application in its not-yet-started state.
		await(startGate);
		webApps.forEach(app -> publisher.publishEvent(new WebAppStartEvent(this, app.getConfig().getName())));
	}

	@Deactivate
	@LifecycleGroup("Applications-Serve")
	void stop() throws InterruptedException {
		// Publishing before the wait withdraws the applications first, then holds the context in
		// its stopping state.
		webApps.forEach(app -> publisher.publishEvent(new WebAppStopEvent(this, app.getConfig().getName())));
		await(stopGate);
	}

	/**
	 * A null gate, the default, lets the step go on at once.
	 */
	private static void await(CountDownLatch gate) throws InterruptedException {
		if (gate != null) {
			gate.await();
		}
	}

	@GetMapping("/alpha/json")
	@ResponseBody
	Map<String, Object> json(@RequestParam(required = false) Kind kind) {
		// TreeMap puts kind before name in the JSON, and a null kind is still put in the map.
		Map<String, Object> answer = new TreeMap<>();
		answer.put("kind", kind);
		answer.put("name", "alpha");
		return answer;
	}

	@PostMapping("/alpha/echo")
	@ResponseBody
	Echo echo(@RequestBody Echo echo) {
		return echo;
	}

	/**
	 * Renders app/page.ftl: alpha's from the class path, beta's from its web-dev folder.
	 */
	@GetMapping("/{app:alpha|beta}/page")
	String page(@PathVariable String app, Model model) {
		// app is alpha or beta, so /beta/page renders the view beta/page.ftl with name set to
		// beta.
		model.addAttribute("name", app);
		return app + "/page.ftl";
	}

	@GetMapping({ "/alpha/visits", "/plain/visits" })
	@ResponseBody
	Map<String, Object> visits(WebSession session) {
		// Serves two applications; the counter lives in the session of whichever application the
		// path selects.
		int visits = session.getAttributeOrDefault("visits", 0) + 1;
		session.getAttributes().put("visits", visits);
		return Map.of("visits", visits);
	}

	@GetMapping("/alpha/login")
	@ResponseBody
	String login(@RequestParam String user, WebSession session) {
		// user is alpha's linked attribute, so the name stored here decides which sessions are
		// linked.
		session.getAttributes().put("user", user);
		return session.getId();
	}

	@GetMapping("/beta/login")
	@ResponseBody
	String betaLogin(@RequestParam String user, WebSession session) {
		// login is beta's linked attribute; a beta session and an alpha session that hold the same
		// value are linked.
		session.getAttributes().put("login", user);
		return session.getId();
	}

	@GetMapping("/alpha/linked")
	@ResponseBody
	Map<String, String> linked(WebSession session) {
		// Sorted by session id; each value is that session's webAppName attribute.
		Map<String, String> answer = new TreeMap<>();
		linkedSessions.getSessions(session.getId())
				.forEach((id, linked) -> answer.put(id, linked.getAttribute("webAppName")));
		return answer;
	}
}
