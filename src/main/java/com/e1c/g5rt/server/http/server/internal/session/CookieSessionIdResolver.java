/*
 * Reads and writes one app's session-id cookie. resolveSessionIds returns every value of the
 * configured cookie in the request. setSessionId writes a cookie carrying the id, and
 * expireSession writes an empty one with zero max-age so the client drops it. Both writes go
 * through buildCookie, which scopes the cookie path with the app's path extractor, marks it
 * HttpOnly and SameSite=Lax, and sets Secure only when the proxy reports a secure request.
 */
package com.e1c.g5rt.server.http.server.internal.session;

import static com.e1c.chassis.gears.base.GearsPreconditions.checkArgument;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.webflux.support.proxy.WebAppPathProxy;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.session.WebSessionIdResolver;

/**
 * Реализация {@link WebSessionIdResolver} которая работает с совокупностью заданных в конструкторе параметров.
 */
public class CookieSessionIdResolver
    implements WebSessionIdResolver
{
    private final String cookieName;
    private final Duration cookieMaxAge;
    private final WebAppPathExtractor pathExtractor;
    private final WebAppPathProxy secureChecker;

    CookieSessionIdResolver(
        String cookieName,
        Duration cookieMaxAge,
        WebAppPathExtractor pathExtractor,
        WebAppPathProxy secureChecker)
    {
        this.cookieName = cookieName;
        this.cookieMaxAge = cookieMaxAge;
        this.pathExtractor = pathExtractor;
        this.secureChecker = secureChecker;
    }

    @Override
    public List<String> resolveSessionIds(ServerWebExchange exchange)
    {
        checkArgument(exchange != null, "exchange must not be null");
        // get returns null when the cookie is absent, which yields an empty list. A client may
        // send several cookies with this name, and all their values are returned in order.
        List<HttpCookie> cookieValues = exchange.getRequest().getCookies().get(this.cookieName);
        if (cookieValues == null)
        {
            return Collections.emptyList();
        }
        return cookieValues.stream()
            .map(HttpCookie::getValue)
            .collect(Collectors.toList());
    }

    @Override
    public void setSessionId(ServerWebExchange exchange, String id)
    {
        checkArgument(id != null, "id must not be null");
        ResponseCookie cookie = buildCookie(exchange, id, cookieMaxAge);
        // set replaces any cookie of this name already queued on the response, so at most one
        // Set-Cookie for it goes out.
        exchange.getResponse().getCookies().set(this.cookieName, cookie);
    }

    @Override
    public void expireSession(ServerWebExchange exchange)
    {
        checkArgument(exchange != null, "exchange must not be null");
        ResponseCookie cookie = buildCookie(exchange, "", Duration.ZERO);
        exchange.getResponse().getCookies().set(this.cookieName, cookie);
    }

    @Nonnull
    String getCookieName()
    {
        return cookieName;
    }

    private ResponseCookie buildCookie(ServerWebExchange exchange, String value, Duration maxAge)
    {
        // The path is computed per request by the extractor, so the browser sends the cookie back
        // only under that app's path.
        return ResponseCookie.from(cookieName, value)
            .path(pathExtractor.extractPath(exchange.getRequest()))
            .maxAge(maxAge)
            .httpOnly(true)
            .secure(this.secureChecker.isSecureRequest(exchange.getRequest()))
            .sameSite("Lax")
            .build();
    }
}
