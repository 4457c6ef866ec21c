// Stand-in: implements a Localizable interface; each method formats its RuString text with its
// arguments in the locale that G5I18nSupplierTemplate set, or the default one.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

	private LocalizableFactory() {}

	public static <T> T create(Class<T> messages) {
		Object proxy = Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] { messages },
				(instance, method, args) -> {
					RuString text = method.getAnnotation(RuString.class);
					if (text == null) {
						throw new UnsupportedOperationException(method + " has no @RuString text");
					}
					return new MessageFormat(text.value(), G5I18nSupplierTemplate.currentLocale())
							.format(args == null ? new Object[0] : args);
				});
		return messages.cast(proxy);
	}
}
