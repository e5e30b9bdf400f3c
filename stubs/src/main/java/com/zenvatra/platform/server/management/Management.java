package com.zenvatra.platform.server.management;

import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.Service;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's management: binds services to the JVM's platform MBean server as
 * com.zenvatra.platform:name=(the service's name).
 */
public class Management {
	static final Logger log = Logger.getLogger(Management.class);

	public static void bindToJmx(Object service) throws ComponentBindException {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(service, objectName(service));
		} catch (JMException e) {
			throw new ComponentBindException(e);
		}
	}

	public static void unbindFromJmx(Object service) {
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName(service));
		} catch (JMException e) {
			log.warn("could not unbind " + service, e);
		}
	}

	private static ObjectName objectName(Object service) throws JMException {
		return new ObjectName("com.zenvatra.platform:name="
				+ service.getClass().getAnnotation(Service.class).name());
	}
}
