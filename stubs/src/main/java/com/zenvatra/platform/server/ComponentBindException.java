package com.zenvatra.platform.server;

/**
 * Stand-in for the platform's failure to bind a component.
 */
public class ComponentBindException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComponentBindException(Throwable cause) {
		super(cause);
	}
}
