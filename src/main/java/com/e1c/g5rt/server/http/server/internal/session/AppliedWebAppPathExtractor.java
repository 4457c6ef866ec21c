/*
 * Gives the cookie path for applied web apps by passing the whole request to the default app path
 * proxy and returning its result unchanged. MultiAppSessionManager selects this extractor for apps
 * of type APPLIED.
 */
package com.e1c.g5rt.server.http.server.internal.session;

import com.e1c.g5rt.server.webflux.support.proxy.DefaultAppPathProxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 * Класс для извлечения пути нужно для корректного получения имени прикладного вебприложения из API.
 */
@Component(value = "HttpServer.AppliedWebAppPathExtractor")
class AppliedWebAppPathExtractor
    implements WebAppPathExtractor
{
    private final DefaultAppPathProxy webAppProxy;

    @Autowired
    AppliedWebAppPathExtractor(DefaultAppPathProxy proxy)
    {
        this.webAppProxy = proxy;
    }

    @Override
    public String extractPath(ServerHttpRequest request)
    {
        return webAppProxy.resolvePath(request);
    }
}
