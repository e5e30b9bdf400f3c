/*
 * Writes and removes RDF statements through connections that are looked up by name from the "ordi"
 * component of the local server. One shared default connection serves add, remove and commit. It
 * is opened on first use by ensureConnection. Each bulk store call instead opens its own named
 * connection, then commits and closes it. Start binds the instance to JMX. Stop unbinds it and, if
 * the default connection was opened, commits and closes it by name and clears the field so a later
 * call reconnects.
 */
package com.zenvatra.rdfdb.ordi;

import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.platform.DocAnnotations;
import com.zenvatra.platform.rdf.OrdiProvider;
import com.zenvatra.platform.rdf.RdfStore;
import com.zenvatra.platform.rdf.RdfStoreException;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.ServiceMethod;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

/**
 * Implementation of the rdf-store service, based on ORDI - see {@link RdfStore} for details of its usage.
 */
@Service(name = "rdfstore")
public class RdfStoreService implements RdfStore, RdfStoreServiceMBean{
    static final Logger log = Logger.getLogger(RdfStoreService.class);
    /**
     * Every connection name is this prefix plus a suffix, so the shared connection is named
     * "rdf-store_DEFAULT".
     */
    static final String CONN_PREFIX = "rdf-store_";
    static final String CONN_DEFAULT = "DEFAULT";
    /**
     * Graph used when a caller gives none, and the graph every statement passed to store is
     * written into.
     */
    URIImpl defaultNg = new URIImpl("http://zenvatra.com/contexts#default");
    int count=0;
    /**
     * Shared default connection; null until ensureConnection first runs and again after stop.
     */
    TConnection conn;
    @Override
    public void add(String subject, String predicate, String object,
            String namedGraph) throws RdfStoreException {
        // Any failure here, including a malformed subject, predicate or graph string rejected by
        // URIImpl, is rethrown wrapped in RdfStoreException.
        try{
            URIImpl subj = new URIImpl(subject);
            URIImpl pred = new URIImpl(predicate);
            // The object always becomes a literal, even when the string is a URI.
            Value obj = new LiteralImpl(object);
            // A null or empty graph name falls back to defaultNg, so add("s","p","o","") lands in
            // the default graph.
            URIImpl ng = (namedGraph!=null && namedGraph.length()>0) ? new URIImpl(namedGraph) : defaultNg;
            add(subj, pred, obj, ng);
        }catch(Exception e){
            throw new RdfStoreException(e);
        }
    }

    @Override
    public void importData(String dataURL, String baseURI, String format) throws RdfStoreException, MalformedURLException {
        throw new RdfStoreException("disabled");
    }

    @ServiceMethod
    public void add(Resource subject, URI predicate, Value object,
            URI namedGraph) throws RdfStoreException {
        try{
            // Opens the shared connection on the first call; later calls reuse it.
            ensureConnection();
            if(namedGraph==null){
                namedGraph=defaultNg;
            }
            conn.addStatement(subject, predicate, object, namedGraph);
        }catch(ORDIException e){
            throw new RdfStoreException(e);
        }
        catch (Throwable t){
            throw new RdfStoreException(t);
        }
    }

    @Override
    @DocAnnotations.Description("Stores a bunch of statements to the repository. "+
            "This method creates a dedicated connection to the underlying store "+
            "(thus is isolated from the statements inserted by using the {@link add} method.")
    public void store(@DocAnnotations.PName("statements")Iterator<? extends Statement> statements) throws RdfStoreException {
        if(statements==null){
            throw new IllegalArgumentException("statements");
        }
        // The shared connection is opened even though the statements go through the dedicated one.
        ensureConnection();
        // The dedicated connection name is "rdf-store_STORE#" followed by the current millisecond
        // clock value.
        String cName = "STORE#"+String.valueOf(System.currentTimeMillis());
        TConnection dedicated = getConnection(cName);
        try{
            while(statements.hasNext()){
                Statement st = statements.next();
                // Each statement is written to defaultNg whatever context the Statement itself
                // carries.
                dedicated.addStatement(st.getSubject(), st.getPredicate(), st.getObject(), defaultNg);
            }
        }catch(ORDIException e){
            throw new RdfStoreException(e);
        }
        // Reached only when the loop finishes without an ORDIException; commit and close happen
        // together here.
        closeConnection(cName);
    }
    
