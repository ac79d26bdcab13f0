/*
 * Builds RSA X.509 certificates with Bouncy Castle and writes them as PKCS#12 (PFX) and DER (.cer)
 * files. createRootCA makes a fresh 2048-bit key pair and a self-signed version 1 certificate,
 * then stores both in a PFX. The String-based createCert loads a CA certificate and key from a
 * PFX, checks and converts the server address, and passes them to the certificate-based
 * createCert. That method signs a version 3 end-entity certificate, writes both files, and then
 * verifies the certificate with the CA public key. Both generators are static fields, so every
 * instance and caller uses the same objects.
 */
package ime.security.cert;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public class GenX509Cert {
	/**
	 * Used for both root and issued certificates, and it matches the RSA keys generated here.
	 */
	private static final String SIGN_METHOD = "SHA256WithRSA";

	/**
	 * Only createRootCA passes this provider, and only to KeyPairGenerator; the certificate
	 * generators get no provider here.
	 */
	private static Provider provider = new BouncyCastleProvider();

	/**
	 * This generator is not reset between calls, so each createRootCA call relies on overwriting
	 * every field it sets.
	 */
	static X509V1CertificateGenerator v1CertGen = new X509V1CertificateGenerator();
	/**
	 * Shared by all instances; createCert resets it first so extensions from an earlier
	 * certificate are not carried over.
	 */
	static X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
	
	/**
	 * Holds no per-instance state; all generator state lives in the static fields.
	 */
	public GenX509Cert() throws NoSuchAlgorithmException,
			NoSuchProviderException {
	}

	/**
	 * 创建证书
	 * 
	 * @param caCert
	 *            用来充当CA根证书nodeCert
	 * @param caPriKey
	 *            caPriKey用来充当CA根证书nodePriKey
	 * @param nodePair
	 *            签发后的证书的密钥对
	 * @param certAlias
	 *            签发后的证书别名
	 * @param certFile
	 *            签发后的证书文件（PFX格式）
	 * @param certInfo
	 *            签发者信息
	 * @param nodeInfo
	 *            签发后的证书的拥有者信息
	 * @param nodePsw
	 *            签发后的证书文件（PFX格式）的密码
	 * @param year
	 *            证书有效期：单位为年
	 * @param server
	 *            服务器ip
	 * @throws Exception
	 */
	public void createCert(X509Certificate caCert, PrivateKey caPriKey,
			KeyPairWrapper nodePair, String certAlias, String certFile,
			UserInfo certInfo, UserInfo nodeInfo, String nodePsw, long year,
			String server) throws Exception {
		// Issuer DN from certInfo: CN is always written, and each later part is added with a
		// leading comma only if it is non-null and non-empty. For example, with only organization
		// set, the DN holds CN and then O.
		StringBuilder certSubject = new StringBuilder();
		certSubject.append(X509Name.CN).append("=").append(certInfo.name);
		if (certInfo.organizationUnit != null
				&& certInfo.organizationUnit.length() > 0)
			certSubject.append(",").append(X509Name.OU).append("=").append(
					certInfo.organizationUnit);
		if (certInfo.organization != null && certInfo.organization.length() > 0)
			certSubject.append(",").append(X509Name.O).append("=").append(
					certInfo.organization);
		if (certInfo.locality != null && certInfo.locality.length() > 0)
			certSubject.append(",").append(X509Name.L).append("=").append(
					certInfo.locality);
		if (certInfo.state != null && certInfo.state.length() > 0)
			certSubject.append(",").append(X509Name.ST).append("=").append(
					certInfo.state);
		if (certInfo.country != null && certInfo.country.length() > 0)
			certSubject.append(",").append(X509Name.C).append("=").append(
					certInfo.country);

		String certIssuer = certSubject.toString();

		// Clears the builder so the subject DN starts empty instead of extending the issuer text.
		certSubject.setLength(0);

		certSubject.append(X509Name.CN).append("=").append(nodeInfo.name);
		if (nodeInfo.organizationUnit != null
				&& nodeInfo.organizationUnit.length() > 0)
			certSubject.append(",").append(X509Name.OU).append("=").append(
					nodeInfo.organizationUnit);
		if (nodeInfo.organization != null && nodeInfo.organization.length() > 0)
			certSubject.append(",").append(X509Name.O).append("=").append(
					nodeInfo.organization);
		if (nodeInfo.locality != null && nodeInfo.locality.length() > 0)
			certSubject.append(",").append(X509Name.L).append("=").append(
					nodeInfo.locality);
		if (nodeInfo.state != null && nodeInfo.state.length() > 0)
			certSubject.append(",").append(X509Name.ST).append("=").append(
					nodeInfo.state);
		if (nodeInfo.country != null && nodeInfo.country.length() > 0)
			certSubject.append(",").append(X509Name.C).append("=").append(
					nodeInfo.country);

		String subject = certSubject.toString();
		Date certBeginTime = new java.util.Date();
		Date certEndTime = new java.util.Date();
		// One year counts as 365 days in milliseconds, so leap days are ignored; year 2 gives 2 ×
		// 31,536,000,000 = 63,072,000,000 ms after now. The 365L literal keeps the product in
		// long.
		certEndTime.setTime(certBeginTime.getTime() + 365L * 24 * 60 * 60 * 1000
				* year);

		v3CertGen.reset();
		// Serial is the server string followed by the current millis, parsed as a decimal number,
		// so server must contain only digits. For example, "101" with a clock of 5000 gives
		// 1015000. The same server in the same millisecond gives the same serial.
		v3CertGen.setSerialNumber(new BigInteger(server
				+ System.currentTimeMillis()));
		v3CertGen.setIssuerDN(new X509Principal(certIssuer));
		v3CertGen.setNotBefore(certBeginTime);
		v3CertGen.setNotAfter(certEndTime);
		v3CertGen.setSubjectDN(new X509Principal(subject));
		// This resolves through KeyPairWrapper, which prefers a generated pair over loaded keys.
		v3CertGen.setPublicKey(nodePair.getPublic());
		v3CertGen.setSignatureAlgorithm(SIGN_METHOD);

		// Links this certificate to the issuing key through an identifier derived from caCert.
		v3CertGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
				new AuthorityKeyIdentifierStructure(caCert));
		// Critical BasicConstraints(false) marks the issued certificate as an end entity, not a CA.
		v3CertGen.addExtension(X509Extensions.BasicConstraints, true,
				new BasicConstraints(false));
		v3CertGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
				new SubjectKeyIdentifierStructure(nodePair.getPublic()));

		// Usage bits are ORed into one mask; the extension is critical, so verifiers must enforce
		// it.
		int key = KeyUsage.digitalSignature 	//有效的数字签名
					| KeyUsage.dataEncipherment;	//数据加密
		v3CertGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(key));

		// Signed with the CA private key using SIGN_METHOD, so caPriKey must be an RSA key.
		X509Certificate iMECert = v3CertGen.generate(caPriKey);

		// The .cer goes beside certFile with its extension swapped, for example "node.pfx" gives
		// "node.cer". If certFile already ends in .cer, the PFX written next lands on the same
		// path.
		this.saveCer(iMECert, certFile);
		// The chain holds only the new certificate; the CA certificate is not included in the PFX.
		Certificate[] chain = { iMECert };

		// Verification runs after both files are written, so a failed check throws but leaves the
		// files in place.
		this.savePfx(certAlias, nodePair.getPrivate(), nodePsw, chain, certFile);

		// 同时证书生成后，用根证书的公钥对其进行验证
		iMECert.verify(caCert.getPublicKey());
	}

	/**
	 * 保存证书
	 */
	private void saveCer(X509Certificate rootCert, String targetFilename)
			throws Exception {
		// Everything from the last dot onward is dropped; a name without a dot just gets ".cer"
		// appended, for example "node" gives "node.cer".
		int i = targetFilename.lastIndexOf(".");
		if (i != -1) {
			targetFilename = targetFilename.substring(0, i);
		}
		targetFilename += ".cer";
		FileOutputStream fos = new FileOutputStream(targetFilename);
		// getEncoded gives the DER form of the certificate.
		fos.write(rootCert.getEncoded());
		fos.flush();
		fos.close();
	}

	/**
	 * 将私钥、公钥、公钥证书链存为一个 - SHA1 Stanard PFX 包
	 */
	public void savePfx(String alias, PrivateKey prikey, String storepass,
			Certificate[] chain, String targetFilename) throws Exception {
		FileOutputStream fos = null;
		try {
			KeyStore ks = KeyStore.getInstance("pkcs12");
			// A null stream creates an empty PKCS#12 store. The same password protects the store
			// and the key entry.
			ks.load(null, storepass.toCharArray());
			ks.setKeyEntry(alias, prikey, storepass.toCharArray(), chain);
			// The file is opened only after the entry is set, so a failing setKeyEntry creates no
			// file; finally closes the stream even if store fails.
			fos = new FileOutputStream(targetFilename);
			ks.store(fos, storepass.toCharArray());
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * 创建自签名的根证书
	 * 
	 * @param alias
	 * @param password
	 * @param certInfo
	 * @param targetFilename
	 * @param year
	 * @throws Exception
	 */
	public void createRootCA(String alias, String password, UserInfo certInfo,
			String targetFilename , long year) throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", provider);
		// 2048-bit RSA keys from the Bouncy Castle provider, seeded by a new SecureRandom.
		keyGen.initialize(2048, new SecureRandom());
		KeyPair keyPair = keyGen.genKeyPair();
		StringBuilder tmp = new StringBuilder();
		tmp.append(X509Name.CN).append("=").append(certInfo.name);
		if (certInfo.organizationUnit != null
				&& certInfo.organizationUnit.length() > 0)
			tmp.append(",").append(X509Name.OU).append("=").append(
					certInfo.organizationUnit);
		if (certInfo.organization != null && certInfo.organization.length() > 0)
			tmp.append(",").append(X509Name.O).append("=").append(
					certInfo.organization);
		if (certInfo.locality != null && certInfo.locality.length() > 0)
			tmp.append(",").append(X509Name.L).append("=").append(
					certInfo.locality);
		if (certInfo.state != null && certInfo.state.length() > 0)
			tmp.append(",").append(X509Name.ST).append("=").append(
					certInfo.state);
		if (certInfo.country != null && certInfo.country.length() > 0)
			tmp.append(",").append(X509Name.C).append("=").append(
					certInfo.country);
		String info = tmp.toString();
		// Every root gets serial 1, whatever the alias or file.
		v1CertGen.setSerialNumber(BigInteger.valueOf(1));
		v1CertGen.setIssuerDN(new X509Principal(info));
		v1CertGen.setNotBefore(new Date());
		v1CertGen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24
				* 60 * 60 * 1000 * year));
		// Issuer and subject are the same DN, as a self-signed certificate requires.
		v1CertGen.setSubjectDN(new X509Principal(info));
		v1CertGen.setPublicKey(keyPair.getPublic());
		v1CertGen.setSignatureAlgorithm(SIGN_METHOD);

		// Signed with its own private key, so the matching public key verifies it below.
		X509Certificate nodeRoot = v1CertGen.generate(keyPair.getPrivate());
		// Both checks throw before anything is saved, so a bad certificate never reaches the file.
		nodeRoot.checkValidity(new Date());
		nodeRoot.verify(keyPair.getPublic());
		X509Certificate[] chain = { nodeRoot };
		// Only the PFX is written for a root; no .cer file is produced here.
		this.savePfx(alias, keyPair.getPrivate(), password, chain,
				targetFilename);
	}

	/**
	 * 创建证书
	 * 
	 * @param caAlias
	 *            根证书别名
	 * @param caPassword
	 *            根证书密码
	 * @param caFile
	 *            根证书文件
	 * @param toFile
	 *            签发后的证书文件（PFX格式）
	 * @param nodePair
	 *            签发后的证书的密钥对
	 * @param toAlias
	 *            签发后的证书别名
	 * @param certInfo
	 *            签发者信息
	 * @param nodeInfo
	 *            签发后的证书的拥有者信息
	 * @param nodePsw
	 *            签发后的证书文件（PFX格式）的密码
	 * @param year
	 *            证书有效期：单位为年
	 * @param server
	 *            服务器ip
	 * @throws Exception
	 */
	public void createCert(String caAlias, String caPassword, String caFile,
			String toFile, 	KeyPairWrapper nodePair, String toAlias,
			UserInfo certInfo, UserInfo nodeInfo, String nodePsw, long year,
			String server) throws Exception {
		FileInputStream ifis = null;
		try {
			// The address must pass Util.ipCheck. Util.getIpNum's result becomes the serial-number
			// prefix, so it must be all digits.
			if (!Util.ipCheck(server))
				throw new Exception("IP地址不合法");
			server = Util.getIpNum(server);
			KeyStore ks = KeyStore.getInstance("pkcs12");
			ifis = new FileInputStream(caFile);
			// The store and the CA key use the same password, read into two separate arrays.
			char[] pass = caPassword.toCharArray();
			char[] rpass = caPassword.toCharArray();
			ks.load(ifis, pass);
			// KeyStore returns null for an alias it does not hold, so caAlias must exist in
			// caFile.
			X509Certificate caCert = (X509Certificate) ks.getCertificate(caAlias);
			PrivateKey caPriKey = (PrivateKey) ks.getKey(caAlias, rpass);
			this.createCert(caCert, caPriKey, nodePair, toAlias, toFile,
					certInfo, nodeInfo, nodePsw, year, server);
		} finally {
			// Closes the CA file even when loading or signing throws.
			if (ifis != null)
				ifis.close();
		}

	}
}
