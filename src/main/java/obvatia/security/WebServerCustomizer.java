/*
 * Configures the embedded web server for HTTPS when ApplicationProperties enables SSL, setting the
 * SSL port and an Ssl object built from the keystore settings. The keystore password may be stored
 * in the ENC(...) form that HttpsService writes, in which case it is decrypted through
 * EncryptionService before use, otherwise it is passed through as is.
 */
package obvatia.security;

import obvatia.ApplicationProperties;
import obvatia.authentication.EncryptionService;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class WebServerCustomizer
		implements WebServerFactoryCustomizer<ConfigurableWebServerFactory> {
	private static final Logger logger = LogManager.getLogger();

	private final ApplicationProperties property;
	private final EncryptionService encryptionService;

	public WebServerCustomizer(ApplicationProperties property, EncryptionService encryptionService) {
		this.property = property;
		this.encryptionService = encryptionService;
	}

	@Override
	public void customize(ConfigurableWebServerFactory factory) {
		// Without SSL the factory keeps its default port and has no Ssl set.
		if (property.serverUsesSSL) {
			factory.setPort(property.serverSSLPort);
			factory.setSsl(createCustomSSL());
		}
	}

	private Ssl createCustomSSL() {
		Ssl ssl                  = new Ssl();
		// The keystore file is resolved under a "config" directory, so "server.p12" becomes
		// "config/server.p12" on Unix-like systems.
		String keystoreLocation = "config" + File.separatorChar + property.serverKeystoreFile;
		ssl.setKeyStore(keystoreLocation);

		// serverKeystorePassword must be non-null here, since startsWith is called on it directly.
		if (property.serverKeystorePassword.startsWith("ENC(")) {
			// For "ENC(abc)" of length 8, substring(4, 7) yields "abc", the ciphertext handed to
			// decrypt.
			try {
				// strip the surrounding "ENC(" and ")" before decrypting
				ssl.setKeyStorePassword(encryptionService.decrypt(property.serverKeystorePassword.substring(4, property.serverKeystorePassword.length() - 1)));
			} catch (InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
				// On failure no password is set, and the Ssl object is still returned with the
				// remaining settings.
				logger.error("Failed to decrypt ssl keystore password {}", property.serverKeystorePassword, e);
			}
		} else {
			ssl.setKeyStorePassword(property.serverKeystorePassword);
		}
		ssl.setKeyStoreType(property.serverKeystoreType);

		// A null or empty alias leaves the key alias unset rather than passing an empty name.
		if (property.serverKeystoreAlias != null && !property.serverKeystoreAlias.isEmpty()) {
			ssl.setKeyAlias(property.serverKeystoreAlias);
		}

		return ssl;
	}
}
