/*
 * Base for network tasks that fetch text from the REST server with Apache HttpClient and return
 * the response body as a string. The query methods work on the calling thread. The GET variants
 * first check the URL, connectivity, the API host and a "php" part before sending the request. On
 * a rejected URL or a failed request they call handleFailOver, which posts to the UI thread to
 * show the error view with a "nodata" or "nonet" symbol and dismiss the given dialog. getBaseUrl
 * and getOldBaseUrl build request URLs carrying the user id resource and the locale language.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 
 * A multithreaded HTTP client that can be used to query the REST API
 * server
 * 
 */
public abstract class AsyncTask extends android.os.AsyncTask<String, Integer, Void>
		implements IAsyncTask {
	/**
	 * Used for the connectivity check and for resources and locale in the URL builders.
	 */
	private Context mContext;
	/**
	 * Protected so subclasses can reach it; of the constructors, only the third sets it.
	 */
	protected ProgressDialog mProgressDialog;
	private boolean showProgressDialog = false;
	/**
	 * Defaults to the standard loading text; only the second constructor overrides it.
	 */
	private int progressMsgId = R.string.std_loading_text;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param showProgressDialog
	 */
	public AsyncTask(Context context, boolean showProgressDialog) {
		mContext = context;
		this.showProgressDialog = showProgressDialog;
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param showProgressDialog
	 * @param msgResId
	 */
	public AsyncTask(Context context, boolean showProgressDialog, int msgResId) {
		mContext = context;
		this.showProgressDialog = showProgressDialog;
		progressMsgId = msgResId;
	}

	/**
	 * Constructor with progress dialog to show while it is fetching the data.
	 * 
	 * @param context
	 * @param mProgressDialog
	 */
	public AsyncTask(Context context, ProgressDialog mProgressDialog) {
		mContext = context;
		// A caller-supplied dialog goes with showProgressDialog cleared, whatever was passed
		// elsewhere.
		this.showProgressDialog = false;
		this.mProgressDialog = mProgressDialog;
	}

	@Override
	public String queryRESTurl(final Activity activity, String url,
			final View errorView, final ProgressDialog progressDialog) {
		Logger.onChannel(Channel.DEBUG, "# URL : " + url);
		String result = "";
		// An empty URL fails with "nodata" before connectivity is checked.
		if (Utils.isNotEmpty(url)) {
			// A missing connection is the only case reported as "nonet"; every other rejection
			// uses "nodata".
			if (Utils.haveNetConnection(mContext)) {
				// Only URLs on the API host, under either the v2 or the older path, are queried.
				if (url.contains("http://api.vendor.example/v2/")
						|| url.contains("http://api.vendor.example/")) {
					// The URL must also contain "php", matching the resource.php form that
					// getBaseUrl and getOldBaseUrl produce.
					if (url.contains("php")) {
						HttpClient httpClient = new DefaultHttpClient();
						// Limits only connection setup to 30000 ms; the read timeout is left at
						// the client's setting.
						HttpConnectionParams.setConnectionTimeout(
								httpClient.getParams(), 30000);
						HttpGet httpGet = new HttpGet(url);
						try {
							HttpResponse response = httpClient
									.execute(httpGet);
							HttpEntity entity = null;
							if (response != null) {
								entity = response.getEntity();
								if (entity != null) {
									try {
										// UTF-8 is the fallback charset when the response names
										// none; a decoding failure is printed and leaves result
										// empty.
										result = EntityUtils.toString(entity,
												"UTF-8");
										// Logs the length and then the whole body at info level.
										if (result != null) {
											Log.i(getClass().getSimpleName(),
													"JSON SIZE : "
															+ result.length());
											Log.i(getClass().getSimpleName(),
													"JSON Result of Conversion : {"
															+ result.length()
															+ "}");
											Log.i(getClass().getSimpleName(),
													"JSON DATA : " + "\n"
															+ result);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							handleFailOver(activity, errorView, progressDialog, "nodata");
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							handleFailOver(activity, errorView, progressDialog, "nodata");
						} catch (IOException e) {
							e.printStackTrace();
							handleFailOver(activity, errorView, progressDialog, "nodata");
						}
					} else { // Add FailOver handlers
						handleFailOver(activity, errorView,
								progressDialog, "nodata");
					}
				} else {
					// Add FailOver handlers
					handleFailOver(activity, errorView, progressDialog,
							"nodata");
				}
			} else {
				// Add FailOver handlers
				handleFailOver(activity, errorView, progressDialog,
						"nonet");
			}
		} else {
			// Add FailOver handlers
			handleFailOver(activity, errorView, progressDialog,
					"nodata");
		}
		return result;
	}

	/**
	 * HTTPS GET
	 **/
	public String queryRESTurlHttpsGet(final Activity activity,
			String url, final View errorView,
			final ProgressDialog progressDialog) {
		String result = "";
		if (Utils.isNotEmpty(url)) {
			if (Utils.haveNetConnection(mContext)) {
				// Accepts only the https v2 prefix; the client comes from getNewHttpClient and
				// gets no timeout here.
				if (url.contains("https://api.vendor.example/v2/")) {
					if (url.contains("php")) {
						DefaultHttpClient httpClient = getNewHttpClient();
						HttpGet httpGet = new HttpGet(url);
						try {
							HttpResponse response = httpClient
									.execute(httpGet);
							HttpEntity entity;
							if (response != null) {
								entity = response.getEntity();
								if (entity != null) {
									try {
										result = EntityUtils.toString(entity,
												"UTF-8");
										if (result != null) {
											Logger.onChannel(Channel.DEBUG,
													"JSON SIZE "
															+ result.length());
											Logger.onChannel(Channel.DEBUG,
													"Result of converstion: ["
															+ result + "]");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else { // Add FailOver handlers
						handleFailOver(activity, errorView,
								progressDialog, "nodata");
					}
				} else {
					// Add FailOver handlers
					handleFailOver(activity, errorView, progressDialog,
							"nodata");
				}
			} else {
				// Add FailOver handlers
				handleFailOver(activity, errorView, progressDialog,
						"nonet");
			}
		} else {
			// Add FailOver handlers
			handleFailOver(activity, errorView, progressDialog,
					"nodata");
		}
		return result;
	}

	/**
	 * Handle the FailOver
	 * 
	 * @param mActivity
	 * @param errorView
	 * @param progressDialog
	 * @param errorType
	 *            -> 'nodata' or 'nonet'
	 */
	protected void handleFailOver(final Activity mActivity,
			final View errorView, final Dialog progressDialog,
			final String errorType) {
		// Nothing happens unless both an activity and an error view are given, so a progress
		// dialog passed alone stays open.
		if (mActivity != null && errorView != null) {
			// Views may only be changed on the UI thread, and callers may be on a background
			// thread.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (errorView != null) {
						// Only an ErrorView gets a symbol, and only for "nodata" or "nonet" in any
						// case; any other view is just made visible.
						if (errorView instanceof ErrorView) {
							if (errorType.equalsIgnoreCase("nodata")) {
								((ErrorView) errorView)
										.setSymbolicImage("nodata");
							}
							if (errorType.equalsIgnoreCase("nonet")) {
								((ErrorView) errorView)
										.setSymbolicImage("nonet");
							}
						}
						errorView.setVisibility(View.VISIBLE);
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Used by queryRESTurlHttpsGet; overriding it lets a subclass supply a client with its own
	 * settings.
	 */
	public DefaultHttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}

	public String queryRESTurlPost(final Activity activity, String url,
			HashMap<String, String> parameters, final View errorView,
			final ProgressDialog progressDialog) {
		// Unlike the GET methods, the URL and connectivity are not checked first; every failure
		// fails over with "nodata".
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url); // URL
		try {
			// Only the keys are logged, values may hold the password
			Log.e("", "HASH MAP: " + parameters.keySet().toString());
			List<NameValuePair> nameValuePairs = new ArrayList<>(
					parameters.size());
			Iterator<Map.Entry<String, String>> it = parameters.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				String key = pairs.getKey();
				String value = pairs.getValue();
				// When hasInForYouLogin() is true every value is sent as given; otherwise a key
				// equal to "pwd", in any case, has its value passed through Md5Encoder.encode.
				if (InforYouLoginHelper.hasInForYouLogin()) {
					nameValuePairs.add(new BasicNameValuePair(key, value));
				} else {
					if (key.equalsIgnoreCase("pwd")) {
						nameValuePairs.add(new BasicNameValuePair(key, Md5Encoder.encode(value)));
					} else {
						nameValuePairs.add(new BasicNameValuePair(key, value));
					}
				}
			}
			// The pairs are sent as a URL-encoded form body, in the map's iteration order.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					// No fallback charset is passed here, unlike the GET methods.
					result = EntityUtils.toString(entity);
					Logger.onChannel(Channel.DEBUG, "# JSON SIZE "
							+ result.length());
					Logger.onChannel(Channel.DEBUG,
							"# Result of converstion: [" + result + "]");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			handleFailOver(activity, errorView, progressDialog, "nodata");
		} catch (IOException e) {
			e.printStackTrace();
			handleFailOver(activity, errorView, progressDialog, "nodata");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			handleFailOver(activity, errorView, progressDialog, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			handleFailOver(activity, errorView, progressDialog, "nodata");
		}
		return result;
	}

	/**
	 * For resource "news" and an English locale the result ends in news.php?userid=...&ccode=en,
	 * with the user_id string resource as the user id.
	 */
	public String getOldBaseUrl(final String resource) {
		// Old url
		return new StringBuilder()
				.append("http://api.vendor.example/")
				.append(resource)
				.append(".php")
				.append("?userid=")
				.append(mContext.getResources().getString(R.string.user_id))
				.append("&ccode=")
				.append(LocaleUtils.getInstance().getLocale(mContext)
						.getLanguage()).toString();
	}

	/**
	 * Same query string as getOldBaseUrl, but under the v2 path that queryRESTurl also accepts.
	 */
	public String getBaseUrl(final String resource) {
		// New base Url (V2)
		return new StringBuilder()
				.append("http://api.vendor.example/v2/")
				.append(resource)
				.append(".php")
				.append("?userid=")
				.append(mContext.getResources().getString(R.string.user_id))
				.append("&ccode=")
				.append(LocaleUtils.getInstance().getLocale(mContext)
						.getLanguage()).toString();
	}

	/**
	 * Runs this task on the thread pool executor.
	 * 
	 * @param postParams
	 */
	public void run(String postParams) {
		// Runs in parallel on the shared thread pool rather than the serial default executor.
		executeOnExecutor(THREAD_POOL_EXECUTOR, postParams);
	}

	/**
	 * Does no work and completes with null; the value passed to run() is not read here.
	 */
	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

}
