package com.tibco.ep.security.realm;

/**
 * Describes a realm type to the host, which finds it with ServiceLoader.
 */
public interface RealmInfoProvider {

	/**
	 * @return the configuration interface of the realm
	 */
	Class<? extends RealmConfig> getRealmConfigInterface();

	/**
	 * @return the realm class
	 */
	Class<? extends ConfigManagedRealm> getRealmImplClass();

	/**
	 * @return the description of the realm type
	 */
	String getRealmDescription();
}
