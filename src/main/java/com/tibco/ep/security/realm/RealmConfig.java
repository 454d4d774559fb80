package com.tibco.ep.security.realm;

/**
 * Configuration of a security realm.
 */
public interface RealmConfig {

	/**
	 * @return the realm name
	 */
	String getName();
}
