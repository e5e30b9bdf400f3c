package com.zenvatra.platform.server;

import com.zenvatra.platform.server.shell.StreamingService;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's host: the registry of components, and the start and stop of the
 * services.
 */
public class LocalServer {
	static final Logger log = Logger.getLogger(LocalServer.class);

	/**
	 * The registry of components, by name.
	 */
	public static class Components {
		private final Map<String, Object> byName = new ConcurrentHashMap<String, Object>();

		public Object getComponent(java.net.URI name) {
			return byName.get(name.toString());
		}
	}

	private static final Components components = new Components();
	private static final List<Object> started = new ArrayList<Object>();

	public static Components getComponents() {
		return components;
	}

	/**
	 * Registers the platform's components, then creates, registers and starts each service in the
	 * order given.
	 * 
	 * @param settings the settings file (Turtle) that the system repository holds
	 * @param services the class names of the services
	 */
	public static synchronized void start(String settings, String... services) throws Exception {
		components.byName.put("sysrepo", new SystemRepository(new File(settings)));
		components.byName.put("streaming", new StreamingService());
		for (String className : services) {
			Object service = Class.forName(className).getConstructor().newInstance();
			String name = service.getClass().getAnnotation(Service.class).name();
			components.byName.put(name, service);
			started.add(service);
			invoke(service, Startup.class);
			log.info(String.format("%s started", name));
		}
	}

	/**
	 * Stops the started services in reverse order.
	 */
	public static synchronized void stop() throws Exception {
		while (!started.isEmpty()) {
			Object service = started.remove(started.size() - 1);
			invoke(service, Shutdown.class);
			log.info(String.format("%s stopped", service.getClass().getAnnotation(Service.class).name()));
		}
	}

	private static void invoke(Object service, Class<? extends Annotation> annotation) throws Exception {
		for (Method method : service.getClass().getMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				try {
					method.invoke(service);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
	}

	/**
	 * Starts the back end: the settings file, then the class names of the services. Ctrl-C stops it.
	 */
	public static void main(String[] args) throws Exception {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
				log.error("stop failed", e);
			}
		}));
		start(args[0], Arrays.copyOfRange(args, 1, args.length));
		Thread.currentThread().join();
	}
}
