package com.tibco.ep.security.trustedhosts;

/**
 * The host's list of trusted hosts, handed to the realms.
 */
public interface TrustedHostsManager {

	/**
	 * @param host a host name or address
	 * @return whether the host is trusted
	 */
	boolean isTrusted(String host);
}
