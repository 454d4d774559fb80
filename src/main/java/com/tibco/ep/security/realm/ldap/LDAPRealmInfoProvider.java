/*
 * Returns fixed metadata linking the LDAPRealmConfig interface to the LDAPRealm implementation,
 * along with the bundle's realm description; it holds no state, so each call gives the same
 * values.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

/**
 * The LDAP realm info provider.
 * 
 *
 */
public final class LDAPRealmInfoProvider implements RealmInfoProvider {

	/* see RealmInfoProvider */
	@Override
	public Class<? extends RealmConfig> getRealmConfigInterface() {
		return LDAPRealmConfig.class;
	}

	/* see RealmInfoProvider */
	@Override
	public Class<? extends ConfigManagedRealm> getRealmImplClass() {
		return LDAPRealm.class;
	}

	/* see RealmInfoProvider */
	@Override
	public String getRealmDescription() {
		// Reads the same bundle field that LDAPRealm.REALM_DESC copies, so both give the same
		// description once the bundle is initialised.
		return LDAPMessageBundle.LDAP_REALM_DESC;
	}
}
