package com.zenvatra.ordi.exception;

/**
 * Stand-in for ORDI's failure.
 */
public class ORDIException extends Exception {
	private static final long serialVersionUID = 1L;

	public ORDIException(String message) {
		super(message);
	}

	public ORDIException(Throwable cause) {
		super(cause);
	}
}
