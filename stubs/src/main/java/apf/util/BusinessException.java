// Stand-in for the missing outside framework: only what this project calls.
package apf.util;

/**
 * A refusal the remote client shows: the code names the case, the message explains it.
 */
public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public BusinessException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
