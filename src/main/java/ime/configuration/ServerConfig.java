package ime.configuration;

/**
 * 服务器配置。
 */
public class ServerConfig {

	/**
	 * 域间是否共享动态实体数据：system property ime.domain.share, false unless set to "true".
	 */
	public static boolean isDomainShare() {
		return Boolean.getBoolean("ime.domain.share");
	}
}
