package com.zenvatra.platform.rdf;

/**
 * Stand-in for the platform's failure of the rdf-store service.
 */
public class RdfStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public RdfStoreException(String message) {
		super(message);
	}

	public RdfStoreException(Throwable cause) {
		super(cause);
	}
}
