/*
 * Extends Shiro's JNDI LDAP context factory so the system password is decrypted before use and
 * ldaps URLs get a secure socket factory. getSystemLdapContext resolves the password and delegates
 * to getLdapContext. For an ldaps URL, getLdapContext first calls
 * SecureCommunicationSocketFactory.setSSLSocketFactory with the stored client config, then names
 * that class in the JNDI socket-factory property, and only then lets the superclass open the
 * context.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.comm.SecureCommunicationSocketFactory;
import com.tibco.ep.security.crypto.MasterSecretManager;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for plain LDAP to support SSL initialization.
 *
 */
@SuppressWarnings("nls")
public class LDAPContextFactory extends JndiLdapContextFactory {

	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(LDAPContextFactory.class);

	/**
	 * Client config handed to the socket factory on every ldaps connection; it stays null until
	 * setSecureCommunicationConfig is called.
	 */
	private SecureCommunicationClientConfig secureCommConfig;

	LDAPContextFactory() {
	}

	void setSecureCommunicationConfig(SecureCommunicationClientConfig secureCommConfig) {
		this.secureCommConfig = secureCommConfig;
	}

	@Override
	public LdapContext getSystemLdapContext() throws NamingException {

		String systemPass;
		try {
			// The configured system password goes through decryptIfNeeded on each call, so a
			// changed stored value is picked up without rebuilding the factory.
			systemPass = MasterSecretManager.getInstance().decryptIfNeeded(getSystemPassword());

		} catch (SecurityRuntimeException e) {
			// The SecurityRuntimeException is rewrapped so callers only see the declared
			// NamingException, with the original kept as root cause.
			NamingException ex = new NamingException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
		}

		return getLdapContext(getSystemUsername(), systemPass);
	}

	@Override
	public LdapContext getLdapContext(Object username, Object password) throws NamingException {

		if (getUrl().startsWith("ldaps:")) {
			DEBUG_LOGGER.trace("getting LDAP context for SSL URL, initializing SSL factory first");

			// always reinitialize, including for user credentials
			try {
				SecureCommunicationSocketFactory.setSSLSocketFactory(getUrl(), secureCommConfig, "LDAPS");
			} catch (SecurityRuntimeException e) {
				NamingException ne = new NamingException(e.getMessage());
				ne.initCause(e);
				throw ne;
			}

			// use the secure communication socket factory for this connection

			getEnvironment().put("java.naming.ldap.factory.socket",
					SecureCommunicationSocketFactory.class.getName());
		}

		DEBUG_LOGGER.trace("getting LDAP context for user {}", username);

		// For ldaps URLs the environment now carries the socket-factory class name, so the
		// superclass builds its connection through it.
		return super.getLdapContext(username, password);
	}

}
