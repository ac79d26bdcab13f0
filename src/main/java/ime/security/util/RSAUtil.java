package ime.security.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 密码编码。Keys come as Base64 text: the public key as X.509 SubjectPublicKeyInfo, the
 * private key as PKCS#8 (line breaks are ignored). Results are upper-case hex strings.
 * 
 * Stored passwords are checked by encoding the typed password again and comparing, so both
 * operations must give the same output for the same input:
 * encrypt uses raw RSA with the public key (RSA/ECB/NoPadding), since PKCS#1 v1.5 and OAEP
 * encryption add random padding; the text must be shorter than the modulus. Only the private
 * key holder can reverse it. sign is SHA1withRSA (PKCS#1 v1.5 signature, deterministic) with the
 * private key.
 */
public class RSAUtil {
	private RSAPublicKey publicKey;
	private RSAPrivateKey privateKey;

	public RSAUtil(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public static RSAPublicKey getPublicKey(String key) throws Exception {
		byte[] b = Base64.getMimeDecoder().decode(key);
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(b));
	}

	public static RSAPrivateKey getPrivateKey(String key) throws Exception {
		byte[] b = Base64.getMimeDecoder().decode(key);
		return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(b));
	}

	public String encrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return DESUtil.byte2hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return DESUtil.byte2hex(signature.sign());
	}
}
