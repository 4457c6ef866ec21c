package com.e1c.g5rt.server.http.server.webapps;

import com.e1c.annotations.Nonnull;

/**
 * Интерфейс провайдера конфигурации веб-приложения.
 */
public interface WebAppConfigProvider {

   /**
    * Возвращает конфигурацию веб-приложения.
    * Это должен быть неизменяемый экземпляр.
    *
    * @return конфигурация веб-приложения
    */
   @Nonnull
   WebAppConfig getConfig();
}
