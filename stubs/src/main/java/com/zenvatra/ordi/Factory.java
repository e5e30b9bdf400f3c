package com.zenvatra.ordi;

import com.zenvatra.ordi.tripleset.TSource;

import java.io.File;
import java.util.Map;

import org.openrdf.sail.Sail;
import org.openrdf.sail.SailException;
import org.openrdf.sail.inferencer.fc.ForwardChainingRDFSInferencer;
import org.openrdf.sail.memory.MemoryStore;

/**
 * Stand-in for ORDI's factory: a source over Sesame's memory store, kept in the "storage-folder"
 * setting unless "noPersist" is true, with RDFS inference unless the "ruleset" is "empty". Other
 * settings are ignored.
 */
public class Factory {
	public static TSource createTSource(Map<Object, Object> config) {
		MemoryStore store = new MemoryStore(new File((String) config.get("storage-folder")));
		store.setPersist(!Boolean.TRUE.equals(config.get("noPersist")));
		Sail sail = "empty".equals(config.get("ruleset")) ? store : new ForwardChainingRDFSInferencer(store);
		try {
			sail.initialize();
		} catch (SailException e) {
			throw new IllegalStateException(e);
		}
		return new TSource(sail);
	}
}
