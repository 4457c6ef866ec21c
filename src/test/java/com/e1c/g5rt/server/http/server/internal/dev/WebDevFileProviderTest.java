/*
 * Checks the provider that maps application names to folders listed in config/web-dev.yml. A file
 * is found only inside its application's folder. Missing files and unknown applications give null,
 * and empty names are rejected.
 */
package com.e1c.g5rt.server.http.server.internal.dev;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.config.YamlConfiguratorFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebDevFileProviderTest {

	@TempDir
	Path root;

	private WebDevFileProvider provider() {
		// A minimal instance whose root is the temp folder, used for the instance.root placeholder
		// and the config directory.
		IInstance instance = new IInstance() {
			@Override
			public Path getRootDirectory() {
				return root;
			}

			@Override
			public Path getConfigDirectory() {
				return root.resolve("config");
			}
		};
		WebDevFileProvider provider = new WebDevFileProvider(instance, new YamlConfiguratorFactory(root.resolve("config")));
		// loadApplicationFiles must run before any lookup; without web-dev.yml, no application is
		// known.
		provider.loadApplicationFiles();
		return provider;
	}

	@Test
	void findsFilesOnlyInsideTheApplicationsFolder() throws Exception {
		Files.createDirectories(root.resolve("config"));
		Files.writeString(root.resolve("config/web-dev.yml"), "applicationFiles:\n  app: ${instance.root}/app\n");
		Files.createDirectories(root.resolve("app"));
		Files.writeString(root.resolve("app/a.txt"), "a");
		// A file next to the app folder, reached by the ../ path below.
		Files.writeString(root.resolve("secret.txt"), "s");
		WebDevFileProvider provider = provider();

		assertThat(provider.hasApplication("app")).isTrue();
		assertThat(provider.findFile("app", "/a.txt")).isEqualTo(new File(root.resolve("app").toString(), "/a.txt"));
		// A path that climbs out of the folder gives null, not the outside file.
		assertThat(provider.findFile("app", "/../secret.txt")).isNull();
		assertThat(provider.findFile("app", "/missing.txt")).isNull();
		assertThat(provider.hasApplication("other")).isFalse();
		assertThat(provider.findFile("other", "/a.txt")).isNull();
		// An empty application name or file path throws instead of returning null.
		assertThatThrownBy(() -> provider.findFile("", "/a.txt")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> provider.findFile("app", "")).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void knowsNoApplicationWithoutItsConfiguration() {
		assertThat(provider().hasApplication("app")).isFalse();
	}
}
