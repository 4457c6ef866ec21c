/**
 * Stand-in for the localization module: message interfaces whose methods return their Russian
 * text formatted with the arguments.
 */
module com.e1c.g5i18n {
	exports com.e1c.g5.i18n;
}
