package com.e1c.g5rt.server.http.server.internal.dev;

import com.e1c.annotations.Nonnull;

import java.util.Map;

/**
 * Bound from the "web-dev" configuration; maps application names to local source directories.
 */
public class WebDevConfig {

	public static final String CONFIG_NAME = "web-dev";

	private Map<String, String> applicationFiles;

	/**
	 * Extracts the mapping of application names to their directories.
	 * @return map where key is application name and value is a path to application file
	 */
	@Nonnull
	public Map<String, String> getApplicationFiles() {
		// Paths may contain variables such as instance.root, resolved by the file provider.
		return applicationFiles;
	}

}
