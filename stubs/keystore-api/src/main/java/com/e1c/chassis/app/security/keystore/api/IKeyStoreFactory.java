// Stand-in: opens key stores.
package com.e1c.chassis.app.security.keystore.api;

import java.security.KeyStoreException;

public interface IKeyStoreFactory {

	/**
	 * @param path the key store file, PKCS12 or JKS
	 * @return the loaded key store with the password that opened it
	 * @throws KeyStoreException when the file cannot be read or opened
	 */
	KeyStoreAndPassword getKeyStoreAndPassword(String path) throws KeyStoreException;
}
