/*
 * Implements a Shiro realm that authenticates and authorises principals by asking a list of LDAP
 * server states in order. init builds one LDAPServerState per configured server and copies the
 * realm flags. update runs deinit and then init under one lock, and deinit empties the list.
 * Authentication returns the first non-null server answer and otherwise rethrows the last failure.
 * Authorisation also takes the first non-null answer. Permission checks fetch that info once per
 * call and audit each denial, and role checks reuse the same info without auditing.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.BasicAndClientAuthenticationFilter;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP security realm.
 * <p>
 * Verifies credentials and performs authorization against LDAP servers.
 * <p>
 * A LDAP realm has one or more LDAP servers to query for user credentials and roles. Consult
 * the runtime class for each server for detailed information about how principals are authenticated 
 * and roles mapped.
 *
 */
@SuppressWarnings("nls")
public class LDAPRealm extends AuthorizingRealm implements ConfigManagedRealm {

	/**
	 * Reading the bundle field triggers LDAPMessageBundle's class initialisation first, so its
	 * static block has already run when this constant is assigned.
	 */
	public static final String REALM_DESC = LDAPMessageBundle.LDAP_REALM_DESC;

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(LDAPRealm.class);

	
	/**
	 * Runtime state for each configured server.
	 *
	 */
	private final List<LDAPServerState> servers = new ArrayList<LDAPServerState>();

	private RoleManager roleManager;

	private TrustedHostsManager trustedHostsManager;

	/**
	 * These three flags are copied from the realm config in init and read or written only while
	 * holding this object's monitor.
	 */
	private boolean allowSecureCommunicationClientAuthentication;
	
	private boolean requireTrustedHostMembership;

	private boolean requirePassword;
	
	public LDAPRealm() {
		// credentials are verified by the LDAP servers
		setCredentialsMatcher(new AllowAllCredentialsMatcher());
	}

	/**
	 * @return whether secure communication client authentication is supported
	 */
	boolean isAllowSecureCommunicationClientAuthentication() {
		// Every accessor locks this object, the same monitor init, update and deinit hold, so a
		// reader never sees flags from a half-applied configuration.
		synchronized (this) {
			return allowSecureCommunicationClientAuthentication;
		}
	}

	/**
	 * @param allowSecureCommunicationClientAuthentication whether secure communication client authentication is supported
	 */
	void setAllowSecureCommunicationClientAuthentication(boolean allowSecureCommunicationClientAuthentication) {
		synchronized (this) {
			this.allowSecureCommunicationClientAuthentication = allowSecureCommunicationClientAuthentication;
		}
	}

	/**
	 * @return whether trusted host membership is required
	 */
	boolean isRequireTrustedHostMembership() {
		synchronized (this) {
			return requireTrustedHostMembership;
		}
	}

	/**
	 * @param requireTrustedHostMembership whether trusted host membership is required
	 */
	void setRequireTrustedHostMembership(boolean requireTrustedHostMembership) {
		synchronized (this) {
			this.requireTrustedHostMembership = requireTrustedHostMembership;
		}
	}

	/**
	 * @return whether a password is required
	 */
	boolean isRequirePassword() {
		synchronized (this) {
			return requirePassword;
		}
	}

	/**
	 * @param requirePassword whether a password is required
	 */
	void setRequirePassword(boolean requirePassword) {
		synchronized (this) {
			this.requirePassword = requirePassword;
		}
	}
	
	/**
	 * @return the trustedHostsManager
	 */
	TrustedHostsManager getTrustedHostsManager() {
		synchronized (this) {
			return trustedHostsManager;
		}
	}

	/**
	 * @return the roleManager
	 */
	RoleManager getRoleManager() {
		synchronized (this) {
			return roleManager;
		}
	}

	/**
	 * @return the servers
	 */
	public List<LDAPServerState> getServers() {
		synchronized (this) {
			// The lock only guards fetching the reference: this is the live internal list that
			// deinit clears and init refills, not a copy.
			return servers;
		}
	}

