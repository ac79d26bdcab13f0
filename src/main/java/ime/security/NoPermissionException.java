/*
 * Checked exception whose only state is the message given to its constructor.
 */
package ime.security;

/**
 * <b>NoPermissionException</b>：用户没有权限生成的异常。<br>
 * 
 *
 */
public class NoPermissionException extends Exception
{
	private static final long serialVersionUID = 8099258907191900726L;

	public NoPermissionException(String message) 
	{
		super(message);
	}
}