    @ServiceMethod
    @DocAnnotations.Description("Stores a bunch of statements to the repository. "+
            "This method creates a dedicated connection to the underlying store "+
            "(thus is isolated from the statements inserted by using the {@link add} method.")
    public void store(@DocAnnotations.PName("statements")Statement[] statements) throws RdfStoreException {
        if(statements==null){
            throw new IllegalArgumentException("statements");
        }
        ensureConnection();
        String cName = "STORE#"+String.valueOf(System.currentTimeMillis());
        TConnection dedicated = getConnection(cName);
        if(log.isDebugEnabled()){
            log.debug(String.format("Bulk storing %d statements, using dedicated connection: %s", statements.length, cName));
        }
        try{
            for(Statement st : statements){
                dedicated.addStatement(st.getSubject(), st.getPredicate(), st.getObject(), defaultNg);
            }
        }catch(ORDIException e){
            throw new RdfStoreException(e);
        }
        closeConnection(cName);
    }

    @ServiceMethod
    public int remove(
            @DocAnnotations.PName("subj")Resource subj, 
            @DocAnnotations.PName("pred")URI pred, 
            @DocAnnotations.PName("obj")Value obj,
            @DocAnnotations.PName("namedGraph")URI namedGraph
            ) throws RdfStoreException {
        ensureConnection();
        try{
            // The graph is passed through as given, including null, and the count comes from
            // removeStatement.
            return conn.removeStatement(subj, pred, obj, namedGraph);
        }catch(ORDIException e){
            throw new RdfStoreException(e);
        }
    }

    @ServiceMethod
    public int associate(
            @DocAnnotations.PName("subj")Resource subj, 
            @DocAnnotations.PName("pred")URI pred,
            @DocAnnotations.PName("obj")Value obj,
            @DocAnnotations.PName("namedGraph")URI namedGraph,
            URI[] ts
            ) throws RdfStoreException {
        throw new RuntimeException("This method was suppressed.");
    }

    @ServiceMethod
    public int deassociate(Resource subj, URI pred, Value obj,
            URI namedGraph, URI[] ts) throws RdfStoreException {
        throw new RuntimeException("This method was suppressed.");
    }

    @ServiceMethod
    public void commit() throws RdfStoreException {
        // Does nothing when the shared connection was never opened, so statements on dedicated
        // connections are not affected.
        if(conn!=null){
            try{
                conn.commit();
            }catch(ORDIException e){
                throw new RdfStoreException(e);
            }
        }
    }
    protected void ensureConnection() {
        if(conn==null){
            conn = getConnection(CONN_DEFAULT);
        }
    }

    protected OrdiProvider getOrdi(){
        try {
            // Fetches the provider from the server registry on every call; a missing or wrongly
            // typed component raises RuntimeException.
            Object comp = LocalServer.getComponents().getComponent(new java.net.URI("ordi"));
            if(!(comp instanceof OrdiProvider)){
                throw new RuntimeException("Could not finde the ORDI provider component");
            }
            return (OrdiProvider)comp;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected TConnection getConnection(String suffix){
        OrdiProvider ordi = getOrdi();
        // Each call asks the provider for a connection under the prefixed name; ensureConnection
        // and store both reach the provider through here.
        return ordi.connect(CONN_PREFIX+suffix);
    }
    
    /**
     * Commits before closing so the statements are kept; an ORDIException is only logged, so store
     * still returns normally.
     */
    protected void closeConnection(String suffix){
        OrdiProvider ordi = getOrdi();
        try{
            ordi.commit(CONN_PREFIX+suffix);
            ordi.close(CONN_PREFIX+suffix);
        }catch(ORDIException e){
            log.error(String.format("failed to close the dedicated connection (%s)", CONN_PREFIX+suffix),e);
        }
    }
    
    @Startup
    public void start() throws ComponentBindException{
        // Registration under JMX is what exposes importData, the string add and commit from
        // RdfStoreServiceMBean.
        Management.bindToJmx(this);
        log.info("started");
    }

    @Shutdown
    public void stop(){
        Management.unbindFromJmx(this);
        if(conn!=null){
            OrdiProvider ordi = getOrdi();
            try{
                // The shared connection is committed and closed through the provider by name
                // rather than through the conn field.
                ordi.commit(CONN_PREFIX+CONN_DEFAULT);
                ordi.close(CONN_PREFIX+CONN_DEFAULT);
            }catch(ORDIException e){
                // Unlike closeConnection, a failure here propagates, and conn keeps its old value
                // because the reset below is skipped.
                throw new RuntimeException(e);
            }
            conn = null;
        }
        log.info("stopped");
    }
    
    @Override
    public void remove(Iterator<? extends Statement> statements) throws RdfStoreException {
        if(statements==null){
            throw new IllegalArgumentException("statements cannot be null");
        }
        while(statements.hasNext()){
            Statement st = statements.next();
            // Each statement is removed through the shared connection with a null graph, ignoring
            // the statement's own context.
            remove(st.getSubject(), st.getPredicate(), st.getObject(), null);
        }
    }
}
