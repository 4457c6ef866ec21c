package com.e1c.g5rt.server.http.server.webapps;

/**
 * Счетчик сессий веб-приложения.
 */
public interface WebAppSessionCounter {

   /**
    * Возвращает текущее значение счетчика.
    *
    * @return текущее значение счетчика
    */
   int getCount();

   /**
    * Устанавливает значение счетчика.
    *
    * @param count новое значение счетчика
    */
   void setCount(int count);
}
