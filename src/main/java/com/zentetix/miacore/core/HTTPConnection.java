/*
 * Each instance has one GET slot and one slot for other methods. Each call first disconnects the
 * previous connection in its own slot, so a GET never cuts off a pending post. open sets the
 * method, the timeouts, redirects and headers. answer then drains the whole body into memory and
 * wraps it with the header fields and an HttpCode. Callers release the last connections with
 * closeGetConnection and closePostConnection.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Blocking HTTP client over HttpURLConnection; run it off the UI thread. Every request answers a
 * ResponseObject whose body has been read in full; a request that gets no answer gives a
 * ResponseObject with a null body and HTTP_NOT_CONNECTED.
 */
public class HTTPConnection {

	/**
	 * Used for both the connect and the read timeout, 30 seconds each.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Kept so the next GET or closeGetConnection can disconnect it.
	 */
	private HttpURLConnection getConnection;
	private HttpURLConnection postConnection;

	public ResponseObject doGet(String url) {
		closeGetConnection();
		try {
			getConnection = open("GET", url, null);
			return answer(getConnection);
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "# HTTP GET failed: " + url + " : " + e);
			// With no answer the stream and headers are null, which is how callers tell this case
			// from a real error status.
			return new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED));
		}
	}

	/**
	 * Posts the pairs as an application/x-www-form-urlencoded body.
	 */
	public ResponseObject doPost(String url, List<NameValuePair> params) {
		// A null or empty list gives an empty but non-null body, so the content type and a zero
		// length are still sent.
		return doRequest("POST", url, null, encodeForm(params), "application/x-www-form-urlencoded; charset=UTF-8");
	}

	/**
	 * Sends the body (may be null) with the given method, content type and headers.
	 */
	public ResponseObject doRequest(String method, String url, Map<String, String> headers, byte[] body, String contentType) {
		closePostConnection();
		try {
			postConnection = open(method, url, headers);
			if (body != null) {
				postConnection.setDoOutput(true);
				if (contentType != null) {
					postConnection.setRequestProperty("Content-Type", contentType);
				}
				// Sends a Content-Length equal to the body size, so a 12-byte body goes out as
				// "Content-Length: 12".
				postConnection.setFixedLengthStreamingMode(body.length);
				OutputStream out = postConnection.getOutputStream();
				try {
					out.write(body);
				} finally {
					IoUtils.closeStream(out);
				}
			}
			// When body is null nothing is written and the request goes out without a body.
			return answer(postConnection);
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "# HTTP " + method + " failed: " + url + " : " + e);
			return new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED));
		}
	}

	/**
	 * GET with headers, for callers that need them.
	 */
	public ResponseObject doGet(String url, Map<String, String> headers) {
		closeGetConnection();
		try {
			getConnection = open("GET", url, headers);
			return answer(getConnection);
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "# HTTP GET failed: " + url + " : " + e);
			return new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED));
		}
	}

	public void closeGetConnection() {
		if (getConnection != null) {
			getConnection.disconnect();
			getConnection = null;
		}
	}

	public void closePostConnection() {
		if (postConnection != null) {
			postConnection.disconnect();
			postConnection = null;
		}
	}

	/**
	 * The pairs as "name=value&..." in UTF-8 form encoding; null values are sent empty.
	 */
	public static byte[] encodeForm(List<NameValuePair> params) {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			try {
				for (NameValuePair pair : params) {
					// Pairs that are null or have a null name are skipped.
					if (pair == null || pair.getName() == null) {
						continue;
					}
					// The separator goes only between pairs: [(a,"1"),(b,null)] gives "a=1&b=".
					if (form.length() > 0) {
						form.append('&');
					}
					// Form encoding turns a space into "+" and other reserved characters into %XX,
					// so "x y&z" becomes "x+y%26z".
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
					form.append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// URLEncoder output is all ASCII, so the default charset of getBytes does not change these
		// bytes.
		return form.toString().getBytes();
	}

	private static HttpURLConnection open(String method, String url, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// HttpURLConnection follows redirects only within the same protocol.
		connection.setInstanceFollowRedirects(true);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Headers with a null key or value are left out.
				if (header.getKey() != null && header.getValue() != null) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
		}
		return connection;
	}

	/**
	 * Reads the whole body, the error body for a 4xx/5xx status.
	 */
	private static ResponseObject answer(HttpURLConnection connection) throws IOException {
		// Sends the request if it has not been sent yet; an IOException here makes the caller
		// return HTTP_NOT_CONNECTED.
		int status = connection.getResponseCode();
		// The error stream can be null, for example when there is no body, and then the body stays
		// empty.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// Starting from an empty array means a received answer always carries a non-null stream.
		byte[] body = new byte[0];
		if (in != null) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int read;
				while ((read = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, read);
				}
				body = buffer.toByteArray();
			} finally {
				IoUtils.closeStream(in);
			}
		}
		// HttpCode keeps the exact status: 204 maps to HTTP_OK while the status stays 204.
		return new ResponseObject(new ByteArrayInputStream(body), connection.getHeaderFields(), new HttpCode(status));
	}
}
