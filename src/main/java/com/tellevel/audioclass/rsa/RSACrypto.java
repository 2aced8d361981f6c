package com.tellevel.audioclass.rsa;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACrypto {

	public static final String CIPHER = "RSA/ECB/PKCS1Padding";

	/**
	 * Opens data encrypted with the public half of key, a Base64 PKCS#8 private key.
	 */
	public static String decrypt(byte[] data, String key) throws Exception {
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return new String(cipher.doFinal(data), "UTF-8");
	}
}
