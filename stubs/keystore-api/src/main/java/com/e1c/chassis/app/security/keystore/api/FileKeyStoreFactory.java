// Stand-in: an IKeyStoreFactory over key store files, relative paths taken from a base directory,
// all opened with the one password of the setting it was given.
package com.e1c.chassis.app.security.keystore.api;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

public final class FileKeyStoreFactory implements IKeyStoreFactory {

	private final Path baseDirectory;
	private final String passwordSetting;
	private final String password;

	/**
	 * @param passwordSetting the name of the setting, for messages
	 * @param password its value; null when the setting is missing
	 */
	public FileKeyStoreFactory(Path baseDirectory, String passwordSetting, String password) {
		this.baseDirectory = baseDirectory;
		this.passwordSetting = passwordSetting;
		this.password = password;
	}

	@Override
	public KeyStoreAndPassword getKeyStoreAndPassword(String path) throws KeyStoreException {
		if (password == null) {
			throw new KeyStoreException("The key store password setting " + passwordSetting + " is not set.");
		}
		Path file = baseDirectory.resolve(path);
		try {
			// The type, PKCS12 or JKS, is detected from the file.
			return new KeyStoreAndPassword(KeyStore.getInstance(file.toFile(), password.toCharArray()), password);
		} catch (IOException | GeneralSecurityException e) {
			throw new KeyStoreException("Cannot open the key store " + file + ": " + e.getMessage(), e);
		}
	}
}
