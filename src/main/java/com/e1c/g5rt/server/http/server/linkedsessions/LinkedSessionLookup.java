package com.e1c.g5rt.server.http.server.linkedsessions;

import java.util.Map;

import org.springframework.web.server.WebSession;

/**
 * Looks up web application sessions that share one value of the linked session attribute.
 */
public interface LinkedSessionLookup {

   /**
    * Возвращает сессии веб-приложений по значению связанного атрибута.
    *
    * @param value значение связанного атрибута
    * @return коллекция сессий веб-приложений
    */
   Map<String, WebSession> getSessions(String value);
}
