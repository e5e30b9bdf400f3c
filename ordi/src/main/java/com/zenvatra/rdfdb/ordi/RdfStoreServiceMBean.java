package com.zenvatra.rdfdb.ordi;

import com.zenvatra.platform.rdf.RdfStoreException;

import java.net.MalformedURLException;

public interface RdfStoreServiceMBean {

    /**
     * Imports data from some remote location.
     * This operation is disabled.
     * 
     * @param dataURL
     * @param baseURI
     * @param dataFormat
     * @throws RdfStoreException
     * @throws MalformedURLException
     */
    public void importData(String dataURL, String baseURI, String dataFormat) throws RdfStoreException, MalformedURLException;

    /**
     * Adds a statement to the repository
     * @param subject
     * @param predicate
     * @param object
     * @param namedGraph
     * @throws RdfStoreException
     */
    public void add(String subject, String predicate, String object, String namedGraph) throws RdfStoreException;
    
    /**
     * Commits the default ORDI connection
     * @throws RdfStoreException
     */
    public void commit() throws RdfStoreException;

}
