/*
 * Tracks one file's identity, storage path, lock holder and lock state. Changing the state also
 * stamps the update time, which DocumentManager reads to report when a lock was taken.
 */
package ime.document;

import ime.security.entity.Principal;

import java.util.Calendar;

public class Document{
	
	private int state;
	private String uid;	//文件唯一编号
	private String fileName;
	private String pathName;	//系统文件存储路径（file Path）
	private Principal lockUser;
	private Calendar updateTime;

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPathName() {
		return pathName;
	}
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public Principal getLockUser() {
		return lockUser;
	}
	public void setLockUser(Principal lockUser) {
		this.lockUser = lockUser;
	}

	public int getState() {
		return state;
	}
	/**
	 * Every call stamps updateTime with the current time, even one that sets the same state again.
	 */
	public void setState(int state) {
		this.state = state;
		this.updateTime = Calendar.getInstance();
	}
	public Calendar getUpdateTime() {
		return updateTime;
	}
    
	/**
	 * A new Document starts as NORMAL because an int field defaults to 0.
	 */
	public static class State{
		public static final int NORMAL = 0;
		public static final int LOCKED = 1;
	}
}
