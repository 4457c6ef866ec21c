/*
 * Declares the localizable error texts that OriginWebFilter throws for a rejected Origin header;
 * {0} receives the rejected value.
 */
package com.e1c.g5rt.server.http.server.internal.cors;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
interface IMessageList {

  IMessageList Messages = LocalizableFactory.create(IMessageList.class);

  @RuString("Заголовок Origin должен быть указан только один раз.")
  String onlyOneOrigin();

  @RuString("Заголовок Origin имеет некорректное значение: {0}")
  String invalidOrigin(String value);

}
