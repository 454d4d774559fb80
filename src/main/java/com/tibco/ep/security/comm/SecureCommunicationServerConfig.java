package com.tibco.ep.security.comm;

/**
 * TLS settings of a server: its key store, and the trust store that client certificates are
 * checked against.
 */
public interface SecureCommunicationServerConfig extends SecureCommunicationClientConfig {

	/**
	 * @return the key store path
	 */
	String getKeyStorePath();

	/**
	 * @return the key store password
	 */
	String getKeyStorePassword();
}
