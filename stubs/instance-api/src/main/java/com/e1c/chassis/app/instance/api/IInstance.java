// Stand-in: the directories of the running instance.
package com.e1c.chassis.app.instance.api;

import java.nio.file.Path;

public interface IInstance {
	Path getRootDirectory();

	Path getConfigDirectory();
}
