/*
 * Maps application names to local directories taken from the "web-dev" configuration and resolves
 * request file paths inside them. At activation, loadApplicationFiles resolves each configured
 * path against a variable map that holds instance.root, the instance's root directory. It stores
 * the result as an unmodifiable map. findFile and hasApplication only read that map, so activation
 * must happen before either is called. A missing configuration yields an empty map, so every
 * lookup then finds nothing.
 */
package com.e1c.g5rt.server.http.server.internal.dev;

import static com.e1c.g5rt.server.instance.lifecycle.LifecycleLogHolder.log;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.config.ConfigNotFoundException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.gears.string.IResolver;
import com.e1c.chassis.gears.string.Resolver;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HttpServer.WebDevFileProvider")
final class WebDevFileProvider implements WebDevFileLookup {

	private final IInstance instance;
	private final IConfiguratorFactory configuratorFactory;

	/**
	 * volatile so that the map published by the activating thread is visible to request threads.
	 * It is replaced whole and never changed in place.
	 */
	private volatile Map<String, String> resolvedFiles;

	@Autowired
	WebDevFileProvider(IInstance instance,
					   IConfiguratorFactory configuratorFactory) {
		this.instance = instance;
		this.configuratorFactory = configuratorFactory;
	}

	@Activate
	@LifecycleGroup("InfrastructureComponents-Init")
	void loadApplicationFiles() {
		log.debug("Web dev file provider will be initialized.");
		try {
			IConfigurator<WebDevConfig> cfg = configuratorFactory.getConfigurator(WebDevConfig.CONFIG_NAME, WebDevConfig.class);
			log.debug("Web dev file provider config has been read.");
			this.resolvedFiles = resolveApplicationFiles(cfg.getConfig());
			log.debug("Web dev file provider config has been initialized.");
		} catch (ConfigNotFoundException e) {
			log.debug("Web dev config not found.");
			// An absent config is not an error: with an empty map, hasApplication returns false
			// and findFile returns null for every name.
			this.resolvedFiles = Map.of();
		}
	}

	@Nullable
	@Override
	public File findFile(String applicationName, String filePath) {
		if (applicationName == null || applicationName.isEmpty()) {
			throw new IllegalArgumentException("applicationName must not be null or empty");
		} else if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("filePath must not be null or empty");
		}
		String applicationPath = resolvedFiles.get(applicationName);
		if (applicationPath == null) {
			return null;
		}
		// For example, base "/apps/demo" with "css/a.css" gives "/apps/demo/css/a.css", while
		// "../secret" gives a path outside the base, which isInside rejects.
		File applicationFile = new File(applicationPath, filePath);
		if (!isInside(new File(applicationPath), applicationFile)) {
			return null;
		}
		if (!applicationFile.exists()) {
			return null;
		}
		return applicationFile;
	}

	private static boolean isInside(File baseDir, File file) {
		try {
			// Both paths are made absolute and normalized so that ".." segments collapse before
			// the prefix test. Path.startsWith compares whole name elements, so "/apps/demo2" does
			// not count as inside "/apps/demo".
			Path base = baseDir.toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	@Override
	public boolean hasApplication(String applicationName) {
		if (applicationName == null || applicationName.isEmpty()) {
			throw new IllegalArgumentException("applicationName must not be null or empty");
		}
		return resolvedFiles.containsKey(applicationName);
	}

	private Map<String, String> resolveApplicationFiles(WebDevConfig webDevConfig) {
		IResolver variableResolver = new Resolver();
		Map<String, String> instanceVariables = Map.of(
			"instance.root",
			instance.getRootDirectory().toString());
		Map<String, String> result = new HashMap<>(webDevConfig.getApplicationFiles().size());
		for (Map.Entry<String, String> rawApplicationPath: webDevConfig.getApplicationFiles().entrySet()) {
			result.put(
				rawApplicationPath.getKey(),
				variableResolver.resolve(rawApplicationPath.getValue(), instanceVariables));
		}
		// Returns an unmodifiable snapshot, so readers never see a partly built or changing map.
		return Map.copyOf(result);
	}

}
