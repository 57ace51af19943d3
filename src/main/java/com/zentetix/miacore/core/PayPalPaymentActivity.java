/*
 * Base activity for a product screen. It parses the product JSON into prices, payment methods,
 * callbacks and transaction rules, places a buy, price-only, reservation or redeem bar below the
 * content, and sends the purchase requests. setupPaymentView, reached from onCreateContentView,
 * derives the price through setPurchageAble and picks the bar from the parsed payment methods and
 * bar_style, so one of the parse methods must run first. Buy actions end in
 * buyMethodSelectionResult, which reads the stored "paysystem" preference and starts a
 * DirectBuyTask (setdirectbuy, reserve or freeclaim on the cart endpoint) or a PayUrlTask
 * (directbuy, which returns a redirect URL). Both tasks share mProgressDialog, mToken and uniqueID
 * with the activity and write reply values into mCartItems, mCartInfo, mCartId and mRedirectURL.
 * onResume continues a pending choice after login, or after a product was picked from a group
 * list, using flags kept in app preferences.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayPalPaymentActivity extends ZenteTixActivity {


	/**
	 * Shared by both tasks. Each task's onPreExecute creates and shows it. unKnownError, the end
	 * of a reserve request and PayUrlTask.onPrePostExecute dismiss it and set it back to null, so
	 * a later task builds a fresh one.
	 */
	public ProgressDialog mProgressDialog;
	/**
	 * Product id sent as "productid" in every request URL and used as the key into mPaymentMethods
	 * and mTransactionRules. onResume replaces it from the "product_uniqueid" preference, and
	 * getItBtnListener replaces it from the first product.
	 */
	public String uniqueID = "";
	/**
	 * Taken from "cart_id" in a buy reply and reset to empty before a setdirectbuy reply is
	 * parsed. getSessionIDFromCartId takes mSessionId from the part after a colon.
	 */
	public String mCartId = "";
	public String mSessionId = "";
	/**
	 * Chooses how a redirect URL is opened: true opens it in PayPalWebView, false in an external
	 * ACTION_VIEW activity. setupPaymentView sets it from the app setting.
	 */
	public boolean isPayPalViewInWebView = false;
	/**
	 * Last redirect URL found by PayUrlTask.parsePaymentJSON. It is passed as the "redirect" extra
	 * to the in-app web view.
	 */
	public String mRedirectURL = "";
	/**
	 * Session token of the most recent request that started from a login map.
	 */
	public String mToken = "";
	
	/**
	 * Both task references are kept so onDestroy can cancel whichever task is still held.
	 */
	public DirectBuyTask mDirectBuyTask;
	public PayUrlTask mPayUrlTask;

	/**
	 * Read from products.settings. When it is non-empty, mStartPrice is used as the price in
	 * intents and the bar, and this currency code replaces the default one.
	 */
	private String selected_currency;
	private String selected_currency_symbol;
	/**
	 * Set true when a "products" key is parsed and false by parseJSONWithPrices. addBuyNowView and
	 * addReservationView set it again from the number of distinct product uniqueids.
	 */
	public boolean isGroupProducts;

	/**
	 * Result of setPurchageAble. It gates onBuyPressed and decides whether setupPaymentView adds
	 * the buy bar at all.
	 */
	public boolean isPurchaseAble;
	public PaymentCriteriaPopup popup;
	/**
	 * One map per parsed price object, mapping currency code to amount string. clearVariables does
	 * not empty it, so getPriceString keeps reading the first map ever added.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mPrices = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Rows of the "items" array from the latest buy reply, one flattened map per item. The first
	 * row becomes the "itemMap" extra of the voucher screen.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCartItems = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Holds count, qty, size and cart_id from the latest buy reply. It is emptied before each
	 * setdirectbuy reply is parsed.
	 */
	public ConcurrentHashMap<String, String> mCartInfo = new ConcurrentHashMap<String, String>();

	/**
	 * Bar at the bottom of the content. Each add*View method replaces it with a new instance.
	 */
	public BuyNowView mBuyNowView;
	public String mPayerId = "";
	public String mTitle = "";
	/**
	 * Plain amount string. onBuyPressed requires it to parse as a BigDecimal, and onResume
	 * overwrites it from the "product_price" preference.
	 */
	public String mPrice = "";
	/**
	 * mCodedPrice, mSymboledPrice and mSymboledEndPrice are the formatted forms of mPrice in
	 * DEF_CURRENCY. They are filled only when setPurchageAble finds the price purchasable.
	 */
	public String mCodedPrice = "";
	public String mSymboledEndPrice = "";
	public String mSymboledPrice = "";
	/**
	 * start_price from products.settings. It is shown as the "starts from" price of a group and
	 * used as the price when a selected currency is set.
	 */
	public String mStartPrice = "";
	/**
	 * Value of the "callback" key of the last buy reply.
	 */
	public String voucherViewType = "";
	/**
	 * bar_style from products.settings. "price_only" and "redem_item" select their own bar in
	 * setupPaymentView.
	 */
	public String mBarStyle = "";

	/**
	 * Callback id and args per product id, from each product's transaction_callback.
	 */
	public HashMap<String, HashMap<String, String>> mCallBacks = new HashMap<String, HashMap<String, String>>();
	/**
	 * Payment method names per product id, in the order the reply lists them. setupPaymentView,
	 * preparePopupData and buyItBtnListener look them up.
	 */
	public HashMap<String, ArrayList<String>> mPaymentMethods = new HashMap<String, ArrayList<String>>();
	/**
	 * List last looked up for uniqueID. It can be null when that product has no entry.
	 */
	public ArrayList<String> mMethodsArray = new ArrayList<String>();
	/**
	 * Rules per product id. Only limit_purchase_to_proximity is filled, as a list of ids.
	 */
	public HashMap<String, HashMap<String, Object>> mTransactionRules = new HashMap<String, HashMap<String, Object>>();
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> settingsArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * One string map per entry of products.data. It is cleared at the start of
	 * parseJSONWithMultiProducts.
	 */
	public ArrayList<HashMap<String, String>> productsArray = new ArrayList<HashMap<String, String>>();
	/**
	 * Session map. Throughout this class, a size above 1 is taken to mean the user is logged in
	 * and that a token entry exists.
	 */
	public HashMap<String, String> loginMap = new HashMap<String, String>(5);
	public String productsParentId = "";
	/**
	 * Set to true only by isHiddenCardPayment, and never set back to false here.
	 */
	private boolean hideCardPayment;

	public int scrollViewBottomPadResId;


	/**
	 * Reads the stored payer email, calls getDefCurrency and sets hideCardPayment from the app
	 * setting before any content is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPayerId = mAppPreference.getString("user_email");
		getDefCurrency();
		isHiddenCardPayment();

	}

	/**
	 * Stores uniqueID under "uniqueid" only while online, then builds the payment bar. Prices,
	 * methods and bar style must already be parsed at this point, because setupPaymentView reads
	 * them.
	 */
	@Override
	public void onCreateContentView() {

		if (haveNet) {
			mAppPreference.putString("uniqueid", uniqueID);
		}
		
		setupPaymentView();
	}

	/**
	 * Parses the JSON data, collecting prices, gallery images and forms.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSONWithPrices(String data) {
		// Holds a single map of the top-level scalar keys. Gallery, prices and forms go to their
		// own collections instead of this map.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mResult = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {

			JSONObject root = new JSONObject(data);
			Iterator<?> keysItr = root.keys();
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();

			while(keysItr.hasNext()) {
				String key = (String) keysItr.next();

				if(key.equalsIgnoreCase("gallerypreview")||key.equalsIgnoreCase("forms")||key.equalsIgnoreCase("prices")) {

					if(key.equalsIgnoreCase("gallerypreview")) {
						JSONArray imagelist = root.getJSONArray(key);
						for(int j = 0; j < imagelist.length(); j++) {
							String galleryUrl = imagelist.optString(j);
							mGalleryImages.add(galleryUrl);
						}
					}else  if(key.equalsIgnoreCase("prices")) {
						// A "prices" key means a single product, so group mode is switched off
						// here.
						isNewPrice = true;
						isGroupProducts = false;
						if(root.get(key) instanceof JSONObject) {
							JSONObject priceRoot = root.getJSONObject(key);
							ConcurrentHashMap<String, String> priceMap = new ConcurrentHashMap<String, String>();
							Iterator<?> priceKeys = priceRoot.keys();
							while(priceKeys.hasNext()) {
								String priceKey = (String)priceKeys.next();
								priceMap.put(priceKey, priceRoot.optString(priceKey));

								// Only the default currency entry sets "price" in the top map,
								// formatted as symboled_currency. For example, prices
								// {"EUR":"10","USD":"12"} with DEF_CURRENCY "EUR" keeps both codes
								// in priceMap and formats "10" for the top map.
								if(priceKey.equalsIgnoreCase(DEF_CURRENCY)) {

									HashMap<String, String> mCurrMap = Utils.getFormattedCurrencyByCode(mContext, priceKey, priceRoot.optString(priceKey));
									if(mCurrMap!=null && mCurrMap.size()>0) {
										map.put("price", mCurrMap.get("symboled_currency"));
									}else {
										map.put("price", "");
									}
								}

							}
							// The price map is added even when no entry matched the default
							// currency.
							if(mPrices!=null) {
								mPrices.add(priceMap);
							}
						}
					}else if(key.equalsIgnoreCase("forms")) {
						JSONArray jsonArray = root.getJSONArray(key);
						for(int j = 0; j < jsonArray.length(); j++) {
							JSONObject explrObject = jsonArray.getJSONObject(j);
							ConcurrentHashMap<String, String> exprMap = new ConcurrentHashMap<String, String>();
							// Every form gets the same book_now label. Only request_type and
							// request_section are taken from the JSON.
							exprMap.put("button_name", getResources().getString(R.string.book_now));
							exprMap.put("request_type", explrObject.optString("request_type"));
							exprMap.put("request_section", explrObject.optString("request_section"));
							mForms.add(exprMap);
						}
					}

				}else {
					// Any other key is stored with optString, so a nested object or array is kept
					// as its JSON text.
					map.put(key, root.optString(key));
				}
			}
			mResult.add(map);

		} catch(Exception e) {
			// Any parse error shows the "nodata" state and returns null, so callers must handle
			// null. Gallery images and forms added before the error stay in their lists.
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			return null;
		}
		return mResult;
	}

	/**
	 * Empties the per-product collections before a group reply is parsed again. mPrices and
	 * productsArray are not touched here.
	 */
	private void clearVariables() {
		if(mTransactionRules!=null) {
			mTransactionRules.clear();
		}
		if(mPaymentMethods!=null) {
			mPaymentMethods.clear();
		}
		if(mGalleryImages!=null) {
			mGalleryImages.clear();
		}
		if(mCallBacks!=null) {
			mCallBacks.clear();
		}
		if(mVideoGallerys!=null) {
			mVideoGallerys.clear();
		}
		
	}

	/**
	 * Parses a product group reply. Top-level scalars go into one map returned as the data array,
	 * and each entry of products.data goes into productsArray. Each product's prices,
	 * payment_methods, transaction_callback and transaction_rules are stored under its id, and
	 * products.settings supplies the selected currency, start price and bar style. Any parse error
	 * shows the "nodata" state and returns null.
	 */
	public MultiProductObject parseJSONWithMultiProducts(String data) {
		MultiProductObject result = new MultiProductObject(null, null);
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mResult = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {

			clearVariables();

			if(productsArray!=null && productsArray.size()>0) {
				productsArray.clear();
			}

			JSONObject root = new JSONObject(data);

			Iterator<?> keysItr = root.keys();

			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();

			while(keysItr.hasNext()) {
				String key = (String) keysItr.next();
				// This check is not part of the else-if chain below, so "ugc_images" also reaches
				// the final else and is stored in the result map as a string.
				if(key.equalsIgnoreCase("ugc_images")) {
					photo = getUserPhoto(root.getString("ugc_images"));
				}
				if(key.equalsIgnoreCase("gallerypreview")) {
					JSONArray imagelist = root.getJSONArray(key);
					for(int j = 0; j < imagelist.length(); j++) {
						String galleryUrl = imagelist.optString(j);
						mGalleryImages.add(galleryUrl);
					}
				}else if(key.equalsIgnoreCase("products")) {
					// Group mode is assumed as soon as "products" appears. The add*View methods
					// later decide it again from the distinct uniqueids.
					isGroupProducts = true;
					if(root.get(key) instanceof JSONObject) {
						JSONObject prodRoot = root.getJSONObject(key);
						Iterator<?> prodRootKeys = prodRoot.keys();
						while(prodRootKeys.hasNext()) {
							String prodKey = (String)prodRootKeys.next();
							if(prodKey.equalsIgnoreCase("data")) {
								if(prodRoot.get(prodKey) instanceof JSONArray) {
									JSONArray jsonArr = prodRoot.getJSONArray(prodKey);
									for(int i = 0; i < jsonArr.length(); i++) {
										JSONObject localObj = jsonArr.getJSONObject(i);
										HashMap<String, String> localMap = new HashMap<String, String>();
										// The product key is product_id when that key exists,
										// otherwise uniqueid. optString returns "" rather than
										// null for a missing key, so in effect only
										// has("product_id") decides. For example,
										// {"uniqueid":"u7","title":"A"} is keyed "u7".
										String prod_id = localObj.optString(localObj.has("product_id")
												&& localObj.optString("product_id")!=null ? "product_id" : "uniqueid");
										Iterator<?> prodItr = localObj.keys();
										// Becomes true only when a formatted price was found in
										// the default or the selected currency. Only then is this
										// product's price map added to mPrices.
										boolean hasPriceValue = false;
										while(prodItr.hasNext()) {
											String itr_key = (String)prodItr.next();
											if(itr_key.equalsIgnoreCase("prices")) {
												isNewPrice = true;
												ConcurrentHashMap<String, String> priceMap = new ConcurrentHashMap<String, String>();
												if(localObj.get(itr_key) instanceof JSONObject) {
													JSONObject priceRoot = localObj.getJSONObject(itr_key);
													Iterator<?> priceKeys = priceRoot.keys();
													while(priceKeys.hasNext()) {
														String priceKey = (String)priceKeys.next();
														priceMap.put(priceKey, priceRoot.optString(priceKey));
														// A match on the default currency stores the
														// formatted amount with the symbol at the end as
														// "price" and the raw amount as "value".
														if(priceKey.equalsIgnoreCase(getDefCurrency())) {
															String value = priceRoot.optString(priceKey);
															HashMap<String, String> mCurrMap = Utils.getFormattedCurrencyByCode(mContext, getDefCurrency(), priceRoot.optString(priceKey));

															if(mCurrMap!=null && mCurrMap.size()>0) {
																localMap.put("price", mCurrMap.get("symboled_currency_end"));
																localMap.put("value", value);
																hasPriceValue = true;
															}else {
																localMap.put("price", "");
															}
														}

													}
													try {
														// Read directly from products.settings, so this
														// works whatever the key order of prodRoot. A
														// missing settings object or selected_currency
														// throws, is caught below, and leaves the
														// default-currency result as it is.
														String selectedCur = prodRoot.getJSONObject("settings").getString("selected_currency");
														boolean containsValueMap = localMap.containsKey("value") && localMap.get("value").length()>0;
														boolean containsSelectedCurr = priceRoot.has(selectedCur) && priceRoot.optString(selectedCur)!=null && priceRoot.optString(selectedCur).length()>0;
														// Falls back to the selected currency only when it
														// differs from the default, no value was found yet
														// and the product has a non-empty amount for it. For
														// example, default EUR, selected CHF and prices
														// {"CHF":"25"} give value "25" and a CHF-formatted
														// price.
														if(!selectedCur.equalsIgnoreCase(getDefCurrency()) && !containsValueMap  && containsSelectedCurr){


															HashMap<String, String> mCurrMap = Utils.getFormattedCurrencyByCode(mContext, selectedCur, priceRoot.optString(selectedCur));
															if(mCurrMap!=null && mCurrMap.size()>0) {
																localMap.put("price", mCurrMap.get("symboled_currency_end"));
																localMap.put("value", priceRoot.optString(selectedCur));
																hasPriceValue = true;
															}
														} 
													}catch (Exception e) {
														e.printStackTrace();
													}

													if(mPrices!=null && hasPriceValue) {
														mPrices.add(priceMap);
													}

												}else {
													// A "prices" value that is not an object leaves the
													// product with an empty price and no value.
													localMap.put("price", "");
												}
											}else if(itr_key.equalsIgnoreCase("payment_methods")) {

												if(localObj.get(itr_key) instanceof JSONArray) {
													JSONArray payArray = localObj.getJSONArray(itr_key);
													ArrayList<String> mp = new ArrayList<String>();
													for(int k = 0; k < payArray.length(); k++) {
														mp.add(payArray.optString(k));
													}
													// A later payment_methods list for the same product
													// id replaces the earlier one.
													mPaymentMethods.put(prod_id, mp);
												}

											}else if(itr_key.equalsIgnoreCase("transaction_callback")) {
												if(localObj.get(itr_key) instanceof JSONObject) {
													JSONObject callBackRoot = localObj.getJSONObject(itr_key);
													Iterator<?> callBackItr = callBackRoot.keys();
													while(callBackItr.hasNext()) {
														HashMap<String, String> callBackMap = new HashMap<String, String>();
														String mBackKey = (String)callBackItr.next();
														// The id is copied as it is, and the entries of an
														// args object are flattened into the same map as
														// string values.
														if(mBackKey.equalsIgnoreCase("id")) {
															callBackMap.put(mBackKey, callBackRoot.optString(mBackKey));
														}else if(mBackKey.equalsIgnoreCase("args")) {
															if(callBackRoot.get(mBackKey) instanceof JSONObject) {
																JSONObject itemsRoot = callBackRoot.getJSONObject(mBackKey);
																Iterator<?> itemKeys = itemsRoot.keys();
																while(itemKeys.hasNext()) {
																	String itemBackKey = (String)itemKeys.next();
																	callBackMap.put(itemBackKey, itemsRoot.optString(itemBackKey));
																}
															}
														}

														if(mCallBacks!=null) {
															mCallBacks.put(prod_id, callBackMap);
														}
													}

												}
											}else if(itr_key.equalsIgnoreCase("transaction_rules")) {
												if(localObj.get(itr_key) instanceof JSONObject) {
													JSONObject mJSONRules = localObj.getJSONObject(itr_key);
													Iterator<?> mJSONRulesKeys = mJSONRules.keys();
													HashMap<String, Object> mRules = new HashMap<String, Object>();
													while(mJSONRulesKeys.hasNext()) {
														String mKey = (String)mJSONRulesKeys.next();
														// Only limit_purchase_to_proximity is kept, and only
														// when it is an array. An empty rule map is still
														// stored for the product.
														if(mKey.equalsIgnoreCase("limit_purchase_to_proximity")) {
															if(mJSONRules.get(mKey) instanceof JSONArray) {
																JSONArray prArray = mJSONRules.getJSONArray(mKey);
																ArrayList<String> mArr = new ArrayList<String>();
																for(int k = 0; k < prArray.length(); k++) {
																	String prodId = prArray.optString(k);
																	mArr.add(prodId);
																}
																mRules.put(mKey, mArr);
															}
														}
													}
													mTransactionRules.put(prod_id, mRules);
												}
											}else {
												// All other product fields, such as uniqueid,
												// product_id and title, are copied as strings for
												// the list screen and getProductInfoByKey.
												localMap.put(itr_key, localObj.optString(itr_key));
											}
										}
										// The product is listed even when it has no usable price.
										if(productsArray!=null) {
											productsArray.add(localMap);
										}
									}
								}

							}else if(prodKey.equalsIgnoreCase("settings")) {
								if(prodRoot.get(prodKey) instanceof JSONObject) {
									JSONObject setRoot = prodRoot.getJSONObject(prodKey);
									try {
										// Each setting is read in its own try. getString throws on
										// a missing key, which keeps the previous value, while
										// optString yields "" instead.
										selected_currency = setRoot.getString("selected_currency");
									}catch (Exception e) {
									}
									try {
										selected_currency_symbol = setRoot.getString("selected_currency_symbol");
									}catch (Exception e) {
									}
									try {

										mStartPrice = setRoot.optString("start_price");

									}catch (Exception e) {
									}
									try {
										mBarStyle = setRoot.optString("bar_style");
									}catch (Exception e) {
									}
								}
							}
						}
					}

				}else if(key.equalsIgnoreCase("forms")) {
					JSONArray jsonArray = root.getJSONArray(key);
					for(int j = 0; j < jsonArray.length(); j++) {
						JSONObject explrObject = jsonArray.getJSONObject(j);
						ConcurrentHashMap<String, String> exprMap = new ConcurrentHashMap<String, String>();
						exprMap.put("button_name", getString(R.string.book_now));
						exprMap.put("request_type", explrObject.optString("request_type"));
						exprMap.put("request_section", explrObject.optString("request_section"));
						mForms.add(exprMap);
					}
				}else if(key.equalsIgnoreCase("videogallery")) {
					JSONArray galleryArr = root.getJSONArray(key);
					for(int j = 0; j < galleryArr.length(); j++) {
						JSONObject localObj = galleryArr.getJSONObject(j);
						HashMap<String, String> gMap = new HashMap<String, String>();
						// The thumbnail URL is the base_cdn setting, the user_id resource, the
						// device width followed by "x0/", and then the image path. For a width of
						// 1080 the path segment is "1080x0/" plus the image value.
						String imageUrl = IPConstants.getKeySafely("base_cdn")+getResources().getString(R.string.user_id)+"/"+widthDevice + "x0/"+localObj.optString("image");
						gMap.put("imageurl", imageUrl);
						gMap.put("videourl", localObj.optString("videourl"));
						gMap.put("title", localObj.optString("title"));
						boolean hasMap = false;
						// An entry is skipped when imageurl, videourl and title all match an
						// existing entry, ignoring case. clearVariables emptied mVideoGallerys at
						// the start, so duplicates are only detected within this reply.
						for(HashMap<String, String> url_map : mVideoGallerys) {
							if(url_map!=null && url_map.containsKey("imageurl") && url_map.containsKey("videourl") && url_map.containsKey("title")) {
								if(url_map.get("imageurl")!=null && url_map.get("imageurl").equalsIgnoreCase(imageUrl)) {
									if(url_map.get("videourl")!=null && url_map.get("videourl").equalsIgnoreCase(localObj.optString("videourl"))){
										if(url_map.get("title")!=null && url_map.get("title").equalsIgnoreCase(localObj.optString("title"))) {
											hasMap = true;
										}
									}
								}
							}
						}
						if(!hasMap) {
							mVideoGallerys.add(gMap);
						}
					}
				}else {
					map.put(key, root.optString(key));
				}
			}
			
			mResult.add(map);
			result.setDataArray(mResult);
			result.setProductsArray(productsArray);

		} catch(Exception e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			return null;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		if(mDirectBuyTask!=null) {
			mDirectBuyTask.cancel(true);
		}
		if(mPayUrlTask!=null) {
			mPayUrlTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * Returns the amount stored under beginCurrency in the first map of mPrices. The result is ""
	 * when mPrices is empty and null when that map has no such key. For example, [{EUR:"10"}] with
	 * "EUR" gives "10".
	 */
	public String getPriceString(String beginCurrency) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDatas = mPrices;
		String mPriceString = "";
		if(mDatas!=null && mDatas.size()>0) {
			ConcurrentHashMap<String, String> cashmap = mDatas.get(0);
			String currencyCode = "";
			for(int i = 0; i < mDatas.size(); i++) {
				currencyCode = cashmap.get(beginCurrency);
				if(!TextUtils.isEmpty(currencyCode)) {
					return currencyCode;
				}
			}
			return currencyCode;
		}
		return mPriceString;
	}

	/**
	 * With bar_style price_only the price is the "value" of the first product that has a
	 * product_id; otherwise it is the default-currency amount. The price counts as purchasable
	 * when it is non-empty, contains a digit and can be formatted. For example, "9.90" in EUR
	 * fills the coded, symboled and symboled-end forms. A formatting failure clears the flag.
	 */
	public void setPurchageAble() {
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(mBarStyle) && mBarStyle.equalsIgnoreCase("price_only")) {
			mPrice = getProductInfoByKey("value");
		}else {
			mPrice = getPriceString(DEF_CURRENCY);
		}

		isPurchaseAble = Utils.isNotEmpty(mPrice) && Utils.containsNumber(mPrice);
		if(isPurchaseAble) {
			HashMap<String, String> resultMap = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, mPrice);
			if(resultMap!=null && resultMap.size()>0) {
				try {
					mCodedPrice = resultMap.get("coded_currency");
					mSymboledPrice = resultMap.get("symboled_currency");
					mSymboledEndPrice = resultMap.get("symboled_currency_end");
				}catch (Exception e) {
					isPurchaseAble = false;
					e.printStackTrace();
				}
			}else {
				isPurchaseAble = false;
			}
		}
	}

	public boolean isPurchageAble() {
		return isPurchaseAble;
	}


	/**
	 * Returns false when the price is not purchasable or is not a plain decimal: "9,90" throws in
	 * the BigDecimal parse and returns false. When logged in it sends setdirectbuy with the
	 * session token; otherwise it opens login. It returns true once either has started.
	 */
	public boolean onBuyPressed(View view) {
		if(!isPurchageAble()) {
			return false;
		}
		try {

			new BigDecimal(mPrice); 
			HashMap<String, String> user_creds = SessionProvider.sessionManager(getActivity());
			if(user_creds.size()>1) {
				String token2 = user_creds.get(UserData.KEY_TOKEN);
				executeSetDirectBuyTask(token2);
			}else {
				startLoginActivity(true);
			}
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * A non-empty "lat" preference only acts as a switch. The coordinates come from a new
	 * GPSTracker, giving for example "&lat=45.1&lng=9.2". The result is "" when the switch is off
	 * or an exception is thrown before any part is appended.
	 */
	private String getLatLngExtUrl() {
		String latLngUrl = "";
		try {
			String latLng = mAppPreference.getString("lat");
			if(org.apache.commons.lang3.StringUtils.isNotEmpty(latLng)) {
				gps = new GPSTracker(mContext);
				if(gps!=null) {
					latLngUrl = "&lat="+gps.getLatitude();
					latLngUrl+= "&lng="+gps.getLongitude();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return latLngUrl;
	}

	/**
	 * A free claim runs with the free flag, so no progress dialog is shown, and its URL has no
	 * location suffix. An empty token shows the generic error with code 848.
	 */
	private void executeFreeClaimTask(String token2) {
		if(Utils.isNotEmpty(token2)) {
			mToken = token2;
			mDirectBuyTask = new DirectBuyTask(mContext, false, mToken, "freeclaim", true);
			mDirectBuyTask.run(mDirectBuyTask.setupRequest());
		}else {
			unKnownError(848);
		}
	}
	
	/**
	 * A reservation request carries the location suffix and shows the progress dialog. Its
	 * completion dismisses the dialog in onPrePostExecute.
	 */
	private void executeReservationTask(String token2) {
		if(Utils.isNotEmpty(token2)) {
			mToken = token2;
			mDirectBuyTask = new DirectBuyTask(mContext, false, mToken, "reserve", false);
			String url = mDirectBuyTask.setupRequest();
			url += getLatLngExtUrl();
			mDirectBuyTask.run(url);
		}else {
			unKnownError(848);
		}
	}

	/**
	 * Starts the direct buy. A reply with a cart id then calls beginTransaction.
	 */
	private void executeSetDirectBuyTask(String token2) {
		if(Utils.isNotEmpty(token2)) {
			mToken = token2;
			mDirectBuyTask = new DirectBuyTask(mContext, false, mToken, "setdirectbuy", false);
			String url = mDirectBuyTask.setupRequest();
			url += getLatLngExtUrl();
			mDirectBuyTask.run(url);
		}else {
			unKnownError(848);
		}
	}

	/**
	 * Sends one cart request. mTask is both the "task" URL parameter and the selector for the
	 * handling in onPrePostExecute. The URL comes from setupRequest and is passed to run by the
	 * caller, which may append the location suffix.
	 */
	private class DirectBuyTask extends AsyncTask {

		private String tokenid = "";
		private String mTask = "";
		private boolean free = false;
		/**
		 * Voucher code from the reply's params. A non-empty code lets freeclaim and
		 * confirmdirectbuy open the voucher screen.
		 */
		private String vcode = "";

		public DirectBuyTask(Context con, boolean toggle, String token, String task, boolean isfree) {
			super(con, toggle);
			tokenid = token;
			mTask = task;
			free = isfree;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!free) {
				if(PayPalPaymentActivity.this.mContext!=null && mProgressDialog==null || (mProgressDialog!=null && !mProgressDialog.isShowing())) {
					mProgressDialog = new ProgressDialog(PayPalPaymentActivity.this.mContext, R.style.Theme_Transparent);
					mProgressDialog.setTitle(R.string.paypal);
					mProgressDialog.setMessage(getResources().getString(R.string.login_progress_text));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setProgressStyle(0);
					mProgressDialog.setProgress(0);
					mProgressDialog.show();
				}
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			// The URL carries the session token, so it is not logged
			Log("URL CALLED");
			if(haveNet) {
				String data = queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog);
				parseBuyJSON(data, mTask);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPrePostExecute(null);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			return null;
		}

		/**
		 * Resets the cart state so values from an earlier reply cannot be taken for this one.
		 */
		void clearCartVariables() {
			if(mCartItems!=null) {
				mCartItems.clear();
			}
			if(mCartInfo!=null) {
				mCartInfo.clear();
			}
			mCartId = "";
		}

		/**
		 * For setdirectbuy the cart is cleared first, so a reply without cart_id leaves mCartId
		 * empty and onPrePostExecute reports code 1209. Each entry of "errors", and a single
		 * "error" object, shows an alert, for example "E1: Sold out". A JSONException stops the
		 * scan and keeps the fields set so far.
		 */
		private void parseBuyJSON(String data,  String task) {
			if(Utils.isNotEmpty(data)) {
				if(Utils.isNotEmpty(task)) {
					if(task.equalsIgnoreCase("setdirectbuy")) {
						clearCartVariables();
					}
				}
				try {

					JSONObject root = new JSONObject(data);
					Iterator<?> keysItr = root.keys();
					while(keysItr.hasNext()) {
						String key = (String) keysItr.next();
						if(key.equalsIgnoreCase("errors")) {

							if(root.get(key) instanceof JSONArray) {
								JSONArray errArray = root.getJSONArray(key);
								for(int i = 0; i < errArray.length(); i++) {
									JSONObject jsonObject = errArray.getJSONObject(i);
									errorAlert("Errore", jsonObject.optString("code") +": "+ jsonObject.optString("message"));
								}
							}

						}else if(key.equalsIgnoreCase("error")) {
							if(root.get(key) instanceof JSONObject) {
								JSONObject object = root.getJSONObject(key);
								errorAlert("Errore", object.optString("code") +": "+ object.optString("message"));
							}
						}else if(key.equalsIgnoreCase("callback")) {
							voucherViewType = root.optString(key);
						}else if(key.equalsIgnoreCase("params")) {
							if(root.get(key) instanceof JSONObject) {
								JSONObject paramObject = root.getJSONObject(key);
								Iterator<?> mParamKeys = paramObject.keys();
								while(mParamKeys.hasNext()) {
									String keyi = (String)mParamKeys.next();
									if(!TextUtils.isEmpty(keyi) && keyi.equalsIgnoreCase("vcode")) {
										vcode = paramObject.optString(keyi);
									}
								}
							}
						}else if(key.equalsIgnoreCase("items")) {
							// Each item object is flattened into a string map and appended in
							// reply order.
							JSONArray itemArr = root.getJSONArray(key);
							for(int i =0; i < itemArr.length(); i++) {
								ConcurrentHashMap<String, String> itemMap = new ConcurrentHashMap<String, String>();
								JSONObject object = itemArr.getJSONObject(i);
								Iterator<?> mItemKeys = object.keys();
								while(mItemKeys.hasNext()) {
									String keyi = (String)mItemKeys.next();
									itemMap.put(keyi, object.optString(keyi));
								}
								if(mCartItems!=null) {
									mCartItems.add(itemMap);
								}
							}
						}else if(key.equalsIgnoreCase("count")) {
							mCartInfo.put("count", root.optString("count"));
						}else if(key.equalsIgnoreCase("qty")) {
							mCartInfo.put("qty", root.optString("qty"));
						}else if(key.equalsIgnoreCase("size")) {
							mCartInfo.put("size", root.optString("currency"));
						}else if(key.equalsIgnoreCase("cart_id")) {
							// The cart id is kept both in mCartId and in mCartInfo under
							// "cart_id".
							mCartId = root.optString("cart_id");
							if(mCartInfo!=null) {
								mCartInfo.put("cart_id", mCartId);
							}
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}


		/**
		 * Builds the cart URL from the base URL, the task, uniqueID as it is at build time, the
		 * token, the fixed electronic_voucher type and pp_redirect=0. For example, task "reserve"
		 * with uniqueID "u7" adds "&task=reserve&productid=u7".
		 */
		private String getBuyUrl() {
			String url = getPayBaseUrl();
			url += "&task="+mTask;
			url += "&productid="+uniqueID;
			url += "&token="+tokenid;
			url += "&transaction_type="+"electronic_voucher";
			url += "&pp_redirect="+0;

			return url;
		}



		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> successData) {
			if(Utils.isEmpty(mTask)) {
				unKnownError(1211);
			}else {
				if(Utils.isNotEmpty(mTask)&& mTask.equalsIgnoreCase("setdirectbuy")) {
					// clearCartVariables resets mCartId, so only a cart id from this reply
					// passes this check.
					if(Utils.isNotEmpty(mCartId)) {
						beginTransaction();
					}else {
						unKnownError(1209);
					}
				}
				if(mTask.equalsIgnoreCase("reserve") && mProgressDialog!=null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if(mTask.equalsIgnoreCase("freeclaim") || mTask.equalsIgnoreCase("confirmdirectbuy")) {
					if(StringUtils.isNotEmpty(vcode)) {
						
						// The voucher screen's class is looked up by name through the Controller
						// factory. It receives the product fields, the first cart item and the
						// price data.
						Intent confirmIntent = new Intent(PayPalPaymentActivity.this.mContext,Factory.of(Controller.class).getControllerClass( "voucherpaymentdetailcontroller"));
						Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(
								productMap), confirmIntent);
						Utils.copyBundleValue("isChild", true, confirmIntent);
						if(mCartItems!=null && mCartItems.size()>0) {
							confirmIntent.putExtra("itemMap", ManipulateDataSets.converConcurrentMapToMap(mCartItems.get(0)));
						}
						BigDecimal mConPrice = new BigDecimal(0);
						String currencyCode = getDefCurrency();

						String symboled_currency = "";
						// A price that is not a plain decimal string leaves mConPrice at zero. When
						// a selected currency is set, mStartPrice is read instead.
						try {
							mConPrice = new BigDecimal(mPrice);
						}catch (Exception e) {
							e.printStackTrace();
						}

						if(selected_currency!=null && selected_currency.length()>0) {
							currencyCode = selected_currency;
							try {
								mConPrice  = new BigDecimal(mStartPrice);
							}catch (Exception e) {
								mConPrice = new BigDecimal(0);
								e.printStackTrace();
							}
							symboled_currency = selected_currency_symbol;
						}

						// currency_symbol stays "" unless a selected currency is set. For example,
						// selected "CHF" with start price "25" sends currency_code CHF and a
						// BigDecimal mprice of 25.
						confirmIntent.putExtra("currency_code",currencyCode);
						confirmIntent.putExtra("currency_symbol", symboled_currency);
						confirmIntent.putExtra("symboled_currency",mSymboledPrice);
						confirmIntent.putExtra("vcode", vcode);
						confirmIntent.putExtra("mprice", mConPrice);
						NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, confirmIntent);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			
		}



		@Override
		public String setupRequest() {
			return getBuyUrl();
		}


	}

	/**
	 * Every request URL starts here and adds its parameters as "&name=value" pairs after the
	 * userid taken from the app settings.
	 */
	private String getPayBaseUrl() {
		String url = "https://api.cart-service.example/v2/ecommerce/cart.php?"; 
		url += "userid="+IPConstants.getKeySafely("userid");
		return url;
	}

	/**
	 * error_number identifies which call site failed. The dialog is closed first so that the alert
	 * is not hidden behind a non-cancelable progress dialog.
	 */
	private void unKnownError(int error_number) {
		Log("ERROR LINE: "+error_number+" :: "+new Throwable().getStackTrace()[0].getLineNumber());
		if(mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if(mContext!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.unknown_error_title);
			builder.setMessage(R.string.unknown_error_message);
			builder.setIcon(R.drawable.icon_alert);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	/**
	 * Without a saved payment preference it asks the user, or proceeds directly when only one
	 * method exists; with one it proceeds at once. In group mode it then clears
	 * "groupproductsview", so the next onResume does not repeat the selection.
	 */
	private void paymentMethodSelection() {
		if(!mAppPreference.getBoolean("save_preference")) {
			showPopup(getActivity());
		}else {
			buyMethodSelectionResult();
		}
		if(isGroupProducts) {
			clearProductInfo();
		}
	}

	private void clearProductInfo() {
		mAppPreference.putBoolean("groupproductsview", false);
	}

	/**
	 * "abc:s123" sets mSessionId to "s123". An id without a colon, or one that splits into more
	 * than two parts such as "a:b:c", leaves the previous mSessionId.
	 */
	private String getSessionIDFromCartId() {
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(mCartId)) {
			if(mCartId.contains(":")) {
				String[] sessArr = mCartId.split(":");
				if(sessArr!=null && sessArr.length==2) {
					mSessionId  = sessArr[1];
				}
			}
		}

		return mSessionId;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mPayerId = mAppPreference.getString("user_email");
		loginMap = SessionProvider.sessionManager(getActivity());

		if(loginMap.size()>1) {
			mPayerId = loginMap.get(UserData.KEY_USERNAME);
		}

		if(mAppPreference.getBoolean("loginview")) {
			buyMethodSelectionResult();
		}else {
			if(mAppPreference.getBoolean("groupproductsview")) {
				uniqueID = mAppPreference.getString("product_uniqueid");
				mPrice = mAppPreference.getString("product_price");
				mTitle = mAppPreference.getString("product_title");

				if(Utils.isNotEmpty(uniqueID)) {
					setTransactionRules();
					paymentMethodSelection();
				}
			}
		}
	}

	/**
	 * Copies each id of this product's limit_purchase_to_proximity list into preferences, using
	 * the id as both key and value. Missing rules do nothing, and failures are only printed.
	 */
	private void setTransactionRules() {
		if(mTransactionRules!=null && mTransactionRules.size()>0 
				&& mTransactionRules.containsKey(uniqueID)) {

			try {
				HashMap<String, Object>	ruleMap = mTransactionRules.get(uniqueID);

				if(ruleMap!=null && ruleMap.containsKey("limit_purchase_to_proximity")) {
					Object object = ruleMap.get("limit_purchase_to_proximity");
					if(object!=null&& object instanceof ArrayList) {
						try {
							ArrayList<String> mobArray = (ArrayList<String>)object;
							for(String mobString : mobArray) {
								mAppPreference.putString(mobString, mobString);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Exactly one method is stored as "paysystem" and used at once. Zero or several methods, or a
	 * null list, open the criteria popup, and closing it runs the selection with whatever
	 * "paysystem" is stored by then.
	 */
	private void showPopup(Activity context) {
		if (context != null) {
			try {
				ArrayList<String> mArray = preparePopupData();
				if(mArray!=null && mArray.size()==1) {
					String paysystem = mArray.get(0);
					mAppPreference.putString("paysystem", paysystem);
					buyMethodSelectionResult();
				}else {
					popup = new PaymentCriteriaPopup(mContext, mArray);
					popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							buyMethodSelectionResult();
							popup = null;
						}
					});
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** METHOD SELECTION**/

	public void onBuyOnlinePressed(View view, boolean free) {
		// A null view ends the call. mBuyNowView, which buyMethodSelectionResult passes in, is
		// null when no bar was added.
		if(view!=null) {
			if(haveNetConnection()){
				loginMap = SessionProvider.sessionManager(getActivity());
				if(loginMap.size()>1) {
					String token2 = loginMap.get(UserData.KEY_TOKEN); 
					mPayerId = loginMap.get(UserData.KEY_USERNAME);
					if(Utils.isNotEmpty(token2)) {
						mToken = token2;
						
						// The free flag picks the free-claim request; otherwise the request that
						// returns a payment redirect URL is sent.
						if(free) {
							executeFreeClaimTask(mToken);
						}else {
							executePayOnlineTask(mToken);
						}
					}else {
						unKnownError(590);
					}
				}else {
					startLoginActivity(false);
				}
			} else {
				showAlertBoxForWIFI();
			}
		}
	}
	
	public void onReservationPressed(View view) {
		// Follows the same login and network checks as onBuyOnlinePressed, then sends a reserve
		// request with the session token.
		if(view!=null) {
			if(haveNetConnection()){
				loginMap = SessionProvider.sessionManager(getActivity());
				if(loginMap.size()>1) {
					String token2 = loginMap.get(UserData.KEY_TOKEN); 
					mPayerId = loginMap.get(UserData.KEY_USERNAME);
					if(Utils.isNotEmpty(token2)) {
						mToken = token2;
						executeReservationTask(mToken);
					}else {
						unKnownError(590);
					}
				}else {
					startLoginActivity(false);
				}
			} else {
				showAlertBoxForWIFI();
			}
		}
	}

	private void executePayOnlineTask(String token2) {


		// The URL gets the same optional location suffix as the cart requests, and an empty token
		// shows code 612.
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(token2)) {
			mPayUrlTask = new PayUrlTask(mContext, false, token2);
			String url = mPayUrlTask.setupRequest();
			url += getLatLngExtUrl();
			mPayUrlTask.run(url);
		}else {
			unKnownError(612);
		}
	}

	private void startLoginActivity(boolean buynow) {
		// Login opens only when the UI service is bound; otherwise the call does nothing.
		if(uiServiceBound) {
			uiservice.launchLoginActivity(false, true);
		}

	}


	/**
	 * Requests the PayPal redirect URL for a direct buy and opens it.
	 */
	private class PayUrlTask extends AsyncTask {

		/**
		 * Token copied into the "token" parameter of the directbuy URL.
		 */
		private String tokenid = "";

		public PayUrlTask(Context con, boolean toggle, String token) {
			super(con, toggle);
			tokenid = token;
		}

		@Override
		protected void onPreExecute() {
			if(mProgressDialog==null || (mProgressDialog!=null && !mProgressDialog.isShowing())) {
				mProgressDialog = new ProgressDialog(PayPalPaymentActivity.this.mContext, R.style.Theme_Transparent);
				mProgressDialog.setTitle(R.string.paypal);
				mProgressDialog.setMessage(getResources().getString(R.string.login_progress_text));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(0);
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			// The URL carries the session token, so it is not logged
			Log("URL CALLED");
			if(haveNet) {
				final String redirectUrl = parsePaymentJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPrePostExecute(null);
						// 1. PayPal view in application
						// 2. PayPal view in Browser out of application
						if(Utils.isNotEmpty(redirectUrl)) {
							if(!isPayPalViewInWebView) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(redirectUrl));
								Utils.copyBundleValue("isChild", true, browserIntent);
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, browserIntent);
							}else {
								Intent loginIntent = new Intent(PayPalPaymentActivity.this.mContext, PayPalWebView.class);
								loginIntent.putExtra("redirect",mRedirectURL);
								Utils.copyBundleValue("isChild", true, loginIntent);
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, loginIntent);
							}
						}
						
					}
				});
				
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPrePostExecute(null);
					}
				});
			}

			return null;
		}

		/**
		 * Keys are read in the reply's iteration order. A "code" or "message" key stops the scan,
		 * and "redirect" returns its value and also stores it in mRedirectURL. An "error" object
		 * before either shows an alert and the scan continues, so a reply with no redirect key
		 * yields "".
		 */
		private String parsePaymentJSON(String data) {
			String redirectUrl = "";
			if(Utils.isNotEmpty(data)) {
				try {

					JSONObject root = new JSONObject(data);
					Iterator<?> keysItr = root.keys();

					boolean hasNoRedirect = false;

					while(keysItr.hasNext()) {
						String key = (String)keysItr.next();
						if(key.equalsIgnoreCase("code") || key.equalsIgnoreCase("message")) {
							hasNoRedirect = true;
						}
						if(hasNoRedirect) {
							break;
						}else {
							if(!hasNoRedirect) {
								if(key.equalsIgnoreCase("redirect")) {
									redirectUrl = root.optString(key);
									mRedirectURL = redirectUrl; 
									break;
								}else {
									if(key.equalsIgnoreCase("error")) {
										JSONObject object = root.getJSONObject("error");
										errorAlert("Errore", object.optString("code") +": "+ object.optString("message"));
									}
								}
							}else {
								errorAlert("Errore", root.optString("code") +": "+ root.optString("message"));
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return redirectUrl;
		}


		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> successData) {
			if(mProgressDialog!=null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		/**
		 * Differs from getBuyUrl only in the fixed task "directbuy" and pp_redirect=1.
		 */
		private String getPayUrl() {
			String url = getPayBaseUrl();
			url += "&task="+"directbuy";
			url += "&productid="+uniqueID;
			url += "&token="+tokenid;
			url += "&transaction_type="+"electronic_voucher";
			url += "&pp_redirect="+1;

			return url;
		}

		@Override
		public String setupRequest() {
			return getPayUrl();
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Can be called from the background parse because it posts the dialog to the UI thread.
	 * Nothing is shown when there is no activity or context.
	 */
	private void errorAlert(final String title, final String message) {
		if(getActivity()!=null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(mContext!=null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(title);
						builder.setMessage(message);
						builder.setIcon(R.drawable.icon_alert);
						builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					}
				}
			});
		}
	}

	/**
	 * Extracts the payment id or pay key from the proof of payment.
	 */
	private String parseVerifyJSON(String data) {
		// Reads proof_of_payment and stops at the first rest_api or adaptive_payment object found.
		// rest_api gives payment_id and logs state, and adaptive_payment gives pay_key. The result
		// is "" when neither is present or the JSON is invalid.
		String paymentID ="";
		if(Utils.isNotEmpty(data)) {
			try {
				JSONObject root = new JSONObject(data);
				Iterator<?> keysItr = root.keys();

				while(keysItr.hasNext()) {
					String key = (String)keysItr.next();
					if(key.equalsIgnoreCase("proof_of_payment")) {
						JSONObject payRoot = root.getJSONObject(key);
						Iterator<?> payKey = payRoot.keys();
						while(payKey.hasNext()) {
							String paykey = (String)payKey.next();
							if(paykey.equalsIgnoreCase("rest_api")) {
								JSONObject rest_api = payRoot.getJSONObject(paykey);
								Iterator<?> restKeys = rest_api.keys();
								while(restKeys.hasNext()) {
									String restKey = (String)restKeys.next();
									if(restKey.equalsIgnoreCase("payment_id")) {
										paymentID = rest_api.optString(restKey);
									}else if(restKey.equalsIgnoreCase("state")) {
										Log(rest_api.optString(restKey));
									}
								}
								break;
							}else if(paykey.equalsIgnoreCase("adaptive_payment")) {
								JSONObject rest_api = payRoot.getJSONObject(paykey);
								Iterator<?> restKeys = rest_api.keys();
								while(restKeys.hasNext()) {
									String restKey = (String)restKeys.next();
									if(restKey.equalsIgnoreCase("pay_key")) {
										paymentID = rest_api.optString(restKey);
									}else if(restKey.equalsIgnoreCase("payment_exec_status")) {
										rest_api.optString(restKey);
									}
								}
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return paymentID;
	}

	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> prepareData() {
		// Always two entries, in the order of the two string resources paypal_native and
		// paypal_web.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mArray = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		for(int i = 0; i < 2; i++) {
			ConcurrentHashMap<String, String> exprMap = new ConcurrentHashMap<String, String>();
			if(i==0) {
				exprMap.put("name", getString(R.string.paypal_native));
			} 
			if(i==1) {
				exprMap.put("name", getString(R.string.paypal_web));
			}
			mArray.add(exprMap);
		}
		return mArray;
	}

	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> prepareDataFromJSONData() {
		// Lists the method names stored for uniqueID, skipping empty names. When the first method
		// is free_claim or empty, the list stays empty. mMethodsArray is replaced by the stored
		// list, or by null when the product has none.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mArray = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		if(mPaymentMethods!=null && mPaymentMethods.size()>0) {
			if(mMethodsArray!=null) {
				mMethodsArray = new ArrayList<String>();
			}
			mMethodsArray = mPaymentMethods.get(uniqueID);

			if(mMethodsArray!=null && mMethodsArray.size()>0) {
				String mStr = mMethodsArray.get(0);

				if(org.apache.commons.lang3.StringUtils.isNotEmpty(mStr) && !mStr.equalsIgnoreCase("free_claim")) {
					for(int i = 0; i < mMethodsArray.size(); i++) {
						String method = mMethodsArray.get(i);
						if(org.apache.commons.lang3.StringUtils.isNotEmpty(method)) {
							ConcurrentHashMap<String, String> exprMap = new ConcurrentHashMap<String, String>();
							exprMap.put("name", method);
							mArray.add(exprMap);
						}
					}
				}	
			}
		}
		return mArray;
	}

	private ArrayList<String> preparePopupData() {
		// When any methods were parsed, the result is the list for uniqueID, which can be null.
		// Otherwise the previous mMethodsArray is returned.
		if(mPaymentMethods!=null && mPaymentMethods.size()>0) {
			mMethodsArray = mPaymentMethods.get(uniqueID);
		}
		return mMethodsArray;
	}

	/**
	 * The stored choice is matched in order: containing "ative", containing "web", containing
	 * "free_claim", then exactly "reservation". For example, "paypal_native" calls onBuyPressed.
	 * The loginview flag is always cleared, so onResume does not run this again.
	 */
	private void buyMethodSelectionResult() {
		String paySystem = mAppPreference.getString("paysystem");
		if(Utils.isNotEmpty(paySystem)) {
			if(paySystem.contains("ative")) {
				onBuyPressed(mBuyNowView);
			}else if(paySystem.contains("web")) {
				onBuyOnlinePressed(mBuyNowView, false);
			}else if(paySystem.contains("free_claim")) {
				onBuyOnlinePressed(mBuyNowView, true);
			}
			else if(paySystem.compareToIgnoreCase("reservation") == 0) {
				onReservationPressed(mBuyNowView);
			}
		}

		mAppPreference.putBoolean("loginview", false);
	}

	private void removeBuyNowView(ViewGroup outBuyNowView, View pzView) {
		// Removal only ensures the bar is not already attached before addView; any error is
		// printed and ignored.
		try {
			outBuyNowView.removeView(pzView);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void addBuyNowView() {
		// The bar goes into the last child of the InterceptedScrollView when that is the root's
		// last child; otherwise it goes into the root. On an empty root, getChildAt(-1) returns
		// null, so the bar is added to the root.
		mBuyNowView = new BuyNowView(mContext);
		int mLastChild = mRootLayout.getChildCount();
		View mLastView = mRootLayout.getChildAt(mLastChild-1);

		if(mLastView instanceof InterceptedScrollView) {
			InterceptedScrollView scrollView = ((InterceptedScrollView)mLastView);
			if(scrollView.getChildCount()>0) {
				View mScrollView = scrollView.getChildAt(scrollView.getChildCount()-1);
				if(mScrollView instanceof LinearLayout) {
					LinearLayout mLinearLayout = (LinearLayout)mScrollView;
					removeBuyNowView(mLinearLayout, mBuyNowView);
					mLinearLayout.addView(mBuyNowView);
				}
				if(mScrollView instanceof RelativeLayout) {
					RelativeLayout mRelativeView = (RelativeLayout)mScrollView;
					removeBuyNowView(mRelativeView, mBuyNowView);
					mRelativeView.addView(mBuyNowView);
				}
				if(mScrollView instanceof FrameLayout) {
					FrameLayout frameLayout = (FrameLayout)mScrollView;
					removeBuyNowView(frameLayout, mBuyNowView);
					frameLayout.addView(mBuyNowView);
				}
			}
		}else {
			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}


		if(productsArray==null) {
			isGroupProducts = false;
		}
		if(productsArray.size()==1) {
			isGroupProducts = false;
		}
		// Group mode is decided again from distinct uniqueids. Products "a" and "b" make a group,
		// while two entries that are both "a" do not.
		ArrayList<String> uniqueids = new ArrayList<String>();

		for (HashMap<String, String> map : productsArray) {
			if(map!=null) {
				if(map.containsKey("uniqueid")) {
					String uniq = map.get("uniqueid");
					if(uniq!=null && !uniqueids.contains(uniq)) {
						uniqueids.add(uniq);
					}
				}
			}

		}

		isGroupProducts = uniqueids.size()>1;

		mBuyNowView.setBtnListener(buyItBtnListener);

		mBuyNowView.startAnimation();
		if(isGroupProducts) {
			// A group shows a "starts from" title with mStartPrice formatted in the default
			// currency. When a selected currency symbol exists, the raw start price and that
			// symbol are shown instead, for example "25 CHF".
			HashMap<String, String> resultMap = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, mStartPrice);
			if(resultMap!=null && resultMap.size()>0) {
				try {
					String mPrice = resultMap.get("symboled_currency_end");
					if(Utils.isNotEmpty(mPrice)) {
						mBuyNowView.setTitle(R.string.starts_form);
						if(selected_currency_symbol!=null && selected_currency_symbol.length()>0) {
							mBuyNowView.setPrice(mStartPrice+" "+selected_currency_symbol);
						}else {
							mBuyNowView.setPrice(mPrice);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// A single product shows the end-symbol form of mPrice, or the start price with the
			// selected currency symbol.
			if(selected_currency_symbol!=null && selected_currency_symbol.length()>0) {
				mBuyNowView.setPrice(mStartPrice+" "+selected_currency_symbol);
			}else {
				mBuyNowView.setPrice(mSymboledEndPrice);
			}
		}
	}
	/**
	 * Shows the price bar without a buy action.
	 */
	private void addPriceOnlyView() {
		mBuyNowView = new BuyNowView(mContext);
		int mLastChild = mRootLayout.getChildCount();
		View mLastView = mRootLayout.getChildAt(mLastChild-1);

		if(mLastView instanceof InterceptedScrollView) {
			InterceptedScrollView scrollView = ((InterceptedScrollView)mLastView);
			if(scrollView.getChildCount()>0) {
				View mScrollView = scrollView.getChildAt(scrollView.getChildCount()-1);
				if(mScrollView instanceof LinearLayout) {
					LinearLayout mLinearLayout = (LinearLayout)mScrollView;
					removeBuyNowView(mLinearLayout, mBuyNowView);
					mLinearLayout.addView(mBuyNowView);
				}
				if(mScrollView instanceof RelativeLayout) {
					RelativeLayout mRelativeView = (RelativeLayout)mScrollView;
					removeBuyNowView(mRelativeView, mBuyNowView);
					mRelativeView.addView(mBuyNowView);
				}
				if(mScrollView instanceof FrameLayout) {
					FrameLayout frameLayout = (FrameLayout)mScrollView;
					removeBuyNowView(frameLayout, mBuyNowView);
					frameLayout.addView(mBuyNowView);
				}
			}
		}else {
			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}

		// Here group mode is the flag left by parsing, since this method does not count the
		// uniqueids. The bar shows the formatted mPrice and has no buy action.
		if(isGroupProducts) {
			HashMap<String, String> resultMap = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, mPrice);
			if(resultMap!=null && resultMap.size()>0) {
				try {
					String mPrice = resultMap.get("symboled_currency_end");
					if(Utils.isNotEmpty(mPrice)) {
						mBuyNowView.setPrice(mPrice);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			mBuyNowView.setPrice(mSymboledEndPrice);
		}
		mBuyNowView.makeItAsPriceOnlyView();
	}
	
	/**
	 * Shows the price bar with a reservation button.
	 */
	private void addReservationView() {
		mBuyNowView = new BuyNowView(mContext);
		int mLastChild = mRootLayout.getChildCount();
		View mLastView = mRootLayout.getChildAt(mLastChild-1);
		
		if(mLastView instanceof InterceptedScrollView) {
			InterceptedScrollView scrollView = ((InterceptedScrollView)mLastView);
			if(scrollView.getChildCount()>0) {
				View mScrollView = scrollView.getChildAt(scrollView.getChildCount()-1);
				if(mScrollView instanceof LinearLayout) {
					LinearLayout mLinearLayout = (LinearLayout)mScrollView;
					removeBuyNowView(mLinearLayout, mBuyNowView);
					mLinearLayout.addView(mBuyNowView);
				}
				if(mScrollView instanceof RelativeLayout) {
					RelativeLayout mRelativeView = (RelativeLayout)mScrollView;
					removeBuyNowView(mRelativeView, mBuyNowView);
					mRelativeView.addView(mBuyNowView);
				}
				if(mScrollView instanceof FrameLayout) {
					FrameLayout frameLayout = (FrameLayout)mScrollView;
					removeBuyNowView(frameLayout, mBuyNowView);
					frameLayout.addView(mBuyNowView);
				}
			}
		}else {
			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}
		
		// The price is shown before the group flag is decided again below. The button then uses
		// the same listener as the buy bar.
		if(isGroupProducts) {
			HashMap<String, String> resultMap = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, mPrice);
			if(resultMap!=null && resultMap.size()>0) {
				try {
					String mPrice = resultMap.get("symboled_currency_end");
					if(Utils.isNotEmpty(mPrice)) {
						mBuyNowView.setPrice(mPrice);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			mBuyNowView.setPrice(mSymboledEndPrice);
		}
		mBuyNowView.makeItAsReservationButton();
		// as for the buy bar, a group (the list to choose from) needs more than one product
		ArrayList<String> uniqueids = new ArrayList<String>();
		for (HashMap<String, String> map : productsArray)
			if (map != null && map.get("uniqueid") != null && !uniqueids.contains(map.get("uniqueid"))) uniqueids.add(map.get("uniqueid"));
		isGroupProducts = uniqueids.size() > 1;
		mBuyNowView.setBtnListener(buyItBtnListener);
	}

	private void addRedemptNowView() {
		// Placed like the other bars, but without a price. Its button starts the free claim
		// through getItBtnListener.
		mBuyNowView = new BuyNowView(mContext);
		int mLastChild = mRootLayout.getChildCount();
		View mLastView = mRootLayout.getChildAt(mLastChild-1);

		if(mLastView instanceof InterceptedScrollView) {
			InterceptedScrollView scrollView = ((InterceptedScrollView)mLastView);
			if(scrollView.getChildCount()>0) {
				View mScrollView = scrollView.getChildAt(scrollView.getChildCount()-1);
				if(mScrollView instanceof LinearLayout) {
					LinearLayout mLinearLayout = (LinearLayout)mScrollView;
					removeBuyNowView(mLinearLayout, mBuyNowView);
					mLinearLayout.addView(mBuyNowView);
				}
				if(mScrollView instanceof RelativeLayout) {
					RelativeLayout mRelativeView = (RelativeLayout)mScrollView;
					removeBuyNowView(mRelativeView, mBuyNowView);
					mRelativeView.addView(mBuyNowView);
				}
				if(mScrollView instanceof FrameLayout) {
					FrameLayout frameLayout = (FrameLayout)mScrollView;
					removeBuyNowView(frameLayout, mBuyNowView);
					frameLayout.addView(mBuyNowView);
				}
			}
		}else {
			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}
		mBuyNowView.setBtnListener(getItBtnListener);
		mBuyNowView.makeItAsRedemptButton();
	}

	private View.OnClickListener buyItBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v!=null) {
				if(haveNetConnection()) {
					if(isGroupProducts) {
						if(Utils.isNotEmpty(mAppPreference.getString("detail_view_url"))) {
							Intent intentBookIt = new Intent(mContext, PurchageablesListActivity.class);
							Utils.copyBundleValue("products", Utils.getBundleValue(getIntent(), "products"), intentBookIt);
							Utils.copyBundleValue("isChild", true, intentBookIt);
							Utils.copyBundleValue("has_login", "YES", intentBookIt);
							intentBookIt.putExtra("uniqueid", productsParentId);
							if(productsArray!=null && productsArray.size()>0) {
								intentBookIt.putExtra("listdata", productsArray);
								intentBookIt.putExtra("task", "setdirectbuy");
								if(selected_currency!=null && selected_currency.length()>0) {
									intentBookIt.putExtra("mPrice", mStartPrice);
								}else {
									intentBookIt.putExtra("mPrice", mPrice);
								}
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, intentBookIt);
							}
						}
					}else {
						Intent confirmIntent = new Intent(mContext,Factory.of(Controller.class).getControllerClass("voucherpaymentdetailcontroller"));
						Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(productMap), confirmIntent);
						Utils.copyBundleValue("isChild", true, confirmIntent);
						Utils.copyBundleValue("has_login", "YES", confirmIntent);
						confirmIntent.putExtra("itemMap", productMap);
						// a product sold by reservation is reserved there (paid on site), the others bought
						ArrayList<String> methods = mPaymentMethods.get(uniqueID);
						confirmIntent.putExtra("task", methods != null && methods.contains("reservation") ? "reservation" : "setdirectbuy");
						if(selected_currency!=null && selected_currency.length()>0) {
							confirmIntent.putExtra("mPrice", mStartPrice);
						}else {
							confirmIntent.putExtra("mPrice", mPrice);
						}
						NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, confirmIntent);
					}
				} else {
					showAlertBoxForWIFI();
				}
			}
		}
	};

	/**
	 * Returns the value for paramKey from the first product with a non-empty product_id. That
	 * value is null when the product lacks the key, and the result is "" when no product
	 * qualifies. For example, [{product_id:"p1",value:"5"}] with "value" gives "5".
	 */
	private String getProductInfoByKey(String paramKey) {
		String mParam = "";
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(paramKey)) {
			if(productsArray!=null && productsArray.size()>0) {
				for(HashMap<String, String> hashMap : productsArray) {
					if(hashMap!=null && hashMap.containsKey("product_id")) {
						if(!TextUtils.isEmpty(hashMap.get("product_id"))) {
							// CAN BE ANY KEY
							mParam = hashMap.get(paramKey);
							break;
						}
					}
				}
			}
		}
		return mParam;
	}

	private View.OnClickListener getItBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v!=null) {
				if(haveNetConnection()) {
					Intent confirmIntent = new Intent(mContext,Factory.of(Controller.class).getControllerClass("voucherpaymentdetailcontroller"));
					Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(productMap), confirmIntent);
					Utils.copyBundleValue("isChild", true, confirmIntent);
					confirmIntent.putExtra("itemMap", productMap);
					confirmIntent.putExtra("mprice", mPrice);
					uniqueID = getProductInfoByKey("uniqueid");
					confirmIntent.putExtra("uniq_id",uniqueID);
					confirmIntent.putExtra("task", "freeclaim");
					Utils.copyBundleValue("has_login", "YES", confirmIntent);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, confirmIntent);
				} else {
					showAlertBoxForWIFI();
				}
			}
		}
	};

	/**
	 * True only when the paypal_url_in_web_view app setting equals "yes", ignoring case.
	 */
	private boolean isPayPalViewInWebView() {
		String paypal_url_in_web_view = "paypal_url_in_web_view";
		if(IPConstants.app_settings.containsKey(paypal_url_in_web_view)) {
			String mKey = IPConstants.getKeySafely(paypal_url_in_web_view);
			if(Utils.isNotEmpty(mKey)) {
				if(mKey.equalsIgnoreCase("yes")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets hideCardPayment when hide_paypal_credit_card is "yes", ignoring case, and returns the
	 * flag.
	 */
	private boolean isHiddenCardPayment() {
		String mKey = "hide_paypal_credit_card";
		if(IPConstants.app_settings.containsKey(mKey)) {
			String keyValue = IPConstants.getKeySafely(mKey);
			if(Utils.isNotEmpty(keyValue)) {
				if(keyValue.equalsIgnoreCase("yes")) {
					hideCardPayment = true;
				}
			}
		}
		return hideCardPayment;
	}

	/**
	 * Called once a setdirectbuy reply has given a cart id. It does nothing in this class.
	 */
	public void beginTransaction() {
	}

	/**
	 * The display mode and price must be set before the bar is chosen. The chosen method is the
	 * first entry of the last list the HashMap iterates. An empty map leaves the list null, the
	 * exception is ignored and the method stays "". Reservation wins over price_only and
	 * redem_item, and the buy bar is added only when the price is purchasable, so no bar appears
	 * otherwise.
	 */
	public void setupPaymentView() {

		isPayPalViewInWebView = isPayPalViewInWebView();
		
		setPurchageAble();
		
		String mPayMentString = "";
		
		try {
		
			ArrayList<String> mArray = null; 
			for (Map.Entry<String, ArrayList<String>> map : mPaymentMethods.entrySet()) {
				mArray = map.getValue();
			}
			mPayMentString = mArray.get(0);
		}catch (Exception e) {
		}
		if(mPayMentString!=null && mPayMentString.compareToIgnoreCase("reservation") == 0) {
			addReservationView();
		}else if(org.apache.commons.lang3.StringUtils.isNotEmpty(mBarStyle) && mBarStyle.equalsIgnoreCase("price_only")){
			addPriceOnlyView();
		}else if(org.apache.commons.lang3.StringUtils.isNotEmpty(mBarStyle) && mBarStyle.equalsIgnoreCase("redem_item")){
			addRedemptNowView();
		}else {
			if(isPurchaseAble) {
				initPayMentService(mContext);
				addBuyNowView();
			}
		}
	}

	/**
	 * Called just before the buy bar is added. It does nothing in this class.
	 */
	private void initPayMentService(Context context) {
	}
}
