/*
 * A Shiro HTTP filter that lets a request in either by a TLS client certificate or by a Basic
 * Authorization header. isLoginAttempt and createToken both ask getClientCertificatePrincipal, so
 * a usable certificate wins over Basic. A certificate login yields a ClientCertificateToken with
 * no password, and the realm decides whether that login is allowed. Without a usable certificate
 * the parent's Basic behavior applies unchanged.
 */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;

/**
 * Logs HTTP requests in with Basic authentication or, where allowed over TLS, as the CN of the
 * client certificate's subject.
 */
@SuppressWarnings("nls")
public class BasicAndClientAuthenticationFilter extends BasicHttpAuthenticationFilter {

	private final SecureCommunicationServerConfig secureCommunicationConfig;

	private final boolean allowSecureCommunicationClientAuthentication;

	/**
	 * @param secureCommunicationConfig the web server's TLS settings, or null without TLS
	 * @param allowSecureCommunicationClientAuthentication whether client certificates log in
	 */
	public BasicAndClientAuthenticationFilter(SecureCommunicationServerConfig secureCommunicationConfig,
			boolean allowSecureCommunicationClientAuthentication) {
		this.secureCommunicationConfig = secureCommunicationConfig;
		this.allowSecureCommunicationClientAuthentication = allowSecureCommunicationClientAuthentication;
		// the challenge names the scheme as RFC 7617 spells it
		setAuthcScheme("Basic");
	}

	@Override
	protected boolean isLoginAttempt(ServletRequest request, ServletResponse response) {
		// A certificate counts as a login attempt even with no Authorization header, so the parent
		// logs the request in instead of sending the Basic challenge.
		return getClientCertificatePrincipal(request) != null || super.isLoginAttempt(request, response);
	}

	@Override
	protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) {
		String principal = getClientCertificatePrincipal(request);
		if (principal == null) {
			return super.createToken(request, response);
		}
		return new ClientCertificateToken(principal, getHost(request));
	}

	/**
	 * @return the CN of the request's client certificate, or null where there is none to use
	 */
	private String getClientCertificatePrincipal(ServletRequest request) {
		Object chain = request.getAttribute("javax.servlet.request.X509Certificate");
		// Certificates are ignored unless they are allowed and TLS is configured; the attribute is
		// null on plain HTTP or when the client sent no certificate.
		if (!allowSecureCommunicationClientAuthentication || secureCommunicationConfig == null || chain == null) {
			return null;
		}
		try {
			// Index 0 is the client's own certificate, and getName gives the RFC 2253 form, such
			// as CN=alice,OU=dev.
			String subject = ((X509Certificate[]) chain)[0].getSubjectX500Principal().getName();
			// LdapName lists RDNs from right to left, so for CN=a,CN=b the value b is returned.
			for (Rdn rdn : new LdapName(subject).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			// no principal: Basic authentication is needed
		}
		return null;
	}

	/**
	 * The token of a client certificate login: a principal with no password.
	 */
	public static class ClientCertificateToken extends UsernamePasswordToken {

		private static final long serialVersionUID = 1L;

		ClientCertificateToken(String principal, String host) {
			// LDAPServerState reads the null password as an empty one.
			super(principal, (char[]) null, host);
		}
	}
}
