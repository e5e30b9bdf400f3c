/*
 * JMX operations for running ontology imports and managing their import markers.
 */
package com.zenvatra.rdfdb;

public interface OntologyPreLoaderMBean {

	void importDefinitions();

	void markAsImported(String param);

	boolean isImported(String param);

	void clearImportMark(String param);

	void clearAllImportMarks();

}
