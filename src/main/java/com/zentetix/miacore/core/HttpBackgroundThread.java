package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Downloads one or more URLs and reports each answer to an OnDownloadListener.
 *
 * run() called from a worker thread downloads right there, so the callbacks arrive on that thread
 * before run() returns; called from the UI thread it hands the work to a background thread.
 * Request modes: GET, GET_HTTPS, POST, POST_HTTPS (the post params as a form), POST_RAW (the raw
 * bytes), POST_SINGLE_STRING_ENTITY and PUT_STRING (the entity string as JSON). Response types:
 * RESP_TYPE_JSON (11) and RESP_TYPE_STRING (33) report through onJSONDownloadListener,
 * RESP_TYPE_IMAGE (22) through onImageDownloadComplete; the body always comes as the response's
 * stream, and cls is handed back for the listener to parse with. A request without an answer, or
 * with a status outside 2xx, is reported through onError.
 */
public class HttpBackgroundThread extends AsyncTask<Void, Void, Void> {

	public static final int RESP_TYPE_JSON = 11;
	public static final int RESP_TYPE_IMAGE = 22;
	public static final int RESP_TYPE_STRING = 33;

	public interface OnDownloadListener {
		void onImageDownloadComplete(ResponseObject response, int completed, int total, Class<?> cls, String url, String tag);

		void onJSONDownloadListener(ResponseObject response, Class<?> cls, String url, String tag);

		void onError(ResponseObject response, Class<?> cls, String url);
	}

	private final Context context;
	private ArrayList<String> urls = new ArrayList<String>();
	private OnDownloadListener onDownloadListener;

	private String req_mode = "GET";
	private int resp_type = RESP_TYPE_JSON;
	private String tag;
	private Class<?> cls;
	private boolean showDialog = false;
	private String progress_title;
	private String progress_message;
	private List<NameValuePair> postParams;
	private Map<String, String> headers = new HashMap<String, String>();
	private byte[] raw;
	private String entity;

	private ProgressDialog progressDialog;

	public HttpBackgroundThread(Context context, String url, OnDownloadListener listener) {
		this.context = context;
		if (url != null) {
			urls.add(url);
		}
		this.onDownloadListener = listener;
	}

	public HttpBackgroundThread(Context context, ArrayList<String> urls, OnDownloadListener listener) {
		this.context = context;
		if (urls != null) {
			this.urls.addAll(urls);
		}
		this.onDownloadListener = listener;
	}

	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showProgress();
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showProgress();
			download();
			hideProgress();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		download();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		hideProgress();
	}

	@Override
	protected void onCancelled() {
		hideProgress();
	}

	private void download() {
		int total = urls.size();
		for (int index = 0; index < total; index++) {
			if (isCancelled()) {
				return;
			}
			String url = urls.get(index);
			ResponseObject response = request(url);
			if (isCancelled() || onDownloadListener == null) {
				continue;
			}
			HttpCode code = response.getHttpCode();
			if (response.getInputStream() == null || code == null || !code.isSuccess()) {
				onDownloadListener.onError(response, cls, url);
			} else if (resp_type == RESP_TYPE_IMAGE) {
				onDownloadListener.onImageDownloadComplete(response, index + 1, total, cls, url, tag);
			} else {
				onDownloadListener.onJSONDownloadListener(response, cls, url, tag);
			}
		}
	}

	private ResponseObject request(String url) {
		Logger.onChannel(Channel.DEBUG, "# HttpBackgroundThread " + req_mode + " " + url);
		HTTPConnection connection = new HTTPConnection();
		try {
			String mode = req_mode != null ? req_mode.toUpperCase() : "GET";
			if (mode.equals("POST") || mode.equals("POST_HTTPS")) {
				return connection.doRequest("POST", url, headers, HTTPConnection.encodeForm(postParams),
						"application/x-www-form-urlencoded; charset=UTF-8");
			} else if (mode.equals("POST_RAW")) {
				return connection.doRequest("POST", url, headers, raw != null ? raw : new byte[0], "application/json; charset=UTF-8");
			} else if (mode.equals("POST_SINGLE_STRING_ENTITY")) {
				return connection.doRequest("POST", url, headers, entityBytes(), "application/json; charset=UTF-8");
			} else if (mode.equals("PUT_STRING")) {
				return connection.doRequest("PUT", url, headers, entityBytes(), "application/json; charset=UTF-8");
			}
			return connection.doGet(url, headers);
		} finally {
			connection.closeGetConnection();
			connection.closePostConnection();
		}
	}

	private byte[] entityBytes() {
		return entity != null ? entity.getBytes() : new byte[0];
	}

	private void showProgress() {
		if (!showDialog || !(context instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				progressDialog = ProgressDialog.show(activity, progress_title, progress_message, true, false);
			}
		});
	}

	private void hideProgress() {
		if (!(context instanceof Activity)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				progressDialog = null;
			}
		});
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	/**
	 * Replaces the URLs with this one.
	 */
	public void setUrl(String url) {
		urls = new ArrayList<String>();
		urls.add(url);
	}

	public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
		this.onDownloadListener = onDownloadListener;
	}

	public void setReq_mode(String req_mode) {
		this.req_mode = req_mode;
	}

	public void setResp_type(int resp_type) {
		this.resp_type = resp_type;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setCls(Class<?> cls) {
		this.cls = cls;
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	public void setProgress_title(String progress_title) {
		this.progress_title = progress_title;
	}

	public void setProgress_message(String progress_message) {
		this.progress_message = progress_message;
	}

	public void setPostParams(List<NameValuePair> postParams) {
		this.postParams = postParams;
	}

	/**
	 * Adds the headers; a later call adds to (and overrides) the earlier ones.
	 */
	public void setHeaders(Map<String, String> headers) {
		if (headers != null) {
			this.headers.putAll(headers);
		}
	}

	public void setRaw(byte[] raw) {
		this.raw = raw;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}
}
