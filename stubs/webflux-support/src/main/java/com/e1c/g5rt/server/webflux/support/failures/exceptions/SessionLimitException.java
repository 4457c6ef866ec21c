// Stand-in: no session can be created now, answered 503 with the supplied message.
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class SessionLimitException extends ResponseStatusException {

	public SessionLimitException(Supplier<String> message) {
		super(HttpStatus.SERVICE_UNAVAILABLE, message.get());
	}
}
