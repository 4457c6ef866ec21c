/*
 * Three web application kinds, each given its own default idle timeout by the matching
 * WebAppConfig factory method.
 */
package com.e1c.g5rt.server.http.server.webapps;

/**
 * Тип веб-приложения.
 */
public enum WebAppType {
   SYSTEM,
   APPLIED,
   EMBEDDED,
}
