/*
 * Gives the cookie path for embedded web apps by passing the whole request to the embedded app
 * path proxy and returning its result unchanged. MultiAppSessionManager selects this extractor for
 * apps of type EMBEDDED.
 */
package com.e1c.g5rt.server.http.server.internal.session;

import com.e1c.g5rt.server.webflux.support.proxy.EmbeddedAppPathProxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 * Класс для извлечения пути нужно для корректного получения имени встраиваемых вебприложений из API.
 */
@Component(value = "HttpServer.EmbeddedWebAppPathExtractor")
class EmbeddedWebAppPathExtractor
    implements WebAppPathExtractor
{
    private final EmbeddedAppPathProxy embeddedProxy;

    @Autowired
    EmbeddedWebAppPathExtractor(EmbeddedAppPathProxy proxy)
    {
        this.embeddedProxy = proxy;
    }

    @Override
    public String extractPath(ServerHttpRequest request)
    {
        return embeddedProxy.resolvePath(request);
    }
}
