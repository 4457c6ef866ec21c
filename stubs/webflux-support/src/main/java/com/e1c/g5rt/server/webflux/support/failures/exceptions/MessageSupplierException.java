// Stand-in: a request that the server rejects, answered 400 with the supplied message.
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class MessageSupplierException extends ResponseStatusException {

	public MessageSupplierException(Supplier<String> message) {
		super(HttpStatus.BAD_REQUEST, message.get());
	}
}
