/*
 * Lazily builds one shared TSource, configured from settings read out of the "sysrepo" component,
 * and hands out named TConnections kept in a static map so that repeated connects with the same
 * name reuse one connection. Committing a connection first adds a flush marker statement and then
 * commits. A null or empty name makes close and commit act on every connection. Stopping the
 * service commits and closes the open connections, shuts the source down and unbinds the service
 * from JMX.
 */
package com.zenvatra.rdfdb.ordi;

import com.zenvatra.ordi.Factory;
import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.ordi.tripleset.TSource;
import com.zenvatra.platform.rdf.OrdiProvider;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.ConfigHelper;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;

/**
 * Service that defines a repository and provider of a {@link TSource}.
 */
@Service(name = "ordi")
public class OrdiService implements OrdiServiceMBean, OrdiProvider {
	static final Logger log = Logger.getLogger(OrdiService.class);
	static final String REPO_DIR = "populated";
	/**
	 * Namespace prefix that each OWLIM setting name is appended to, forming the predicate looked
	 * up in the system repository.
	 */
	static final String OWLIM_PRED = "http://www.zenvatra.com/trree/owlim#";
	/**
	 * Marker resource that flush writes as subject, predicate, object and context of a single
	 * statement.
	 */
	static final URI flushUri = new URIImpl("http://www.zenvatra.com/flush");
	static final int IMPORT_THRESHOLD = 10000;

	/**
	 * Shared by all instances; it is null until doGetOrdi runs and is reset to null by
	 * releaseOrdi.
	 */
	protected static TSource ordi;
	protected static ConcurrentHashMap<String, TConnection> connections = new ConcurrentHashMap<String, TConnection>();
	
	static Object sem = new Object();


	@Override
	public void close(String name) throws ORDIException {
		if ((name == null) || "".equals(name)) {
			// The names are copied first because doClose removes map entries during the loop.
			Set<String> names = new HashSet<String>(connections.keySet());
			
			for (String cname : names) {
				doClose(cname);
			}
		} else {
			doClose(name);
		}
	}

	@Override
	public synchronized TConnection connect(String name) {
		// Synchronized, so two callers asking for the same new name cannot create two connections.
		if (connections.containsKey(name)) {
			return connections.get(name);
		}
		TConnection conn = doGetOrdi().getConnection();
		connections.put(name, conn);
		return conn;
	}

	@Override
	public void releaseOrdi() {
		Set<String> keys = connections.keySet();
		for (String name : keys) {
			TConnection conn = connections.get(name);
			// Connections that are already closed are not committed; they are only dropped by the
			// clear below.
			if (conn.isOpen()) {
				try {
					log.info(String.format("Closing connection [%s]...", name));
					conn.commit();
					conn.close();
				} catch (ORDIException e) {
					log.error(String.format("error while closing %s", name), e);
				}
			}
		}
		connections.clear();
		if (ordi != null) {
			ordi.shutdown();
		}
		ordi = null;
	}

	protected synchronized TSource doGetOrdi() {
		if (ordi == null) {
			HashMap<Object, Object> config = new HashMap<Object, Object>();
			loadOwlimSettings(config);
			String userDir = System.getProperty("user.dir");
			String ordiDir = REPO_DIR;
			File dir = new File(ordiDir);
			if (!dir.exists()) {
				log.warn(String.format("Repository folder (%s) does not exist, creating...",
						ordiDir));
				dir.mkdirs();
			}
			// user.dir is pointed at the repository folder only while the source is being created,
			// and the finally block restores it even if creation throws.
			System.setProperty("user.dir", ordiDir);
			try {
				// Written after loadOwlimSettings, so this value replaces any storage-folder
				// setting read from the repository.
				config.put("storage-folder", ordiDir);
				ordi = Factory.createTSource(config);
			} finally {
				System.setProperty("user.dir", userDir);
			}
			log.info("ORDI initialized.");
		}
		return ordi;
	}

