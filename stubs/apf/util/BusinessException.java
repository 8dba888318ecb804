/*
 * Stand-in for the platform's apf.util.BusinessException, which can't be had here.
 */
package apf.util;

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
