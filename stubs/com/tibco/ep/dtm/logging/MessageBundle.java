/*
 * Stand-in for the host runtime's MessageBundle, which can't be had.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Base of the message bundles.
 */
public class MessageBundle {

	/**
	 * Fills the public static String fields of a bundle class from the properties file named
	 * after it, beside it on the classpath.
	 * 
	 * @param bundleClass the bundle class
	 */
	protected static void initializeMessages(Class<?> bundleClass) {
		Properties messages = new Properties();
		try (InputStream in = bundleClass.getResourceAsStream(bundleClass.getSimpleName() + ".properties")) {
			messages.load(in);
			for (Field field : bundleClass.getFields()) {
				if (field.getType() == String.class) {
					field.set(null, messages.getProperty(field.getName()));
				}
			}
		} catch (IOException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
