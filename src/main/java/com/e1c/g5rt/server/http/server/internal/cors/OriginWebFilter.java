/*
 * Checks the Origin header of each request ahead of other filters, since it has the highest
 * precedence. The request continues only when the header is absent, empty, the literal "null", or
 * a URI with a host and nothing else. A repeated header or a malformed value is rejected by
 * throwing MessageSupplierException with a localizable message, and the chain is not called.
 */
package com.e1c.g5rt.server.http.server.internal.cors;

import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageSupplierException;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component("HttpServer.OriginWebFilter")
@Order(Ordered.HIGHEST_PRECEDENCE)
class OriginWebFilter implements WebFilter {

  private static final String NULL_ORIGIN = "null";

  @Override
  public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
    List<String> rawOrigins =
        exchange.getRequest().getHeaders().get(HttpHeaders.ORIGIN);

    // A missing header list counts as zero values, so requests without an Origin header pass
    // untouched.
    int count = rawOrigins == null ? 0 : rawOrigins.size();
    if (count == 0) {
      return chain.filter(exchange);
    } else if (count > 1) {
      throw new MessageSupplierException(IMessageList.Messages::onlyOneOrigin);
    }

    String origin = rawOrigins.get(0);
    // Browsers send the literal "null" for opaque origins, such as sandboxed documents, and that
    // value is let through unchecked.
    if (Strings.isNullOrEmpty(origin) || NULL_ORIGIN.equals(origin)) {
      return chain.filter(exchange);
    }

    try {
      URI uri = new URI(origin);
      if (!Strings.isNullOrEmpty(uri.getUserInfo())) {
        throw new MessageSupplierException(() -> IMessageList.Messages.invalidOrigin(origin));
      } else if (Strings.isNullOrEmpty(uri.getHost())) {
        throw new MessageSupplierException(() -> IMessageList.Messages.invalidOrigin(origin));
      } else {
        int port = uri.getPort();
        // getPort returns -1 when no port is written; an explicit value such as 0 or 70000 is
        // rejected.
        if (port != -1 && (port < 1 || port > 65535)) {
          throw new MessageSupplierException(() -> IMessageList.Messages.invalidOrigin(origin));
        } else if (!Strings.isNullOrEmpty(uri.getPath())
            || !Strings.isNullOrEmpty(uri.getQuery())
            || !Strings.isNullOrEmpty(uri.getFragment())) {
          throw new MessageSupplierException(() -> IMessageList.Messages.invalidOrigin(origin));
        } else {
          return chain.filter(exchange);
        }
      }
    } catch (URISyntaxException e) {
      throw new MessageSupplierException(() -> IMessageList.Messages.invalidOrigin(origin));
    }
  }

}