	/**
	 * Load owlim settings from the system repository.
	 * 
	 * @param map the map that receives the settings found
	 */
	private void loadOwlimSettings(HashMap<Object, Object> map) {
		// Each entry is a type letter, a space and a setting name: "i cache-size" looks up
		// OWLIM_PRED + "cache-size" and stores the value as an Integer, "b" gives a Boolean, and
		// "s" keeps the string.
		final String keys[] = { "s ruleset", "b partialRDFS", "s storage-folder", "b noPersist",
				"s base-URL", "i entity-index-size", "i cache-size", "s repository-type",
				"s ftsIndexPolicy", "i tokenIndexCacheSize", "b ftsLiteralsOnly",
				"b console-thread", "s imports", "s defaultNS", "b keep-persisted-data" };
		RdfQuery query;
		try {
			// A URISyntaxException cannot be declared here, so it is rethrown unchecked.
			query = (RdfQuery) LocalServer.getComponents().getComponent(new java.net.URI("sysrepo"));
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		ConfigHelper config = new ConfigHelper(query);
		for (String key : keys) {
			Value value = config.get(new URIImpl(OWLIM_PRED + key.substring(2)), null);

			log.info(String.format("OWLIM setting: %s=%s", key, value));
			// Settings with no value in the repository are left out of the map entirely.
			if (value != null) {
				Object val;
				if (key.startsWith("i ")) {
					// A value that is not numeric makes Integer.valueOf throw
					// NumberFormatException.
					val = Integer.valueOf(value.stringValue());
				} else if (key.startsWith("b ")) {
					val = Boolean.valueOf(value.stringValue());
				} else {
					val = value.stringValue();
				}
				map.put(key.substring(2), val);
			}
		}
	}

	@Startup
	public void start() throws ComponentBindException {
		Management.bindToJmx(this);
	}

	@Shutdown
	public void stop() {
		releaseOrdi();
		Management.unbindFromJmx(this);
	}

	public String[] getConnections() {
		Set<String> names = connections.keySet();
		String[] ret = new String[names.size()];
		names.toArray(ret);
		return ret;
	}

	public void commit(String name) {
		if ((name == null) || "".equals(name)) {
			Set<String> names = connections.keySet();
			
			for (String cname : names) {
				doCommit(cname);
			}
		} else {
			doCommit(name);
		}
	}

	@Override
	public void flush(String name) throws ORDIException {
		if (log.isDebugEnabled()) {
			log.debug(String.format("marking %s to be flushed on commit...", name));
		}
		TConnection conn = connections.get(name);
		if (conn == null) {
			throw new ORDIException(String.format(
					"attempted to flush an non-existing connection: %s", name));
		}
		// A commit on this connection then carries the marker statement along with the rest of its
		// changes.
		conn.addStatement(flushUri, flushUri, flushUri, flushUri);
	}

	protected void doClose(String name) {
		TConnection conn = connections.get(name);
		log.debug(String.format("closing %s ...", name));
		try {
			conn.close();
		} catch (ORDIException e) {
			log.error(String.format("failed to close %s ...", name), e);
		}
		// The entry is removed even when close fails, so the name becomes free for connect.
		connections.remove(name);
	}

	protected void doCommit(String name) {
		TConnection conn = connections.get(name);
		try {
			// If flush throws, for example because the name is unknown, the commit is skipped and
			// only an error is logged.
			flush(name);
			if (log.isDebugEnabled()) {
				log.debug(String.format("commiting %s ...", name));
			}
			conn.commit();
			if (log.isDebugEnabled()) {
				log.debug("commit ok");
			}
		} catch (ORDIException e) {
			log.error(String.format("failed to commit %s ...", name), e);
		}
	}

	@Override
	public TSource getSource(String name) {
		// The name is ignored: the single shared source is returned, which is null before the
		// first connect or after releaseOrdi.
		return ordi;
	}
}
