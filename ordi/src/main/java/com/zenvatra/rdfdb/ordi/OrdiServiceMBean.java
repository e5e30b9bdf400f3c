package com.zenvatra.rdfdb.ordi;

/**
 * Management interface for the {@link OrdiService} class.
 */
public interface OrdiServiceMBean {
	String[] getConnections();
	void commit(String name);
	void releaseOrdi();
}
