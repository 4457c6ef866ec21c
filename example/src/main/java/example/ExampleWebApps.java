/*
 * Declares the example's two web applications and tells the HTTP server when they can be served.
 * Each provider bean builds its WebAppConfig once and then returns that object on every call. On
 * activation in the Applications-Serve lifecycle group, start waits the configured delay and then
 * publishes one start event for each injected provider. On deactivation, stop publishes the
 * matching stop events.
 */
package example;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfig;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfigProvider;
import com.e1c.g5rt.server.http.server.webapps.WebAppStartEvent;
import com.e1c.g5rt.server.http.server.webapps.WebAppStopEvent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The example's web applications: "example", and "console", whose sessions are linked to those of
 * "example" by the same user name. Both are published once started and withdrawn on stop.
 */
@Configuration(proxyBeanMethods = false)
public class ExampleWebApps {

	/**
	 * Session attribute that links example sessions to console sessions; ExampleController writes
	 * the user name under it on /example/login.
	 */
	static final String EXAMPLE_LINKED_ATTRIBUTE = "user";
	static final String CONSOLE_LINKED_ATTRIBUTE = "login";

	private final ApplicationEventPublisher publisher;
	private final List<WebAppConfigProvider> webApps;
	/**
	 * Seconds that start waits before publishing, read from example.start-delay-seconds; it is 0
	 * when the property is unset.
	 */
	private final long startDelaySeconds;

	ExampleWebApps(ApplicationEventPublisher publisher, List<WebAppConfigProvider> webApps,
			@Value("${example.start-delay-seconds:0}") long startDelaySeconds) {
		this.publisher = publisher;
		this.webApps = webApps;
		this.startDelaySeconds = startDelaySeconds;
	}

	/**
	 * Static, so Spring can create the provider without first building this configuration class.
	 */
	@Bean
	static WebAppConfigProvider exampleApp() {
		WebAppConfig config = WebAppConfig.forApplied("example")
				.withBasePath("example")
				.withCookieName("EXAMPLE_SESSION")
				.withLinkedAttribute(EXAMPLE_LINKED_ATTRIBUTE)
				.build();
		// The config is built once, and each getConfig call returns that same object.
		return () -> config;
	}

	@Bean
	static WebAppConfigProvider consoleApp() {
		// Built with forSystem, where exampleApp uses forApplied.
		WebAppConfig config = WebAppConfig.forSystem("console")
				.withBasePath("console")
				.withCookieName("CONSOLE_SESSION")
				.withLinkedAttribute(CONSOLE_LINKED_ATTRIBUTE)
				.build();
		return () -> config;
	}

	/**
	 * Until this ends, the server answers the applications' paths with 503; a start delay makes
	 * that visible.
	 */
	@Activate
	@LifecycleGroup("Applications-Serve")
	void start() throws InterruptedException {
		// With the default of 0, the sleep returns at once.
		TimeUnit.SECONDS.sleep(startDelaySeconds);
		// The injected list holds every WebAppConfigProvider bean in the context, not only the two
		// declared here, and each one gets an event.
		webApps.forEach(app -> publisher.publishEvent(new WebAppStartEvent(this, app.getConfig().getName())));
	}

	@Deactivate
	@LifecycleGroup("Applications-Serve")
	void stop() {
		// Stop events go out in the same list order as the start events.
		webApps.forEach(app -> publisher.publishEvent(new WebAppStopEvent(this, app.getConfig().getName())));
	}
}
