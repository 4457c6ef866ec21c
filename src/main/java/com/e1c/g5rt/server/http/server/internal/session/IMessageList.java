/*
 * Catalog of localized messages: Messages is the implementation built by LocalizableFactory, and
 * each method returns the text from its template with {0} and {1} filled from the arguments.
 */
package com.e1c.g5rt.server.http.server.internal.session;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
@SuppressWarnings("UserNameNotCentralized")
interface IMessageList
{
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Найдено два или более идентификатора для cookie \"{0}\": \"{1}\".")
    String moreThenOneSessionIdInCookie(String cookieName, String cookieValues);

    @RuString("Превышен лимит количества одновременно существующих сессий.")
    String tooManySessions();
}
