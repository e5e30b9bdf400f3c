/*
 * Exposes sparql for JMX, where RdfQueryService binds itself at startup.
 */
package com.zenvatra.rdfdb.ordi;

import com.zenvatra.platform.rdf.RdfQueryException;

public interface RdfQueryServiceMBean
{
	String sparql(String sparql) throws RdfQueryException;
}
