/*
 * Runs a realm the way a host would: it loads a properties file, finds the realm type through
 * ServiceLoader, builds the config interfaces as proxies over the properties, and starts Jetty.
 * The Shiro filter and the realm's authentication filter sit in front of one servlet. The servlet
 * answers 200 or 403 for a permission or role named in the query, and lists the subject's roles.
 */
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmInfoProvider;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Example host, a stand-in for the host runtime: loads the realm and serves HTTP through its filter.
 */
@SuppressWarnings("nls")
public class ExampleHost {

	/**
	 * @param args the properties file
	 */
	public static void main(String[] args) throws Exception {
		// join blocks until the server stops.
		start(load(args[0])).join();
	}

	/**
	 * @return the properties of the file
	 */
	static Properties load(String file) throws IOException {
		Properties properties = new Properties();
		try (Reader in = new FileReader(file)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * @return the values of a list property, separated by ';'
	 */
	static List<String> list(Properties properties, String key) {
		String value = properties.getProperty(key);
		// A missing key gives an empty list, and "a;b" gives [a, b].
		return value == null ? Collections.emptyList() : Arrays.asList(value.split(";"));
	}

	/**
	 * Creates and initializes the realm as the host does.
	 */
	static ConfigManagedRealm createRealm(Properties properties) throws ReflectiveOperationException {
		// Takes the first provider found on the class path.
		RealmInfoProvider provider = ServiceLoader.load(RealmInfoProvider.class).iterator().next();
		ConfigManagedRealm realm = provider.getRealmImplClass().getDeclaredConstructor().newInstance();
		realm.init(config(provider.getRealmConfigInterface(), properties, ""),
				host -> list(properties, "trustedHosts").contains(host), role -> list(properties, "role." + role));
		return realm;
	}

	/**
	 * @return a config whose getFoo() answers from property prefix + "foo": a config from the keys
	 *         under prefix + "foo.", an array of configs from the prefixes that the list names
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T> T config(Class<T> type, Properties properties, String prefix) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName().replaceFirst("^(get|is)", "");
			// With prefix primary., getPortNumber reads primary.portNumber; with an empty prefix,
			// isRequirePassword reads requirePassword.
			String key = prefix + Character.toLowerCase(name.charAt(0)) + name.substring(1);
			String value = properties.getProperty(key);
			Class<?> result = method.getReturnType();
			if (result == boolean.class) {
				// A missing key gives false.
				return Boolean.parseBoolean(value);
			} else if (result.isInterface()) {
				// A nested config exists only when some key sits under it; otherwise the value is
				// null, so a server config without secureCommunicationConfig keys has no TLS.
				return properties.stringPropertyNames().stream().anyMatch(k -> k.startsWith(key + "."))
						? config(result, properties, key + ".") : null;
			} else if (result == int.class) {
				// A missing key throws NumberFormatException.
				return Integer.valueOf(value);
			} else if (result.isEnum()) {
				return Enum.valueOf((Class) result, value);
			} else if (result.isArray()) {
				Class<?> element = result.getComponentType();
				// String arrays take the list as it is; other arrays treat each entry as a prefix,
				// so servers=first;primary gives configs over first. and primary..
				return list(properties, key).stream().map(p -> element == String.class ? p : config(element, properties, p + "."))
						.toArray(n -> (Object[]) Array.newInstance(element, n));
			}
			// Any other return type gets the raw string, or null when the key is missing.
			return value;
		}));
	}

	/**
	 * @return Jetty, started with the realm's filter in front of every path: HTTP, then HTTPS
	 */
	static Server start(Properties properties) throws Exception {
		ConfigManagedRealm realm = createRealm(properties);
		// Port 0 lets Jetty pick a free port; this connector comes first and the HTTPS one second,
		// an order the tests read back.
		Server server = new Server(Integer.parseInt(properties.getProperty("httpPort")));
		SecureCommunicationServerConfig tls = null;
		if (properties.containsKey("https.port")) {
			tls = config(SecureCommunicationServerConfig.class, properties, "https.");
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(tls.getKeyStorePath());
			ssl.setKeyStorePassword(tls.getKeyStorePassword());
			ssl.setTrustStorePath(tls.getTrustStorePath());
			ssl.setTrustStorePassword(tls.getTrustStorePassword());
			// Asks for a client certificate without requiring one, so HTTPS callers without a
			// certificate can still use Basic.
			ssl.setWantClientAuth(true);
			ServerConnector connector = new ServerConnector(server, ssl);
			connector.setPort(Integer.parseInt(properties.getProperty("https.port")));
			server.addConnector(connector);
		}

		// tls stays null without https.port, and the filter then never accepts certificates.
		AuthenticationFilter filter = realm.getFilter(tls);
		filter.processPathConfig("/**", null);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(new FilterHolder(new AbstractShiroFilter() {
			{
				setSecurityManager(new DefaultWebSecurityManager(realm));
			}
		}), "/*", null);
		// Added after the Shiro filter, which runs first and binds the subject that the
		// authentication filter logs in.
		context.addFilter(new FilterHolder(filter), "/*", null);
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				Subject subject = SecurityUtils.getSubject();
				String permission = request.getParameter("permission");
				String role = request.getParameter("role");
				// permission takes precedence over role; with neither, the request is granted.
				boolean granted = permission != null ? subject.isPermitted(permission) : role == null || subject.hasRole(role);
				response.setStatus(granted ? 200 : 403);
				// Only roles named by role.* keys are listed.
				response.getWriter().println(subject.getPrincipal() + " roles " + properties.stringPropertyNames().stream()
						.filter(k -> k.startsWith("role.") && subject.hasRole(k.substring(5))).map(k -> k.substring(5))
						.sorted().collect(Collectors.toList()));
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}
}
