package com.e1c.g5rt.server.http.server.webapps;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

import java.time.Duration;
import java.util.List;

/**
 * Иммутабельная конфигурация веб-приложения.
 */
public final class WebAppConfig {

   private final String name;

   private final String basePath;

   private final String cookieName;

   private final Duration cookieMaxAge;

   private final WebAppType appType;

   private final String linkedAttribute;

   private final Duration maxIdleTime;

   /**
    * Создает новый Builder для конфигурации веб-приложения системного типа.
    *
    * @param name имя веб-приложения, не null, не пустое
    * @return Builder конфигурации веб-приложения
    * @throws IllegalArgumentException если name - null или пустая строка
    */
   @Nonnull
   public static WebAppConfigBuilder forSystem(String name) {
      // по умолчанию таймаут 5 минут
      return new WebAppConfigBuilder(name, WebAppType.SYSTEM, Duration.ofMinutes(5));
   }

   /**
    * Создает новый Builder для конфигурации веб-приложения прикладного типа.
    *
    * @param name имя веб-приложения, не null, не пустое
    * @return Builder конфигурации веб-приложения
    * @throws IllegalArgumentException если name - null или пустая строка
    */
   @Nonnull
   public static WebAppConfigBuilder forApplied(String name) {
      // по умолчанию таймаут 2 часа
      return new WebAppConfigBuilder(name, WebAppType.APPLIED, Duration.ofHours(2));
   }

   /**
    * Создает новый Builder для конфигурации веб-приложения встроенного типа.
    *
    * @param name имя веб-приложения, не null, не пустое
    * @return Builder конфигурации веб-приложения
    * @throws IllegalArgumentException если name - null или пустая строка
    */
   @Nonnull
   public static WebAppConfigBuilder forEmbedded(String name) {
      // по умолчанию таймаут 30 минут
      return new WebAppConfigBuilder(name, WebAppType.EMBEDDED, Duration.ofMinutes(30));
   }

   /**
    * Copies builder fields once; build() has already checked basePath, maxIdleTime and the cookie
    * fields.
    */
   private WebAppConfig(WebAppConfigBuilder builder) {
      name = builder.name;
      basePath = builder.basePath;
      cookieName = builder.cookieName;
      cookieMaxAge = builder.cookieMaxAge;
      appType = builder.appType;
      linkedAttribute = builder.linkedAttribute;
      maxIdleTime = builder.maxIdleTime;
   }

   /**
    * Возвращает имя веб-приложения.
    *
    * @return имя веб-приложения
    */
   @Nonnull
   public String getName() {
      return name;
   }

   /**
    * Возвращает базовый путь для веб-приложения.
    * Используется в HTTP URL '/basePath/**'.
    *
    * @return базовый путь для веб-приложения
    */
   @Nonnull
   public String getBasePath() {
      return basePath;
   }

   /**
    * Возвращает признак, использовать ли cookies для веб-приложения.
    *
    * @return true - использовать cookies
    */
   public boolean isCookieEnabled() {
      // Cookies are on exactly when a cookie name was set, because the builder accepts only
      // non-empty names.
      return cookieName != null;
   }

   /**
    * Возвращает имя cookie для веб-приложения.
    * Используется только при {@link #isCookieEnabled()} == true
    *
    * @return имя cookie для веб-приложения
    * @throws IllegalStateException при {@link #isCookieEnabled()} == false.
    */
   @Nonnull
   public String getCookieName() {
      // Throws when cookies are off, so callers must check isCookieEnabled() first.
      checkState(!Strings.isNullOrEmpty(cookieName), "cookies not enabled for web application \"%s\".", name);
      return cookieName;
   }

   /**
    * Возвращает max-age cookie.
    *
    * @return max-age cookie
    * @throws IllegalStateException при {@link #isCookieEnabled()} == false.
    */
   @Nonnull
   public Duration getCookieMaxAge() {
      // Same guard as getCookieName(): max-age exists only together with a cookie name.
      checkState(!Strings.isNullOrEmpty(cookieName), "cookies not enabled for web application \"%s\".", name);
      return cookieMaxAge;
   }

   /**
    * Возвращает тип веб-приложения.
    *
    * @return тип веб-приложения
    */
   @Nonnull
   public WebAppType getAppType() {
      return appType;
   }

