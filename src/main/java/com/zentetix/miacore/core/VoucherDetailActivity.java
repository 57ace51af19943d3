/*
 * Shows one voucher: a QR code for its vcode, the product image and title, price and quantity
 * labels, and two share buttons. onCreate merges the launch bundle into the JSON object
 * contextValues and then takes one of two paths. If the bundle holds an itemMap, detailMap is
 * filled from the intent and the screen is drawn at once. Otherwise, if it holds a vcode,
 * VoucherDetailTask loads the voucher from the REST service, or from the local database when
 * offline, and posts onCreateContentView to the UI thread. onCreateContentView merges detailMap
 * into contextValues again and styles every view from keys in IPConstants.app_settings.
 */
package com.zentetix.miacore.core;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoucherDetailActivity extends ZenteTixActivity {

	protected CircularImageView ivItem;
	protected TextView tvCode;
	protected TextView tvItemUniqueid;
	protected TextView tvItemTitle;
	protected TextView tvPrice;
	protected TextView tvQuntity;
	protected TextView tvShareWith;

	private VoucherDetailTask voucherDetailTask;

	/**
	 * Width and height, in pixels, passed to the QR encoder for the vcode bitmap.
	 */
	private int dimension = 360;

	private TextView btnFacebook;
	private TextView btnMsgShare;

	/**
	 * Layout and container id handed together to setContentView(layout, id); the same container id
	 * gets its background colour at the end of onCreate.
	 */
	private int layout_2 = R.layout.vcode_qr_encode_layout;
	private int resId = R.id.view_container;

	protected ImageView qrCodeImage;
	protected RelativeLayout share_btns_container;
	protected RelativeLayout content_container, item_descr_layout;
	protected LinearLayout tv_container;

	/**
	 * An empty vcode means no request is started and onCreateContentView draws nothing, since both
	 * check for it.
	 */
	private String voucherUid = "";
	private String tokenId = "";
	private String status = "";
	private String vcode = "";
	private JSONObject contextValues;
	/**
	 * Set when the voucher arrived as an itemMap extra; it chooses between the ready-made
	 * symboled_currency value and a currency string formatted from currency and value.
	 */
	private boolean isFromIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The isChild flag is written into the intent before super.onCreate runs, so it is already
		// there during the parent's setup.
		if (NavigationHelper.isTabBarNavigation())
			Utils.copyBundleValue("isChild", true, getIntent());
		super.onCreate(savedInstanceState);
		// Bundle values become JSON, then any string-valued compound entries are flattened into
		// the top level in this order; a later one overwrites same-named keys from an earlier one.
		contextValues = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(this));
		extractCompoundParam(contextValues, "params");
		extractCompoundParam(contextValues, "itemMap");
		extractCompoundParam(contextValues, "product");
		// detailView is the parent's field, filled from this overload with the layout and
		// container id.
		detailView = setContentView(layout_2, resId);
		setScrollView();
		// If any view lookup fails, only the progress dialog is hidden and neither render path
		// runs.
		if (findViews()) {
			HashMap<String, String> userDataMap = SessionProvider
					.sessionManager(mContext);
			// The session token is used only when no token is set yet and the session map has more
			// than one entry.
			if (userDataMap.size() > 1 && Utils.isEmpty(tokenId))
				tokenId = userDataMap.get(UserData.KEY_TOKEN);

			if (offlineBody == null)
				offlineBody = (ErrorView) findViewById(R.id.eView);
			if (contextValues.has("vcode"))
				vcode = contextValues.optString("vcode");
			if (contextValues.has("uniqueid"))
				voucherUid = contextValues.optString("uniqueid");
			if (contextValues.has("status"))
				status = contextValues.optString("status");
			// The itemMap path reads the serializable map straight from the intent extras, not
			// from the flattened JSON, and renders without any request.
			if (contextValues.has("itemMap")) {
				isFromIntent = true;
				detailMap.putAll((HashMap<String, String>) getIntent().getSerializableExtra("itemMap"));
				onCreateContentView();
			} else {
				if (contextValues.has("vcode")) {
					showProgressDialog();
					// The content stays hidden until the task's UI runnable makes the scroll view
					// visible again.
					mScrollView.setVisibility(View.GONE);
					voucherDetailTask = new VoucherDetailTask(true);
					voucherDetailTask.run(voucherDetailTask.setupRequest());
				}
			}

		} else
			hideProgressDialog();

		// Runs whatever findViews returned, so the container gets its background colour on both
		// paths.
		if (findViewById(R.id.view_container) != null) {
			findViewById(R.id.view_container)
					.setBackgroundColor(ColorParser
							.parseColor(IPConstants
									.getKeySafely("app_std_detail_scrollview_bg_color")));
		}

	}

	/**
	 * Acts only when msg has a "params" key, even when type is "itemMap" or "product". The value
	 * under type is used only when it is a String: it is parsed into a HashMap, and each of its
	 * keys is copied onto msg, overwriting existing ones. For example, params holding the text
	 * {"status":"1"} gives msg a top-level status of "1". Non-string values are skipped, and a
	 * failed put is only printed.
	 */
	@SuppressWarnings("unchecked")
	private void extractCompoundParam(JSONObject msg, String type) {
		JSONObject params=null;
		if(msg!=null&&msg.has("params")){
			Object objParams=msg.opt(type);
			if(objParams instanceof String){
				params=JSONUtils.HashMapToJSONObject((HashMap<String,Object>)JSONParser.getInstance().parse(objParams.toString(), HashMap.class));
			}
			if(params!=null)
				for (Iterator<String> itr = params.keys(); itr.hasNext();) {
						String key = itr.next();
						Object obj=params.opt(key);
					try {
						msg.put(key,obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
		}
	}

	@Override
	public void onCreateContentView() {
		// detailMap is turned into a map of strings and then into JSON, and each key overwrites
		// the matching key in contextValues, so loaded data beats bundle values.
		JSONObject obj = JSONUtils.HashMapToJSONObject(HashMapUtils.concurrentHashMapToHashMap_StringValued(detailMap));
		if(obj !=null){
			for(Iterator<String> itr=obj.keys();itr!=null &&itr.hasNext();){
				String key=itr.next();
				Object objItem=obj.opt(key);
				try {
					contextValues.put(key,objItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		contextValues.optString("address");
		contextValues.optString("alias");
		contextValues.optString("category");
		contextValues.optString("category_id");
		contextValues.optString("category_info");
		contextValues.optString("city");
		contextValues.optString("color");
		contextValues.optString("cover_gallery");
		contextValues.optString("default_location");
		contextValues.optString("gallerypreview");
		contextValues.optString("icon");
		contextValues.optString("email1");
		contextValues.optString("email2");
		// image, name, title and uniqueid are kept as finals because the share click listeners
		// capture them; optString yields an empty string for a missing key.
		final String image=contextValues.optString("image");
		contextValues.optString("image_height");
		contextValues.optString("image_width");
		contextValues.optString("last_update");
		contextValues.optString("lat");
		contextValues.optString("lng");
		final String name=contextValues.optString("name");
		final String title=contextValues.optString("title");
		contextValues.optString("phone1");
		contextValues.optString("phone2");
		contextValues.optString("phone3");
		contextValues.optString("rating");
		contextValues.optString("social_feed");
		contextValues.optString("suggestions");
		contextValues.optString("text");
		final String uniqueid=contextValues.optString("uniqueid");
		contextValues.optString("zip");

		final String link_name_1 = contextValues.optString("link_name_1");
		final String link_name_2 = contextValues.optString("link_name_2");
		// The link, url and website values go through Utils.urlBuilder before they are captured
		// for the share listeners.
		final String link_url_1 = Utils.urlBuilder(contextValues.optString("link_url_1"));
		final String link_url_2 = Utils.urlBuilder(contextValues.optString("link_url_2"));
		final String app_link_android = contextValues.optString("app_link_android");
		final String url = Utils.urlBuilder(contextValues.optString("url"));
		final String website = Utils.urlBuilder(contextValues.optString("website"));
		int color =  ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		// The title is shown as nav text when app_navbar_uses_logo is absent or equals "NO",
		// compared ignoring case.
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO")==0)
			ableNavText(title, color);


		// Everything below depends on a non-empty vcode, a found QR view, a non-null detailMap and
		// a non-empty contextValues; if one fails, nothing is styled and the dialog is not hidden
		// here.
		if (!Utils.isEmpty(vcode) && qrCodeImage != null && detailMap != null && contextValues.length()!=0) {
			Bitmap bitmap;
			try {
				// Encoding errors are caught so the rest of the screen still renders without a QR
				// image.
				bitmap = QRCodeEncoder.encodeVCodeAsBitmap(vcode, dimension, "QR_CODE");
				if (bitmap != null)
					qrCodeImage.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			content_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_top_bg_color")));

			tvCode.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_code_title_font_color")));

			// Re-read after the merge, so a uniqueid from detailMap replaces the one taken from
			// the bundle.
			voucherUid = contextValues.optString("uniqueid");
			if (tvItemUniqueid != null) {
				if (Utils.isNotEmpty(voucherUid)) {
					tvItemUniqueid
							.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_color")));
					tvItemUniqueid.setText(voucherUid.toUpperCase());
					tvItemUniqueid.setTextSize(Float
							.valueOf(IPConstants.app_settings
									.get("app_std_voucher_detail_value_code_title_font_size")));
					// A custom font is loaded from the assets fonts/ folder only when its setting
					// is present and non-empty.
					if (IPConstants.app_settings.containsKey("app_std_voucher_detail_value_code_title_font_name") && Utils.isNotEmpty(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name"))) {
						Typeface font = Typeface.createFromAsset(mAsset, "fonts/"+ IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name"));
						tvItemUniqueid.setTypeface(font);
					}
				} else
					tvItemUniqueid.setVisibility(View.GONE);
			}

			item_descr_layout.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_product_box_color")));

			ivItem.setBorderWidth(4);
			ivItem.setBorderColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_image_product_border_color")));
			// The dotted key product.image is tried first; if it is empty, detailMap's image is
			// used, and either one is turned into a CDN URL.
			String vImage = contextValues.optString("product.image");
			String imgUrl=getItemImageUrl(
							(vImage == null || vImage.length()==0 || vImage.equalsIgnoreCase("") ) ? detailMap.get("image") : vImage, 
							voucherUid);
			ivItem.loadImage(imgUrl);

			tvItemTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_font_color")));
			String vTitle=contextValues.optString("product.title");
			tvItemTitle.setText((vTitle == null || vTitle.length()==0 || vTitle.equalsIgnoreCase("") ) ? detailMap.get("title") : vTitle);
			tvItemTitle.setTextSize(Float.parseFloat(IPConstants.app_settings.get("app_std_voucher_detail_title_font_size")));

			String priceSymbol;
			// The price symbol comes ready-made for intent data, or is formatted from currency and
			// value for loaded data.
			if (isFromIntent) 
				priceSymbol = contextValues.optString("symboled_currency");
			else {
				priceSymbol = Utils.getFormattedCurrencyByCode(mContext,
						contextValues.optString("currency"), contextValues.optString("value")).get("symboled_currency");
			}

			Float tvCurrencyQuantityFontSize = Float.valueOf(IPConstants.getKeySafely("app_std_voucher_detail_price_font_size"));
			int textColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_price_font_color"));
			tvPrice.setTextColor(textColor);
			// The %1$s placeholder is replaced as plain text, not through String.format.
			priceSymbol = getString(R.string.item_price).replace("%1$s",priceSymbol);
			tvPrice.setText(priceSymbol);
			tvPrice.setTextSize(tvCurrencyQuantityFontSize);
			String itemQuantity=contextValues.optString("qty");
			// An empty qty shows as "1" in the on-screen label.
			itemQuantity = (itemQuantity == null || itemQuantity.length()==0 || itemQuantity.equalsIgnoreCase("") ) ? "1":itemQuantity;

			if (Utils.isNotEmpty(itemQuantity)) {
				String quantityStr = getString(R.string.item_quantity).replace("%1$s", itemQuantity);
				tvQuntity.setTextColor(textColor);
				tvQuntity.setText(quantityStr);
				tvQuntity.setTextSize(tvCurrencyQuantityFontSize);
			} else
				tvQuntity.setVisibility(View.GONE);

			// Filled lazily before the price font is loaded below.
			if (mAsset == null)
				mAsset = getAssets();

			if (IPConstants.app_settings.containsKey("app_std_voucher_detail_price_font_name") && Utils.isNotEmpty(IPConstants.getKeySafely("app_std_voucher_detail_price_font_name"))) {
				Typeface font = Typeface.createFromAsset(mAsset, "fonts/"+ IPConstants.getKeySafely("app_std_voucher_detail_price_font_name"));
				tvPrice.setTypeface(font);
				tvQuntity.setTypeface(font);
			}

			share_btns_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_share_container_color")));

			tvShareWith.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_share_font_color")));
			try {
				// Font loading and the float parse of the label size share one try, so a bad
				// setting leaves the label's defaults.
				if (IPConstants.app_settings.containsKey("app_std_voucher_detail_price_font_name") && Utils.isNotEmpty(IPConstants.getKeySafely("purchaged_item_share_msg_font"))) {
					Typeface fontShare = Typeface.createFromAsset(mAsset, "fonts/"+ IPConstants.getKeySafely("purchaged_item_share_msg_font"));
					tvShareWith.setTypeface(fontShare);
				}
				tvShareWith.setTextSize(Float
						.valueOf(IPConstants.app_settings
								.get("app_std_voucher_detail_facebook_twitter_label_font_size")));

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The price symbol is worked out again for the shared description.
			if (isFromIntent)
				priceSymbol = contextValues.optString("symboled_currency");
			else {
				priceSymbol = Utils.getFormattedCurrencyByCode(mContext,
						contextValues.optString("currency"), contextValues.optString("value")).get("symboled_currency");
			}
			String qtyStr = contextValues.optString("qty");
			// Builds the text as the price line, a newline, then the quantity line. Unlike the
			// label, qty is not defaulted, so an empty qty leaves the second line empty. Example:
			// symbol "€5" and qty "2" give item_price with €5, then "\n", then item_quantity with
			// 2.
			String itemDescription=(Utils.isNotEmpty(priceSymbol)?getString(R.string.item_price).replace("%1$s", priceSymbol):priceSymbol)+"\n" + (Utils.isNotEmpty(qtyStr)?getString(R.string.item_quantity).replace("%1$s", qtyStr):qtyStr);

			final String priceInfos=itemDescription;
			btnFacebook
					.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							// URL fallback order when url is null: link_url_1, then link_url_2,
							// then website, then app_link_android.
							String url_mm = url;
							if (url == null) {
								if (link_url_1 != null)
									url_mm = link_url_1;
								else if (link_url_2 != null)
									url_mm = link_url_2;
								else if (website != null)
									url_mm = website;
								else
									url_mm = app_link_android;
							}
							
							// Title fallback order when name is null: title, then link_name_1,
							// then link_name_2.
							String title_mm = name;
							if (title_mm == null) {
								if (title != null)
									title_mm = title;
								else if (link_name_1 != null)
									title_mm = link_name_1;
								else if (link_name_2 != null)
									title_mm = link_name_2;
							}
							
							
							// Only non-null values are added; sectionId is always "news" and
							// contentId is always uniqueid.
							HashMap<String, Object> contents=new HashMap<String,Object>();
							if (uniqueid != null)
								contents.put("Id", uniqueid);
							if (url_mm != null)
								contents.put("Url", url_mm);
							if (title_mm != null)
								contents.put("Title",title_mm);
							if (priceInfos != null)
								contents.put("Description",priceInfos);
							if (image != null)
								contents.put("Image", image);
							if (adMap != null)
								contents.put("adMap", adMap);
							contents.put("sectionId", "news");
							contents.put("contentId", uniqueid);
							// This button dispatches the panel silently with argument 1, and the
							// listener drops the panel reference once that dispatch is done.
							sharePanel =new SharePanel(VoucherDetailActivity.this);
							sharePanel.setDispatchListener(new SharePanel.DispatchListener() {
						
								@Override
								public void onDispatchedSilently() {
									sharePanel =null;
								}
							});		
							sharePanel.updateContents(contents);		
							sharePanel.dispatchSilent(1);
							}
								
							});
							
			// Builds the same contents as the first button, but opens the panel instead of
			// dispatching it, with no dispatch listener.
			btnMsgShare
					.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							String url_mm = url;
							if (url == null) {
								if (link_url_1 != null)
									url_mm = link_url_1;
								else if (link_url_2 != null)
									url_mm = link_url_2;
								else if (website != null)
									url_mm = website;
								else
									url_mm = app_link_android;
							}
							
							String title_mm = name;
							if (title_mm == null) {
								if (title != null)
									title_mm = title;
								else if (link_name_1 != null)
									title_mm = link_name_1;
								else if (link_name_2 != null)
									title_mm = link_name_2;
							}
							
							
							HashMap<String, Object> contents=new HashMap<String,Object>();
							if (uniqueid != null)
								contents.put("Id", uniqueid);
							if (url_mm != null)
								contents.put("Url", url_mm);
							if (title_mm != null)
								contents.put("Title",title_mm);
							if (priceInfos != null)
								contents.put("Description",priceInfos);
							if (image != null)
								contents.put("Image", image);
							if (adMap != null)
								contents.put("adMap", adMap);
							contents.put("sectionId", "news");
							contents.put("contentId", uniqueid);
							sharePanel =new SharePanel(VoucherDetailActivity.this);
							sharePanel.updateContents(contents);
							sharePanel.open();
							}
								
						});
			
			
			
			
			int btnColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_facebook_twitter_label_font_color"));
			btnFacebook.setTextColor(btnColor);
			btnMsgShare.setTextColor(btnColor);
			// Reached only when the guarded block ran, so the dialog is hidden after rendering.
			hideProgressDialog();
		}
	}

	/**
	 * Fetches one voucher in the background. With a network it queries the REST URL, parses the
	 * reply, shows it and stores it in app_user_vouchers. Without one it reads the row for status
	 * and vcode from the local database. No result, or any exception, leads to the "nodata" error
	 * view.
	 */
	private class VoucherDetailTask extends
			AsyncTask {

		VoucherDetailTask(boolean mHaveNet) {
			super(VoucherDetailActivity.this.getActivity(),false);
		}

		@Override
		protected Void doInBackground(String... params) {
			// the request URL carries the session token, keep it out of the log
			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + params[0].replaceAll("token=[^&]*", "token=***"));
			try {
				Cursor crs = null;

				if (haveNet) {

					// queryRESTurl gets offlineBody and loadingDialog so it can show the error
					// view itself.
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = parseDetailJSON(queryRESTurl(VoucherDetailActivity.this.getActivity(),params[0], offlineBody, loadingDialog));

					// Both maps are reset before the result is checked, so an empty result leaves
					// them empty.
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();
					if (result != null && result.size() > 0) {

						detailMap = result.get(0);
						// Views may only be touched on the UI thread, so rendering and showing the
						// scroll view are posted there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
								mScrollView.setVisibility(View.VISIBLE);
							}
						});
						// The cache write runs on the background thread after the render is
						// posted, so it can overlap with rendering.
						mDatabaseHelper.createOrUpdate(result, null, "app_user_vouchers", "yes");
					} else
						handleExceptions(offlineBody, loadingDialog, "nodata");

				} else {
					Log("VCODE ID"+vcode);
					if (Utils.isNotEmpty(vcode)) {
						// Only the first cursor row is converted and used as detailMap.
						crs = mDatabaseHelper.getVoucherDetails(status, vcode);
						if (crs.getCount() > 0) {
							crs.moveToFirst();
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = converter(crs);
							if (result != null && result.size() > 0) {
								detailMap = new ConcurrentHashMap<String, String>();
								productMap = new ConcurrentHashMap<String, String>();
								detailMap = result.get(0);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onCreateContentView();
										mScrollView.setVisibility(View.VISIBLE);
									}
								});
							} else
								handleExceptions(offlineBody, loadingDialog, "nodata");
						} else
							handleExceptions(offlineBody, loadingDialog, "nodata");
					} else
						handleExceptions(offlineBody, loadingDialog, "nodata");

					// Closes the cursor through Utils.manageCursor; crs is still null when vcode
					// was empty.
					Utils.manageCursor(crs);

				}

			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(offlineBody, loadingDialog, "nodata");
			}
			return null;
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data){}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		public String setupRequest() {


			if (contextValues.has("status")) {
				status = contextValues.optString("status");
			}
			if (Utils.isEmpty(status))
				status = "0";
			
			return getBaseUrl("getuservouchers") + "&vcode="+ vcode + "&status=" + status + "&token=" + tokenId;
		}
		
		
		

	}

	/**
	 * Returns "" for an empty image. Otherwise the size setting is scaled by screen density and
	 * rounded, for example 80 at density 2.0 gives "160x160c". The URL is then base_cdn, the
	 * user_id string, a separator, the dimensions, another separator and the image path.
	 */
	private String getItemImageUrl(String imageUrl,String purchaser_uuid){

		String url = "";
		if (Utils.isNotEmpty(imageUrl)) {
			String dimensions=String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size")) * density)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size")) * density)) + "c" ;
			url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) +File.separator + dimensions +File.separator+ imageUrl;
		}
		return url;
	}

	/**
	 * findViewById returns null for an absent id rather than throwing, so the false result mostly
	 * comes from a failed cast or from setting a background on a missing share button.
	 */
	private boolean findViews() {

		try {

			qrCodeImage = (ImageView) findViewById(R.id.vcodeQR);
			ivItem = (CircularImageView) findViewById(R.id.ivItem);
			tvCode = (TextView) findViewById(R.id.tvCode);
			tvItemUniqueid = (TextView) findViewById(R.id.tvItemUniqueid);
			tvItemTitle = (TextView) findViewById(R.id.tvItemTitle);
			tvPrice = (TextView) findViewById(R.id.tvPrice);
			tvQuntity = (TextView) findViewById(R.id.tvQuntity);
			tvShareWith = (TextView) findViewById(R.id.tvShareWith);
			content_container = (RelativeLayout) findViewById(R.id.content_container);
			item_descr_layout = (RelativeLayout) findViewById(R.id.item_descr_layout);
			share_btns_container = (RelativeLayout) findViewById(R.id.share_btns_container);
			tv_container = (LinearLayout) findViewById(R.id.tv_container);
			btnFacebook = (TextView) findViewById(R.id.btnFacebook);
			btnMsgShare = (TextView) findViewById(R.id.btnMsgShare);
			btnFacebook.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.facebook_button_background));
			btnMsgShare.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.msgshare_button_background));

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Flattens one response object into a single map. Keys inside price.data are copied directly,
	 * keys of product are copied with its uniqueid renamed to product_uniqueid, and every other
	 * top-level key is stored as a string. Example:
	 * {"uniqueid":"V1","product":{"uniqueid":"P9","title":"Mug"}} gives uniqueid V1,
	 * product_uniqueid P9 and title Mug. Any other key clash is settled by iteration order.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(
			String response) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		JSONObject json = null;
		try {
			json = new JSONObject(response);
			Iterator<String> iterator = json.keys();
			String key = null;
			// This local map hides the detailMap field; the task assigns the returned element to
			// the field.
			ConcurrentHashMap<String, String> detailMap = new ConcurrentHashMap<String, String>();
			JSONObject priceKey = null;
			JSONObject dataKey = null;
			JSONObject productKey = null;
			while (iterator.hasNext()) {
				key = iterator.next();
				if (key.equalsIgnoreCase("price")) {

					if (json.get(key) instanceof JSONObject) {
						priceKey = json.getJSONObject(key);
						Iterator<String> iteratorInner = priceKey.keys();
						String keyInner = null;
						while (iteratorInner.hasNext()) {
							keyInner = iteratorInner.next();
							if (keyInner.equalsIgnoreCase("data")) {
								dataKey = priceKey.getJSONObject(keyInner);
								Iterator<String> iteratorDetail = dataKey
										.keys();
								String keyDetail = null;
								while (iteratorDetail.hasNext()) {
									keyDetail = iteratorDetail.next();
									detailMap.put(keyDetail,
											dataKey.optString(keyDetail));
								}
							}
						}
					}
				} else if (key.equalsIgnoreCase("product")) {

					if (json.get(key) instanceof JSONObject) {
						productKey = json.getJSONObject(key);
						Iterator<String> iteratorInner = productKey.keys();
						String keyInner = null;
						while (iteratorInner.hasNext()) {
							keyInner = iteratorInner.next();

							if (keyInner.equalsIgnoreCase("uniqueid")) {

								detailMap.put("product_uniqueid",productKey.optString(keyInner));
							} else {
								detailMap.put(keyInner,productKey.optString(keyInner));
							}
						}
					}
				} else
					detailMap.put(key, json.optString(key));
			}
			result.add(detailMap);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			// On malformed JSON the "nonet" error view is shown and null is returned, which the
			// task treats as no data.
			handleExceptions(offlineBody, loadingDialog, "nonet");
			return null;
		}

	}

	/**
	 * Cancels a running fetch so its UI runnable is less likely to touch views after destruction.
	 */
	@Override
	public void onDestroy() {
		if (voucherDetailTask != null)
			voucherDetailTask.cancel(true);
		super.onDestroy();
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
