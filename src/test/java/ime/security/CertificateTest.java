/*
 * Writes a self-signed root CA into a PKCS#12 file in a temporary directory. It then issues a user
 * certificate signed by that root, written as both a .cer and a .pfx. Everything is read back
 * through java.security to check signatures, subject and issuer names, serial, key pair and that
 * the user certificate is not a CA. A last call with an invalid IP argument must be refused with
 * its message.
 */
package ime.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.security.cert.GenX509Cert;
import ime.security.cert.KeyPairWrapper;
import ime.security.cert.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * J12：根证书（PFX）与由它签发的用户证书（.cer 与 .pfx）写在临时目录下，再用 java.security 读回检验。
 */
public class CertificateTest {

	@Test
	public void rootCaSignsUserCertificate() throws Exception {
		File dir = Files.createTempDirectory("ime-cert").toFile();
		UserInfo ca = info("IME Root CA", "IME");
		UserInfo user = info("张三", "销售部");
		GenX509Cert gen = new GenX509Cert();
		String caFile = new File(dir, "root.pfx").getPath();
		// The alias root and password capw are used again when signing the user certificate.
		gen.createRootCA("root", "capw", ca, caFile, 10);

		KeyStore caStore = load(caFile, "capw");
		X509Certificate caCert = (X509Certificate) caStore.getCertificate("root");
		// Self-signed: subject equals issuer, and verify throws unless the certificate's own key
		// checks its signature.
		assertEquals(caCert.getSubjectX500Principal(), caCert.getIssuerX500Principal());
		caCert.verify(caCert.getPublicKey());

		KeyPairWrapper pair = new KeyPairWrapper();
		pair.genKey();
		String userFile = new File(dir, "user.pfx").getPath();
		// Reads the CA from caFile by alias and password and signs the generated public key;
		// user.cer is written beside userFile, where the next step reads it.
		gen.createCert("root", "capw", caFile, userFile, pair, "user", ca, user, "userpw", 2, "192.168.1.10");

		X509Certificate cer;
		try (InputStream in = new FileInputStream(new File(dir, "user.cer"))) {
			cer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		// verify throws unless the CA's public key checks the user certificate's signature.
		cer.verify(caCert.getPublicKey());
		assertEquals(caCert.getSubjectX500Principal(), cer.getIssuerX500Principal());
		// getName returns the RFC 2253 form, so the components appear as C, O, OU, CN in this
		// order.
		assertEquals("C=CN,O=IME,OU=销售部,CN=张三", cer.getSubjectX500Principal().getName());
		assertTrue(cer.getSerialNumber().toString().startsWith("3232235786"));
		assertEquals(pair.getPublic(), cer.getPublicKey());
		// getBasicConstraints returns -1 for a certificate that is not a CA.
		assertEquals("the user certificate is no CA", -1, cer.getBasicConstraints());

		KeyStore userStore = load(userFile, "userpw");
		// The .pfx holds the same certificate and private key under alias user, protected by
		// userpw.
		assertEquals(cer, userStore.getCertificate("user"));
		assertEquals(pair.getPrivate(), userStore.getKey("user", "userpw".toCharArray()));

		try {
			// An octet of 256 is out of the 0 to 255 range, so the address must be refused.
			gen.createCert("root", "capw", caFile, userFile, pair, "user", ca, user, "userpw", 2, "192.168.1.256");
			fail("bad IP");
		} catch (Exception e) {
			assertEquals("IP地址不合法", e.getMessage());
		}
	}

	/**
	 * Organization and country are fixed, so only the name and the unit differ between the CA and
	 * the user.
	 */
	private static UserInfo info(String name, String unit) {
		UserInfo u = new UserInfo();
		u.name = name;
		u.organizationUnit = unit;
		u.organization = "IME";
		u.country = "CN";
		return u;
	}

	private static KeyStore load(String file, String password) throws Exception {
		// PKCS#12 is the format both the root and the user .pfx files are written in.
		KeyStore ks = KeyStore.getInstance("pkcs12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}
}
