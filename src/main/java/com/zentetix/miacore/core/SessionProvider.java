/*
 * Keeps the signed-in user's session in UserData and exposes it as a string map. sessionManager is
 * the single read path: getSessionToken and haveLoginToken both go through it, and when nothing is
 * stored it returns a map that only names the login controller. storeSession writes a login JSON
 * response as string pairs. logout clears that data, the user session manager and the cart.
 * refreshToken sends the current token to a remote endpoint, stores any new token it returns, and
 * logs out on error.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SessionProvider {
		
	/**
	 * With no stored data the map holds only "activity", set to the login controller's simple
	 * class name, so callers can route to login. A null context yields an empty map.
	 */
	public static HashMap<String, String> sessionManager(Context ctx){
		HashMap<String, String> hmap = new HashMap<>();
		if(ctx != null) {
			hmap = UserData.getInstance(ctx).getAllUserData();
			if(hmap == null || hmap.size() == 0) {
				if(hmap == null) {
					hmap = new HashMap<>();
				}
				hmap.put("activity", Factory.of(Controller.class).getControllerClass("loginviewcontroller").getSimpleName());
			}
		}
		return  hmap;
	}


	public static void logout(Context ctx){
		UserData.getInstance(ctx).deleteUserData();
		MIAUserSessionManager.getInstance(ctx).logout();
		MIAShopAPICall.regenerateCurrentCart(null, null);

		if(IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("yes")) {
            Intent intent = new Intent(ctx.getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
        		// NEW_TASK is required because the launch comes from the application context
        		// rather than an activity; backDisabled is set to "YES" on the login screen's
        		// extras.
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		Utils.copyBundleValue("backDisabled", "YES", intent);
            ctx.getApplicationContext().startActivity(intent);
        }
	}
	
	
	
	/**
	 * The caller must pass a JSONObject, or the cast throws. Each top-level value is stored
	 * through toString, so nested objects and arrays are saved as JSON text, and JSON null becomes
	 * the string "null".
	 */
	public static void storeSession(Context ctx, Object responsejson){

		
		HashMap<String, String> mapNew = new HashMap<>();
        
        	JSONObject jsonResponse = (JSONObject) responsejson;
        	
        	
        	for (Iterator<String> iter = jsonResponse.keys(); iter.hasNext();) {
        	    String key = iter.next();
        	    Object value = jsonResponse.opt(key);
        	    mapNew.put(key,value.toString());
        	}
        
        UserData.getInstance(ctx).saveUserData(mapNew);
	}
	
	/**
	 * The body carries the user id from resources, the current token (possibly "") and platform
	 * "android".
	 */
	public static void refreshToken(final Context ctx) {
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("userid", ctx.getResources().getString(R.string.user_id));
			jsonBody.put("token", SessionProvider.getSessionToken(ctx));
			jsonBody.put("platform", "android");
			
			// Each call builds its own queue with a 16 MB disk cache (1024*1024*16 = 16,777,216
			// bytes) under the app cache dir. Both callbacks stop it.
			final RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(ctx.getCacheDir(), "mia_session_volley"), 1024 * 1024 * 16), new BasicNetwork(new HurlStack()));
			queue.start();

			Request jsObjRequest = new Request(Method.GET.getValue(), null, "https://api.appbuilder.example/auth/validatetoken.php", null, null, null,  jsonBody, new Response() {
				
				
				@Override
				public void onSuccess(Object response) {
					try{	
							// optString returns null when body has no token, so nothing is saved.
							// A missing body or a non-JSON response is printed and ignored.
							String token = ((JSONObject)response).getJSONObject("body").optString("token", null);
							if(token != null){
								UserData.getInstance(ctx).save("token", token);
							}
						} catch (Exception e){ e.printStackTrace();}
					queue.stop();
					
					
					
				}
				
				@Override
				public void onError(Object mess) {
					Logger.onChannel(Channel.DEBUG, "ValidateToken ERROR");
					queue.stop();
					// Any error response ends the session locally.
					SessionProvider.logout(ctx);
				}
			});
							
			queue.add(jsObjRequest);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Yields "" when the token key is absent or empty, never null.
	 */
	public static String getSessionToken(Context ctx) {
		HashMap<String, String> dataUser = SessionProvider.sessionManager(ctx);
		String sessionToken = "";
		if(dataUser != null) {
			if(dataUser.get(UserData.KEY_TOKEN) != null) {
				if(dataUser.get(UserData.KEY_TOKEN).length() > 0) {
					sessionToken = dataUser.get(UserData.KEY_TOKEN);
				}
			}
		}
		return sessionToken;
	}
	
	/**
	 * True only for a non-empty token.
	 */
	public static boolean haveLoginToken(Context ctx) {
		boolean loginMode = false;
		String sessionToken = SessionProvider.getSessionToken(ctx);
		
		if(sessionToken != null){
				if(sessionToken.length() > 0 && !sessionToken.equalsIgnoreCase("")) {
					loginMode = true;
				}
		}
		
		return loginMode;
	}
}
