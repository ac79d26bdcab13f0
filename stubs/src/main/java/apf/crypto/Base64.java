// Stand-in for the missing outside framework: only what this project calls.
package apf.crypto;

/**
 * Standard Base64 (RFC 4648 alphabet); line breaks in the input are ignored.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
