// Stand-in: what the request names does not exist, answered 404 with the supplied message.
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class LocalizedFailure extends ResponseStatusException {

	public LocalizedFailure(Supplier<String> message) {
		super(HttpStatus.NOT_FOUND, message.get());
	}

	public LocalizedFailure(Supplier<String> message, Throwable cause) {
		super(HttpStatus.NOT_FOUND, message.get(), cause);
	}
}
