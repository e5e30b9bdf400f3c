package com.zenvatra.platform.server;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's annotation of a method that a service offers to its callers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceMethod {
}
