/*
 * Gives JNDI, or any client that looks up a socket factory by class name, TLS sockets that trust
 * only a configured trust store. setSSLSocketFactory builds an SSLContext from the store and keeps
 * its factory in a ThreadLocal, and getDefault, called later on the same thread, returns it. The
 * setup must therefore run on the connecting thread before the connection opens; other threads see
 * nothing of it.
 */
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.MessageFormat;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets for clients such as JNDI, which calls getDefault() on the class it is named.
 */
@SuppressWarnings("nls")
public final class SecureCommunicationSocketFactory {

	/**
	 * The factory of this thread's next connection.
	 */
	private static final ThreadLocal<SSLSocketFactory> FACTORY = new ThreadLocal<>();

	/**
	 * @return the socket factory that setSSLSocketFactory set on this thread
	 */
	public static SocketFactory getDefault() {
		// Null on a thread where setSSLSocketFactory never ran.
		return FACTORY.get();
	}

	/**
	 * Sets up this thread's TLS sockets to the URL, trusting the config's trust store.
	 * 
	 * @throws SecurityRuntimeException when the trust store can't be used
	 */
	public static void setSSLSocketFactory(String url, SecureCommunicationClientConfig config, String purpose) {
		try (InputStream in = Files.newInputStream(Paths.get(config.getTrustStorePath()))) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(in, config.getTrustStorePassword().toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			// With no key managers the client shows no certificate, so only the trust managers
			// matter: they decide which server certificates are accepted.
			context.init(null, trust.getTrustManagers(), null);
			FACTORY.set(context.getSocketFactory());
		} catch (IOException | GeneralSecurityException e) {
			throw new SecurityRuntimeException(
					MessageFormat.format(SecurityMessageBundle.SECURE_COMMUNICATION_ERROR, purpose, url, e.toString()), e);
		}
	}
}
