/*
 * Builds two fixed lookup tables when constructed from all WebAppConfigProvider beans: application
 * name to config, and base path to name. Collectors.toUnmodifiableMap throws IllegalStateException
 * on a duplicate key, so two applications sharing a name or a base path stop construction. After
 * that the maps are only read.
 */
package com.e1c.g5rt.server.http.server.internal.webapps;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfig;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfigProvider;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HttpServer.WebAppRegistry")
class DefaultWebAppRegistry implements WebAppRegistry
{
	private static final Logger log = LoggerFactory.getLogger(DefaultWebAppRegistry.class);

	private final Map<String, WebAppConfig> webAppsByName;
	private final Map<String, String> namesByPath;

	@Autowired
	DefaultWebAppRegistry(Collection<WebAppConfigProvider> providers)
	{
		// Each provider's config is fetched once, and a repeated name throws
		// IllegalStateException.
		this.webAppsByName = providers.stream()
				.map(WebAppConfigProvider::getConfig)
				.collect(Collectors.toUnmodifiableMap(WebAppConfig::getName, Function.identity()));

		// A base path used by two applications likewise throws.
		this.namesByPath = webAppsByName.entrySet().stream()
				.collect(Collectors.toUnmodifiableMap(
						e -> e.getValue().getBasePath(),
						Map.Entry::getKey
				));

		// The listing is built only when debug logging is on; a name "shop" with base path "shop"
		// is logged as "shop -> /shop".
		if (log.isDebugEnabled())
		{
			StringBuilder message = new StringBuilder();
			boolean first = true;
			for (Map.Entry<String, String> entry : namesByPath.entrySet())
			{
				message.append(first ? "" : ',')
						.append(entry.getValue())
						.append(" -> ")
						.append('/').append(entry.getKey());
				first = false;
			}

			log.debug("WebAppRegistry created with applications: {}", message);
		}
	}

	@Override
	public @Nonnull WebAppConfig getWebAppByName(String name)
	{
		WebAppConfig config = webAppsByName.get(name);
		// An unknown name is an error here, whereas findNameByPath returns null.
		if (config == null)
		{
			throw new IllegalArgumentException("Cannot find web application descriptor by name \"" + name + "\"");
		}
		return config;
	}

	@Override
	public @Nullable String findNameByPath(String basePath)
	{
		// Exact key lookup with no prefix matching, returning null for an unregistered path.
		return namesByPath.get(basePath);
	}
}
