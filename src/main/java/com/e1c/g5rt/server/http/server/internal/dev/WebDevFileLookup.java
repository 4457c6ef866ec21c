package com.e1c.g5rt.server.http.server.internal.dev;

import com.e1c.annotations.Nullable;

import java.io.File;

/**
 * Serves application files from local directories during development instead of packaged
 * resources.
 */
public interface WebDevFileLookup {

	/**
	 * Finds a file in the application directory.
	 * <p>
	 *   If there is no dir for the application, returns null.
	 *   If there is dir, but not file - returns null.
	 * </p>
	 * @param applicationName name of the application
	 * @param filePath relative path to the file
	 * @return fully resolved application file
	 */
	@Nullable
	File findFile(String applicationName, String filePath);

	/**
	 * Checks if there are some registered files for application.
	 * @param applicationName application name
	 * @return true if the given application has a source mapping.
	 */
	boolean hasApplication(String applicationName);

}
