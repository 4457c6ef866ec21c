/*
 * Declares localized messages; LocalizableFactory supplies the implementation behind the Messages
 * constant.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
interface IMessageList {
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    /**
     * The placeholders {0} to {3} take the arguments in order: the server name, the local address,
     * the port and the path of the file where the port can be changed.
     */
    @RuString("Произошла ошибка при запуске {0} сервера на локальном адресе {1} и сетевом порту {2}."
        + " Вероятно данный сетевой порт уже занят или локальный адрес не может быть использован."
        + " Проверьте, пожалуйста, доступность сетевых портов. Вы можете изменить порт сервера в файле {3}.")
    String cannotStartServerPortAlreadyInUse(String serverName, String localAddress, String port, String startupArgumentPath);
}
