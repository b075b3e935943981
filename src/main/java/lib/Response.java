package lib;

/**
 * The outcome of a Request: the HTTP code (0 when nothing was received, Request.RESPOSE_BAD_SIGN
 * when the answer's signature fails) and its text, which is the body, the error message, or the
 * name of the file the body was saved to.
 */
public class Response {

	private int code;
	private String text;

	Response(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public boolean success() {
		return code == Request.RESPOSE_OK;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return text;
	}
}
