package com.tibco.ep.security.comm;

/**
 * TLS settings of a client: the trust store that the server's certificate is checked against.
 */
public interface SecureCommunicationClientConfig {

	/**
	 * @return the trust store path
	 */
	String getTrustStorePath();

	/**
	 * @return the trust store password
	 */
	String getTrustStorePassword();
}
