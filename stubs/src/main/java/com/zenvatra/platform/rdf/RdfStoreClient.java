package com.zenvatra.platform.rdf;

import com.zenvatra.platform.server.LocalServer;

/**
 * Stand-in for the platform's client of the rdfstore service: hands over the service that the
 * host has registered.
 */
public class RdfStoreClient {
	public static RdfStore connect() {
		return (RdfStore) LocalServer.getComponents().getComponent(java.net.URI.create("rdfstore"));
	}
}
