/*
 * Exposes LDAP realm message strings as public static fields, filled by initializeMessages when
 * the class is first used.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.dtm.logging.MessageBundle;

public class LDAPMessageBundle extends MessageBundle {
	static {
		initializeMessages(LDAPMessageBundle.class);
	}

	public static String LDAP_REALM_SYSTEM_CONTEXT_ERROR;

	public static String LDAP_REALM_DESC;
}
