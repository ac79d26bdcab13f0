package ime.security.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加解密 (DES/ECB/PKCS5Padding, so the same text and key always give the same cipher text).
 * The key is the first 8 UTF-8 bytes of the key string, padded with zero bytes when shorter.
 * Cipher text is an upper-case hex string; text is UTF-8.
 */
public class DESUtil {
	private SecretKeySpec key;

	public DESUtil(String key) {
		this.key = new SecretKeySpec(keyBytes(key, 8), "DES");
	}

	public String encrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return byte2hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(hex2byte(data)), StandardCharsets.UTF_8);
	}

	/**
	 * The key string's UTF-8 bytes, cut or zero-padded to length bytes.
	 */
	static byte[] keyBytes(String key, int length) {
		byte[] b = key.getBytes(StandardCharsets.UTF_8);
		byte[] rt = new byte[length];
		System.arraycopy(b, 0, rt, 0, Math.min(b.length, length));
		return rt;
	}

	static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(Integer.toHexString((b[i] & 0xFF) + 0x100).substring(1).toUpperCase());
		return sb.toString();
	}

	static byte[] hex2byte(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
