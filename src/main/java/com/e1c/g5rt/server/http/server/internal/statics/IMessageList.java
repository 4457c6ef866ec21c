/*
 * Declares the localized failure messages used when serving static files; LocalizableFactory
 * builds the shared Messages instance, and each method's Russian default text comes from its
 * @RuString annotation.
 */
package com.e1c.g5rt.server.http.server.internal.statics;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
interface IMessageList
{
	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	@RuString ("Ресурс \"{0}\" для приложения \"{1}\" не найден.")
	String resourceNotFound (String resourcePath, String applicationName);

	@RuString ("Приложение не указано.")
	String applicationNotSpecified ();

	@RuString ("Файл не найден.")
	String fileNotFound ();
}
