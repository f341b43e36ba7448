/*
 * An IOException carrying a numeric error code that getMessage appends in parentheses; for
 * example, message "Timeout" with code 5 reads "Timeout (5)".
 */
package allen.town.focus.reader.api;

import java.io.IOException;

public class ApiRequestException extends IOException {
	private final int errorCode;

	public ApiRequestException(String msg, int code) {
		super(msg);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return super.getMessage() + " (" + errorCode + ")";
	}
}
