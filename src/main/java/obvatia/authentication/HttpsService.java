/*
 * On construction, checks whether the SSL keystore password property holds plain text and, if so,
 * encrypts it with EncryptionService and rewrites that line of the application properties file as
 * ENC(ciphertext). A value already starting with ENC( or an absent property leaves the file
 * untouched. Encryption failures are only logged, so startup continues with the file unchanged.
 */
package obvatia.authentication;

import obvatia.constants.Constants;
import obvatia.util.Utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HttpsService {
	private static final Logger logger = LogManager.getLogger();

	public HttpsService(@Value("${server.ssl.key-store-password:#{null}}") String sslKeyStorePass,
						EncryptionService encryptionService) {
		// The #{null} default makes the value null when the property is missing, and the ENC(
		// check keeps an already encrypted value from being encrypted twice.
		if (sslKeyStorePass != null && !sslKeyStorePass.startsWith("ENC(")) {
			try {
				String encryptedSslKeyStorePass = encryptionService.encrypt(sslKeyStorePass);
				Map<String, String> changes = new HashMap<>();
				// The key is the assignment prefix alone, paired with the complete new assignment
				// that wraps the ciphertext in ENC(...).
				changes.put("server.ssl.key-store-password=",
						"server.ssl.key-store-password=ENC(" + encryptedSslKeyStorePass + ")");

				Utils.replaceTextInFile(changes, Constants.APPLICATION_PROPERTIES_FILEPATH);
				logger.warn("Property {} successfully encrypted!", "server.ssl.key-store-password");
			} catch (InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
				logger.error("Failed to encrypt property {}!", "server.ssl.key-store-password", e);
			}
		}
	}
}
