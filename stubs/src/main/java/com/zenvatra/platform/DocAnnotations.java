package com.zenvatra.platform;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's documentation annotations of service methods.
 */
public class DocAnnotations {
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Description {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface PName {
		String value();
	}
}
