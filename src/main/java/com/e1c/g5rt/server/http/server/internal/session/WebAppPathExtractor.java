package com.e1c.g5rt.server.http.server.internal.session;

import com.e1c.annotations.Nonnull;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Интерфейс для реализации выобра метода извлечения пути для разных типов вебприложений.
 * Важно правильно выобрать конкретную реализацию, чтобы получить корректное имя вебприложения из API.
 */
interface WebAppPathExtractor
{
    /**
     * Returns the cookie path for the request; it must never be null, because it is passed
     * directly to the cookie builder.
     */
    @Nonnull
    String extractPath(ServerHttpRequest request);
}
