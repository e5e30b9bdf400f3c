package com.zenvatra.platform.server;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's annotation of the method that starts a service.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Startup {
}
