/*
 * Checks the registry's lookups, and that duplicate base paths or duplicate names fail at
 * construction. Also checks WebAppConfig's builder rules: the base path is required and must be a
 * single segment, the cookie is optional, and the path patterns, cookie age and idle time are
 * derived.
 */
package com.e1c.g5rt.server.http.server.internal.webapps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.e1c.g5rt.server.http.server.webapps.WebAppConfig;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfigProvider;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultWebAppRegistryTest {

	/**
	 * A system application with only a name and a base path, so it has no cookie.
	 */
	private static WebAppConfigProvider app(String name, String basePath) {
		WebAppConfig config = WebAppConfig.forSystem(name).withBasePath(basePath).build();
		return () -> config;
	}

	@Test
	void mapsEachBasePathToOneApplication() {
		DefaultWebAppRegistry registry = new DefaultWebAppRegistry(List.of(app("a", "pa"), app("b", "pb")));
		assertThat(registry.findNameByPath("pb")).isEqualTo("b");
		// An unknown path gives null, while an unknown name throws.
		assertThat(registry.findNameByPath("pc")).isNull();
		assertThatThrownBy(() -> registry.getWebAppByName("c")).isInstanceOf(IllegalArgumentException.class);

		// Two applications on one base path, or one name used twice, fail when the registry is
		// built.
		assertThatThrownBy(() -> new DefaultWebAppRegistry(List.of(app("a", "p"), app("b", "p"))))
				.isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> new DefaultWebAppRegistry(List.of(app("a", "p"), app("a", "q"))))
				.isInstanceOf(IllegalStateException.class);
	}

	@Test
	void buildsOnlyACompleteWebAppConfig() {
		assertThatThrownBy(() -> WebAppConfig.forSystem("s").build()).isInstanceOf(IllegalStateException.class);
		// A base path that contains a slash is refused when it is set, before build is called.
		assertThatThrownBy(() -> WebAppConfig.forSystem("s").withBasePath("a/b")).isInstanceOf(IllegalArgumentException.class);

		WebAppConfig noCookie = WebAppConfig.forEmbedded("e").withBasePath("e").build();
		assertThat(noCookie.isCookieEnabled()).isFalse();
		assertThatThrownBy(noCookie::getCookieName).isInstanceOf(IllegalStateException.class);
		// An application answers its base path and a static path under /static, each with a **
		// pattern.
		assertThat(noCookie.getPathPatterns()).containsExactly("/e/**", "/static/e/**");

		WebAppConfig cookie = WebAppConfig.forApplied("a").withBasePath("a").withCookie("C", Duration.ofHours(-1)).build();
		// A negative max age is stored as its absolute value of one hour, and the idle time in
		// this case is two hours.
		assertThat(cookie.getCookieMaxAge()).isEqualTo(Duration.ofHours(1));
		assertThat(cookie.getMaxIdleTime()).isEqualTo(Duration.ofHours(2));
	}
}
