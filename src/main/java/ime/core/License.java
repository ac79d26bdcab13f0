package ime.core;

/**
 * 授权信息。No licence for this server can be obtained, so this class loads none and always
 * refuses: every limit is 0 (never -1, which would mean "unlimited"). Nothing lifts it.
 */
public class License {
	private static License instance = null;

	private License() {
	}

	/**
	 * 装入授权信息。Loads nothing and never throws, so start-up goes on.
	 */
	public static synchronized License getInstance() {
		if (instance == null) {
			instance = new License();
		}
		return instance;
	}

	public static int getMaxUsers() {
		return 0;
	}

	public static int getMaxDomains() {
		return 0;
	}

	public static int getMaxEntities() {
		return 0;
	}
}
