package com.zentetix.miacore.core;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP answer: its body (already read, so it outlives the connection), its headers and its
 * code. The body and headers are null when no answer came.
 */
public class ResponseObject {

	private final InputStream inputStream;
	private final Map<String, List<String>> headers;
	private final HttpCode httpCode;

	public ResponseObject(InputStream inputStream, Map<String, List<String>> headers, HttpCode httpCode) {
		this.inputStream = inputStream;
		this.headers = headers;
		this.httpCode = httpCode;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public HttpCode getHttpCode() {
		return httpCode;
	}
}
