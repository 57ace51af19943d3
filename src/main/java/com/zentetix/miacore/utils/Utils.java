package com.zentetix.miacore.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.EComProductsGridViewActivity;
import com.zentetix.miacore.core.IoUtils;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.core.NewsListActivity;
import com.zentetix.miacore.core.NumberUtils;
import com.zentetix.miacore.core.ServicesListActivity;
import com.zentetix.miacore.core.StaffsListActivity;
import com.zentetix.miacore.core.StyleModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class utility, provide as many operations as needed to manage
 * information.
 */
public class Utils {
	
	/**
	 * When non-empty, getAppVersion returns this value instead of querying the package manager.
	 */
	private static String app_version = "";
	private static int versionUnsafeForExternalStorage = 0;
	/** The Constant SIXTY_FPS_INTERVAL. */
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;
	
	/**
	 * getVersionFromPackageManager.
	 *
	 * @param context Application context
	 * @return OpenGL_ES version
	 */
    public static int getVersionFromPackageManager(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0. Any 2.x
        // or 3.x device returns 2, and older devices return 1.
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000 ? 2 : 1;
    }
	
	/**
	 * getScaleWidth.
	 *
	 * @param activity the activity
	 * @param scale the scale
	 * @return the width
	 */
	public static int getScaleWidth(Context activity, String scale) {
	    int result = 0;
        try {
            String[] s = scale.split("X");
            // Expects "widthXheight" split on uppercase X only, for example "deviceWidthX200".
            // "deviceWidth" in any case means the display width. Null or unparsable input returns
            // 0.
            result = s[0].compareToIgnoreCase("deviceWidth") == 0 ? Utils.getDisplayWidth(activity) : Integer.parseInt(s[0]);
        } catch (Exception ex) {
        }
        return result;
	}
	
	/**
	 * Parses the arrayList map to array.
	 *
	 * @param list the list
	 * @return the hash map[]
	 */
	public static HashMap[] parseArrayListMapToArray(ArrayList<HashMap> list) {
	        HashMap[] result = new HashMap[0];
	        if (list != null && list.size() > 0) {
	                result  = new HashMap[list.size()];
	                for (int z = 0; z < list.size(); z++) {
	                        result[z] = list.get(z);
	                }
	        }
	        return result;
	}
	
	/**
	 * Parses the array list linked map to array.
	 *
	 * @param list the list
	 * @return the hash map[]
	 */
	public static HashMap[] parseArrayListLinkedMapToArray(ArrayList<LinkedTreeMap> list) {
        HashMap[] result = new HashMap[0];
        if (list != null && list.size() > 0) {
                result  = new HashMap[list.size()];
                for (int z = 0; z < list.size(); z++) {
                        result[z] = Utils.parseLinkedTreeMapToHashMap(list.get(z));
                }
        }
        return result;
	}
	
	public static ArrayList<HashMap> parseArrayListLinkedMapToArrayList(ArrayList<LinkedTreeMap> list) {
        ArrayList<HashMap> result = new ArrayList<HashMap>();
        if (list != null && list.size() > 0) {
                for (int z = 0; z < list.size(); z++) {
                	result.add(Utils.parseLinkedTreeMapToHashMap(list.get(z)));
                }
        }
        return result;
	}
	
	/**
	 * Parses the array list linked map to hash map array.
	 *
	 * @param list the list
	 * @return the hash map[]
	 */
	public static HashMap[] parseArrayListLinkedMapToHashMapArray(ArrayList<LinkedTreeMap> list) {
        HashMap[] result = new HashMap[list.size()];
        if (list != null && list.size() > 0) {
                for (int z = 0; z < list.size(); z++) {
                        result[z] = Utils.parseLinkedTreeMapToHashMap(list.get(z));
                }
        }
        return result;
	}
	
	/**
	 * getScaleHeight.
	 *
	 * @param activity the activity
	 * @param scale the scale
	 * @return the height
	 */
	public static int getScaleHeight(Context activity, String scale) {
	    int result = 0;
	    try {
	        String[] s = scale.split("X");
	        // Reads the part after "X". "320X" has no second part and returns 0.
	        result = s[1].compareToIgnoreCase("deviceHeight") == 0 ? Utils.getDisplayHeight(activity) : Integer.parseInt(s[1]);
	    } catch (Exception ex) {}
	    return result;
	}
	
	/**
	 * Gets the localized string.
	 * 
	 * @param key
	 *            the key
	 * @param context
	 *            the context
	 * @return the localized string
	 */
	public static String getLocalizedString(String key, Context context) {
		String result = "";
		try {
			if (key == null) {
				key = "";
			}
			if (key != null && key.length() > 0) {
				// getIdentifier returns 0 for an unknown name. getString(0) then throws, so the
				// key itself is returned. A null key returns "".
				result = context.getString(context.getResources().getIdentifier(
						key, "string", context.getPackageName()));
			}
		} catch (Exception ex) {}
		return (result != null && result.length() != 0) ? result : key;
	}
	
	/**
	 * Gets the app version.
	 * 
	 * @param context
	 *            the context
	 * @return the app version
	 */
	public static String getAppVersion(Context context) {
		// A non-empty cached value is used without asking the package manager. Any failure returns
		// "".
		if (app_version != null && app_version.length() > 0) {
			return app_version;
		} else {
			try {
				return context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return "";
	}
	
	/**
     * A statically cached AtomicInteger used to generate reasonably unique
     * IDs. This is used by {@link #generateViewId()} to allow IDs to be assigned dynamically
     * to view instances.
     */
    private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	
	
	/**
	 * Generates an ID that can be assigned to a View created at runtime.
	 * Values roll over to 1 after 0x00FFFFFF.
	 *
	 * @return a reasonably unique view ID
	 */
	public static int generateViewId() {
	    // Retries until compareAndSet wins, so concurrent callers never get the same value within
	    // one cycle of 1 to 0x00FFFFFF.
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            // Returns the value before the increment, so the first call yields 1.
	            return result;
	        }
	    }
	}
	
	/**
	 * Gets the md5 in hex.
	 * 
	 * @return the md5 in hex
	 */
	public static String getChecksum(String text) {
		String hashword = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
			byte[] dataBytes = new byte[1024];
			int nread = 0;
			while ((nread = in.read(dataBytes)) != -1) {
				md5.update(dataBytes, 0, nread);
			}
			byte[] mdbytes = md5.digest();
			//convert the byte to hex format
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading "1".
				// Each byte becomes exactly two digits: 0x0a becomes 0x10a, then "10a", then "0a".
				sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			hashword = sb.toString();
			in.close();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// An empty string is returned when the digest or any read fails.
		return hashword;
	}
	
