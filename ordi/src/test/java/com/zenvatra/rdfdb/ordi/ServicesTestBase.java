/*
 * Shared by the ordi tests. start wires OrdiService, RdfStoreService and RdfQueryService from a
 * settings file; component finds a running service by the names ordi, rdfstore or rdfquery; jmx
 * gives a typed proxy for its MBean, named com.zenvatra.platform:name=<name>; count drains an
 * iterator.
 */
package com.zenvatra.rdfdb.ordi;

import com.zenvatra.platform.server.LocalServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the services as the start command joins them, on an empty store, and stops them after
 * each test.
 */
public abstract class ServicesTestBase {
	/**
	 * A path relative to the module folder, one level up.
	 */
	static final String SETTINGS = "../settings.ttl";

	@Before
	public void emptyStore() throws Exception {
		// JUnit runs this superclass @Before ahead of a subclass's own, such as storeCats, so the
		// store is wiped before any test starts the services.
		FileUtils.deleteDirectory(new File(OrdiService.REPO_DIR));
	}

	@After
	public void stop() throws Exception {
		LocalServer.stop();
	}

	static void start(String settings) throws Exception {
		LocalServer.start(settings, OrdiService.class.getName(), RdfStoreService.class.getName(),
				RdfQueryService.class.getName());
	}

	static Object component(String name) throws Exception {
		return LocalServer.getComponents().getComponent(new java.net.URI(name));
	}

	static <T> T jmx(String name, Class<T> type) throws Exception {
		return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(
				"com.zenvatra.platform:name=" + name), type);
	}

	static int count(Iterator<?> items) {
		int n = 0;
		// Consumes the iterator without closing it.
		for (; items.hasNext(); items.next()) {
			n++;
		}
		return n;
	}
}
