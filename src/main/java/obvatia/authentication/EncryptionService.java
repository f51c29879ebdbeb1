/*
 * The constructor makes or reads the key once, and encrypt and decrypt then share it, each
 * building a new Cipher through cipher with its own IV. encrypt draws a random IV and puts it in
 * front of the cipher text. decrypt splits the decoded bytes at the same IV length, so both depend
 * on IV_LENGTH staying unchanged.
 */
package obvatia.authentication;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * Encrypts the passwords kept in config/application.properties with AES-GCM. The key is made once,
 * at random, into config/encryption.key: an encrypted password can be read back only with that file.
 * The text is Base64 of the 12 byte IV followed by the cipher text.
 */
@Service
public class EncryptionService {

    /**
     * The path is relative to the working directory. Files.writeString does not create the config
     * folder, so the folder must exist when the key is first made.
     */
    private static final Path KEY_FILE = Path.of("config", "encryption.key");
    private static final int IV_LENGTH = 12;
    /**
     * Each cipher text ends with a 16 byte tag. For example, the 10 byte "lps-secret" becomes 12 +
     * 10 + 16 = 38 bytes, which is 52 Base64 characters.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    private final SecretKey key;

    public EncryptionService() throws IOException {
        if (Files.notExists(KEY_FILE)) {
            // 32 bytes give an AES-256 key.
            byte[] newKey = new byte[32];
            random.nextBytes(newKey);
            Files.writeString(KEY_FILE, Base64.getEncoder().encodeToString(newKey));
        }
        // trim drops a line break left by editing the file. A key that decodes to other than 16,
        // 24 or 32 bytes fails only later, in cipher's init, with InvalidKeyException.
        key = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(KEY_FILE).trim()), "AES");
    }

    public String encrypt(String plainText)
            throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        byte[] iv = new byte[IV_LENGTH];
        // GCM needs a new IV for every encryption under one key, because a repeated IV exposes the
        // plain texts.
        random.nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
    }

    public String decrypt(String encryptedText)
            throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        // Text that is not valid Base64 throws IllegalArgumentException here.
        byte[] data = Base64.getDecoder().decode(encryptedText);
        // Shorter data cannot hold an IV. Data with an IV that fails GCM's check (a changed text,
        // a wrong key, or fewer than 16 bytes after the IV) throws AEADBadTagException, a
        // BadPaddingException, in doFinal.
        if (data.length < IV_LENGTH) {
            throw new IllegalBlockSizeException("Not an encrypted text: '" + encryptedText + "'");
        }
        byte[] plainText = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plainText, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            // A new Cipher is made per call, since a Cipher keeps state and is not safe to share
            // between threads.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return cipher;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            // These two are rethrown as they are because encrypt and decrypt declare them.
            throw e;
        } catch (GeneralSecurityException e) {
            // Every Java runtime has AES/GCM/NoPadding.
            throw new IllegalStateException(e);
        }
    }
}
