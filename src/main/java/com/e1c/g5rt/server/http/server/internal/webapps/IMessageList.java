/*
 * Declares the localized server messages used by these filters, and LocalizableFactory creates the
 * shared implementation from the annotated methods.
 */
package com.e1c.g5rt.server.http.server.internal.webapps;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
interface IMessageList
{
	/**
	 * The shared instance, called by the publication filter and the methods filter; each argument
	 * fills its message's {0} placeholder.
	 */
	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	@RuString("Сервер завершает работу...")
	String serverShuttingDown();

	@RuString("Сервер запускается. Пожалуйста, обновите страницу через {0} секунд.")
	String serverStarting(String retryAfterSeconds);

	@RuString("HTTP метод {0} не поддерживается сервером.")
	String methodIsNotImplemented(String method);
}
