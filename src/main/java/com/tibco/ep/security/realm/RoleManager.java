package com.tibco.ep.security.realm;

import java.util.Collection;

/**
 * The host's roles, handed to the realms.
 */
public interface RoleManager {

	/**
	 * @param roleName the role name
	 * @return the role's permissions as Shiro wildcard strings, empty for an unknown role
	 */
	Collection<String> getPermissions(String roleName);
}
