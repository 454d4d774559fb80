package com.tibco.ep.security.realm;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;

/**
 * A Shiro realm that the host configures.
 */
public interface ConfigManagedRealm extends Realm {

	/**
	 * Sets the realm up with its config and the host's managers.
	 */
	void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager);

	/**
	 * @param realmConfig the new configuration
	 */
	void update(RealmConfig realmConfig);

	/**
	 * @param realmConfig the configuration
	 */
	void deinit(RealmConfig realmConfig);

	/**
	 * @param secureCommunicationConfig the web server's TLS settings, or null without TLS
	 * @return the filter that logs HTTP requests in through this realm
	 */
	AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig);
}
