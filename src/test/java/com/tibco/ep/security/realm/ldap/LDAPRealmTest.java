/*
 * Exercises the LDAP realm end to end against an in-memory directory, seeded from the example
 * LDIF, with a plain and a TLS listener. Key stores with self-signed certificates are made once
 * with keytool. Each test reloads the example properties, points the primary server at the plain
 * port and changes keys before it creates realms or hosts. Most tests build a fresh realm for each
 * login, so each login sees the properties as set at that moment.
 */
package com.tibco.ep.security.realm.ldap;

import static org.junit.Assert.*;

import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.ldap.LDAPServerConfig.PrincipalAuthenticationAlgorithm;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The realm's jobs, through Shiro and the example host, against an in-memory LDAP server.
 */
@SuppressWarnings("nls")
public class LDAPRealmTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Matches the -storepass given to keytool.
	 */
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private static InMemoryDirectoryServer ldap;

	private static String serverStore;

	private static String aliceStore;

	private Properties properties;

	@BeforeClass
	public static void startLdap() throws Exception {
		// Both certificates carry SAN dns:localhost. The server's certificate is shown by ldaps
		// and HTTPS. alice's is the client certificate and, used as a trust store, one that lacks
		// the server's certificate.
		serverStore = keyStore("CN=localhost");
		aliceStore = keyStore("CN=alice");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// getListenPort later looks the listeners up by the names ldap and ldaps.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap"), InMemoryListenerConfig.createLDAPSConfig(
				"ldaps", new SSLUtil(new KeyStoreKeyManager(serverStore, STORE_PASSWORD), null).createSSLServerSocketFactory()));
		ldap = new InMemoryDirectoryServer(config);
		ldap.importFromLDIF(true, "example/users.ldif");
		ldap.startListening();
	}

	/**
	 * @return the path of a new key store holding a self-signed certificate of the subject
	 */
	private static String keyStore(String subject) throws Exception {
		String path = folder.getRoot() + "/" + subject + ".p12";
		// keytool must exit with 0, or the store was not made.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
				"RSA", "-dname", subject, "-ext", "SAN=dns:localhost", "-keystore", path, "-storepass", "changeit")
						.inheritIO().start().waitFor());
		return path;
	}

	@Before
	public void loadExample() throws Exception {
		// A fresh copy for each test, so keys one test sets don't leak into the next; the LDAP
		// port is only known at run time.
		properties = ExampleHost.load("example/realm.properties");
		set("primary.portNumber", String.valueOf(ldap.getListenPort("ldap")));
	}

	private void set(String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	private static Subject login(Realm realm, String user, String password) {
		// localhost is the host that the trusted-hosts check sees.
		return new DefaultSecurityManager(realm).login(null, new UsernamePasswordToken(user, password, "localhost"));
	}

	private Subject login(String user, String password) throws Exception {
		return login(ExampleHost.createRealm(properties), user, password);
	}

	private AuthenticationException refused(String user, String password) {
		// Returns the exception so that callers can check its type or cause.
		return assertThrows(AuthenticationException.class, () -> login(user, password));
	}

	@Test
	public void passwordRulesOfEachAlgorithmAndTrustedHosts() throws Exception {
		assertTrue(new LDAPRealmInfoProvider().getRealmDescription().startsWith("LDAP realm"));
		// Every algorithm must accept alice's password and refuse bob's.
		for (PrincipalAuthenticationAlgorithm algorithm : PrincipalAuthenticationAlgorithm.values()) {
			set("primary.principalAuthenticationAlgorithm", algorithm.name());
			assertEquals("alice", login("alice", "alice-password").getPrincipal());
			refused("alice", "bob-password");
		}
		assertTrue(refused("nobody", "alice-password") instanceof UnknownAccountException);
		// An empty password is refused under the example settings; once requirePassword is off it
		// logs in, which also requires localhost to be a trusted host.
		refused("alice", "");
		set("requirePassword", "false", "requireTrustedHostMembership", "true");
		login("alice", "");
		set("trustedHosts", "otherhost");
		// With only otherhost trusted, even the right password is refused.
		refused("alice", "alice-password");
	}

	@Test
	public void nextServerAnswersAndTheLastFailureIsThrown() throws Exception {
		// Copies every primary.* key to first.*, which gives a second server entry with the same
		// settings.
		for (String key : properties.stringPropertyNames()) {
			set(key.replaceFirst("^primary\\.", "first."), properties.getProperty(key));
		}
		set("servers", "first;primary", "first.portNumber", "1");
		// first points at port 1, where no directory listens, and the login still succeeds through
		// primary.
		login("alice", "alice-password");
		set("first.portNumber", properties.getProperty("primary.portNumber"), "first.principalSearchRoots",
				"ou=groups,dc=example,dc=com");
		// first now reaches the directory but searches the groups branch, so it finds no alice and
		// leaves the login to primary.
		login("alice", "alice-password");
		set("primary.portNumber", "1");
		// With both servers failing, the refusal carries the naming error as its cause.
		assertTrue(refused("alice", "alice-password").getCause() instanceof NamingException);
	}

	@Test
	public void rolesAndPermissionsComeFromGroupsAndRoleManager() throws Exception {
		Subject alice = login("alice", "alice-password");
		Subject bob = login("bob", "bob-password");
		// Roles come from group entries, and permissions from the role.* keys of the example file.
		assertTrue(alice.hasAllRoles(Arrays.asList("admin", "user")) && alice.isPermitted("config:write"));
		assertTrue(bob.hasRole("user") && bob.isPermitted("page:read"));
		assertFalse(bob.hasRole("admin"));
		PrintStream err = System.err;
		ByteArrayOutputStream audit = new ByteArrayOutputStream();
		// Standard error is captured only around the denied check, and is restored even if that
		// check fails.
		System.setErr(new PrintStream(audit, true));
		try {
			assertThrows(UnauthorizedException.class, () -> bob.checkPermission("config:write"));
		} finally {
			System.setErr(err);
		}
		// The denial's audit record must name the permission.
		assertTrue(audit.toString(), audit.toString().contains("config:write"));
	}

	@Test
	public void updateSwapsTheConfigAndDeinitEmptiesIt() throws Exception {
		LDAPRealm realm = (LDAPRealm) ExampleHost.createRealm(properties);
		login(realm, "alice", "alice-password");
		set("primary.portNumber", "1");
		LDAPRealmConfig config = ExampleHost.config(LDAPRealmConfig.class, properties, "");
		// After an update to an unreachable port, the same realm object refuses alice.
		realm.update(config);
		assertThrows(AuthenticationException.class, () -> login(realm, "alice", "alice-password"));
		realm.deinit(config);
		assertTrue(realm.getServers().isEmpty());
	}

	@Test
	public void ldapsTrustsOnlyItsTrustStore() throws Exception {
		set("primary.portNumber", String.valueOf(ldap.getListenPort("ldaps")),
				"primary.secureCommunicationConfig.trustStorePassword", "changeit",
				"primary.secureCommunicationConfig.trustStorePath", serverStore);
		// Trusting the server's own certificate lets ldaps connect.
		login("alice", "alice-password");
		set("primary.secureCommunicationConfig.trustStorePath", aliceStore);
		// alice's store lacks the server certificate, so the TLS handshake fails and the login is
		// refused.
		refused("alice", "alice-password");
	}

	@Test
	public void encryptedSystemPasswordNeedsTheMasterSecret() throws Exception {
		File secret = folder.newFile();
		// A JVM-wide property that stays set after the test.
		System.setProperty(MasterSecretManager.MASTER_SECRET_FILE_PROPERTY, secret.getPath());
		// openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:master, of "secret"
		set("primary.systemPassword", "U2PzpKCaQ228Dqa4hT+1cjDre9A5v2cfWEygRRITWHU=");
		// The trailing newline is trimmed, so the secret still matches.
		Files.write(secret.toPath(), "master\n".getBytes());
		login("alice", "alice-password");
		Files.write(secret.toPath(), "wrong".getBytes());
		// A wrong master secret keeps the system password from decrypting, so the login fails.
		refused("alice", "alice-password");
	}

	@Test
	public void basicAndClientCertificateLoginsThroughTheFilter() throws Exception {
		set("httpPort", "0", "https.port", "0", "https.keyStorePath", serverStore, "https.trustStorePath", aliceStore);
		SSLSocketFactory tls = new SSLUtil(new KeyStoreKeyManager(aliceStore, STORE_PASSWORD),
				new TrustStoreTrustManager(serverStore, STORE_PASSWORD, "PKCS12", true)).createSSLSocketFactory();

		// The same checks run with certificate logins allowed and then refused, each run with its
		// own server.
		for (boolean allow : new boolean[] { true, false }) {
			set("allowSecureCommunicationClientAuthentication", String.valueOf(allow));
			Server server = ExampleHost.start(properties);
			try {
				String http = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
				// No credentials gives 401 with a Basic challenge, and wrong Basic credentials
				// also give 401.
				HttpURLConnection anonymous = get(http, null);
				assertEquals(401, anonymous.getResponseCode());
				assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
				assertEquals(200, get(http, "alice:alice-password").getResponseCode());
				assertEquals(401, get(http, "alice:bob-password").getResponseCode());

				HttpsURLConnection certificate = (HttpsURLConnection) get(
						"https://localhost:" + ((ServerConnector) server.getConnectors()[1]).getLocalPort(), null);
				// Set before getResponseCode, which is when the connection opens; the request has
				// no Basic header, so it can only get in by the certificate.
				certificate.setSSLSocketFactory(tls);
				assertEquals(allow ? 200 : 401, certificate.getResponseCode());
			} finally {
				server.stop();
			}
		}
	}

	private static HttpURLConnection get(String url, String basicCredentials) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (basicCredentials != null) {
			// getBytes uses the platform charset, which is enough for ASCII credentials.
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(basicCredentials.getBytes()));
		}
		return connection;
	}
}
