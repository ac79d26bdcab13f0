/*
 * Plain record pairing a token with an ONLINE or OFFLINE code and an update time.
 */
package ime.security;

import java.util.Date;

/**
 * 用户在线状态实体。
 */
public class OnlineState
{
	public static final int ONLINE = 1;
	public static final int OFFLINE = 2;
	
	public String token;
	public int state;
	public Date updateTime;
}
