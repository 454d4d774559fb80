/*
 * Adds the LDAP server list to password realm configuration, and LDAPRealm builds one server state
 * per entry.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.realm.PasswordRealmConfig;

/**
 * LDAP security realm configuration.
 */
public interface LDAPRealmConfig extends PasswordRealmConfig {

    LDAPServerConfig[] getServers();

}
