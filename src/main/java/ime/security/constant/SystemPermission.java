package ime.security.constant;

/**
 * 系统操作权限类型定义
 */
public class SystemPermission {
	// 操作权限类型：0:可读取/写入/删除，1:隐藏，2:可读取，3:可读取/写入
	public static final int READ_WRITE_DELETE = 0;
	public static final int HIDDEN = 1;
	public static final int READ_ONLY = 2;
	public static final int READ_WRITE = 3;

	/**
	 * 判断指定权限类型是否可显示
	 * 
	 * @param permission
	 *            权限类型
	 * @return boolean 是否可显示
	 */
	public static boolean canRead(int permission) {
		return permission != HIDDEN;
	}

	/**
	 * 判断指定权限类型是否可写入
	 * 
	 * @param permission
	 *            权限类型
	 * @return boolean 是否可写入
	 */
	public static boolean canWrite(int permission) {
		return permission == READ_WRITE_DELETE || permission == READ_WRITE;
	}

	/**
	 * 判断指定权限类型是否可删除
	 * 
	 * @param permission
	 *            权限类型
	 * @return boolean 是否可删除
	 */
	public static boolean canDelete(int permission) {
		return permission == READ_WRITE_DELETE;
	}
}
