/*
 * Builds ad-request URLs and fetches them asynchronously. get() passes the URL through
 * setPlaceholder, which fills timestamp, environment and device-id placeholders and then
 * percent-encodes the result with encodeURI, and then starts a new AsyncHttpClient task. That task
 * performs the GET off the UI thread, follows Location redirects by hand and exchanges cookies
 * with the android.webkit CookieManager. Its onPostExecute hands the body and Content-Type, or an
 * error, to the HttpListener stored on the outer instance. setCounterPlaceholder works separately
 * and does no encoding.
 */
package com.peltevel.android.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * async http request class
 * */
public class OIShttp {
	
	/**
	 * OIShttp listener interface (if request received)
	 * */
	public interface HttpListener {
		/**
		 * Called on the UI thread with the response body and the Content-Type header value, or an
		 * empty string when that header is missing.
		 */
		public void onResponse(String res, String mime);
		/**
		 * Called with an empty string whenever no response object was produced, e.g. on an
		 * exception or a status of 400 or above.
		 */
		public void onError(String res);
	}
	
	/**
	 * hex digits and allowed characters for the uri encoder
	 * */
	private static final char[] hex = "0123456789ABCDEF".toCharArray();
    /**
     * Characters that encodeURI keeps as they are, besides letters, digits and '%'; they include
     * the reserved URL delimiters, so the query structure survives encoding.
     */
    private static final String mark = "-._~:/?#[]@!$&'()*+,;=";
    public static String encodeURI(String str){
    	StringBuilder sb = new StringBuilder();
    	char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) { 
            char ic = chars[i]; 
            // '%' passes through, so already escaped sequences such as "%20" are not escaped a
            // second time.
            if (((ic >= '0') && (ic <= '9')) || ((ic >= 'a') && (ic <= 'z')) || ((ic >= 'A') && (ic <= 'Z')) || mark.indexOf(ic)!= -1 || ic == '%') { 
                sb.append(ic); 
            } else if (ic > 0x007F) {
                // A high surrogate is encoded together with the following char, so a supplementary
                // character yields its four UTF-8 bytes; a single char such as 'é' (U+00E9)
                // becomes "%C3%A9".
                int n = (Character.isHighSurrogate(ic) && i + 1 < chars.length) ? 2 : 1;
                byte[] bytes = new String(chars, i, n).getBytes(Charset.forName("UTF-8"));
                for (byte b : bytes) {
                    sb.append('%');
                    // The mask drops the sign extension of negative bytes, so byte 0xC3 still
                    // gives 'C' and then '3'.
                    sb.append(hex[(b >> 4) & 0x0F]);
                    sb.append(hex[b & 0x0F]);
                }
                // Skips the low surrogate that was already encoded with its pair.
                i += n - 1;
            } else {
                // Remaining ASCII chars such as space or '"' get a two-digit escape, e.g. space
                // becomes "%20".
                appendEscaped(sb, ic); 
            }
        } 
        return sb.toString();
    }
 
    private static void appendEscaped(StringBuilder sb, char ic) { 
        // Values up to 0x0F need a leading zero, e.g. tab (0x09) becomes "%09"; values up to 0xFF
        // use both nibbles.
        if (ic <= 0x000F) { 
        	sb.append("%");
        	sb.append('0');
        	sb.append(hex[ic]);
        } else if (ic <= 0x00FF) { 
        	sb.append("%");
        	sb.append(hex[ic >> 4]);
        	sb.append(hex[(ic & 0x00F)]);
        } else {
        	sb.append('\\');
            sb.append('u');
            sb.append(hex[ic >> 12]);
            sb.append(hex[(ic >> 8) & 0x000F]);
            sb.append(hex[(ic >> 4) & 0x000F]);
            sb.append(hex[ic & 0x000F]);
        }
    }
	/**
	 * helper method that replaces OIS placeholders (e.g. %orientation%)
	 * @return encoded and replaced placehoder string
	 * */
	public static String setPlaceholder (String str){
		// One millisecond timestamp serves every cache-busting placeholder, so all of them get the
		// same value within one call.
		String rand = String.valueOf(System.currentTimeMillis());
		// Collapses doubled percent signs first, so "%%random%%" becomes "%random%" and is then
		// replaced.
		str = str.replaceAll("%%", "%");
		str = str.replaceAll("\\[timestamp\\]", rand);
		str = str.replaceAll("\\[cachebuster\\]", rand);
		str = str.replaceAll("\\[random\\]", rand);
		str = str.replaceAll("\\[randnum\\]", rand);
		str = str.replaceAll("%timestamp%", rand);
		str = str.replaceAll("%cachebuster%", rand);
		str = str.replaceAll("%random%", rand);
		str = str.replaceAll("%randnum%", rand);
		// Each environment lookup runs only when its bracket or percent form is found at an index
		// above 0. Values are form-encoded by URLEncoder, so a space becomes '+', and encodeURI
		// later keeps the '+' and '%' of that output.
		if (str.indexOf("[os]")>0 || str.indexOf("%os%")>0){
			rand = URLEncoder.encode(OISenv.os());
			str = str.replaceAll("\\[os\\]", rand);
			str = str.replaceAll("%os%", rand);
		}
		if (str.indexOf("[os_version]")>0 || str.indexOf("%os_version%")>0){
			rand = URLEncoder.encode(OISenv.osVersion());
			str = str.replaceAll("\\[os_version\\]", rand);
			str = str.replaceAll("%os_version%", rand);
		}
		if (str.indexOf("[screen_res]")>0 || str.indexOf("%screen_res%")>0){
			rand = URLEncoder.encode(OISenv.screenRes());
			str = str.replaceAll("\\[screen_res\\]", rand);
			str = str.replaceAll("%screen_res%", rand);
		}
		if (str.indexOf("[carrier]")>0 || str.indexOf("%carrier%")>0){
			rand = URLEncoder.encode(OISenv.carrier());
			str = str.replaceAll("\\[carrier\\]", rand);
			str = str.replaceAll("%carrier%", rand);
		}
		if (str.indexOf("[connection_type]")>0 || str.indexOf("%connection_type%")>0){
			rand = URLEncoder.encode(OISenv.connectionType());
			str = str.replaceAll("\\[connection_type\\]", rand);
			str = str.replaceAll("%connection_type%", rand);
		}
		if (str.indexOf("[orientation]")>0 || str.indexOf("%orientation%")>0){
			rand = URLEncoder.encode(OISenv.orientation());
			str = str.replaceAll("\\[orientation\\]", rand);
			str = str.replaceAll("%orientation%", rand);
		}
		if (str.indexOf("[sdk_version]")>0 || str.indexOf("%sdk_version%")>0){
			// The same fixed version string that AsyncHttpClient sends in the User-Agent.
			rand = URLEncoder.encode("1.8.2");
			str = str.replaceAll("\\[sdk_version\\]", rand);
			str = str.replaceAll("%sdk_version%", rand);
		}
		if (str.indexOf("[app_name]")>0 || str.indexOf("%app_name%")>0){
			rand = URLEncoder.encode(OISenv.appName());
			str = str.replaceAll("\\[app_name\\]", rand);
			str = str.replaceAll("%app_name%", rand);
		}
		if (str.indexOf("[geo_lat]")>0 || str.indexOf("%geo_lat%")>0){
			rand = URLEncoder.encode(OISenv.geoLat());
			str = str.replaceAll("\\[geo_lat\\]", rand);
			str = str.replaceAll("%geo_lat%", rand);
		}
		if (str.indexOf("[geo_long]")>0 || str.indexOf("%geo_long%")>0){
			rand = URLEncoder.encode(OISenv.geoLong());
			str = str.replaceAll("\\[geo_long\\]", rand);
			str = str.replaceAll("%geo_long%", rand);
		}
		if (str.indexOf("[scdid]")>0 || str.indexOf("%scdid%")>0){
			// Starts empty, so a device-id source without a case below replaces the placeholder
			// with nothing.
			rand = "";
			OIS.OISdeviceIdSource src = OISmodel.getDeviceIdSource();
			switch (src){
			case ANDROIDID:
				rand = URLEncoder.encode(OISenv.androidId());
			break;
			case EMEI:
				rand = URLEncoder.encode(OISenv.imei());
			break;
			case MACID:
				rand = URLEncoder.encode(OISenv.macId());
			break;
			case CUSTOM:
				rand = URLEncoder.encode(OISenv.customDeviceId());
			break;
			}
			str = str.replaceAll("\\[scdid\\]", rand);
			str = str.replaceAll("%scdid%", rand);
		}
		// Encoding runs last, after all values are inserted; '[' and ']' are kept, so a [count]
		// placeholder survives for setCounterPlaceholder.
		return encodeURI(str);
	}
	
	/**
	 * helper method that replaces OIS counter placeholder (e.g. [count])
	 * */
	public static String setCounterPlaceholder (String str, int count){
		// Inserts the plain decimal count without encoding, e.g. "n=[count]" with 3 gives "n=3".
		String encStr = String.valueOf(count);
		str = str.replaceAll("\\[count\\]", encStr);
		str = str.replaceAll("%count%", encStr);
		return str;
	}
	
	/**
	 * AsyncHttpClient, follows up to 10 redirects manually and keeps cookies in the CookieManager
	 * */
	private class AsyncHttpClient extends AsyncTask<String, Void, AsyncHttpClientResponse> {

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected AsyncHttpClientResponse doInBackground(String... params) {
			CookieManager cookieManager = CookieManager.getInstance();  
			// CookieSyncManager has to exist before getInstance().sync() is called after a
			// successful request.
			CookieSyncManager.createInstance(OISmodel.getContext());
			cookieManager.removeExpiredCookie();	
			cookieManager.setAcceptCookie(true);
			String currentUrl = params[0];
			
			OISlog.v("GET "+currentUrl);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The Apache cookie store starts empty for each request; cookies are instead copied in
			// and out of CookieManager by hand.
			httpClient.setCookieStore(new BasicCookieStore());
			// Automatic redirects are off so that the loop below can save and send cookies on each
			// hop.
			httpClient.getParams().setParameter("http.protocol.handle-redirects", false);
			
			HttpResponse res = null;
			int redirectCount = 0;
			String responseString;
			try {
				// At most 11 requests are made, the first plus up to 10 redirects; setting
				// currentUrl to empty ends the loop.
				while (redirectCount <= 10 && currentUrl.length() > 0){
					HttpGet request = new HttpGet(currentUrl);
					String host = Uri.parse(currentUrl).getHost();
					request.addHeader("User-Agent", OISenv.appName()+", OIS v"+"1.8.2"+", "+OISenv.os()+" v"+OISenv.osVersion());
					if (cookieManager.getCookie(host)!=null){
						// A cookie string "a=1; b=2" becomes two headers, Cookie: a=1 and Cookie:
						// b=2; entries with no key before '=' are skipped.
						String[] cookies = cookieManager.getCookie(host).split(";");
						for (int i=0;i<cookies.length;i++){
						   int keyPos = cookies[i].indexOf("=");
						   if (keyPos>0){
						      String key = cookies[i].substring(0,keyPos).trim();
						      String value = cookies[i].substring(keyPos+1).trim();
						      OISlog.v("send cookie: ("+key+") "+value);
						      request.addHeader("Cookie", key+"="+value);
						   }
						}
					}
					res = httpClient.execute(request);
					StatusLine status = res.getStatusLine();
					if (status.getStatusCode() != HttpStatus.SC_OK){
						Header[] locations = res.getHeaders("Location");
						if (locations!=null && locations.length!=0){
							currentUrl = new URL(new URL(currentUrl), locations[locations.length-1].getValue()).toString();
							redirectCount = redirectCount + 1;
							// The redirect body is consumed so that the connection can be reused
							// for the next hop.
							if (res.getEntity()!=null) res.getEntity().consumeContent();
						} else if (status.getStatusCode() >= 400) {
							// A status of 400 or above without a Location header aborts with null,
							// which reaches onError.
							OISlog.w("OIShttp.get "+currentUrl+" returned "+status.getStatusCode());
							return null;
						} else currentUrl = "";
					} else currentUrl = "";
					// Cookies are saved after every hop, redirects included, under the host of the
					// URL just requested. Non-200 codes below 400 without Location, such as 204,
					// end the loop, and their body is returned.
					saveCookiesFromHeader(cookieManager, host, res.getHeaders("Set-Cookie"));
				}
				if (res==null) return null;
				// The body is decoded as UTF-8 when the entity states no charset of its own.
				responseString = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
			} catch (Exception e){
				OISlog.w("OIShttp.get "+currentUrl+" failed");
				e.printStackTrace();
				return null;
			} finally {
				// The connection manager is shut down on every exit, including the early null
				// returns.
				httpClient.getConnectionManager().shutdown();
			}
			// Cookies are flushed to storage only on success.
			CookieSyncManager.getInstance().sync();
			AsyncHttpClientResponse obj = new AsyncHttpClientResponse();
			obj.content = responseString;
			obj.contentType = "";
			if (res!=null && res.getFirstHeader("Content-Type")!=null) {
				obj.contentType = res.getFirstHeader("Content-Type").getValue();
			}
			return obj;
		}
		
		/**
		 * sets cookies from http header
		 * */
		private void saveCookiesFromHeader(final CookieManager CM, final String host, final Header[] h){
	        for (int i = 0; i < h.length; i++) {
	        	String line = h[i].getValue();
	        	OISlog.v("get cookie: "+host+" "+line);
                CM.setCookie(host, line);
	        }
		}

		@Override
		protected void onPostExecute(AsyncHttpClientResponse res) {
			// Runs on the UI thread; with no listener set the outcome is dropped, and a null
			// result becomes onError("").
			if (httpListener!=null && res!=null) {
				httpListener.onResponse(res.content, res.contentType);
			} else if (httpListener!=null && res==null){
				httpListener.onError("");
			}
		}
	}
	
	/**
	 * helper class for AsyncHttpClient
	 * */
	private class AsyncHttpClientResponse {
		public String content;
		public String contentType;
	}
	
	/**
	 * The inner task reads this field only when it finishes, so a listener set after get() but
	 * before the response arrives still takes effect.
	 */
	private HttpListener httpListener;
	
	/**
	 * sets HttpListener
	 * @param httpListener that should be used
	 * */
	public void setHttpListener (HttpListener httpListener){
		this.httpListener = httpListener;
	}
	
	/**
	 * replaces placeholders and calls AsyncHttpClient
	 * @param url request URL
	 * */
	public void get(String url) {
		// A fresh task is made for each call, since an AsyncTask instance can be executed only
		// once.
		AsyncHttpClient client = new AsyncHttpClient();
    	client.execute(setPlaceholder(url));
	}
}
