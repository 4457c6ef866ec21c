/*
 * Lookup contract for web application configs: by name, which must exist, and from base path to
 * name, which may be absent.
 */
package com.e1c.g5rt.server.http.server.internal.webapps;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfig;

public interface WebAppRegistry
{
	@Nonnull WebAppConfig getWebAppByName(String name);

	@Nullable String findNameByPath(String path);
}
