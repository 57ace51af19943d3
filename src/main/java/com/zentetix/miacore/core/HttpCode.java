package com.zentetix.miacore.core;

/**
 * The outcome of an HTTP request: the status the server answered, or NOT_CONNECTED when no
 * answer came.
 */
public class HttpCode {

	public enum Code {
		HTTP_NOT_CONNECTED(-1),
		HTTP_OK(200),
		HTTP_REDIRECT(300),
		HTTP_CLIENT_ERROR(400),
		HTTP_UNAUTHORIZED(401),
		HTTP_NOT_FOUND(404),
		HTTP_SERVER_ERROR(500);

		private final int value;

		Code(int value) {
			this.value = value;
		}

		/**
		 * The code of a status: an exact match, else its class (2xx, 3xx, 4xx, 5xx).
		 */
		public static Code fromStatus(int status) {
			for (Code code : values()) {
				if (code.value == status) {
					return code;
				}
			}
			if (status >= 200 && status < 300) return HTTP_OK;
			if (status >= 300 && status < 400) return HTTP_REDIRECT;
			if (status >= 400 && status < 500) return HTTP_CLIENT_ERROR;
			if (status >= 500) return HTTP_SERVER_ERROR;
			return HTTP_NOT_CONNECTED;
		}
	}

	private final Code code;
	private final int status;

	public HttpCode(Code code) {
		this.code = code;
		this.status = code.value;
	}

	public HttpCode(int status) {
		this.code = Code.fromStatus(status);
		this.status = status;
	}

	/**
	 * True for a 2xx answer.
	 */
	public boolean isSuccess() {
		return status >= 200 && status < 300;
	}

	@Override
	public String toString() {
		return code.name() + " (" + status + ")";
	}
}
