package example;

import com.e1c.chassis.app.lifecycle.LifecycleApplication;
import com.e1c.g5rt.server.http.server.HttpServerMarker;

import java.nio.file.Path;

/**
 * Starts the HTTP server module and this example application in the lifecycle host, over the
 * instance directory given as the first argument (its configuration in config/).
 */
public class ExampleApplication {

	public static void main(String[] args) {
		LifecycleApplication.run(Path.of(args.length > 0 ? args[0] : "example/instance"),
				HttpServerMarker.class, ExampleApplication.class);
	}
}
