/*
 * Security message texts as public static strings, which callers pass to MessageFormat; no field
 * is assigned here, and the static block hands the class to initializeMessages when the class is
 * first used.
 */
package com.tibco.ep.security;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Messages of the security services and realms.
 */
public class SecurityMessageBundle extends MessageBundle {
	static {
		initializeMessages(SecurityMessageBundle.class);
	}

	public static String SECURITY_NULL_VALUE;

	public static String REALM_WRONG_CONFIG_TYPE;

	public static String REALM_PERMISSION_DENIED;

	public static String REALM_AUTHENTICATION_FAILED;

	public static String REALM_PASSWORD_REQUIRED;

	public static String REALM_HOST_NOT_TRUSTED;

	public static String REALM_AUTHORIZATION_FAILURE_AUDIT;

	public static String SECURE_COMMUNICATION_ERROR;

	public static String MASTER_SECRET_DECRYPT_ERROR;
}