   /**
    * Возвращает паттерны путей веб-приложения.
    *
    * @return неизменяемый список паттернов путей веб-приложения
    */
   @Nonnull
   public List<String> getPathPatterns() {
      return List.of("/" + basePath + "/**", "/static/" + basePath + "/**");
   }

   /**
    * Возвращает имя связанного атрибута сессии веб-приложения.
    *
    * @return имя атрибута
    */
   @Nullable
   public String getLinkedAttribute() {
      // Null when no linked attribute was set on the builder.
      return linkedAttribute;
   }

   /**
    * Возвращает время простоя сессии пользователя для данного веб-приложения.
    *
    * @return max idle time
    */
   public Duration getMaxIdleTime() {
      // Never null: each factory sets a type default, and withMaxIdleTime rejects null.
      return maxIdleTime;
   }

   /**
    * Builder для конфигурации веб-приложения.
    * Это не потоко-безопасный класс, он используется для создания иммутабельных экземпляров
    * WebAppConfig, которые после создания являются потоко-безопасными.
    */
   public static final class WebAppConfigBuilder {

      private final String name;

      private final WebAppType appType;

      private String basePath;

      private String cookieName;

      private Duration cookieMaxAge;

      private String linkedAttribute;

      private Duration maxIdleTime;

      /**
       * maxIdleTime comes from the factory default and is not checked here; build() checks it.
       */
      private WebAppConfigBuilder(String name, WebAppType appType, Duration maxIdleTime) {
         checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
         checkArgument(appType != null, "appType must not be null");
         this.name = name;
         this.appType = appType;

         this.maxIdleTime = maxIdleTime;
      }

      public WebAppConfigBuilder withBasePath(String basePath) {
         checkArgument(!Strings.isNullOrEmpty(basePath), "basePath must not be null or empty");
         // A slash would split basePath into several segments in the URL patterns.
         checkArgument(!basePath.contains("/"), "basePath must not include /");
         this.basePath = basePath;
         return this;
      }

      /**
       * Uses a default cookie max-age of 24 hours.
       */
      public WebAppConfigBuilder withCookieName(String cookieName) {
         // по умолчанию срок хранения cookie 24 часа
         return withCookie(cookieName, Duration.ofHours(24));
      }

      public WebAppConfigBuilder withCookie(String cookieName, Duration cookieMaxAge) {
         checkArgument(!Strings.isNullOrEmpty(cookieName), "cookieName must not be null or empty");
         checkArgument(cookieMaxAge != null, "cookieMaxAge must not be null");
         this.cookieName = cookieName;
         // Taking abs() makes a negative max-age positive, for example -1h becomes 1h.
         this.cookieMaxAge = cookieMaxAge.abs();
         return this;
      }

      /**
       * Устанавливает имя связанного атрибута сессии веб-приложения.
       *
       * @param linkedAttribute имя атрибута сессии веб-приложения
       * @return этот же Builder
       * @throws IllegalArgumentException если linkedAttribute - null или пустая строка
       */
      public WebAppConfigBuilder withLinkedAttribute(String linkedAttribute) {
         checkArgument(!Strings.isNullOrEmpty(linkedAttribute), "linkedAttribute must not be null or empty");
         this.linkedAttribute = linkedAttribute;
         return this;
      }

      /**
       * Replaces the type default that the factory set.
       */
      public WebAppConfigBuilder withMaxIdleTime(Duration maxIdleTime) {
         checkArgument(maxIdleTime != null, "maxIdleTime must not be null");
         this.maxIdleTime = maxIdleTime;
         return this;
      }

      public WebAppConfig build() {
         // basePath has no default, so withBasePath must be called before build().
         checkState(!Strings.isNullOrEmpty(basePath), "basePath must be set");
         checkState(maxIdleTime != null, "maxIdleTime must be set");

         // A cookie name and its max-age are always set together, so both are present or both are
         // absent.
         if (!Strings.isNullOrEmpty(cookieName)) {
            checkState(cookieMaxAge != null, "cookieMaxAge must be set");
         } else {
            checkState(cookieMaxAge == null, "cookieMaxAge must be null when cookieName is null");
         }
         return new WebAppConfig(this);
      }
   }
}
