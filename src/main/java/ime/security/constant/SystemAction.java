/*
 * Names the four operation kinds: read, write, create and delete.
 */
package ime.security.constant;

/**
 * 系统操作权限类型定义
 */
public enum SystemAction {
	READ_ACTION,WRITE_ACTION,CREATE_ACTION,DELETE_ACTION
}
