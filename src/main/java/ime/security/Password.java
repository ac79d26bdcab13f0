/*
 * Hashes, encrypts or signs passwords by an algorithm name taken from the argument or from the
 * password.encryptor system property, and compares stored values against fresh encodings. DES and
 * 3DES share one fixed key and are the only forms decode can reverse. RSA and SHA1WithRSA use a
 * key pair built lazily from system properties. Any other name goes to MessageDigest, and the
 * digest is rendered as upper-case hex.
 */
package ime.security;

import ime.core.Environment;
import ime.security.util.DESUtil;
import ime.security.util.RSAUtil;
import ime.security.util.TripleDES;

import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.log4j.Logger;

/**
 * Password class is the utility of password manager.
 */
public class Password 
{
	private static Logger logger = Logger.getLogger(Password.class);
	private static final String DES_KEY = "<DES_KEY>";
	private static DESUtil desUtil = new DESUtil(DES_KEY);
	private static RSAUtil rsaUtil = null;
	
    /**
     * Two nulls, or one null with the other blank, count as equal; otherwise the password is
     * encoded with the configured algorithm and compared case-insensitively, so hex in either case
     * matches.
     */
    public static boolean isEqual(String cipher, String password)
    {
    	if (cipher == null && password == null)
    		return true;
    	if (cipher == null && password.trim().length() == 0)
    		return true;
    	if (password == null && cipher.trim().length() == 0)
    		return true;
    	
        return cipher.equalsIgnoreCase(encode(password));
    }
    
    /**
     * Same null and blank rules as above, but encodes with the given algorithm name, or with the
     * property when the name is null.
     */
    public static boolean isEqual(String cipher, String password, String encryptor)
    {
    	if (cipher == null && password == null)
    		return true;
    	if (cipher == null && password.trim().length() == 0)
    		return true;
    	if (password == null && cipher.trim().length() == 0)
    		return true;
    	
        return cipher.equalsIgnoreCase(encode(password, encryptor));
    }
    
    private static RSAUtil getRSAUtil()
    {
    	// Cached only after a successful build; a missing or empty key property leaves that key
    	// null.
    	if (rsaUtil != null)
    		return rsaUtil;
    	
    	try {
    		RSAPublicKey publicKey = null;
    		RSAPrivateKey privateKey = null;
    		
    		String publicKeyStr = Environment.instance().getSystemProperty("password.rsa.public_key");
    		if (publicKeyStr != null && publicKeyStr.length() > 0)
    			publicKey = RSAUtil.getPublicKey(publicKeyStr);
    		
    		String privateKeyStr = Environment.instance().getSystemProperty("password.rsa.private_key");
    		if (privateKeyStr != null && privateKeyStr.length() > 0)
    			privateKey = RSAUtil.getPrivateKey(privateKeyStr);
    		
    		rsaUtil = new RSAUtil(publicKey, privateKey);
    		return rsaUtil;
    	}
    	catch (Exception e) {
    		return null;
    	}
    }
    
    public static String encode(String password)
    {
    	try {
    		return Password.encode(password, Environment.instance().getSystemProperty("password.encryptor"));
    	}
    	catch (Exception e) {
    		logger.error(e);
    		return password;
    	}
    }
    
    /**
     * Encode the password with the given encryptor, or the configured one if none is given.
     * 
     * @param password the password.
     * @param encryptor the encryptor name.
     * @return the encoded password.
     */
    public static String encode(String password, String encryptor)
    {
    	MessageDigest messageDigest;
    	try {
    		if (encryptor == null)
    			encryptor = Environment.instance().getSystemProperty("password.encryptor");
    		// With neither an argument nor the property set, a plain SHA-1 digest is used.
    		if (encryptor == null)
    			encryptor = "SHA-1";

        	if (encryptor.equals("DES")) {
        		return desUtil.encrypt(password);
        	}
        	if (encryptor.equals("3DES")) {
        		return TripleDES.encrypt(DES_KEY, password);
        	}
        	if (encryptor.equals("RSA")) {
        		return Password.getRSAUtil().encrypt(password);
        	}
        	if (encryptor.equals("SHA1WithRSA")) {
        		return Password.getRSAUtil().sign(password);
        	}
        	
            // An unknown algorithm name throws NoSuchAlgorithmException here, which the catch
            // below handles.
            messageDigest = MessageDigest.getInstance(encryptor);
    	}
    	catch (Exception e) {
    		logger.error(e);
    		return password;
    	}
        // Bytes come from the platform default charset, so digests of non-ASCII passwords depend
        // on the JVM's encoding.
        messageDigest.update(password.getBytes());
        return Password.byte2hex(messageDigest.digest());
    }
    
    /**
     * Only DES and 3DES settings can be decoded; digests and RSA values end in the exception
     * below.
     */
    public static String decode(String password) throws Exception
    {
    	String encryptor = Environment.instance().getSystemProperty("password.encryptor");

    	// 如果是DES解密，当前密码显示明文的字符串。
    	if ("DES".equals(encryptor))
    		return desUtil.decrypt(password);
    	if ("3DES".equals(encryptor))
    		return TripleDES.decrypt(DES_KEY, password);
    	throw new Exception("当前密码无法解密。");
    }
    
    public static String decode(String password, String encryptor) throws Exception
    {
    	if (encryptor == null)
    		encryptor = Environment.instance().getSystemProperty("password.encryptor");

    	// 如果是DES解密，当前密码显示明文的字符串。
    	if ("DES".equals(encryptor))
    		return desUtil.decrypt(password);
    	if ("3DES".equals(encryptor))
    		return TripleDES.decrypt(DES_KEY, password);
    	throw new Exception("当前密码无法解密。");
    }

    /**
     * byte2hex
     * @param b byte[]
     * @return String
     */
    protected static String byte2hex(byte[] b)
    {
        StringBuffer sbBuffer = new StringBuffer();
        
        // Adding 0x100 forces three hex digits, so dropping the first keeps any leading zero: byte
        // -1 gives 1ff and then FF, and byte 10 gives 10a and then 0A.
        for (int i = 0; i < b.length; i ++)
            sbBuffer.append(
            		Integer.toHexString((b[i] & 0xFF) + 0x100).substring(1).toUpperCase());
        
        return sbBuffer.toString();
    }

    /**
     * hex2byte
     * @param s String
     * @return byte[]
     */
    protected static byte[] hex2byte(String s)
    {
        // Two hex digits make one byte, and an odd trailing character is ignored; for example,
        // "0AFF" yields {10, -1}.
        byte[] baKeyword = new byte[s.length() / 2];

        for (int i = 0; i < baKeyword.length; i ++)
            baKeyword[i] = (byte)
            	(0xff & Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16));

        return baKeyword;
    }
}
