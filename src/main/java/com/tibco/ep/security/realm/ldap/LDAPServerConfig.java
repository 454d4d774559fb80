package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.comm.SecureCommunicationClientConfig;

/**
 * Configuration for the LDAP server.
 * 
 */
public interface LDAPServerConfig {

	/*****************************************/
	/* Fields used to obtain the LDAP context */
	/*****************************************/

	/**
	 * @return the server host name
	 */
	String getHost();

	/**
	 * @return the server port number
	 */
	int getPortNumber();

	/**
	 * @return the secure communication config
	 */
	SecureCommunicationClientConfig getSecureCommunicationConfig();

	/**
	 * @return the system principal
	 */
	String getSystemPrincipal();

	/**
	 * @return the system password
	 */
	String getSystemPassword();

	/**************************/
	/* Authentication methods */
	/**************************/

	/**
	 * How a principal's credentials are verified.
	 *
	 */
	public static enum PrincipalAuthenticationAlgorithm {
		/**
		 * The declaration order fixes ordinal values, so reordering the constants changes
		 * ordinal() and compareTo results.
		 */
		BIND,

		LOCAL_PASSWORD_COMPARE,

		REMOTE_PASSWORD_COMPARE
	}

	/**
	 * @return the principal authentication algorithm
	 */
	PrincipalAuthenticationAlgorithm getPrincipalAuthenticationAlgorithm();

	/**
	 * @return the principal password attribute
	 */
	String getPrincipalPasswordAttribute();

	/***************/
	/* User search */
	/***************/

	/**
	 * @return the principal search roots
	 */
	String[] getPrincipalSearchRoots();

	/**
	 * @return the principal search filter
	 */
	String getPrincipalSearchFilter();

	/***************/
	/* Role search */
	/***************/

	/**
	 * @return the role search roots
	 */
	String[] getRoleSearchRoots();

	/**
	 * @return the role search filter
	 */
	String getRoleSearchFilter();

	/**
	 * @return the role name attribute
	 */
	String getRoleNameAttribute();

}
