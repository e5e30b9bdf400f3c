package com.zenvatra.platform.server;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's annotation of a service: the name it is registered under.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Service {
	String name();
}
