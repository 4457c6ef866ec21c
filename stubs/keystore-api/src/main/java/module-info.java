/**
 * Stand-in for the key store API: opens a key store file with the password that the instance's
 * settings hold.
 */
module com.e1c.chassis.app.security.keystore.api {
	exports com.e1c.chassis.app.security.keystore.api;
}
