package com.zenvatra.platform.rdf;

/**
 * Stand-in for the platform's failure of the rdf-query service.
 */
public class RdfQueryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RdfQueryException(String message) {
		super(message);
	}

	public RdfQueryException(Throwable cause) {
		super(cause);
	}

	public RdfQueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
