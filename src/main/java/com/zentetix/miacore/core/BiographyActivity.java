/*
 * Shows a biography screen: a styled box with contact buttons, an HTML text and a width-sized
 * picture, all built from the first row of biography data. onCreate lays out the view, and
 * onCreateUI styles the box and starts a BiographyRestAsyncTask when the network is up. The task's
 * background step fetches JSON, and parseJSON turns it into rows, ids to delete and ad settings.
 * Non-empty rows replace mDataSet and are written to the database, and onPostExecute then calls
 * onCreateContentView to render. When mDataSet is empty, rendering reads the stored biography
 * instead, so state shared across threads runs through mDataSet, mDeleteSet, adMap and haveNet.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsdk.sdk.AdManager;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BiographyActivity extends ZenteTixActivity {

	/**
	 * Kept so that a later render can cancel the download still running before it starts a new one
	 * for the same picture.
	 */
	private DownloadImagesTask	downLoadImageTask;
	/**
	 * Reset to empty at each render, then filled from row 0; a value may be null when the row
	 * lacks that key.
	 */
	private String				mPhone1, mPhone2, mEmail, mWebsite, mySkypyId, mTexts, image_;
	/**
	 * The request in flight; both the retry path and onCreateUI cancel it before replacing it.
	 */
	private BiographyRestAsyncTask           task;
	/**
	 * Each row maps column names to string values; only index 0 is ever displayed.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>>	mDataSet	= new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	private LinearLayout detailContainer, contactsContainer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.biography_view_layout, R.id.main_scroll_container);
		setScrollView();
		onCreateUI();
	}

	private void onCreateUI() {
	
		try {

			// Retry cancels any running request and starts a fresh one, or shows the no-network
			// state; haveNet is set here because doInBackground checks it before querying.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					genericLoad = true;
					if (offlineBody != null) {
						offlineBody.setVisibility(View.GONE);
					}
					if (loadingDialog != null) {
						showProgressDialog();
					}
					if (task != null) {
						task.cancel(true);
					}

					if (haveNetConnection()) {
						haveNet = true;
						task = new BiographyRestAsyncTask();
						task.run(task.setupRequest());
					} else {
						haveNet = false;
						handleExceptions(mScrollView, offlineBody, loadingDialog, "nonet");
					}
				}
			});

			if (IPConstants.app_settings.containsKey("app_custom_bio_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_bio_bg"), true, null);
			}

		    // detail container
			detailContainer = (LinearLayout) findViewById(R.id.detail_container);
			detailContainer.setVisibility(View.GONE);

			// The word "clear" means a transparent colour with alpha 0; any other value is parsed
			// as a colour with full alpha 255.
			int borderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_box_border_color"));
			int borderColorAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
			int bgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_box_bg_color"));
			// The setting is a fraction, e.g. "0.5" gives round(127.5) = 128; a non-numeric value
			// throws NumberFormatException and shows the "nodata" state.
			int bgColorAlpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);
			int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
			int borderWidth = 2;
			// Full-width boxes drop both the rounded corners and the 2-pixel border.
			if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
				borderRadius = 0;
				borderWidth = 0;
			}
			GradientDrawable gd2 = CustomGradientDrawable.getShapedDrawable(borderRadius, bgColor, borderColor, bgColorAlpha, borderColorAlpha, borderWidth, null);
			detailContainer.setBackgroundDrawable(gd2);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			detailContainer.setLayoutParams(lp);
			detailContainer.setVisibility(View.VISIBLE);

			// buttons container
			contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);

			genericLoad = true;

		} catch (NumberFormatException e) {
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			e.printStackTrace();
		}

		// A separate try, so the request still starts when styling above failed on a bad number.
		try {

			if (haveNetConnection()) {
				if (task != null) {
					task.cancel(true);
				}
				task = new BiographyRestAsyncTask();
				task.run(task.setupRequest());
			} else {
				handleExceptions(mScrollView, offlineBody, loadingDialog, "nonet");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreateContentView() {

		Logger.onChannel(Channel.DEBUG,"# BiographyActivity : onCreateContentView()");

		try {

			// The stored biography stands in until an answer from the network fills mDataSet.
			if (mDataSet == null || mDataSet.isEmpty())
				mDataSet = converter(mDatabaseHelper.getBiography());

			// Cleared first, so an empty or null data set renders no buttons and empty text.
			mPhone1		= "";
			mPhone2		= "";
			mEmail		= "";
			mWebsite	= "";
			mySkypyId	= "";
			mTexts		= "";
			image_		= "";

			if (mDataSet != null) {

				if (mDataSet.size() > 0) {

					// Only the first row feeds the screen; further rows are ignored.
					ConcurrentHashMap<String, String> row	= mDataSet.get(0);
					mPhone1									= row.get("phone1");
					mPhone2									= row.get("phone2");
					mEmail									= row.get("email");
					mWebsite								= row.get("url");
					mySkypyId								= row.get("social_contact");
					mTexts									= row.get("text");
					image_									= row.get("image");
				}
			}

			mScrollView.setVisibility(View.VISIBLE);

			// -----------Contacts buttons--------------

			if (Utils.isNotEmpty(mPhone1)) {
				// Each non-empty contact value adds one button to contactsContainer, in the order
				// phone1, phone2, email, website, skype.
				ClickableLayout cb = new ClickableLayout(this, "call");
				cb.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhone1);
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener reads the field when clicked, so it dials whatever the
						// latest render stored.
						Utils.callPhone(BiographyActivity.this, mPhone1);
					}
				});

				contactsContainer.addView(cb);
			}

			if (Utils.isNotEmpty(mPhone2)) {
				ClickableLayout cb = new ClickableLayout(this, "call");
				cb.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhone2);
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.callPhone(BiographyActivity.this, mPhone2);
					}
				});

				contactsContainer.addView(cb);
			}

			if (Utils.isNotEmpty(mEmail)) {
				emailBtn = new ClickableLayout(this, "email");
				emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
				emailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							// A failure to start the mail activity is caught and only printed.
							Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				contactsContainer.addView(emailBtn);

			}

			if (Utils.isNotEmpty(mWebsite)) {
				webBtn = new ClickableLayout(this, "web");
				webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
				webBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							// The web screen class is looked up by name through the controller
							// factory, and the address is normalised by Utils.urlBuilder before it
							// is passed on.
							Intent iweb = new Intent(BiographyActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
							Utils.copyBundleValue("isChild", true, iweb);
							Utils.copyBundleValue("url", Uri.parse(Utils.urlBuilder(mWebsite)), iweb);
							startActivity(iweb);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				contactsContainer.addView(webBtn);
			}

			if (Utils.isNotEmpty(mySkypyId)) {
				ClickableLayout cb = new ClickableLayout(this, "skype");
				cb.setTexts(IPConstants.getKeySafely("icon_skype"), R.string.std_link_skype);
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkypeHelper.initiateSkypeUri(BiographyActivity.this, mySkypyId);
					}
				});

				contactsContainer.addView(cb);
			}

			// ----- Setup text ---- load in webview --------
			MIAWebView mWebText = (MIAWebView) detailView.findViewById(R.id.text);
			// A null text becomes empty, so the page still loads its style blocks.
			String text = mTexts == null ? "" : mTexts;

			String customFont = "";
			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
				// Adds the custom font only when its setting exists; the size goes through
				// Float.valueOf, so "14" becomes "14.0px", and a non-numeric size throws the
				// NumberFormatException caught at the end.
				customFont = "<style type='text/css'>@font-face {font-family: MyFont;" + "src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/"
						+ IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}"
						+ "body {font-family: MyFont;font-size:"
						+ Float.valueOf(IPConstants.getKeySafely(("app_std_text_box_size")))+ "px;}"
						+ "</style>";

			}

			// FontAwesome font-face for the icon glyphs in the text
			String cssStyle = "<style type=\"text/css\">@font-face {font-family: FontAwesome;" 
							+ "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

            // The style blocks come before the text so their font faces are defined when the body
            // is drawn.
            mWebText.loadDataWithBaseURL(null, customFont + cssStyle + text, "text/html", "UTF-8", null);

			LinearLayout progressBar = (LinearLayout) findViewById(R.id.id_progressBar);
			mPic = (ImageView) findViewById(R.id.pic);

			// hide the squared gray image before to download the resized image
			if (haveNetConnection()) {
				progressBar.setVisibility(View.VISIBLE);

			} else {

				progressBar.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);

			}

			// hide the square image + progress bar
			if (progressBar.getVisibility() == View.VISIBLE) {
				mPic.setVisibility(View.GONE);
			}

			widthDevice = getDeviceWidth();

			if (image_ != null && image_.length() > 0) {

				// Width 720 and image "a.jpg" give base_cdn + user_id + "/720x0/a.jpg"; the URL is
				// kept as the view's tag, and the view goes to DownloadImagesTask.
				String url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x0/" + image_;
				mPic.setTag(url);

				if (downLoadImageTask != null) {
					downLoadImageTask.cancel(true);
				}

				downLoadImageTask = new DownloadImagesTask(widthDevice, this, progressBar);
				downLoadImageTask.execute(new ImageView[] { mPic });

			} else {

				// With no image name there is nothing to load, so the placeholder and bar are
				// removed.
				progressBar.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);

			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		}

		// Runs after the try, also when a NumberFormatException was caught, so the dialog closes
		// and the content shows.
		hideProgressDialog();
		mScrollView.setVisibility(View.VISIBLE);

	}

	/**
	 * Called from parseJSON on the background thread, so the ad setup is posted to the UI thread;
	 * it reads the server URL and publisher id from adMap, and an IllegalArgumentException hides
	 * the ad.
	 */
	public void setAd(View view) {
		if (view != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						adLayout = (RelativeLayout) view.findViewById(R.id.adsdkContent);
						if (adLayout != null) {
							adLayout.setVisibility(View.VISIBLE);
							mManager = new AdManager(BiographyActivity.this, adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true);
							onClickShowBanner(view);
						}
					} catch (IllegalArgumentException iea) {
						hideAd();
					}
				}
			});
		}
	}

	/**
	 * Walks the top-level keys: "insert" and "update" arrays both become rows, with every field
	 * read as a string, "delete" entries go to mDeleteSet, and "adv_settings" fills adMap and
	 * triggers setAd. For example {"insert":[{"phone1":"123"}],"delete":["7"]} yields one row
	 * {phone1=123} and mDeleteSet ["7"]. Returns null for empty input or on any exception, after
	 * showing "nodata".
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonString) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> aList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// Replaced on every parse, so ids from an earlier answer are not deleted again.
		mDeleteSet = new CopyOnWriteArrayList<String>();

		try {
			if (Utils.isNotEmpty(jsonString)) {
				final JSONObject object = new JSONObject(jsonString);

				Iterator<?> itr = object.keys();
				while (itr.hasNext()) {

					String key = (String) itr.next();
					if (key.equalsIgnoreCase("insert")) {
						JSONArray _items = object.getJSONArray(key);
						int _itemCount = _items.length();
						for (int i = 0; i < _itemCount; i++) {
							JSONObject _row = _items.getJSONObject(i);
							Iterator<?> itr2 = _row.keys();

							ConcurrentHashMap<String, String> aMap = new ConcurrentHashMap<String, String>();
							while (itr2.hasNext()) {
								String key2 = (String) itr2.next();
								aMap.put(key2, _row.optString(key2));
							}
							aList.add(aMap);
						}

					} else if (key.equalsIgnoreCase("update")) {
						JSONArray _items = object.getJSONArray(key);
						int _itemCount = _items.length();
						for (int i = 0; i < _itemCount; i++) {
							JSONObject _row = _items.getJSONObject(i);
							Iterator<?> itr2 = _row.keys();

							ConcurrentHashMap<String, String> aMap = new ConcurrentHashMap<String, String>();
							while (itr2.hasNext()) {
								String key2 = (String) itr2.next();
								aMap.put(key2, _row.optString(key2));
							}
							aList.add(aMap);
						}

					} else if (key.equalsIgnoreCase("delete")) {
						JSONArray _items = object.getJSONArray(key);
						int _itemCount = _items.length();
						for (int i = 0; i < _itemCount; i++) {
							String _row = _items.optString(i);
							mDeleteSet.add(_row);
						}
					}

					// A separate check rather than an else-if; it matches only the key
					// "adv_settings", which none of the branches above match.
					if (key.equalsIgnoreCase("adv_settings")) {
						final JSONObject _items = object.getJSONObject(key);
						Iterator<?> itr2 = _items.keys();
						
						while (itr2.hasNext()) {
							String key2 = (String) itr2.next();
							String value = _items.optString(key2);

							// Empty values are stored as "" so every key the server sent is
							// present in adMap.
							if (Utils.isEmpty(value)) {
								adMap.put(key2, "");
							} else {
								adMap.put(key2, value);
							}
						}

						setAd(detailView);
					}

				}
				return aList;
			}
		} catch (Exception e) {

			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		}

		return null;
	}

	/**
	 * Enqueues the REST call to get the Biography info.
	 */
	private class BiographyRestAsyncTask extends AsyncTask {

		BiographyRestAsyncTask() {
			super(BiographyActivity.this, false);
		}

		/**
		 * Runs off the UI thread; the result goes through shared fields rather than the return
		 * value, which is always null.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG,"# URL CALLED: " + urls[0]);

			final String _result;
			try {

				if (haveNet) {
					_result = queryRESTurl(BiographyActivity.this, urls[0], offlineBody, loadingDialog);
					// This local shadows the field; it is copied to the field only when non-empty,
					// so an empty answer keeps the stored data for the render.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(_result);
					if (mDataSet != null) {

						if (mDataSet.size() > 0) {
							BiographyActivity.this.mDataSet = mDataSet;
							// Posted to the UI thread; this class's onPrePostExecute override does
							// nothing.
							runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									onPrePostExecute(mDataSet);
								}
							});
							// Rows are saved to the app_biography table; the deletions below run
							// whenever parsing succeeded, even with no rows.
							mDatabaseHelper.createOrUpdate(mDataSet, null, "app_biography", "yes");
						}
						mDatabaseHelper.deleteData(mDeleteSet, "app_biography");
					} else {
						// A null list means the body was empty or could not be parsed.
						handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
					}
				} else {
					handleExceptions(mScrollView, offlineBody, loadingDialog, "nonet");
				}

			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			}

			return null;
		}

		/**
		 * Re-renders after every run, including failed ones, from whatever mDataSet then holds.
		 */
		@Override
		protected void onPostExecute(Void result) {
			onCreateContentView();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

		}

		@Override
		public String setupRequest() {
			// Appends the fixed query parameters lastupdate=0 and v=1.8 to the base URL for
			// "getbiography".
			return getOldBaseUrl("getbiography") + "&lastupdate=0&v=1.8";

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
