/*
 * Computes the cookie path for system web apps. It takes the leading app segment of the request
 * path and passes it, together with the request, to the path proxy, whose result is returned.
 */
package com.e1c.g5rt.server.http.server.internal.session;

import com.e1c.g5rt.server.webflux.support.proxy.WebAppPathProxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.RequestPath;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 * Класс для извлечения пути нужно для корректного получения имени системного вебприложения из API.
 */
@Component(value = "HttpServer.WebAppPathExtractor")
class SystemWebAppPathExtractor
    implements WebAppPathExtractor
{
    private final WebAppPathProxy pathProxy;

    @Autowired
    SystemWebAppPathExtractor(WebAppPathProxy proxy)
    {
        this.pathProxy = proxy;
    }

    @Override
    public String extractPath(ServerHttpRequest request)
    {
        return pathProxy.resolvePath(request, extractAppPath(request.getPath()));
    }

    private String extractAppPath(RequestPath path)
    {
        // Elements include separators: "/app/x" is [/, app, /, x], so subPath(0, 2) gives "/app",
        // while a root path "/" has one element and stays "/".
        return path.elements().size() < 2
            ? path.subPath(0, 1).value()
            : path.subPath(0, 2).value();
    }
}
