package com.tibco.ep.security.realm;

/**
 * Configuration of a realm that logs principals in with passwords.
 */
public interface PasswordRealmConfig extends RealmConfig {

	/**
	 * @return whether a login needs a non-empty password
	 */
	boolean isRequirePassword();

	/**
	 * @return whether a login must come from a trusted host
	 */
	boolean isRequireTrustedHostMembership();

	/**
	 * @return whether a TLS client certificate logs its principal in
	 */
	boolean isAllowSecureCommunicationClientAuthentication();
}
