package com.zentetix.miacore.core;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the current position into an address. It is given a geocoding request URL (latlng=lat,lng)
 * and fetches it at once in the background; the first result's formatted_address is then kept.
 * Without a connection or a result the address stays empty.
 */
public class ReverseGeoCoder {

	private final String url;
	private volatile String address = "";
	private volatile boolean done = false;

	public ReverseGeoCoder(String url) {
		this.url = url;
		new GeoCodeTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The resolved address, or "" while the request runs or when it found nothing.
	 */
	public String getAddress() {
		return address;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * Reads formatted_address of the first entry of "results"; "" when the answer has none.
	 */
	static String parseAddress(String json) {
		try {
			JSONArray results = new JSONObject(json).optJSONArray("results");
			if (results != null && results.length() > 0) {
				JSONObject first = results.optJSONObject(0);
				if (first != null) {
					return first.optString("formatted_address", "");
				}
			}
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "# REVERSE GEOCODING: unreadable answer");
		}
		return "";
	}

	private class GeoCodeTask extends android.os.AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream in = null;
			try {
				in = new HTTPConnection().doGet(params[0]).getInputStream();
				if (in == null) {
					return "";
				}
				return parseAddress(IOUtils.toString(in, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			address = result != null ? result : "";
			done = true;
		}
	}
}
