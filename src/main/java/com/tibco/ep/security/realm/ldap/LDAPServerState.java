/*
 * Answers a realm's login and role questions from one LDAP server. init builds a context factory
 * from the server config and must run before any query; deinit drops it. Each query opens a
 * context as the system principal, finds the principal's entry under the search roots, then checks
 * the password or collects roles, and closes the context at the end. Login problems are thrown as
 * AuthenticationException, while an unknown principal returns null; for roles, a server error also
 * returns null.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.realm.BasicAndClientAuthenticationFilter.ClientCertificateToken;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.ldap.LdapUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One LDAP server of a realm: finds principals, checks their passwords and maps their roles.
 */
@SuppressWarnings("nls")
public class LDAPServerState {

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(LDAPServerState.class);

	private final LDAPRealm realm;

	/**
	 * Both fields are set by init and read by every query, so queries need init first, and none
	 * may run after deinit.
	 */
	private LDAPServerConfig config;

	private LDAPContextFactory contextFactory;

	/**
	 * @param realm the realm that queries this server
	 */
	LDAPServerState(LDAPRealm realm) {
		this.realm = realm;
	}

	/**
	 * @param config the server config; with TLS settings the server is asked over ldaps
	 */
	void init(LDAPServerConfig config) {
		this.config = config;
		contextFactory = new LDAPContextFactory();
		contextFactory.setUrl((config.getSecureCommunicationConfig() == null ? "ldap://" : "ldaps://")
				+ config.getHost() + ":" + config.getPortNumber());
		contextFactory.setSecureCommunicationConfig(config.getSecureCommunicationConfig());
		contextFactory.setSystemUsername(config.getSystemPrincipal());
		contextFactory.setSystemPassword(config.getSystemPassword());
	}

	/**
	 * Drops the context factory.
	 */
	void deinit() {
		contextFactory = null;
	}

	/**
	 * @param token the login, a UsernamePasswordToken as the realm supports
	 * @return the authentication info, or null when this server doesn't know the principal
	 * @throws AuthenticationException when the login is refused or the server can't be asked
	 */
	AuthenticationInfo queryForAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		UsernamePasswordToken login = (UsernamePasswordToken) token;
		String name = login.getUsername();
		// A null password, as a certificate token carries, counts as empty.
		String password = login.getPassword() == null ? "" : new String(login.getPassword());

		// a client certificate login carries no password
		if (login instanceof ClientCertificateToken ? !realm.isAllowSecureCommunicationClientAuthentication()
				: password.isEmpty() && realm.isRequirePassword()) {
			throw new AuthenticationException(MessageFormat.format(SecurityMessageBundle.REALM_PASSWORD_REQUIRED, name));
		}
		// The host comes from the token, which the web filter fills from the request.
		if (realm.isRequireTrustedHostMembership() && !realm.getTrustedHostsManager().isTrusted(login.getHost())) {
			throw new AuthenticationException(
					MessageFormat.format(SecurityMessageBundle.REALM_HOST_NOT_TRUSTED, name, login.getHost()));
		}

