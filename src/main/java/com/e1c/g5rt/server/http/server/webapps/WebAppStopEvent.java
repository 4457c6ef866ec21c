package com.e1c.g5rt.server.http.server.webapps;

import com.e1c.annotations.Nonnull;

import org.springframework.context.ApplicationEvent;

/**
 * Событие, сигнализирующее об останове веб-приложения.
 */
public final class WebAppStopEvent extends ApplicationEvent {

   private final String webAppName;

   /**
    * Создает экземпляр события.
    *
    * @param source объект, инициализирующий событие, не null
    * @param webAppName имя веб-приложения, не null, не пустое
    * @throws IllegalArgumentException если источник события или имя веб-приложения null или имя пустое
    */
   public WebAppStopEvent(Object source, String webAppName) {
      // The source is checked by ApplicationEvent itself, which rejects null before the name check
      // runs.
      super(source);
      // An empty name is rejected along with null, so listeners can rely on a non-empty name.
      if (webAppName == null || webAppName.isEmpty()) {
         throw new IllegalArgumentException("webAppName must not be null or empty");
      }
      this.webAppName = webAppName;
   }

   /**
    * Возвращает имя веб-приложения.
    *
    * @return имя веб-приложения
    */
   @Nonnull
   public String getWebAppName() {
      return webAppName;
   }
}
