package lib;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts credentials for the backend: AES/CBC/PKCS5Padding with the key and iv the backend
 * shares. Callers send the bytes as hex (Utils.bArrayToString).
 */
public class MCrypt {

	private static final String IV = "IV_PLACEHOLDER00";
	private static final String SECRET_KEY = "KEY_PLACEHOLDER0";

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher.doFinal(text.getBytes("UTF-8"));
	}
}