	/* see ConfigManagedRealm */
	@Override
	public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager) {

		// These are assert statements, so the checks, including the LDAPRealmConfig type test, run
		// only when assertions are enabled; the cast below depends on that type.
		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
		assert realmConfig instanceof LDAPRealmConfig : MessageFormat.format(SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE,
				LDAPRealmConfig.class.getName(), realmConfig.getClass().getName());
		assert trustedHostsManager != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "trustedHostsManager");
		assert roleManager != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "roleManager");

		DEBUG_LOGGER.debug("initializing LDAP realm {}", realmConfig.getName());

		synchronized (this) {

			setName(realmConfig.getName());

			this.roleManager = roleManager;
			this.trustedHostsManager = trustedHostsManager;

			// The name from the config is set before the superclass init runs.
			super.init();

			// server config & state

			LDAPRealmConfig ldapRealmConfig = (LDAPRealmConfig) realmConfig;
			// Each server state gets a reference to this realm and is initialised from its own
			// config before it is added, so list order matches config order, and that is the order
			// servers are queried.
			for (LDAPServerConfig serverConfig : ldapRealmConfig.getServers()) {

				LDAPServerState server = new LDAPServerState(this);
				server.init(serverConfig);
				servers.add(server);
			}

			requirePassword = ldapRealmConfig.isRequirePassword();
			requireTrustedHostMembership = ldapRealmConfig.isRequireTrustedHostMembership();
			allowSecureCommunicationClientAuthentication = ldapRealmConfig.isAllowSecureCommunicationClientAuthentication();
		}

		DEBUG_LOGGER.debug("initialized LDAP realm {}", getName());
	}

	/* see ConfigManagedRealm */
	@Override
	public void update(RealmConfig realmConfig) {

		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

		DEBUG_LOGGER.debug("updating LDAP realm {} with new configuration", getName());

		// Holding the lock across both steps means no authentication or authorisation call sees
		// the empty list between deinit and init; the nested locks inside them are reentrant. The
		// managers kept from the first init are passed again.
		synchronized (this) {
			deinit(realmConfig);
			init(realmConfig, trustedHostsManager, roleManager);
		}

		DEBUG_LOGGER.debug("updated LDAP realm {} with new configuration", getName());
	}

	/* see ConfigManagedRealm */
	@Override
	public void deinit(RealmConfig realmConfig) {

		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

		DEBUG_LOGGER.debug("deinitializing LDAP realm {}", getName());

		synchronized (this) {

			// Each server state is deinitialised before the list is cleared, so init can rebuild
			// it from scratch.
			for (LDAPServerState server : servers) {
				server.deinit();
			}
			servers.clear();
		}

		DEBUG_LOGGER.debug("deinitialized LDAP realm {}", getName());

	}

	/* see ConfigManagedRealm */
	@Override
	public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig) {

		DEBUG_LOGGER.debug("creating authentication filter for LDAP realm {}", getName());

		BasicAndClientAuthenticationFilter filter = null;

		synchronized (this) {
			// The filter takes the client-authentication flag as it stands now; a later update
			// does not change a filter already created.
			filter = new BasicAndClientAuthenticationFilter(secureCommunicationConfig,
					allowSecureCommunicationClientAuthentication);
			filter.setName(getName());
		}

		return filter;
	}

	@Override
	public boolean isPermitted(PrincipalCollection principals, Permission permission) {
		return isPermitted(principals, permission, getAuthorizationInfo(principals));
	}

	@Override
	public boolean[] isPermitted(PrincipalCollection principals, List<Permission> permissions) {

		// Authorisation info is fetched once and reused for every permission, so the servers are
		// queried once per call, not once per element.
		AuthorizationInfo info = getAuthorizationInfo(principals);
		boolean[] result;

		// A null or empty list yields an empty array, but the info lookup above has already run.
		if ((permissions != null) && !permissions.isEmpty()) {
			int i = 0;
			result = new boolean[permissions.size()];
			for (Permission p : permissions) {
				result[i++] = isPermitted(principals, p, info);
			}
		} else {
			result = new boolean[0];
		}

		return result;
	}

	@Override
	public boolean isPermittedAll(PrincipalCollection principals, Collection<Permission> permissions) {

		AuthorizationInfo info = getAuthorizationInfo(principals);

		// A null or empty collection is vacuously granted and returns true.
		if ((permissions != null) && !permissions.isEmpty()) {
			for (Permission p : permissions) {
				if (!isPermitted(principals, p, info)) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void checkPermission(PrincipalCollection principals, Permission permission) throws AuthorizationException {
		checkPermission(principals, permission, getAuthorizationInfo(principals));
	}

	@Override
	public void checkPermissions(PrincipalCollection principals, Collection<Permission> permissions)
			throws AuthorizationException {

		AuthorizationInfo info = getAuthorizationInfo(principals);

		if ((permissions != null) && !permissions.isEmpty()) {
			for (Permission p : permissions) {
				checkPermission(principals, p, info);
			}
		}
	}

	private void checkPermission(PrincipalCollection principals, Permission permission, AuthorizationInfo info)
			throws AuthorizationException {

		if (!isPermitted(principals, permission, info)) {
			throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
		}
	}

	/*
	 * Audit any negative result for isPermitted()
	 */
	@SuppressWarnings("rawtypes")
	private boolean isPermitted(PrincipalCollection principals, Permission permission, AuthorizationInfo info) {

		// With no authorisation info from any server, the request is denied and audited without
		// consulting Shiro's permission logic.
		if (info == null) {
			AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
			return false;
		}

		boolean res = false;
		Method m = null;
		// Walks up from the runtime class to the first class declaring isPermitted(Permission,
		// AuthorizationInfo), so a subclass declaration wins over the superclass one, and makes it
		// accessible for the call below.
		for (Class c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				m = c.getDeclaredMethod("isPermitted", Permission.class, AuthorizationInfo.class);
				m.setAccessible(true);
				break;
			} catch (NoSuchMethodException e) {
				// Go up the hierarchy
			}
		}

		// If no such method is found, or the call below fails, the result is false and only a
		// debug message is logged; no audit record is written on these paths.
		if (m == null) {
			DEBUG_LOGGER.debug("internal error: no isPermitted method found");
			return false;
		}

		try {
			res = (Boolean) m.invoke(this, permission, info);

		} catch (IllegalAccessException | InvocationTargetException e) {
			DEBUG_LOGGER.debug("internal error: unexpected error from isPermitted: {}", e.toString());
			return false;
		}

		// Only denials from the evaluated permission are audited; a grant is returned silently.
		if (!res) {
			AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
		}

		return res;
	}

	@Override
	public boolean hasRole(PrincipalCollection principals, String roleIdentifier) {
		return hasRole(principals, roleIdentifier, getAuthorizationInfo(principals));
	}

	@Override
	public boolean[] hasRoles(PrincipalCollection principals, List<String> roleIdentifiers) {
		AuthorizationInfo info = getAuthorizationInfo(principals);
		boolean[] result;

		if ((roleIdentifiers != null) && !roleIdentifiers.isEmpty()) {
			int i = 0;
			result = new boolean[roleIdentifiers.size()];
			for (String roleName : roleIdentifiers) {
				result[i++] = hasRole(principals, roleName, info);
			}
		} else {
			result = new boolean[0];
		}

		return result;
	}

	@Override
	public boolean hasAllRoles(PrincipalCollection principals, Collection<String> roleIdentifiers) {

		AuthorizationInfo info = getAuthorizationInfo(principals);

		if ((roleIdentifiers != null) && !roleIdentifiers.isEmpty()) {

			for (String roleName : roleIdentifiers) {
				if (!hasRole(principals, roleName, info)) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void checkRole(PrincipalCollection principals, String role) throws AuthorizationException {
		checkRole(principals, role, getAuthorizationInfo(principals));
	}

	@Override
	public void checkRoles(PrincipalCollection principals, Collection<String> roles) throws AuthorizationException {

		AuthorizationInfo info = getAuthorizationInfo(principals);

		if ((roles != null) && !roles.isEmpty()) {
			for (String roleName : roles) {
				checkRole(principals, roleName, info);
			}
		}
	}

	private void checkRole(PrincipalCollection principals, String role, AuthorizationInfo info) {
		if (!hasRole(principals, role, info)) {
			throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
		}
	}

	private boolean hasRole(PrincipalCollection principals, String roleIdentifier, AuthorizationInfo info) {

		// The principals are ignored and the check rests on the role set in the already fetched
		// info; unlike permissions, a failed role check is not audited.
		return hasRole(roleIdentifier, info);
	}

	/**
	 * Queries each configured server in turn. If no server returns authentication info, the last
	 * authentication failure is rethrown.
	 * 
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {

		assert token != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

		// Holds the most recent failure, so if servers A and C throw and B returns null, C's
		// exception is the one rethrown.
		AuthenticationException authEx = null;
		synchronized (this) {

			for (LDAPServerState server : servers) {

				try {
					AuthenticationInfo ai = server.queryForAuthenticationInfo(token);
					if (ai != null) {
						// The first non-null answer ends the search, and any exception from
						// earlier servers is dropped; because the credentials matcher accepts
						// everything, this answer is not checked again.
						return ai;
					}
				} catch (AuthenticationException e) {
					// Record auth exception and proceed to next server
					authEx = e;
				}
			}
		}

		if (authEx != null) {
			throw authEx;
		}

		// Reached when the list is empty or every server returned null without throwing.
		return null;
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {

		assert principals != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "principals");

		synchronized (this) {

			// Server exceptions are not caught here, so one failing server stops the search
			// instead of passing on to the next.
			for (LDAPServerState server : servers) {

				AuthorizationInfo ai = server.queryForAuthorizationInfo(principals);
				if (ai != null) {
					return ai;
				}
			}
		}

		// Null means no server knew the principals, so the permission helpers above deny and audit
		// every check.
		return null;
	}

}
