/*
 * Writes realm audit records through one SLF4J logger named after this class, so the host's
 * logging setup decides where denials go.
 */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;

import java.text.MessageFormat;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit records of the realms.
 */
public final class AuditHelpers {

	private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger(AuditHelpers.class);

	/**
	 * Audits a permission that a realm denied to principals.
	 */
	public static void auditAuthorizationFailure(String realmName, PrincipalCollection principals, Permission permission) {
		// Logged at warn, with realm name, principals and permission as the message's three
		// arguments.
		AUDIT_LOGGER.warn(MessageFormat.format(SecurityMessageBundle.REALM_AUTHORIZATION_FAILURE_AUDIT, realmName, principals,
				permission));
	}
}
