/*
 * Serves the example's JSON endpoints over two services the HTTP server module injects. The
 * endpoints give a greeting, the server's address, a per-session visit counter, and logins that
 * store a user name under each application's linked attribute. /example/linked then lists the
 * sessions that share that name. Visit and login state lives in the WebSession; the controller's
 * own fields are final and set only by the constructor.
 */
package example;

import com.e1c.g5rt.server.http.server.info.ServerInfo;
import com.e1c.g5rt.server.http.server.linkedsessions.LinkedSessionLookup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.WebSession;

/**
 * The example's JSON endpoints.
 */
@RestController
public class ExampleController {

	/**
	 * Chooses how the greeting text is cased; only LOUD changes it.
	 */
	public enum Style {
		PLAIN,
		LOUD
	}

	private final ServerInfo serverInfo;
	private final LinkedSessionLookup linkedSessions;

	ExampleController(ServerInfo serverInfo, LinkedSessionLookup linkedSessions) {
		this.serverInfo = serverInfo;
		this.linkedSessions = linkedSessions;
	}

	/**
	 * A greeting; an unknown style is left out of the answer.
	 */
	@GetMapping("/example/greeting")
	public Map<String, Object> greeting(@RequestParam(defaultValue = "world") String name,
			@RequestParam(required = false) Style style) {
		String text = "Hello, " + name + "!";
		Map<String, Object> answer = new LinkedHashMap<>();
		// For name=Ann and style=LOUD the text is HELLO, ANN!, while PLAIN or no style keeps
		// Hello, Ann!.
		answer.put("text", style == Style.LOUD ? text.toUpperCase() : text);
		answer.put("style", style);
		return answer;
	}

	@GetMapping("/example/server")
	public Map<String, Object> server() {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("scheme", serverInfo.getScheme());
		answer.put("host", serverInfo.getHost());
		answer.put("contextPath", serverInfo.getContextPath());
		answer.put("port", serverInfo.getPort());
		return answer;
	}

	/**
	 * Counts the requests of this session.
	 */
	@GetMapping("/example/visits")
	public Map<String, Object> visits(WebSession session) {
		// A new session has no counter, so it counts from 0: the first request answers 1 and the
		// second answers 2.
		int visits = session.getAttributeOrDefault("visits", 0) + 1;
		session.getAttributes().put("visits", visits);
		return Map.of("visits", visits);
	}

	@GetMapping("/example/login")
	public Map<String, Object> login(@RequestParam String user, WebSession session) {
		// Stores the user under the example application's linked attribute, which is how
		// /example/linked finds this session together with console sessions of the same user.
		session.getAttributes().put(ExampleWebApps.EXAMPLE_LINKED_ATTRIBUTE, user);
		return Map.of("session", session.getId());
	}

	@GetMapping("/console/login")
	public Map<String, Object> consoleLogin(@RequestParam String user, WebSession session) {
		// Lies under the console base path, so its session uses the CONSOLE_SESSION cookie and the
		// console's linked attribute.
		session.getAttributes().put(ExampleWebApps.CONSOLE_LINKED_ATTRIBUTE, user);
		return Map.of("session", session.getId());
	}

	/**
	 * The sessions, of any application, linked to this one, by id with their application.
	 */
	@GetMapping("/example/linked")
	public Map<String, Object> linked(WebSession session) {
		// TreeMap orders the answer by session id.
		Map<String, Object> answer = new TreeMap<>();
		linkedSessions.getSessions(session.getId())
				.forEach((id, linked) -> answer.put(id, linked.getAttribute("webAppName")));
		return answer;
	}
}
