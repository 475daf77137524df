/*
 * Encrypts a string with RSA under PKCS#1 v1.5 padding and returns the result as Base64 text. Any
 * failure is wrapped in a WChatException with code 604.
 */
package com.valtaren.wchat.util;

import com.valtaren.customer.utils.ConfigProperties;
import com.valtaren.wchat.message.WChatException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts credentials with the gateway's RSA public key (valtaren.gw.rsa.public, Base64 X.509).
 */
public class RsaTool {

	public static String encryptPassword(String text) throws WChatException {
		try {
			// The key is read and parsed anew on every call, so a changed property takes effect on
			// the next call.
			byte[] key = Base64.getDecoder().decode(ConfigProperties.getProperty("valtaren.gw.rsa.public").trim());
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// PKCS#1 padding limits the input to the key size minus 11 bytes, e.g. at most 245
			// UTF-8 bytes with a 2048-bit key; longer text fails here.
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new WChatException("rsa encrypt failed: " + e.getMessage(), e, 604);
		}
	}
}
