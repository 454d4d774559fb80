/*
 * Turns configuration values that were encrypted with openssl and a master secret back into plain
 * text, and leaves every other value alone. The singleton holds no state: each call reads the
 * secret file named by a system property, so a change to the file or the property takes effect on
 * the next call.
 */
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values encrypted with the master secret, in the form that
 * {@code openssl enc -aes-256-cbc -pbkdf2 -a -A} prints.
 */
@SuppressWarnings("nls")
public final class MasterSecretManager {

	/**
	 * The system property that gives the path of the master secret file.
	 */
	public static final String MASTER_SECRET_FILE_PROPERTY = "com.tibco.ep.security.masterSecretFile";

	/**
	 * The base64 of openssl's "Salted__" header.
	 */
	private static final String ENCRYPTED_PREFIX = "U2FsdGVkX1";

	private static final MasterSecretManager INSTANCE = new MasterSecretManager();

	private MasterSecretManager() {
	}

	/**
	 * @return the master secret manager
	 */
	public static MasterSecretManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @param value a value, encrypted or not
	 * @return the value, decrypted where it is encrypted
	 * @throws SecurityRuntimeException when an encrypted value can't be decrypted
	 */
	public String decryptIfNeeded(String value) {
		// Only values that start with the base64 of the Salted__ header are decrypted; null and
		// plain values come back unchanged.
		if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
			return value;
		}
		try {
			String secretFile = System.getProperty(MASTER_SECRET_FILE_PROPERTY, "");
			// Trimmed so that a trailing newline in the file is not part of the secret.
			String secret = new String(Files.readAllBytes(Paths.get(secretFile)), StandardCharsets.UTF_8).trim();
			// In the decoded bytes, 0 to 7 are the header, 8 to 15 the salt and 16 onward the
			// ciphertext; a 44-character value decodes to 32 bytes, which leaves one 16-byte AES
			// block.
			byte[] data = Base64.getDecoder().decode(value);
			// key and IV as openssl -pbkdf2 derives them from the salt after "Salted__"
			PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), Arrays.copyOfRange(data, 8, 16), 10000, 384);
			// 384 bits give 48 bytes: the first 32 are the AES-256 key and the next 16 are the CBC
			// IV.
			byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			// Bad base64, an unreadable file or a secret whose decryption fails the padding check
			// all end here, and the message names the property.
			throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.MASTER_SECRET_DECRYPT_ERROR,
					MASTER_SECRET_FILE_PROPERTY, e), e);
		}
	}
}
