/*
 * Holds an RSA key pair, either generated by genKey or supplied through load, and hands out its
 * halves for signing. In both getters a generated pair takes precedence over loaded keys, even if
 * load is called after genKey.
 */
package ime.security.cert;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

public class KeyPairWrapper {
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private KeyPair pair;

	public void load(PublicKey publicKey, PrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public  KeyPair genKey() throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048, new SecureRandom());
		pair = keyGen.generateKeyPair();
		return pair;
	}

	public PrivateKey getPrivate() {
		if (pair != null)
			return pair.getPrivate();
		else
			return this.privateKey;
	}

	public PublicKey getPublic() {
		if (pair != null)
			return pair.getPublic();
		return this.publicKey;
	}
}