	/**
	 * Send mail.
	 * 
	 * @param activity
	 *            the activity
	 * @param email
	 *            the email
	 */
	public static void sendMail(Activity activity, String email) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
				.parse("mailto:" + email));
		activity.startActivity(intent);
	}
	
	/**
	 * Call phone.
	 * 
	 * @param activity
	 *            the activity
	 * @param phoneNumber
	 *            the phone number
	 */
	public static void callPhone(final Activity activity, final String phoneNumber) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.really_call_title);
            
            String dialog_text = activity.getResources().getString(R.string.really_call_message);
            dialog_text += " " + phoneNumber + "?";
            
            alert.setMessage(dialog_text);
            alert.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        PermissionManager pm = PermissionManager.getInstance();
                        pm.buildRequest(activity, new String[]{"android.permission-group.PHONE"}, new ResponseCallback() {
							@Override
							public void onResponseReady(ArrayList<String> permissions,
								ArrayList<Permission> accepted, ArrayList<Permission> denied) {
								if(accepted.size() > 0) {
									Intent uIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
									activity.startActivity(uIntent);
								}
							}
                        });
                             
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Height over width: 1920/1080 ≈ 1.78. Zero width gives Infinity or NaN.
	 */
	public static double getDisplayRatio(Context context) {
		double height = Utils.getDisplayHeight(context);
		double width = Utils.getDisplayWidth(context);
		return height/width;
	}
	
	/**
	 * Parses the object to string.
	 * 
	 * @param obj
	 *            the obj
	 * @return the string
	 */
	public static String parseObjectToString(Object obj) {
		if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof Float) {
			return String.valueOf((Float) obj);
		} else if (obj instanceof Double) {
			// Doubles lose their fraction (12.75 gives "12"), while Floats keep it (12.75f gives
			// "12.75"). Null and unlisted types give "".
			Double number = (Double) obj;
			String value = (number.isNaN() || number.isInfinite()) ? String.valueOf(number)
					: new BigDecimal(number).toPlainString();
			String[] splitted_value = value.split("\\.");
			if (splitted_value.length == 2) {
				value = splitted_value[0];
			}
			return value;
		} else if (obj instanceof Integer) {
			return String.valueOf((Integer) obj);
		} else if (obj instanceof Long) {
			return String.valueOf((Long) obj);
		} else if (obj instanceof Boolean) {
			return String.valueOf((Boolean) obj);
		} else if (obj instanceof ArrayList) {
			return JSONParser.getInstance().encode((ArrayList) obj);
		} else {
			return "";
		}
	}
	
	/**
	 * Gets the style.
	 * 
	 * @param styleId
	 *            the style id
	 * @param controller_id
	 *            the controller_id
	 * @param styles
	 *            the styles
	 * @return the style
	 */
	public static JSONObject getStyle(String styleId, String controller_id, JSONArray styles) {
		if(styles != null && styles.length() > 0) {
			for (int i = 0; i < styles.length(); i++) {
				JSONObject group_item = styles.optJSONObject(i);
				JSONArray itemsInGroup = group_item.optJSONArray("items");
				if(itemsInGroup != null && itemsInGroup.length() > 0) {
					for(int j = 0; j < itemsInGroup.length(); j++) {
						JSONObject item = itemsInGroup.optJSONObject(j);
						if(item.optString("id") != null) {
							// Groups are scanned in order, and the first item matching either id,
							// ignoring case, wins. An empty JSONObject is returned instead of
							// null.
							if(item.optString("id").equalsIgnoreCase(controller_id) || (item.optString("id").compareToIgnoreCase(styleId) == 0)) {
								return item;
							}
						}
					}
				}
			}
		}
		return new JSONObject();
	}
	
	/**
	 * Reverses the order of the dash-separated date components.
	 * 
	 * @param param
	 *            the param
	 * @return the string
	 */
	public static String revertDate(String param) {
		// Needs at least three parts: "1-2-3" gives "3-2-1". Fewer parts throw, and parts after
		// the third are dropped.
		String[] components = param.split("\\-");
		return components[2] + "-" + components[1] + "-" + components[0];
	}
	
	/**
	 * Gets the loyalty label by status.
	 * 
	 * @param status
	 *            the status for loyalty
	 * @param context
	 *            the context
	 * @return the loyalty label by status
	 */
	public static String getLoyaltyLabelByStatus(Context context, int status) {
		String [] labels = context.getResources().getStringArray(
				R.array.loyalty_status);
		
		if (labels.length == 0) {
			return "Missing";
		} else {
			// Status is 1-based, and 0 or negatives map to the first label. With three labels,
			// status 2 gives labels[1] and status 5 falls back to labels[0].
			int max = Math.max(0, status-1);
			try {
				return labels[max];
			} catch (ArrayIndexOutOfBoundsException ex) {
				return labels[0];
			}
		}
	}
	
	/**
	 * Parses the float String to a single string.
	 * 
	 * @param param
	 *            the param
	 * @return the string
	 */
	public static String parseFloatString(String param) {
		String result = param;
		try {
			// Keeps only the text before the first ".": "12.5" gives "12". A null input returns
			// null.
			result = param.split("\\.")[0];
		} catch (Exception ex) {}
		return result;
	}
	
	/**
	 * Gets the chars sum.
	 * 
	 * @param chars
	 *            the chars
	 * @return the chars sum
	 */
	public static int getCharsSum(String chars) {
		int result = 1;
		try {
			if (chars == null || chars.length() == 0) {
				return result;
			} else {
				for (int i = 0; i < chars.length(); i++) {
					// Sums each char code plus its index on top of 1: "ab" gives 1 + (97+0) +
					// (98+1) = 197. Null or empty gives 1.
					result += chars.charAt(i) + i;
				}
			}
		} catch (Exception ex) {}
		return result;
	}
	
	/**
	 * Gets the bundle values.
	 *
	 * @param activity the activity
	 * @return the bundle values
	 */
	public static HashMap<String, Object> getBundleValues(Activity activity) {
		if(activity != null) 
			return Utils.getBundleValues(activity.getIntent());
		else
			return new HashMap<String, Object>();
	}
	
	/**
	 * Gets the bundle values.
	 *
	 * @param intent the intent
	 * @return the bundle values
	 */
	public static HashMap<String, Object> getBundleValues(Intent intent) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				Iterator<String> keys = bundle.keySet().iterator();
				if(keys != null) {
					while(keys.hasNext()) {
						String key = keys.next();
						// Each extra keeps its original type, and a null intent or no extras gives
						// an empty map.
						Object value = Utils.getBundleValue(intent, key);
						result.put(key, value);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Checks for bundle value.
	 * 
	 * @param intent
	 *            the intent
	 * @param key
	 *            the key
	 * @return true, if successful
	 */
	public static boolean hasBundleValue(Intent intent, String key) {
		if (intent != null && key != null) {
			return intent.hasExtra(key);
		}
		return false;
	}
	
	public static void clearBundleValues(Activity activity) {
		Utils.clearBundleValues(activity.getIntent());
	}
	
	public static void clearBundleValues(Intent intent) {
		Bundle bundle = new Bundle();
	    intent.replaceExtras(bundle);
	}
	
	public static void removeBundleValue(Intent intent, String key) {
		if(!Utils.hasBundleValue(intent, key)) {
			return;
		}
		// A missing key, null key or null intent is a no-op.
		intent.removeExtra(key);
	}

	/**
	 * Gets the bundle value.
	 *
	 * @param intent the intent
	 * @param key the key
	 * @return the bundle value
	 */
	public static Object getBundleValue(Intent intent, String key) {
		if (intent != null && key != null) {
			if (intent.hasExtra(key)) {
				try {
					return intent.getExtras().get(key);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Returns null for null arguments, a missing key, or when reading the extras throws.
		return null;
	}
	
	/**
	 * Copy bundle values.
	 *
	 * @param map the map
	 * @param intent the intent
	 * @return the intent
	 */
	public static Intent copyBundleValues(HashMap<String, Object> map, Intent intent) {
		if(intent != null && map != null && map.size() > 0) {
			Iterator<Map.Entry<String, Object>> itr = map.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Object> entry = itr.next();
				// Every value is stored as a String, so numbers and booleans lose their type. Null
				// values are skipped.
				Utils.copyBundleValue(entry.getKey(), entry.getValue(), intent);
		    }
		}
		return intent;
	}
	
	/**
	 * Copy bundle value.
	 *
	 * @param key the key
	 * @param value the value
	 * @param intent the intent
	 * @return the intent
	 */
	public static Intent copyBundleValue(String key, Object value, Intent intent) {
		if(intent != null && key != null && value != null) {
			// An existing extra is replaced, and a null value leaves it untouched. Integer 5 is
			// stored as "5". The same intent is returned for chaining.
			if(intent.hasExtra(key)) intent.removeExtra(key);
			intent.putExtra(key, value.toString());
		}
		return intent;
	}
	
	/**
	 * Checks if is numeric string.
	 * 
	 * @param value
	 *            the value
	 * @return true, if is numeric string
	 */
	public static boolean isNumericString(String value) {
		if (value == null || value.length() == 0) {
			return false;
		} else {
			for (int i = 0; i < value.length(); i++) {
				// Character.isDigit also accepts non-ASCII digits. "-1" and "1.5" are rejected.
				if (Character.isDigit(value.charAt(i))) {
					
				} else {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Parses the value to int.
	 * 
	 * @param param
	 *            the param
	 * @return the int value
	 */
	public static int parseValueToInt(Object param) {
		int result = 0;
		if (param instanceof String) {
			// Strings must be plain integers, or NumberFormatException propagates. Float and
			// Double are truncated toward zero (2.9 gives 2, -2.9 gives -2). Long, null and other
			// types give 0.
			result = Integer.parseInt((String) param);
		}
		if (param instanceof Integer) {
			result = (Integer) param;
		}
		if (param instanceof Float) {
			BigDecimal d = new BigDecimal((Float) param);
			result = d.intValue();
		}
		if (param instanceof Double) {
			BigDecimal d = new BigDecimal((Double) param);
			result = d.intValue();
		}
		return result;
	}
	
	/**
	 * Gets the filename from url.
	 * 
	 * @param s
	 *            the s
	 * @return the filename from url
	 */
	public static String getFilenameFromUrl(String s) {
		String result = "";
		try {
			String[] first  = s.split("\\/");
			// Returns the last path segment with any query attached: "a/b/c.png?x=1" gives
			// "c.png?x=1". A trailing "/" is ignored, so "a/b/" gives "b". Null gives "".
			return first[first.length-1];
		} catch(Exception ex) {}
		return result;
	}
	
	/**
	 * Write file.
	 * 
	 * @param stream
	 *            the stream
	 * @param file
	 *            the file
	 */
	public static void writeFile(InputStream stream, File file) {
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int size;
			// Both streams are closed, including the caller's input stream.
			while ((size = stream.read(buffer)) > 0) {
				output.write(buffer, 0, size);
			}
			output.close();
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (output != null) output.close();
			} catch (IOException ex) {}
			try {
				if (stream != null) stream.close();
			} catch (IOException ex) {}
		}
	}
	
	/**
	 * Checks for nfc.
	 * 
	 * @return true, if successful
	 */
	public static boolean haveNFC(Context context) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			result = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
		} catch (Exception ex) {
		}
		return result;
	} 
	
	/**
	 * Alphanumeric to int.
	 * 
	 * @param value
	 *            the value
	 * @return the int
	 */
	public static int alphanumericToInt(String value) {
		int result = 0;
		if (value != null && value.length() > 0) {
			for (int k = 0; k < value.length(); k++) {
				if (Character.isDigit(value.charAt(k))) {
					// Sums digit values, not place values: "a1b23" gives 1+2+3 = 6.
					result += Character.getNumericValue(value.charAt(k));
				}
			}
		}
		return result;
	}
	
	/**
	 * Parses a LinkedTreeMap<String, Object> to a HashMap<String, Object>.
	 * 
	 * @param map
	 *            the map
	 * @return the hash map
	 */
	public static HashMap<String, Object> parseLinkedTreeMapToHashMap(
			LinkedTreeMap<String, Object> map) {

		HashMap<String, Object> result = new HashMap<String, Object>();
		if (map != null && map.size() != 0) {
			// Shallow copy: nested values are shared with the source map.
			Set<Map.Entry<String, Object>> entries = map.entrySet();
			for (Map.Entry<String, Object> e : entries) {
				String key = e.getKey();
				Object value = e.getValue();
				result.put(key, value);
			}
		}
		return result;
	}
	
	
	
	/**
	 * Parses a HashMap<String, Object> to a LinkedTreeMap<String, Object>
	 * 
	 * @param map
	 *            the map
	 */
	public static LinkedTreeMap<String, Object> parseHashMapToLinkedTreeMap(
			HashMap<String, Object> map) {

		LinkedTreeMap<String, Object> result = new LinkedTreeMap<String, Object>();

		// Entry order follows the HashMap's iteration order.
		if (map != null && map.size() != 0) {
			Set<Map.Entry<String, Object>> entries = map.entrySet();
			for (Map.Entry<String, Object> e : entries) {
				String key = e.getKey();
				Object value = e.getValue();
				result.put(key, value);
			}
		}
		return result;
	}

	/**
	 * Parses the a String number with decimal
	 * to an int value. Applies a double parse to the string passed as parameter.
	 */
	public static int parseStringWithDeciamlToInt(String value) {
		try {
			// Truncates toward zero: "3.99" gives 3 and "1e3" gives 1000. Out-of-range values
			// clamp to the int limits, and null or unparsable input gives 0.
			double doubleValue = Double.parseDouble(value);
			return (int) doubleValue;
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * Hashmap to cowal.
	 *
	 * @param maps the maps
	 * @return the copy on write array list
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(
			HashMap[] maps) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		// Null or empty maps are skipped entirely. Values other than String, Double, Integer, Long
		// or LinkedTreeMap are dropped, and so are empty strings. Nested maps become JSON text. A
		// whole number held as Double prints as "3.0".
		if (maps != null && maps.length != 0) {
			for (HashMap<String, Object> m : maps) {
				if (m != null && m.size() > 0) {
					ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
					for (Map.Entry<String, Object> e : m.entrySet()) {
						Object value = e.getValue();
						String parsedValue = "";
						if (value instanceof String) {
							parsedValue = (String) value;
						}
						if (value instanceof Double) {
							parsedValue = String.valueOf((Double) value);
						}
						if (value instanceof Integer) {
							parsedValue = String.valueOf((Integer) value);
						}
						if (value instanceof LinkedTreeMap) {
							LinkedTreeMap hm = (LinkedTreeMap) value;
							parsedValue = new Gson().toJson(hm).toString();
						}
						if (value instanceof Long) {
							parsedValue = String.valueOf((Long) value);
						}
						if (parsedValue != null && parsedValue.length() > 0) {
							item.put((String) e.getKey(), parsedValue);
						}
					}
					result.add(item);
				}
			}
		}
		return result;
	}
	
	/**
	 * Hashmap to cowal.
	 *
	 * @param maps the maps
	 * @return the copy on write array list
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(
			LinkedTreeMap[] maps) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		// Conversion rules are the same as the HashMap[] overload.
		if (maps != null && maps.length != 0) {
			for (LinkedTreeMap<String, Object> m : maps) {
				if (m != null && m.size() > 0) {
					ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
					for (Map.Entry<String, Object> e : m.entrySet()) {
						Object value = e.getValue();
						String parsedValue = "";
						if (value instanceof String) {
							parsedValue = (String) value;
						}
						if (value instanceof Double) {
							parsedValue = String.valueOf((Double) value);
						}
						if (value instanceof LinkedTreeMap) {
							LinkedTreeMap hm = (LinkedTreeMap)value;
							parsedValue = new Gson().toJson(hm).toString();
						}
						if (value instanceof Integer) {
							parsedValue = String.valueOf((Integer) value);
						}
						if (value instanceof Long) {
							parsedValue = String.valueOf((Long) value);
						}	
						if (parsedValue != null && parsedValue.length() > 0) {
							item.put((String) e.getKey(), parsedValue);
						}
					}
					result.add(item);
				}
			}
		}
		return result;
	}
	
	/**
	 * Hashmap to cowal.
	 *
	 * @param m the m
	 * @return the copy on write array list
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(
			HashMap m) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// Unlike the array overloads, a non-null map always yields exactly one item, even when the
		// map is empty.
		if (m == null) {
			return result;
		}
		ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
		for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) m.entrySet()) {
			Object value = e.getValue();
			
			String parsedValue = "";
			if (value instanceof String) {
				parsedValue = (String) value;
			}
			if (value instanceof Double) {
				parsedValue = String.valueOf((Double) value);
			}
			if (value instanceof Integer) {
				parsedValue = String.valueOf((Integer) value);
			}
			if (value instanceof Long) {
				parsedValue = String.valueOf((Long) value);
			}
			if (value instanceof LinkedTreeMap) {
				LinkedTreeMap hm = (LinkedTreeMap) value;
				parsedValue = new Gson().toJson(hm).toString();
			}
			if (parsedValue != null && parsedValue.length() > 0) {
				item.put((String) e.getKey(), parsedValue);
			}
		}
		result.add(item);
		return result;
	}
	
	/**
	 * Parses the data from cursor.
	 *
	 * @param cursor the cursor
	 * @return the copy on write array list
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDataFromCursor(
			Cursor cursor) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// Rows are read from the first one onward, and SQL NULL becomes "". The cursor is closed
		// here only when it had at least one row. An empty cursor stays open for the caller.
		if (cursor != null && cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
				String[] keys = cursor.getColumnNames();

				if (keys != null && keys.length > 0) {
					for (String k : keys) {
						String value = cursor.getString(cursor
								.getColumnIndex(k));
						if (value == null) {
							value = "";
						}
						item.put(k, value);
					}
					result.add(item);
				}
				cursor.moveToNext();
			}
			try {
				cursor.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Parses the data from cursor.
	 *
	 * @param cursor the cursor
	 * @return the array list
	 */
	public static ArrayList<HashMap<String, String>> parseDataFromCursor2(Cursor cursor) {
		
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		// Same rules as parseDataFromCursor, but with plain HashMaps. Close errors are ignored.
		if (cursor != null && cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HashMap<String, String> item = new HashMap<String, String>();
				String[] keys = cursor.getColumnNames();
				
				if (keys != null && keys.length > 0) {
					for (String k : keys) {
						String value = cursor.getString(cursor
								.getColumnIndex(k));
						if (value == null) {
							value = "";
						}
						item.put(k, value);
					}
					result.add(item);
				}
				cursor.moveToNext();
			}
			try {
				cursor.close();
			} catch (Exception ex) {}
		}
		return result;
	}

	/**
	 * Gets the density name.
	 * 
	 * @param activity
	 *            the activity
	 * @return the density name
	 */
	public static String getDensityName(Context activity) {
		if (activity != null) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			// "xdpi" and "xxdpi" are the names used here. Any other bucket and a null context give
			// "hdpi".
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				return "ldpi";
			case DisplayMetrics.DENSITY_MEDIUM:
				return "mdpi";
			case DisplayMetrics.DENSITY_HIGH:
				return "hdpi";
			case DisplayMetrics.DENSITY_XHIGH:
				return "xdpi";
			case DisplayMetrics.DENSITY_XXHIGH:
				return "xxdpi";
			default:
				return "hdpi";
			}
		}
		return "hdpi";
	}

	/**
	 * Gets the activity by component.
	 * 
	 * @param key
	 *            the key
	 * @return the activity by component
	 */	
	public static Class getActivityByComponent(String key) {
		
		// Matching ignores case, and "products" and "ecommerce_products" open the same screen. The
		// key must be non-null. Unknown keys return null.
		if (key.compareToIgnoreCase("news") == 0) {
			return NewsListActivity.class;
		}
		if (key.compareToIgnoreCase("events") == 0) {
			return Factory.of(Controller.class).getControllerClass("EventsViewPagerActivity");
		}
		if (key.compareToIgnoreCase("products") == 0) {
			return EComProductsGridViewActivity.class;
		}
		if (key.compareToIgnoreCase("locations") == 0) {
			return LocationsListActivity.class;
		}
		if (key.compareToIgnoreCase("poi") == 0) {
			return Factory.of(Controller.class).getControllerClass("LocationsPOIsListActivity");
		}
		if (key.compareToIgnoreCase("services") == 0) {
			return ServicesListActivity.class;
		}
		if (key.compareToIgnoreCase("ecommerce_products") == 0) {
			return EComProductsGridViewActivity.class;
		}
		if(key.compareToIgnoreCase("staff") == 0) {
			return StaffsListActivity.class;
		}
		return null;
	}

	/**
	 * draw boarder to the view
	 * 
	 * @param curView
	 *            the view
	 * @param color
	 *            the stroke color
	 * @param action
	 *            "onFocus" to draw the border on touch only
	 */
	public static void onDrawBoarder(final View curView, final int color,
			String action) {

		final GradientDrawable drawable = new GradientDrawable();
		if (curView == null) {
			return;
		}
		if (curView == null || action == null || color == 0) {
			drawable.setColor(Color.WHITE);
			drawable.setCornerRadius(4);
			drawable.setStroke(2, color);
			curView.setBackgroundDrawable(drawable);
			return;
		}

		// With "onFocus" the border appears on the first touch. Returning false lets the touch
		// continue to normal click handling.
		if (action.equalsIgnoreCase("onFocus")) {
			curView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					drawable.setColor(Color.WHITE);
					drawable.setCornerRadius(4);
					drawable.setStroke(2, color);
					curView.setBackgroundDrawable(drawable);

					return false;
				}

			});

		} else {
			drawable.setColor(Color.WHITE);
			drawable.setCornerRadius(4);
			drawable.setStroke(2, color);
			curView.setBackgroundDrawable(drawable);
		}

	}
	
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * getCurrencyCode
	 * 
	 * @param context
	 *            Application context
	 * @return currency of the Country
	 */
	public static String getCurrencyCode(Context context) {
		// Locales without a country or currency fall back to USD.
		try {
			return Currency.getInstance(getLocaleLC(context)).getCurrencyCode();	
		} catch (Throwable t) {
			// catch for error "Unsupported currency: en_CA for country: ca
			return Currency.getInstance(Locale.US).getCurrencyCode();
		}
	}
	
	/**
	 * getCurrencySymbol
	 * 
	 * @param context
	 *            Application context
	 * @return  symbol of the currency of the Country
	 */
	public static String getCurrencySymbol(Context context) {
		try {
			
			return Currency.getInstance(new Locale(getLanguageCode(context), getCountryCode(context))).getSymbol();
			
		} catch (Throwable t) {
			// catch for error "Unsupported currency: en_CA for country: ca
			return Currency.getInstance(Locale.US).getSymbol();
		}
	}
	
	public static Locale getLocaleLC(Context context) {
		try {
			// Locale upper-cases the country, so the lower-cased value still resolves. Any failure
			// gives Locale.US.
			return new Locale(getLanguageCode(context), getCountryCode(context));
		} catch (Throwable t) {
			return Locale.US;
		}
	}
	
	/**
	 * getCountryCode
	 * 
	 * @param context
	 * @return the country code
	 */
	public static String getCountryCode(Context context) {
		return getLocaleCountry(context);
	}
	
	/**
	 * getLanguageCode
	 * 
	 * @param context
	 *            Application context
	 * @return the language code
	 */
	public static String getLanguageCode(Context context) {
		return context.getApplicationContext().getResources()
				.getConfiguration().locale.getLanguage().toLowerCase();
	}
	/**
	 * getLocaleCountry
	 * 
	 * @param context
	 *            Application context
	 * @return the Country code of the application
	 */
	public static String getLocaleCountry(Context context) {
		String a_country = context.getApplicationContext().getResources()
				.getConfiguration().locale.getCountry().toLowerCase();
		Logger.onChannel(Channel.DEBUG, "# getLocaleCountry RETURNS " + a_country);
		return a_country;
	}

	/**
	 * converting InputStream to String
	 * 
	 * @param in_stream
	 *            the stream to read
	 * @return String value
	 */
	public static String inputStreamToString(InputStream in_stream) {
		String converted = "";
		InputStream is = in_stream;

		if (is != null) {

			ByteArrayOutputStream bo_stream = null;
			try {

				// use byte array output stream(bo_stream)to write data copies
				// from buffer(8 k) at a time from input
				byte[] buffer = new byte[8 * 1024];
				bo_stream = new ByteArrayOutputStream();
				int read;
				// Reads in 8 KB chunks and decodes as UTF-8. On a read error the bytes read so far
				// are still returned. Null input gives "".
				while ((read = is.read(buffer)) != -1) {
					bo_stream.write(buffer, 0, read);
					bo_stream.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bo_stream != null) {
						bo_stream.close();
					}
				} catch (IOException e) {
					// intentioanlly blank
				}
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					// intentioanlly blank
				}
			}

			try {
				converted = bo_stream.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} // convert back to String
			try {
				bo_stream.close();
			} catch (Exception ex) {
			}
		}
		return converted;
	}
	
	/**
	 * getDeviceToken
	 * 
	 * @param context
	 *            Application context
	 * @return the unique device token
	 */
	public static String getDeviceToken(Context context) {
		return AppPreference.getInstance(context).getString("dtoken");
	}
	
	/**
	 * parseColorFromString - this converts a HEXA color string to a Color Object
	 * 
	 * @param str_hexadecimal_color
	 *            the color in string, e.g. #FFFFFF
	 * @return the color in Hexa format
	 */
	public static ColorDrawable parseColorFromString(
			String str_hexadecimal_color) {

		ColorDrawable color = new ColorDrawable();
		if (str_hexadecimal_color != null && str_hexadecimal_color.length() > 0) {
			// "FF0000" becomes "#FF0000". Empty or unparsable input gives a default ColorDrawable.
			if (str_hexadecimal_color.charAt(0) != '#') {
				str_hexadecimal_color = "#" + str_hexadecimal_color;
			}
			try {
				int color_int = Color.parseColor(str_hexadecimal_color);
				return new ColorDrawable(color_int);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return color;
	}
	
	public static boolean haveNetConnection(Context context) {
		boolean have_connected_wifi = false;
		boolean have_connected_mobile = false;

		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo[] net_info = cm.getAllNetworkInfo();

				if (net_info.length > 0) {
					NetworkInfo ninfo;
					for (NetworkInfo anInfo : net_info) {
						ninfo = anInfo;

						// Only connected WIFI or MOBILE networks count. Other network types and a
						// null context give false.
						if (ninfo.getTypeName().equalsIgnoreCase("wifi")
								&& ninfo.isConnected())
							have_connected_wifi = true;
						if (ninfo.getTypeName().equalsIgnoreCase("MOBILE")
								&& ninfo.isConnected())
							have_connected_mobile = true;
					}
				}
			}
		}

		return have_connected_wifi || have_connected_mobile;
	}
	
	public static StateListDrawable getButtonStateDrawable(Drawable normal,
			Drawable pressed) {

		StateListDrawable sDrawable = new StateListDrawable();
		// The two state sets are exact complements, so each state matches exactly one entry.
		sDrawable.addState(new int[] { -android.R.attr.state_pressed }, normal);
		sDrawable.addState(new int[] { android.R.attr.state_pressed }, pressed);

		return sDrawable;
	}

	/**
	 * Posts the runnable on the next animation frame, or after one 60 fps
	 * frame interval on older devices.
	 */
	public static void runAnumation(View act, Runnable r) {
		// postOnAnimation exists from API 16. Older devices wait 1000/60 = 16 ms, since integer
		// division truncates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			act.postOnAnimation(r);
		} else {
			act.postDelayed(r, SIXTY_FPS_INTERVAL);
		}
	}
	
	public static String getLabelByCounts(Context activity,
			int resourceID_one, int resourceID_more, int counts) {
		
		String result = activity.getString(resourceID_one);
		// Counts of 1 or less, including 0 and negatives, use the singular label.
		if(counts > 1) {
			result = activity.getString(resourceID_more);
		} 

		return result;
	}
	
	public static String getLabelByCounts(Context activity,
			int resourceID_one, int resourceID_more, String countsString) {
		String result = activity.getString(resourceID_one);
		int counts = 0;
		try{
			counts = Integer.parseInt(countsString);
		} catch(Exception ex) {
		}
		// An unparsable count becomes 0 and so uses the singular label.
		if(counts > 1) {
			result = activity.getString(resourceID_more);
		}
		return result;
	}
	
	public static int getControllerIndexInArray(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> settings, String componentName) {
		
		for (int i = 0; i < settings.size(); i++) {
			ConcurrentHashMap<String, String> item = settings.get(i);
			// 0 is returned both for a match at the first row and for no match.
			if (item.get("android_controller").compareToIgnoreCase(componentName) == 0) {
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Register this account/device pair within the server.
	 */
	public static void register(final Context context, final String apptoken, final String devicetoken) {
	    String serverUrl = "https://api.service.example/storedevicetoken.php";
	    Random random = new Random();
	    // The server might be down, so the registration is retried a few
	    // times with an exponential backoff.
		Map<String, String> params = new HashMap<String, String>();
	    params.put("apptoken", apptoken);
	    params.put("devicetoken", devicetoken);
	    params.put("platform", "android");
	    final int MAX_ATTEMPTS = 5;
	    // Up to five attempts. The first wait is 2000 to 2999 ms and doubles after each failure,
	    // giving four sleeps of b, 2b, 4b and 8b. That totals 15b, about 30 to 45 s, and no sleep
	    // follows the last failure.
	    long backoff = 2000 + random.nextInt(1000);
	    for (int i = 1; i <= MAX_ATTEMPTS; i++) {
	        try {
	            // This is blocking network I/O with sleeps between attempts, so the caller must
	            // run it off the main thread.
	            post(serverUrl, params);
	            // The registered flag is set only after post() returns, which means the server
	            // answered 200.
	            GCMRegistrar.setRegisteredOnServer(context, true);
	            String message = "".concat("@ registered correctly to server");
	        	Logger.onChannel(Channel.DEBUG, message);
	            return;
	        } catch (IOException e) {
	            // Retries on any I/O error.
	        	String message = "".concat("@ registration error");
	        	Logger.onChannel(Channel.DEBUG, message);
	            if (i == MAX_ATTEMPTS) {
	                break;
	            }
	            try {
	                Thread.sleep(backoff);
	            } catch (InterruptedException e1) {
	                // Interrupted - exit.
	                Thread.currentThread().interrupt();
	                // The interrupt flag is restored and the loop gives up without marking the
	                // device as registered.
	                return;
	            }
	            // increase backoff exponentially
	            backoff *= 2;
	        }
	    }
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String devicetoken) {
		String serverUrl = "https://api.service.example/storedevicetoken.php/unregister";
		Map<String, String> params = new HashMap<String, String>();
	    params.put("devicetoken", devicetoken);
	    try {
	        // A single attempt with no retry. The registered flag is cleared only on success, and
	        // every failure is swallowed.
	        post(serverUrl, params);
	        GCMRegistrar.setRegisteredOnServer(context, false);
	    } catch (Exception e) {
	        // At this point the device may still be registered on the server.
	    	e.printStackTrace();
	    }
	}

	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint POST address.
	 * @param params request parameters.
	 *
	 * @throws IOException propagated from POST.
	 */
	private static void post(String endpoint, Map<String, String> params)
	        throws IOException {
	    URL url;
	    try {
	        url = new URL(endpoint);
	    } catch (MalformedURLException e) {
	        throw new IllegalArgumentException("invalid url: " + endpoint);
	    }
	    StringBuilder bodyBuilder = new StringBuilder();
	    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
	    // constructs the POST body using the parameters
		Logger.onChannel(Channel.DEBUG, "@ REGISTER TOKEN ENDPOINT : " + endpoint);
	    while (iterator.hasNext()) {
	        Map.Entry<String, String> param = iterator.next();
	        Logger.onChannel(Channel.DEBUG, "@ REGISTER TOKEN PARAM : " + param.getKey());
	        // Keys and values are form-encoded as UTF-8 with spaces sent as "+", so {"a":"x y"}
	        // becomes "a=x+y". A null value is sent as "a=". Pair order follows the map's
	        // iteration order.
	        bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
	                .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
	        if (iterator.hasNext()) {
	            bodyBuilder.append('&');
	        }
	    }
	    String body = bodyBuilder.toString();
	    // After URL-encoding the body is pure ASCII, so its byte count is exactly the length
	    // declared to setFixedLengthStreamingMode.
	    byte[] bytes = body.getBytes();
	    HttpURLConnection conn = null;
	    OutputStream out = null;
	    try {
	        conn = (HttpURLConnection) url.openConnection();
	        conn.setDoOutput(true);
	        conn.setUseCaches (false);
	        conn.setFixedLengthStreamingMode(bytes.length);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	        // post the request
	        out = conn.getOutputStream();
	        out.write(bytes);
	      
	        // handle the response
	        int status = conn.getResponseCode();
	        // Any status other than 200, including 201 or 204, becomes an IOException, and
	        // register() counts that as a failed attempt to retry.
	        if (status != HttpURLConnection.HTTP_OK) {
	            throw new IOException("Post failed with error code " + status);
	        } else {
	        	Logger.onChannel(Channel.DEBUG, "@# Utils.post call returns code " + status);
	        }
	    } finally {
	        if (conn != null) {
	            conn.disconnect();
	        }
	        IoUtils.closeStream(out);
	    }
	}
	
	/**
	 * Get byte array from given file.
	 * 
	 * @param file
	 *            File object to get byte array.
	 * @return byte[] containing byte array of given file.
	 * @throws java.io.IOException
	 *             indicating error in converting file to byte array.
	 */
	public static byte[] fileToByteArray(File file) throws IOException {

		InputStream stream = null;
		ByteArrayOutputStream out = null;
		byte[] result = null;

		try {
			byte buf[] = new byte[1024];
			int len;
			out = new ByteArrayOutputStream();
			stream = new FileInputStream(file);

			while ((len = stream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			
			result = out.toByteArray();

		} finally {

			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {

				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {

				}
			}
		}
		// Reads the whole file into memory. IOException propagates after both streams are closed.
		return result;
	}
	
	/**
	 * Reads the given file into a UTF-8 string.
	 * 
	 * @param file
	 *            File object to read.
	 * @return the content of the given file.
	 * @throws java.io.IOException
	 *             indicating error in reading the file.
	 */
	public static String fileToString(File file) throws IOException {
		
		InputStream stream = null;
		ByteArrayOutputStream out = null;
		String converted = null;
		
		try {
			byte buf[] = new byte[8 * 1024];
			int len;
			out = new ByteArrayOutputStream();
			stream = new FileInputStream(file);
			
			while ((len = stream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
	
			// Decoded as UTF-8. IOException propagates after both streams are closed.
			converted = out.toString("UTF-8");
			
		} finally {
			
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					
				}
			}
			
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					
				}
			}
		}
		
		try{
			out.flush();
			out.close();
		}catch(Exception ex){}
		
		return converted;
	}
	
	public static int pxToDP(int _pxValue, Context _context) {
		// Treats the input as dp and returns truncated pixels: 10 at density 2.0 gives 20.
		return (int) TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						_pxValue,
						_context.getApplicationContext().getResources()
								.getDisplayMetrics());
	}
	
	public static int dpToPX(int _dpValue, Context _context) {
		// Treats the input as dp and returns truncated pixels: 10 at density 2.0 gives 20.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				_dpValue,
				_context.getApplicationContext().getResources()
						.getDisplayMetrics());
	}
	
	/**
	 * drawRoundedView
	 * 
	 * @param ipRadius
	 *            , ipBackgroundColor, ipBorderColor, ipBorderWidth
	 * 
	 * @return drawn view
	 * **/

	public static View drawRoundedView(View _view, float ipRadius,
			int ipBackgroundColor, int ipBorderColor, int ipBorderWidth) {

		try {
			if (_view != null) {

				GradientDrawable shape = new GradientDrawable();
				shape.setColor(ipBackgroundColor);
				shape.setCornerRadius(ipRadius);
				shape.setStroke(ipBorderWidth,
						ipBorderColor);
				_view.setBackgroundDrawable(shape);

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return _view;
	}
	
	/**
	 * ShapeDrawable builder
	 * 
	 */
	public static StateListDrawable getShapeDrawable(StyleModel styleModel) {

		StateListDrawable drawable = new StateListDrawable();
		String bg = styleModel.getFirstBgcolor();
		String sbg = styleModel.getSelected_first_bgcolor();
		String selected_color = sbg;

		RectShape rectShape = new RectShape();
		ShapeDrawable shapedr = new ShapeDrawable(rectShape);
		int bgColor = com.zentetix.miacore.core.ColorParser.parseColor(bg);

		shapedr.getPaint().setColor(bgColor);

		drawable.addState(new int[] { -android.R.attr.state_pressed }, shapedr);
		ShapeDrawable shapedrSelected = new ShapeDrawable(rectShape);

		int bgSelected = com.zentetix.miacore.core.ColorParser
				.parseColor(selected_color);
		shapedrSelected.getPaint().setColor(bgSelected);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				shapedrSelected);
		return drawable;
	}

	/**
	 * getRoundShapeDrawable
	 * 
	 * @param styleModel
	 *            the style model
	 * 
	 */

	public static StateListDrawable getRoundShapeDrawable(StyleModel styleModel) {
		StateListDrawable drawable = new StateListDrawable();
		String bg = styleModel.getFirstBgcolor();// bgcolor
		String sbg = styleModel.getSelected_first_bgcolor(); // selected bgcolor

		String selected_color = sbg;
		float radius = 0;
		String radiusStr = styleModel.getBorder().getRadius();

		try {
			radius = Float.parseFloat(radiusStr);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			radius = 0;
		}

		// The eight values are the x and y radii of the four corners. An unparsable radius gives
		// square corners.
		float[] roundedRectShape = new float[] { radius, radius, radius,
				radius, radius, radius, radius, radius };
		RoundRectShape roundedRect = new RoundRectShape(roundedRectShape, null,
				null);
		ShapeDrawable shapedr = new ShapeDrawable(roundedRect);
		int bgColor = com.zentetix.miacore.core.ColorParser.parseColor(bg);

		shapedr.getPaint().setColor(bgColor);

		drawable.addState(new int[] { -android.R.attr.state_pressed }, shapedr);

		ShapeDrawable shapedrSelected = new ShapeDrawable(new RoundRectShape(roundedRectShape, null,
				null));

		int bgSelected = com.zentetix.miacore.core.ColorParser
				.parseColor(selected_color);
		shapedrSelected.getPaint().setColor(bgSelected);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				shapedrSelected);

		return drawable;
	}

	/**
	 * @param activity
	 * 
	 * @return true
	 */
	public static boolean hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Failures such as no focused view are swallowed, and true is always returned.
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception e) {
		}
		return true;
	}
	
	/**
	 * Get the width of the screen in pixels.
	 * 
	 * @return the display width in pixels.
	 * @param context
	 *            , Application's context.
	 */
	public static int getDisplayWidth(Context context) {
		int _width = 0;
		try {
			DisplayMetrics _metrics = context.getApplicationContext().getResources().getDisplayMetrics();
			_width = _metrics.widthPixels;
		} catch (Exception ex) {}
		return _width;
	}

	/**
	 * Get the height of the screen in pixels.
	 * 
	 * @return the display height in pixels.
	 * @param context
	 *            , Application's context.
	 */
	public static int getDisplayHeight(Context context) {
		int _height = 0;
		try {
			DisplayMetrics _metrics = context.getApplicationContext().getResources().getDisplayMetrics();
			_height = _metrics.heightPixels;
		} catch (Exception ex) {}
		return _height;
	}
	/**
	 * getRoundShapeDrawable
	 * 
	 * @param ipRadius
	 *            , ipBackgroundColor, ipBorderColor, ipBorderWidth
	 * 
	 * @return the rounded shape drawable
	 * 
	 * **/
	public static ShapeDrawable getRoundShapeDrawable(float ipRadius,
			int ipBackgroundColor, int ipBorderColor, int ipBorderWidth) {

		float radius = ipRadius;

		float[] roundedRectShape = new float[] { radius, radius, radius,
				radius, radius, radius, radius, radius };
		RoundRectShape roundedRect = new RoundRectShape(roundedRectShape, null,
				null);
		ShapeDrawable shapedr = new ShapeDrawable(roundedRect);

		shapedr.getPaint().setColor(ipBackgroundColor);
		return shapedr;
	}
	
	public static float getDensity(final Activity act) {
		final DisplayMetrics metrics = act.getResources().getDisplayMetrics();
		return metrics.density;
	}
	
	public static float getDensity(final Context context) {
		final DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		return metrics.density;
	}
	
	public static int getVersionCode(Context appcont) {
		// Defaults to 1 when the lookup fails.
		int v = 1;
		try {
			String pkg = appcont.getPackageName();
            v = appcont.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        return v;
	}
	
	public static boolean isTablet(Context context) {
        // Size bits compare numerically, so both LARGE and XLARGE screens count.
        return (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	/**
	 * <p>
	 * Url Generator
	 * </p>
	 * 
	 * @param url
	 * @return
	 */
	public static String urlBuilder(String url) {
		String _result = "";
		if (isEmpty(url)) {
			return _result;
		}

		if (url.contains("http") || url.contains("https")) {
			return url;
		}

		_result = "http://" + url.trim();
		return _result;
	}
	
	public static boolean isNotEmpty(String string) {
		return !isEmpty(string);
	}
	
	/**
	 * The literal strings "null", "#null" and "empty" in any case also count as empty. Whitespace
	 * alone does not.
	 */
	public static boolean isEmpty(String string) {
		if (string == null) {
			return true;
		} else if (string.length() == 0) {
			return true;
		} else if (string.equalsIgnoreCase("")) {
			return true;
		} else if (string.equalsIgnoreCase("null")) {
			return true;
		} else if (string.equalsIgnoreCase("#null")) {
			return true;
		} else if (string.equalsIgnoreCase("empty")) {
			return true;
		}
		return false;
	}

	public static String capitalizeFirstLetters(String input) {
		// Upper-cases the first letter of each word and leaves the rest alone: "hello wORLD" gives
		// "Hello WORLD".
		return WordUtils.capitalize(input);
	}
	
	public static String capitalizeFirstLetter(String input) {
		if (input != null) {
			// Trims, then upper-cases the first letter and lower-cases the rest: "  hELLO World"
			// gives "Hello world". Null gives "".
			input = input.trim();
			if (input.length() > 0) {
				if (input.length() == 1)
					input = input.toUpperCase();
				else if (input.length() > 1) {
					input = input.substring(0, 1).toUpperCase()
							+ input.substring(1).toLowerCase();
				}
			}
			if(input.length() == 0) {
				return input;
			}
		} else {
			return "";
		}
		return input;
	}
	
	public static String getIconCharacter(String hexString) {
		try {
			// Four characters give an entity: "e001" gives "&#xe001;". The string "null" is
			// rejected by isNotEmpty and gives null.
			if (isNotEmpty(hexString) && hexString.length() == 4) {
				return "&#x" + hexString + ";";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static String getIconChars(String hexString) {
		try {
			if (isNotEmpty(hexString) && hexString.length() == 3) {
				// Three characters are prefixed with "f": "abc" gives "&#xfabc;". Hex content is
				// not checked.
				return "&#xf" + hexString + ";";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static String getIconChar(String hexString) {
		if (isNotEmpty(hexString) && hexString.length() == 6) {
			hexString = ("&#x"
					+ (hexString.contains("\\u") ? hexString.replace("\\u", "")
							: hexString) + ";");
			return hexString;
		} else {
			return null;
		}
	}
	
	
	public static boolean isEmailValid(String email) {
		// The top-level domain must be 2 to 4 letters, and matching ignores case. "+" in the local
		// part is rejected.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}
	
	public static String pad(int c) {
		// 7 gives "07", and 10 or more is unchanged.
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	
	public static String pad(String value) {
		try {
			// Non-numeric input, including surrounding spaces, returns null.
			int number = Integer.valueOf(value);
			if(number >= 10)
				return String.valueOf(number);
			else 
				return "0" + String.valueOf(number);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return null;
	}
	
	public static String prePadHour(String hour) {
		
		if (hour == null || hour.trim().equals("")) {
			return "??:??";
		} else {
			if(!hour.contains(":") && (!hour.contains(".")))
				return "??:??";
			if(hour.contains(".")) 
				hour = hour.replace(".", ":");
			// Only the hour is kept, and minutes are always "00": "9.30" gives "09:00" and "14:45"
			// gives "14:00". ":30" gives "00:00", and "123:00" or input with no separator gives
			// "??:??".
			int index = hour.indexOf(":");
			String fixedHour = "";
			try{
				fixedHour = hour.substring(0, index).trim();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			if(fixedHour.length() == 2) {
				fixedHour+=":00";
				return fixedHour;
			} else if(fixedHour.length() == 1) {
				fixedHour = "0" + fixedHour +":00";
				return fixedHour;
			} else if(fixedHour.length() == 0) {
				return "00:00";
			} else if(fixedHour .length() > 2) {
				return "??:??";
			} else {
				return hour;
			}
		}
	}
	
	public static boolean containsNumber(String s) {
		// Any Unicode digit counts.
		if (!TextUtils.isEmpty(s)) {
			final int N = s.length();
			for (int i = 0; i < N; i++) {
				if (Character.isDigit(s.charAt(i))) {
					return true;
				}
	
			}
		}
		return false;
	}
	
	public static HashMap<String, String> getFormattedCurrencyByCode(
			final Context act, String currencyCode, String value) {
		
		if(StringUtils.isEmpty(currencyCode)) {
			currencyCode = getCurrencyCode(act);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		
		 if (StringUtils.isEmpty(value)) {
		 	value = "0";
		 }
		// Commas throw before the try block, so this exception reaches the caller. Other failures
		// leave the map empty or partly filled.
		if (value.contains(",")) {
			throw new NumberFormatException("Number contains coma.");
		}
		double lValue = 0.0;
		try {
			lValue = (NumberUtils.round(new BigDecimal(value), 2, true)).doubleValue();

			Currency currency = Currency.getInstance(currencyCode);
			// Uses the device locale's pattern with the requested currency. In en_US, "$24.23"
			// yields "24.23 USD" and "24.23 $".
			NumberFormat numberFormatter = NumberFormat.getCurrencyInstance(getLocaleLC(act));
			numberFormatter.setCurrency(currency);
			String formattedString = numberFormatter.format(lValue);
			map.put("symboled_currency", formattedString);
			map.put("coded_currency",
					symbolToCodeMap(formattedString,currency.getCurrencyCode()));
			map.put("symboled_currency_end",
					alterSymbolPosition(formattedString));

		} catch (Throwable ec) {
			ec.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Returns a currency in symbol format.
	 * 
	 * @param value
	 *            the value
	 * @return the formatted currency by symbol
	 */
	public static HashMap<String, String> getFormattedCurrencyBySymbol(
			final Context act, String currencySymbol, String value) {
		
		
		if(currencySymbol == null) {
			currencySymbol = "$";
		}
		HashMap<String, String> map = new HashMap<String, String>();
		if (isEmpty(value)) {
			value = "0";
		}
		if (value.contains(",")) {
			throw new NumberFormatException("Number contains coma.");
		}
		double lValue = 0.0;
		lValue = (NumberUtils.round(new BigDecimal(value), 2, true)).doubleValue();
		
		// Uses the default-locale currency pattern with the symbol replaced. coded_currency takes
		// the device locale's currency code, not the symbol. Nothing here is caught.
		DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance();
		DecimalFormatSymbols symbol = format.getDecimalFormatSymbols();
		symbol.setCurrencySymbol(currencySymbol);
		format.setDecimalFormatSymbols(symbol);
		Currency currency = Currency.getInstance(getLocaleLC(act));
		String formattedString = format.format(lValue).trim();
		map.put("value", value);
		map.put("symboled_currency", formattedString);
		map.put("coded_currency", symbolToCodeMap(formattedString, currency.getCurrencyCode()));
		map.put("symboled_currency_end", alterSymbolPosition(formattedString));
		return map;
	}
	
	/**
	 * Drops whitespace and puts the currency code after the amount,
	 * e.g. "$ 24.23" with "USD" becomes "24.23 USD".
	 * 
	 * @param symbol_coded
	 *            the formatted amount with symbol.
	 * @param currency
	 *            the currency code.
	 * @return the amount followed by the currency code, or an empty string.
	 */
	public static String symbolToCodeMap(String symbol_coded, String currency) {
		if (StringUtils.isNotEmpty(symbol_coded)) {
			if (StringUtils.containsWhitespace(symbol_coded)) {
				symbol_coded = StringUtils.deleteWhitespace(symbol_coded);
			}

			int len = symbol_coded.length();
			for (int i = 0; i < len; i++) {
				// Everything before the first digit, including any sign, is discarded. A string
				// with no digits gives "".
				if (Character.isDigit(symbol_coded.charAt(i))) {
					return symbol_coded.substring(i, symbol_coded.length()) + " " + currency;
				}
			}
		}
		return "";
	}
	/**
	 * alterSymbolPosition. Moves the currency symbol after the amount,
	 * e.g. "$ 24.23" becomes "24.23 $".
	 * 
	 * @param symbol_coded
	 *            the formatted amount with symbol.
	 * @return the amount followed by the symbol, or an empty string.
	 */
	public static String alterSymbolPosition(String symbol_coded) {
		if (StringUtils.isNotEmpty(symbol_coded)) {
			if (StringUtils.containsWhitespace(symbol_coded)) {
				symbol_coded = StringUtils.deleteWhitespace(symbol_coded);
			}
			int len = symbol_coded.length();
			for (int i = 0; i < len; i++) {
				if (Character.isDigit(symbol_coded.charAt(i))) {
					// A symbol that already trails stays in place with an empty prefix: "24,23€"
					// gives "24,23€ ".
					String lSymbol = symbol_coded.substring(0, i).trim();
					return symbol_coded.substring(i, symbol_coded.length()) + " "
							+ lSymbol;
				}
			}
		}
		return "";
	}
	
	public static boolean manageCursor(final Cursor cursor){
		// Returns true only when this call closed the cursor. Null or already closed gives false.
		if(cursor != null){
			if(!cursor.isClosed()){
				cursor.close();
				return true;
			}
		}
		return false;
	}
	
	public static JSONArray JSONConverter(final Cursor cursor) {
		JSONArray result = new JSONArray();
		
		if (cursor != null) {

			// The cursor is not closed and is left after the last row. An empty cursor yields an
			// empty array. Every value is stored as a string, and duplicate column names keep the
			// last value.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				int num_cols = cursor.getColumnCount();
				JSONObject row = new JSONObject();
				for (int i = 0; i < num_cols; i++) {

					// traverse the columns, the first column is skipped
					if (i != 0) {
						String column_name = "";
						String column_value = "";
						if (cursor.getColumnName(i) != null) {
							column_name = cursor.getColumnName(i);
						}
						if (cursor.getString(i) != null) {
							column_value = cursor.getString(i);
						}
						try {
							row.put(column_name, column_value);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				result.put(row);
				cursor.moveToNext();
			}
		}

		return result;
	}
	
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(
			final Cursor cursor) {
		
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (cursor != null) {
			try {
				// Columns whose name isEmpty() rejects are skipped. If an exception occurs,
				// reading stops and the rows gathered so far are returned. The cursor is not
				// closed.
				cursor.moveToFirst();
				String column_name, column_value;
				while (cursor.isAfterLast() == false) {
					int num_cols = cursor.getColumnCount();
					ConcurrentHashMap<String,String> row = new ConcurrentHashMap<String, String>();
					for (int i = 0; i < num_cols; i++) {

						// traverse the columns, the first column is skipped
						if (i != 0) {
							column_name = cursor.getColumnName(i);
							if(Utils.isNotEmpty(column_name)) {
								 column_value = cursor.getString(i);
								if (column_value == null) {
									column_value = "";
								}
								row.put(column_name, column_value);
							}
						}

					}
					result.add(row);
					cursor.moveToNext();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * Scales the logo.
	 * 
	 * @param logo_bitmap
	 *            the logo_bitmap
	 */
	
	public static void scaleLogo(ImageView logo_image, Drawable logo_bitmap,
			Context activity) {
		if(logo_bitmap == null) {
			return;
		}
		// The logo takes display width / 2.15 and keeps its aspect ratio. At 1080 px wide it gets
		// ≈502 px, so a 400×200 drawable becomes ≈502×251.
		int actual_width = logo_bitmap.getMinimumWidth(), actual_height = logo_bitmap
				.getMinimumHeight();
		double ratio = Utils.getDisplayWidth(activity) / 2.15;
		int new_height = Math
				.round((float) actual_height * ((float) ratio / actual_width));
		// The image's layout params must be RelativeLayout.LayoutParams, or the cast throws.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logo_image
				.getLayoutParams();
		layoutParams.height = new_height;
		layoutParams.width = (int) Math.round((double) Utils
				.getDisplayWidth(activity) / 2.15);
		// A subject of 0 clears the CENTER_VERTICAL rule rather than setting it.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		logo_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logo_image.setLayoutParams(layoutParams);
		logo_image.setImageDrawable(logo_bitmap);
	}
	
	public static LayerDrawable getCustomDrawable(Context context,
			int backgroundColor, int shadowColor, int strokeColor,
			float strokeWidth, float cornerradius, float inset_left,
			float inset_top, float inset_right, float inset_bottom) {

		final float scale = context.getResources().getDisplayMetrics().density;
		StateListDrawable btnDrawable = new StateListDrawable();
		// A shadow in the pressed state needs both colors non-zero. Otherwise both states share
		// one fill, which is transparent when backgroundColor is 0. Color 0 therefore means "not
		// set".
		if(backgroundColor!=0 && shadowColor!=0)
		{
	        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.
	        		BOTTOM_TOP ,new int[] { shadowColor,shadowColor });
	        GradientDrawable h = new GradientDrawable(GradientDrawable.Orientation.
	        		BOTTOM_TOP,new int[] { backgroundColor,backgroundColor });
	        
	        // A value of -1 for either size leaves the fill square. The fill radius is (corner +
	        // stroke/2) × density. Radius 4, stroke 2 and density 2 give (4+1)×2 = 10 px, while
	        // the stroke layer gets 4×2 = 8 px.
	        if(cornerradius!=-1&&strokeWidth!=-1){
		        h.setCornerRadius((cornerradius+strokeWidth/2) * scale);
		        g.setCornerRadius((cornerradius+strokeWidth/2) * scale);
	        }
			btnDrawable.addState(new int[] { android.R.attr.state_pressed }, g);
			btnDrawable.addState(new int[] { -android.R.attr.state_pressed }, h);
			
		}else if(backgroundColor!=0){
        	GradientDrawable a = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{backgroundColor,backgroundColor});
			if(cornerradius!=-1&&strokeWidth!=-1){
        	a.setCornerRadius((cornerradius+strokeWidth/2) * scale);
        }
			btnDrawable.addState(new int[] { android.R.attr.state_pressed }, a);
			btnDrawable.addState(new int[] { -android.R.attr.state_pressed }, a);
        }else{
        	GradientDrawable a = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0,0});
			if(cornerradius!=-1&&strokeWidth!=-1){
        	a.setCornerRadius((cornerradius+strokeWidth/2) * scale);
        }
			btnDrawable.addState(new int[] { android.R.attr.state_pressed }, a);
			btnDrawable.addState(new int[] { -android.R.attr.state_pressed }, a);
        }
        
        GradientDrawable shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0,0});
       if(strokeWidth>0&&strokeColor!=0){
    	   // Stroke width is truncated to whole pixels: 1.5 dp at density 1.5 gives 2 px.
    	   shapeDrawable.setStroke((int)(strokeWidth * scale), strokeColor);
       }else if(strokeWidth>0){
    	   shapeDrawable.setStroke((int)(strokeWidth * scale), 0);
       }else{
    	   if(strokeColor!=0){
    	   shapeDrawable.setStroke(0, strokeColor);
       }else{
    		   shapeDrawable.setStroke(0, 0);
    	   }
       }
        
        if(cornerradius>0){
         shapeDrawable.setCornerRadius(cornerradius * scale);
        }else{
        	shapeDrawable.setCornerRadius(0);
        }

        // Layer 0 is drawn first, so the stroke outline sits above the state fill.
        Drawable[] drawables = new Drawable[2];
        drawables[0] = btnDrawable;
        drawables[1] = shapeDrawable;
		LayerDrawable customBtn = new LayerDrawable(drawables);
		// The same insets go to both layers, converted from dp and truncated. They are applied
		// only when at least one is non-zero.
		if (inset_left != 0 || inset_top != 0 || inset_right != 0 || inset_bottom != 0) {
			for (int k = 0; k < customBtn.getNumberOfLayers(); k++) {
				customBtn.setLayerInset(k, (int) (inset_left * scale),//left
						(int) (inset_top * scale), // y_top
						(int) (inset_right * scale),
						(int) (inset_bottom * scale));
			}
		}
		return customBtn;
	}
	
	public static LayerDrawable getCustomDrawable(Context context,
			int backgroundColor, int shadowColor, int strokeColor,
			float strokeWidth, float cornerradius, float inset) {

		return getCustomDrawable(context, backgroundColor, shadowColor,
				strokeColor, strokeWidth, cornerradius, inset, inset, inset,
				inset);
	}
	
	/**
	 * Gets the bytes from stream.
	 *
	 * @param inputStream the input stream
	 * @return the bytes from stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static byte[] getBytesFromStream(InputStream inputStream)
			throws IOException {
		if (inputStream instanceof ByteArrayInputStream) {
			// For a ByteArrayInputStream, available() equals the bytes remaining, so one read
			// fills the buffer exactly. The stream is never closed here, so it stays with the
			// caller.
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer, 0, size);
			return buffer;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];

		for (;;) {

			int bytesRead = inputStream.read(buf, 0, buf.length);
			if (bytesRead == -1)
				break;

			out.write(buf, 0, bytesRead);
		}

		return out.toByteArray();
	}
	
	/**
	 * Split url into key/value pairs
	 * 
	 * @param url
	 *            The original URL to be formatted
	 * @return A HashMap containing the corresponding key/value pairs
	 * 
	 */
	public static HashMap<String, String> deserializeUrl(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (url == null) {
			return map;
		}
		if (!url.contains("?")) {
			return map;
		}
		// StringTokenizer skips empty tokens, so "x?" and "?a=1" give one token and an empty map.
		// "a?b?c" gives three tokens and also an empty map.
		StringTokenizer firstTokenizer = new StringTokenizer(url, "?");
		int count = firstTokenizer.countTokens();
		if (count != 2) {
			return map;
		}
		firstTokenizer.nextToken();
		String params = firstTokenizer.nextToken();

		StringTokenizer secondTokenizer = new StringTokenizer(params, "&");
		while (secondTokenizer.hasMoreTokens()) {
			String keyValuePair = secondTokenizer.nextToken();
			StringTokenizer thirdTokenizer = new StringTokenizer(keyValuePair,
					"=");
			// A pair needs exactly one "=" and both sides non-empty: "a=1&b&c=&d=1=2" yields
			// {a=1}. Values are not URL-decoded, and a repeated key keeps its last value.
			if (thirdTokenizer.countTokens() == 2) {
				String key = thirdTokenizer.nextToken();
				String value = thirdTokenizer.nextToken();
				if (key.length() > 0 && value.length() > 0) {
					map.put(key, value);
				}
			}
		}
		return map;
	}
	
	
	
	/**
	 * Checks once whether a file can be created on external storage and
	 * caches the result.
	 * @return true if creating a file on external storage failed; false otherwise
	 */
	public static boolean isVersionUnsafeForExternalStorage() {
		// 0 means not probed yet, 1 means the test file could be created, and 2 means creating it
		// threw. The probe runs once per process.
		if (versionUnsafeForExternalStorage != 0) {
			return versionUnsafeForExternalStorage == 2;
		}
		
		try {
			File test =
				new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
						File.separator + "test.test");
			// Only an exception marks storage as unsafe. createNewFile returning false, for
			// example when the file already exists, still counts as working.
			test.createNewFile();
			test.delete();
			// It works
			versionUnsafeForExternalStorage = 1;
		} catch (Exception e) {
			e.printStackTrace();
			// It crashes
			versionUnsafeForExternalStorage = 2;
		}
		Logger.onChannel(Channel.DEBUG, "############# SAFE ? " +(versionUnsafeForExternalStorage == 1)
				+"#############");
		return versionUnsafeForExternalStorage == 2;
	}
	
	/**
	 * getImageThumbnailSize
	 * @param activity
	 * @return
	 */
	public static int[] getImageThumbnailSize(final Context activity) {
		// A square of one eighth the display width: 1080 gives 135.
		int size = activity.getResources().getDisplayMetrics().widthPixels / 8;
		return new int[]{size, size};
	}
	
	private static double deg2rad(double degree) {
		return (degree * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	public static double calculateDistance(double lat1, double lon1, double lat2,
			double lon2) {
		double theta = lon1 - lon2;
		// Spherical law of cosines on inputs in degrees. The result is in kilometres. Points one
		// degree of latitude apart give 1 × 60 × 1.1515 × 1.609344 ≈ 111.19.
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		dist = Math.acos(Math.min(1.0, dist));
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;
		return (dist);
	}
	
	/**
	 * wrapToByteArray
	 * @param stream
	 * @return
	 */
	public static byte[] wrapToByteArray(InputStream stream) {
		byte[] data = null;
		try{
			// Returns null on failure, and the stream is not closed.
			data = Utils.getBytesFromStream(stream);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
	/**
	 * transformStringId
	 * @param id
	 * @return
	 */
	public static int transformStringId(String id) {
		// Parses hex and keeps the low 32 bits: "ff" gives 255 and "ffffffff" gives -1. Unparsable
		// input also gives -1.
		long base = -1;
		try{
			base = Long.parseLong(id, 16);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return (int) base;
	}
	
	/**
	 * removeStoredData
	 * @param context
	 */
	public static void removeStoredData(Context context) {
		ObjectStore os = new ObjectStore(context);
		// Only these four keys are removed; other stored data is untouched.
		os.remove("storedNavigationClassForPostLogin");
		os.remove("storedNavigationBundleForPostLogin");
		os.remove("dismissSegueData");
		os.remove("cart_saved_choice_change");
	}
	
	
	
	public static boolean supportsTextureViewBackground() {
		// True only below API 24.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	}
	
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Uses the system display density, not any context's, and truncates: 3 at density 1.5
		// gives 4.
		return (int) (dp * (displayMetrics.density));
	}
	
	public static Cursor muteCursors(Cursor cursor1) {
		// Returns the given cursor itself, with no copy.
		return cursor1;
	}
	
	public static Cursor mergeCursors(Cursor cursor1) {
		return cursor1;
	}
	
	public static Cursor splitCursor(Cursor cursor ) {
		return cursor;
	}
	
	
}
