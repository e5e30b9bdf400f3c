package com.zenvatra.platform.rdf;

import com.zenvatra.platform.server.LocalServer;

/**
 * Stand-in for the platform's client of the rdfquery service: hands over the service that the
 * host has registered.
 */
public class RdfQueryClient {
	public static RdfQuery connect() {
		return (RdfQuery) LocalServer.getComponents().getComponent(java.net.URI.create("rdfquery"));
	}
}