		LdapContext context = null;
		try {
			context = contextFactory.getSystemLdapContext();
			SearchResult entry = findPrincipal(context, name);
			if (entry == null) {
				DEBUG_LOGGER.debug("principal {} not found on {}", name, contextFactory.getUrl());
				// Null rather than an exception, which keeps an unknown principal apart from a
				// refused one.
				return null;
			}
			// An empty password skips the check; it only gets this far from a certificate login or
			// when the realm does not require a password.
			if (!password.isEmpty() && !checkPassword(context, entry, password)) {
				throw new AuthenticationException(MessageFormat.format(SecurityMessageBundle.REALM_AUTHENTICATION_FAILED, name));
			}
			// Tagged with the realm name, which queryForAuthorizationInfo later uses to pick this
			// realm's principal.
			return new SimpleAuthenticationInfo(name, login.getCredentials(), realm.getName());
		} catch (NamingException e) {
			// Any naming failure, an unreachable server included, becomes an
			// AuthenticationException that keeps the NamingException as its cause.
			throw new AuthenticationException(
					MessageFormat.format(LDAPMessageBundle.LDAP_REALM_SYSTEM_CONTEXT_ERROR, contextFactory.getUrl()), e);
		} finally {
			// Runs on every path, also when the system context never opened and context is still
			// null.
			LdapUtils.closeContext(context);
		}
	}

	/**
	 * @param principals the principals of a subject
	 * @return the principal's roles and their permissions, or null when this server doesn't know
	 *         the principal or can't be asked
	 */
	AuthorizationInfo queryForAuthorizationInfo(PrincipalCollection principals) {
		Collection<?> own = principals.fromRealm(realm.getName());
		// Prefers the principal this realm stored at login, and otherwise uses the subject's
		// primary principal.
		Object name = own.isEmpty() ? principals.getPrimaryPrincipal() : own.iterator().next();
		String roleNameAttribute = config.getRoleNameAttribute();

		LdapContext context = null;
		try {
			context = contextFactory.getSystemLdapContext();
			SearchResult entry = findPrincipal(context, name);
			if (entry == null) {
				return null;
			}
			SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
			// Role filters see {0} as the login name and {1} as the entry's DN, so a filter such
			// as (member={1}) finds the groups that list the user.
			Object[] filterArgs = { name, entry.getNameInNamespace() };
			for (String root : config.getRoleSearchRoots()) {
				NamingEnumeration<SearchResult> roles = search(context, root, config.getRoleSearchFilter(), filterArgs,
						SearchControls.SUBTREE_SCOPE, new String[] { roleNameAttribute });
				while (roles.hasMore()) {
					Attribute roleNames = roles.next().getAttributes().get(roleNameAttribute);
					// An entry without the attribute gives null and adds nothing.
					for (int i = 0; (roleNames != null) && (i < roleNames.size()); i++) {
						String role = roleNames.get(i).toString();
						info.addRole(role);
						// SimpleAuthorizationInfo keeps roles in a set, so a role found under two
						// roots is added once; the role manager gives no permissions for an
						// unknown role.
						info.addStringPermissions(realm.getRoleManager().getPermissions(role));
					}
				}
			}
			return info;
		} catch (NamingException e) {
			DEBUG_LOGGER.debug("no authorization info from {}: {}", contextFactory.getUrl(), e.toString());
			// A server error yields no roles rather than an exception.
			return null;
		} finally {
			LdapUtils.closeContext(context);
		}
	}

	/**
	 * @return the first entry that the principal search roots and filter find, or null
	 */
	private SearchResult findPrincipal(LdapContext context, Object name) throws NamingException {
		// Roots are tried in order and the first match wins, even if a later root or another entry
		// also matches.
		for (String root : config.getPrincipalSearchRoots()) {
			NamingEnumeration<SearchResult> found = search(context, root, config.getPrincipalSearchFilter(),
					new Object[] { name }, SearchControls.SUBTREE_SCOPE, null);
			if (found.hasMore()) {
				return found.next();
			}
		}
		return null;
	}

	/**
	 * @return whether the password is the principal's, by the configured algorithm
	 */
	private boolean checkPassword(LdapContext context, SearchResult entry, String password) throws NamingException {
		String attribute = config.getPrincipalPasswordAttribute();
		switch (config.getPrincipalAuthenticationAlgorithm()) {
		case BIND:
			try {
				// Binds as the entry's DN with the given password; only a refused bind counts as a
				// wrong password, and other naming errors reach the caller.
				LdapUtils.closeContext(contextFactory.getLdapContext(entry.getNameInNamespace(), password));
				return true;
			} catch (javax.naming.AuthenticationException e) {
				return false;
			}
		case LOCAL_PASSWORD_COMPARE:
			Attribute values = entry.getAttributes().get(attribute);
			for (int i = 0; (values != null) && (i < values.size()); i++) {
				Object value = values.get(i);
				// Binary values are read as UTF-8 text before they are compared.
				if (password.equals(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value)) {
					return true;
				}
			}
			return false;
		// The password goes in as a filter argument, so JNDI escapes its special characters; any
		// result means the server matched the value.
		default:
			// JNDI sends an object scope search for one value, returning no attributes, as a compare
			return search(context, entry.getNameInNamespace(), "(" + attribute + "={0})", new Object[] { password },
					SearchControls.OBJECT_SCOPE, new String[0]).hasMore();
		}
	}

	/**
	 * @param attributes the attributes to return, or null for all
	 */
	private static NamingEnumeration<SearchResult> search(LdapContext context, String root, String filter,
			Object[] filterArgs, int scope, String[] attributes) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		controls.setReturningAttributes(attributes);
		return context.search(root, filter, filterArgs, controls);
	}
}
