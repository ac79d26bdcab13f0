package ime.security.cert;

/**
 * IP 地址工具 for certificate serial numbers.
 */
public class Util {

	/**
	 * 检查IPv4地址：four dot-separated decimal parts, each 0 to 255.
	 */
	public static boolean ipCheck(String ip) {
		if (ip == null)
			return false;
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) < '0' || part.charAt(i) > '9')
					return false;
			}
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}

	/**
	 * The address as one unsigned 32-bit number in decimal, e.g. "192.168.1.1" gives
	 * "3232235777". The address must pass ipCheck.
	 */
	public static String getIpNum(String ip) {
		String[] parts = ip.split("\\.");
		long num = 0;
		for (String part : parts) {
			num = (num << 8) + Long.parseLong(part);
		}
		return String.valueOf(num);
	}
}
