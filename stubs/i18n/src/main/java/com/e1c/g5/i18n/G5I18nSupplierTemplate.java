// Stand-in: runs a supplier with the locale that messages are formatted in.
package com.e1c.g5.i18n;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public final class G5I18nSupplierTemplate {

	private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

	private G5I18nSupplierTemplate() {}

	/**
	 * Runs the supplier with the first of the accepted locales; with none, the default locale.
	 */
	public static <T> T executeWithLocale(List<Locale> acceptedLocales, Supplier<T> supplier) {
		Locale previous = LOCALE.get();
		LOCALE.set(acceptedLocales.isEmpty() ? null : acceptedLocales.get(0));
		try {
			return supplier.get();
		} finally {
			LOCALE.set(previous);
		}
	}

	static Locale currentLocale() {
		Locale locale = LOCALE.get();
		return locale == null ? Locale.getDefault() : locale;
	}
}
