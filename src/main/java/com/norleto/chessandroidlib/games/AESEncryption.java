/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key derived by
 * password-based derivation from a fixed passphrase and salt. encrypt draws a fresh 16-byte IV on
 * each call and returns the Base64 of the IV followed by the Base64 of the ciphertext. decrypt
 * cuts the text at the IV's encoded length and reverses those steps. Both share one Cipher, which
 * each call re-initializes, and failures inside them are caught and give null.
 */
package com.norleto.chessandroidlib.games;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
	private final static String Salt = "SALT_PLACEHOLDER";
	private final static String SecretKey = "SECRET_KEY_PLACEHOLDER";
	private final static String SECRET_KEY_ALGORITHM = "PBCQohuQJA076Ddo992UnhNDE-GGL-SY";
	private final static String KEY_ALGORITHM = "AES";
	private final static int PBE_ITERATION_COUNT = 100;

	private final static int PBE_KEY_LENGTH = 256;
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String RANDOM_ALGORITHM = "SHA1PRNG";
	private static final int IV_LENGTH = 16;
	private Cipher cipher;
	private byte[] iv;
	private Random randomInt;

	public AESEncryption(){
		try {
			cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			cipher = null;
		}
		iv = generateIV();
		randomInt = new Random();
		getSecretKey("Hello how r you?");
	}
	public SecretKey getSecretKey(String key) {
	  try {
	        PBEKeySpec pbeKeySpec;
	        SecretKeyFactory keyFac;

	        // Salt
	        byte[] salt = Salt.getBytes("UTF-8");

	        // The passphrase characters, the salt bytes, 100 iterations and a 256-bit (32-byte)
	        // key length go into the spec.
	        pbeKeySpec = new PBEKeySpec(key.toCharArray(), salt, PBE_ITERATION_COUNT, PBE_KEY_LENGTH);
	        keyFac = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
	        SecretKey tempKey = keyFac.generateSecret(pbeKeySpec);
	        byte[] keyBytes = tempKey.getEncoded();
	        // The derived bytes are rewrapped as a plain AES key so that the AES cipher accepts
	        // them.
	        SecretKey pbeKey = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
	        return  pbeKey;
		} catch(Exception e){

		}
	    // Any failure during derivation ends here with null, which then makes cipher.init throw
	    // inside the caller's try.
	    return null;
	}

	public String encrypt(String text) {
		String encodedBase64 = null;
		// Null and empty input both give null, so an empty string does not round-trip.
		if (text != null && text.length() != 0){
			byte[] cipherText;
			byte[] iv;
			try {
				// A new IV on each call means the same text encrypts to different output. This
				// local iv shadows the field.
				iv = generateIV();
				IvParameterSpec ivspec = new IvParameterSpec(iv);
				cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(SecretKey),ivspec);
				cipherText = cipher.doFinal(text.getBytes("UTF-8"));
			} catch (Exception e) {
				return encodedBase64;
			}
			// Base64.DEFAULT ends each encoding with a line break. Decrypt relies on this when it
			// cuts off the IV part.
			String fullString = Base64.encodeToString(iv, Base64.DEFAULT)+
					Base64.encodeToString(cipherText, Base64.DEFAULT);
			return fullString;
		}else {
			return encodedBase64;
		}
	}

	public String decrypt(String text) {
		byte[] dectyptedText_bytes = null;
		if(text == null) return null;

		if(text.length() == 0) return null;

		try {
            // The IV's Base64 text, line break included, as encrypt writes it.
            int ivEnd = Base64.encodeToString(new byte[IV_LENGTH], Base64.DEFAULT).length();
            // 16 bytes encode to 24 Base64 characters plus the newline, so ivEnd is 25. Shorter
            // text throws here and gives null.
            String ivPart = text.substring(0, ivEnd);
            String textPart = text.substring(ivEnd);
            byte[] iv = Base64.decode(ivPart, Base64.DEFAULT);
            IvParameterSpec ivspec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(SecretKey),ivspec);
            byte[] text_bytes = Base64.decode(textPart, Base64.DEFAULT);
            // A wrong key, altered text or bad padding makes doFinal throw, and decrypt returns
            // null.
            dectyptedText_bytes = cipher.doFinal(text_bytes);
        } catch(Exception e){
            return null;
        }

		try {
			String dectyptedText = new String(dectyptedText_bytes, "UTF-8");
			return dectyptedText;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * If the SHA1PRNG provider is unavailable, this returns null. The IvParameterSpec constructor
	 * then throws, so encrypt returns null.
	 */
	private byte[] generateIV() {
		try {
			SecureRandom ranndom = SecureRandom.getInstance(RANDOM_ALGORITHM);

			byte[] bytes = new byte[IV_LENGTH];
			ranndom.nextBytes(bytes);

			return bytes;
		}catch (Exception e){
			return null;
		}

	}
}
