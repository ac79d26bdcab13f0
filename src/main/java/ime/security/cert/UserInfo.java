/*
 * Owner details for a DN: name is always written as CN, while parts left at the empty default are
 * skipped.
 */
package ime.security.cert;

public class UserInfo {
	/**
	 * 拥有者名称
	 */
	public String name = "";
	/**
	 * 证书拥有者附加信息一：OU
	 */
	public String organizationUnit = "";
	/**
	 * 证书拥有者附加信息二：O
	 */
	public String organization = "";
	/**
	 * 证书拥有者附加信息三：L
	 */
	public String locality = "";
	/**
	 * 证书拥有者附加信息四：ST
	 */
	public String state = "";
	/**
	 * 证书拥有者附加信息五：C
	 */
	public String country = "";
}
