package ime.security.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加解密 (DESede/ECB/PKCS5Padding, deterministic). The key is the first 24 UTF-8 bytes of
 * the key string, padded with zero bytes when shorter. Cipher text is an upper-case hex string;
 * text is UTF-8.
 */
public class TripleDES {

	public static String encrypt(String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DESUtil.keyBytes(key, 24), "DESede"));
		return DESUtil.byte2hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DESUtil.keyBytes(key, 24), "DESede"));
		return new String(cipher.doFinal(DESUtil.hex2byte(data)), StandardCharsets.UTF_8);
	}
}
