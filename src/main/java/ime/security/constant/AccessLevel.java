package ime.security.constant;

/**
 * 访问方式枚举定义
 */
public class AccessLevel {
	//授权
	public static final String GRANT = "Y";
	//拒绝
	public static final String DENY = "N";
	//对于授权和拒绝方式均不是的方式，表示撤销二者之一
	public static final String REVOKE = "-";
}
