/*
 * Checks HTTPS in both directions. Before the context starts, keytool makes a keystore and exports
 * its certificate into absrest_certificates, and an ApplicationServerStub serves HTTPS with that
 * keystore. The tests then log in over HTTPS, check that the keystore password in
 * config/application.properties is encrypted exactly once, and check the Tomcat factory that
 * WebServerCustomizer sets up.
 */
package obvatia.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.ApplicationProperties;
import obvatia.authentication.Authenticator;
import obvatia.authentication.EncryptionService;
import obvatia.authentication.HttpsService;
import obvatia.http.CommunicationService;
import obvatia.util.AuthenticationService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import appserver.ApplicationServerStub;

/**
 * HTTPS towards the application server (its certificate in absrest_certificates) and towards the
 * clients (WebServerCustomizer, HttpsService).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = "abs.url.protocol=HTTPS")
class HttpsTest {

    /**
     * One password serves as both the store password and the key password, as the stub's
     * KeyManagerFactory init needs.
     */
    private static final String SECRET = "store-secret";

    @DynamicPropertySource
    static void httpsApplicationServer(DynamicPropertyRegistry registry) throws Exception {
        Path keyStore = Path.of("appserver.p12");
        // keytool -genkeypair fails when the alias already exists in the store, so a keystore left
        // by an earlier run is removed first.
        Files.deleteIfExists(keyStore);
        Files.createDirectories(Path.of("absrest_certificates"));
        // Makes a self-signed RSA pair for localhost. The SAN entry is what host name checks match
        // when connecting to localhost.
        keytool("-genkeypair", "-alias", "appserver", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", SECRET);
        // -rfc writes the certificate as PEM text.
        keytool("-exportcert", "-rfc", "-alias", "appserver", "-keystore", keyStore.toString(), "-storepass", SECRET,
                "-file", "absrest_certificates/appserver.crt");
        ApplicationServerStub stub = ApplicationServerStub.start(0, Path.of("stubs/appserver-data.json"), keyStore, SECRET);
        registry.add("abs.appserver.rest.port", stub::port);
        registry.add("abs.ws.port", stub::port);
    }

    /**
     * Runs the keytool of the running JDK and fails the test unless it exits with 0. inheritIO
     * shows its output in the test log.
     */
    private static void keytool(String... arguments) throws Exception {
        ProcessBuilder keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        keytool.command().addAll(List.of(arguments));
        assertEquals(0, keytool.inheritIO().start().waitFor());
    }

    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private CommunicationService communicationService;
    @Autowired
    private Authenticator authenticator;
    @Autowired
    private EncryptionService encryptionService;

    /**
     * The stub's certificate is self-signed, so the test expects both the Basic-auth check and the
     * login to pass only once the certificates on disk are loaded.
     */
    @Test
    void callsTrustTheApplicationServerCertificatesLoadedFromDisk() {
        authenticationService.loadCertificatesFromDisk();
        communicationService.loadCertificatesFromDisk();
        authenticationService.setUser("lps");
        authenticationService.setPass("lps-secret");
        assertTrue(authenticationService.testConnectionAndCredentials());
        assertTrue(authenticator.testConnectionAndDetails("lps", "lps-secret"));
    }

    @Test
    void aPlainKeyStorePasswordIsEncryptedOnce() throws Exception {
        Path settings = Path.of("config/application.properties");
        new HttpsService(SECRET, encryptionService);
        // Captures the text between ENC( and ) on the keystore password line.
        String encrypted = Files.readString(settings).replaceFirst("(?s).*\nserver\\.ssl\\.key-store-password=ENC\\(([^\n]*)\\)\n.*", "$1");
        assertEquals(SECRET, encryptionService.decrypt(encrypted));

        String once = Files.readString(settings);
        // Encrypting again would draw a new IV and change the text, so an unchanged file shows
        // that an ENC(...) value is left as it is.
        new HttpsService("ENC(" + encrypted + ")", encryptionService);
        assertEquals(once, Files.readString(settings));
    }

    @Test
    void theCustomizerServesHttpsWithTheDecryptedPassword() throws Exception {
        // Built by hand rather than injected, so only these fields are set.
        ApplicationProperties property = new ApplicationProperties();
        property.serverUsesSSL = true;
        property.serverSSLPort = 8443;
        property.serverKeystoreFile = "keystore.p12";
        // The encrypted text differs on each run, so the test compares the password after
        // decryption.
        property.serverKeystorePassword = "ENC(" + encryptionService.encrypt(SECRET) + ")";
        property.serverKeystoreType = "PKCS12";
        TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory();
        new WebServerCustomizer(property, encryptionService).customize(factory);

        assertEquals(8443, factory.getPort());
        assertEquals(SECRET, factory.getSsl().getKeyStorePassword());
        // The test expects the keystore file name to be resolved under config/.
        assertEquals("config/keystore.p12", factory.getSsl().getKeyStore());
    }
}
