// Stand-in: the paths and scheme of a request as its client sees them; with no reverse proxy in
// front of the server, they are the request's own.
package com.e1c.g5rt.server.webflux.support.proxy;

import org.springframework.http.server.reactive.ServerHttpRequest;

public class WebAppPathProxy {

	/**
	 * @return the path of the application that the request's first path segment names, e.g.
	 *         "/app" for "/app/x"
	 */
	public String resolvePath(ServerHttpRequest request) {
		var elements = request.getPath().pathWithinApplication().elements();
		return resolvePath(request, elements.size() < 2 ? "/" : "/" + elements.get(1).value());
	}

	/**
	 * @return the given application path under the request's context path
	 */
	public String resolvePath(ServerHttpRequest request, String appPath) {
		return request.getPath().contextPath().value() + appPath;
	}

	public boolean isSecureRequest(ServerHttpRequest request) {
		return "https".equalsIgnoreCase(request.getURI().getScheme());
	}
}
