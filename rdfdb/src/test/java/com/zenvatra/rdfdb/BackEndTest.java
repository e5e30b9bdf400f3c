/*
 * Starts the whole back end, the three ORDI services plus the ontology pre-loader, and checks that
 * each one can be found by name among the server's components and is registered as an MBean on the
 * platform server.
 */
package com.zenvatra.rdfdb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvatra.platform.server.LocalServer;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class BackEndTest {
	static final String[] SERVICES = { "com.zenvatra.rdfdb.ordi.OrdiService",
			"com.zenvatra.rdfdb.ordi.RdfStoreService", "com.zenvatra.rdfdb.ordi.RdfQueryService",
			OntologyPreLoader.class.getName() };

	/**
	 * Starts the back end as the start command does, on an empty store.
	 */
	static void start(String settings) throws Exception {
		// Restarts that must keep what the previous run left call LocalServer.start directly
		// instead, as OntologyPreLoaderTest does.
		FileUtils.deleteDirectory(new File("populated"));
		LocalServer.start(settings, SERVICES);
	}

	@After
	public void stop() throws Exception {
		LocalServer.stop();
	}

	@Test
	public void startRegistersAndBindsTheFourServices() throws Exception {
		start("../settings.ttl");
		// These are the same names the other tests look services up by; the pre-loader's name
		// comes from its NAME constant.
		for (String name : new String[] { "ordi", "rdfstore", "rdfquery", OntologyPreLoader.NAME }) {
			assertNotNull(LocalServer.getComponents().getComponent(new java.net.URI(name)));
			assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
					new ObjectName("com.zenvatra.platform:name=" + name)));
		}
	}
}
