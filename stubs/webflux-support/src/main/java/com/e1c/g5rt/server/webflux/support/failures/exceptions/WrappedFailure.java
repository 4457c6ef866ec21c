// Stand-in: an unexpected fault while serving a request, answered 500.
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class WrappedFailure extends ResponseStatusException {

	public WrappedFailure(Throwable cause) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, cause.getMessage(), cause);
	}
}
