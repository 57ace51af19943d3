/*
 * Shows a web page in a WebView and turns "js-call" links from that page into app actions.
 * onCreate parses the "controller_args" extra into components, then onCreateContentView configures
 * the WebView and resolves the url field. It tries an "mia.http_request" component, then the
 * "url", "context_url" and "web_url" sources, with "webview_url" from context_args overriding all
 * of them. The nested WebClient toggles the progress and offline views and sends js-call links to
 * onJSCall. That method checks the page host against the url field, then either closes the screen
 * or fires an action built from the link's JSON.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ZenteTixWebViewActivity extends ZenteTixActivity {
	
	private WebView webView;
	/**
	 * Parsed from the "controller_args" extra. It holds an empty map if parsing fails.
	 */
	private LinkedTreeMap<String, Object> controller_args = null;
	private ArrayList<LinkedTreeMap> components = null;
	/**
	 * Set to each page URL once it finishes loading.
	 */
	private String lastUrl = null;
	/**
	 * The URL this screen loads. It is also used by retry and by the host check in onJSCall.
	 */
	private String url;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.web_view_layout, R.id.container);
		
		HashMapUtils.printObjectMap(Utils.getBundleValues(this));
		
		try{
			// A missing extra or bad JSON falls back to an empty map, so the component lookup
			// below never runs on null.
			controller_args = (LinkedTreeMap) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);			
		} catch (Exception e){
			e.printStackTrace();
			controller_args = new LinkedTreeMap<String, Object>();
		}
		
		try{
			// The catch covers a value that is not a list. An absent key leaves components null,
			// and the try around the component loop absorbs that.
			components = (ArrayList<LinkedTreeMap>) controller_args.get("components");
		} catch (Exception e){
			e.printStackTrace();
			components = new ArrayList<LinkedTreeMap>();
		}
		
		onCreateContentView();
	}
	
	@Override
	public void onCreateContentView(){
		showProgressDialog();
		// Retry reloads the resolved url and shows the progress dialog again.
		tvRetry.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateUI();
			}
		});
		
		webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // The wide viewport and overview mode together let a page laid out for desktop width zoom
        // out to fit the screen.
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebClient());
        
        ViewGroup.LayoutParams params = webView.getLayoutParams();
		// Forces the WebView to the full display height.
		params.height = Utils.getDisplayHeight(mContext);
		webView.setLayoutParams(params);
        
        try{
        	// Only the first "mia.http_request" component builds the url
        	for (LinkedTreeMap<String, Object> component : components) {
        		Logger.onChannel(Channel.DEBUG, "# FETCHING : " + String.valueOf(component.get("name")));
        		
				if (component.containsKey("name") && component.get("name")!= null && component.get("name").toString().equalsIgnoreCase("mia.http_request")) {
					
					LinkedTreeMap<String, Object> args = (LinkedTreeMap<String, Object>) component.get("args");
					String END_POINT = (String) args.get("end_point");
					
					if(END_POINT.contains("?") || END_POINT.endsWith("/")){
						
					} else {
						END_POINT = END_POINT +"?";
					}
					
					Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : END_POINT : " + END_POINT);
					if (args.containsKey("arr_query_params")) {
						String[] PARAMS = (String[]) JSONParser.getInstance().parse(args.get("arr_query_params").toString(), String[].class);
						Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : PARAMS : " + PARAMS.toString());
						
						// Each resolved value is appended as is, with no separator or URL encoding
						// added.
						for(int i =0; i<PARAMS.length; i++){
							String SINGLE_PARAM = MIASquid.get(this, PARAMS[i]);
							Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : SINGLE PARAM : " + SINGLE_PARAM);
							END_POINT = END_POINT + ""+SINGLE_PARAM;
						}
						
					        
					} else if (args.containsKey("query_params")) {
						LinkedTreeMap<String, Object> PARAMS = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(args.get("query_params").toString(), LinkedTreeMap.class);
						Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : PARAMS : " + PARAMS.toString());
						
						for (Map.Entry<String, Object> entry : PARAMS.entrySet()) {
							String KEY = entry.getKey();
							String SINGLE_PARAM = MIASquid.get(this, entry.getValue().toString());
							Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : SINGLE PARAM : " + KEY+"="+SINGLE_PARAM);
							
							END_POINT = END_POINT + (END_POINT.contains("?") ? (END_POINT.endsWith("?") ? "" : "&") : "?") + KEY+"="+URLEncoder.encode(String.valueOf(SINGLE_PARAM), "UTF-8");
						}
						
					}
					
					// Removes every literal "tofix=0&" occurrence from the assembled URL.
					END_POINT = END_POINT.replace("tofix=0&", "");
					this.url = END_POINT;
					Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : FULL_URL_TO_CALL : " + END_POINT);
					break;
				}
			}
        } catch (Exception e){
        	e.printStackTrace();
        }
        
        
		// A string "url" extra replaces any URL built from the component.
		try{
			Object url = Utils.getBundleValue(getIntent(), "url");
			if(url != null && url instanceof String){
				this.url = url.toString();
			}			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		try {
			// "context_url" is used only while no URL has been found yet.
			if(this.url == null || this.url.length() == 0){
				Object url = Utils.getBundleValue(getIntent(), "context_url");
				if(url != null && url instanceof String){
					this.url = url.toString();
				}
			}
		
		} catch (Exception e){
			e.printStackTrace();
		}
		
		try {
			// Last fallback: "web_url" inside the controller_args JSON. A missing extra or key
			// throws, and the catch leaves url as it was.
			if(this.url == null || this.url.length() == 0){
				Object url = Utils.getBundleValue(getIntent(), "controller_args");
				HashMap<String, Object> controllerArgs = (HashMap<String, Object>) JSONParser.getInstance().parse(url.toString(), HashMap.class);
				
				this.url = controllerArgs.get("web_url").toString();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// A "webview_url" in context_args wins over every earlier source.
		try {
			Object url = Utils.getBundleValue(getIntent(), "context_args");
			LinkedTreeMap<String, Object> contextArgs = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(url.toString(), LinkedTreeMap.class);
			if(contextArgs.get("webview_url") != null){
				this.url = (String) contextArgs.get("webview_url");
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// PDF links are opened through the Google Docs viewer, because WebView does not render PDF
		// files itself.
		if(this.url != null && this.url.endsWith(".pdf")){
			this.url = "http://drive.google.com/viewerng/viewer?embedded=true&url="+this.url;
		}
		
		// Only null gets the default. An empty string stays empty and makes the posted task hide
		// the progress dialog instead of loading.
		if(this.url == null){
			this.url = "https://www.default-home.example";
		}
		
		Logger.onChannel(Channel.DEBUG, "# URL TO CALL : " + this.url);
		
		// Load the page on the main thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Inside run, url refers to the field, since every local named url is scoped to its own
		// try block.
		mainHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	if(url == null || url.length() == 0){
		    		hideProgressDialog();
		    	} else {
		    		webView.loadUrl(url);
		    	}
		    }
		});
	}
	
	private void updateUI(){
		showDialog();
		
		if(webView != null && url != null && url.length() > 0){
			webView.loadUrl(url);
		}
	}
	
	private class WebClient extends WebViewClient {
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        dissmissDialog();
	        if (!haveNet) {
	        	handleExceptions(webView, offlineBody, loadingDialog, "nonet");
	        } else {
	        	handleExceptions(webView, offlineBody, loadingDialog, "nodata");
	        }
	        
	        hideProgressDialog();
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	        Logger.onChannel(Channel.DEBUG, "# onPageStarted: " + url);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        lastUrl = url;
	        Logger.onChannel(Channel.DEBUG, "# onPageFinished: " + url);
	        
	        // A page that finishes while offline still switches to the offline view.
	        if (!haveNet) {
	        	handleExceptions(webView, offlineBody, loadingDialog, "nonet");
	        }
	        
	        dissmissDialog();
	        hideProgressDialog();
	    }
	     
	    @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Returns true for every URL handled without an exception, so all navigation stays in
            // this WebView. It returns false only when handling throws.
            boolean override = false;
            try {
                // URLs containing "webview_url" also go to onJSCall. Because they do not start
                // with "js-call", that method simply loads them in webView.
                if (url != null && (url.startsWith("js-call") || url.contains("webview_url"))) {
                	onJSCall(url);
                }
                
                else {
                    view.loadUrl(url);
                }
                override = true;
            }
            
            catch (Exception e) {
                e.printStackTrace();
            }
            Logger.onChannel(Channel.DEBUG, "# WEBVIEW OVERRIDING " + override + " ON URL " + url);
            return  override;
        }

	}
	
	/**
     * Called when the page requests a "js-call" url.
     *
     * @param url the requested url carrying the JSON payload
     */
    public void onJSCall(String url){
    	try {
	        String data = url;
	        
	        if (data.startsWith("js-call")) {
	            // only a page on the host this screen was opened with may call the app
	            if (!TextUtils.equals(Uri.parse(String.valueOf(webView.getUrl())).getHost(), Uri.parse(String.valueOf(this.url)).getHost()))
	                return;
	            // Drops the first eight characters, the length of "js-call:".
	            String extractedData = data.substring(8);
	            // Takes the JSON between the first "{" and the last "}". If either brace is
	            // missing, substring throws and the outer catch ends the call.
	            String jsonString = extractedData.substring(extractedData.indexOf("{"), extractedData.lastIndexOf("}") + 1);
	            JSONObject jsonObject;
	            jsonObject = new JSONObject(jsonString);

	            if (jsonObject.optString("status") != null && jsonObject.optString("status").equalsIgnoreCase("success")) {

	                // When the screen was not started for a result it just goes back. Otherwise it
	                // returns the whole js-call URL in the "data" extra with RESULT_OK.
	                if (getCallingActivity() == null) {
	                    onBackPressed();
	                }
	                else {
	                    Intent retIntent = new Intent();
	                    retIntent.putExtra("data", data);
	                    setResult(RESULT_OK, retIntent);
	                    finish();
	                }

	            }
	            
	            else {
	                String miaClass = null;
	                String controller_class = null;
	                String controller_instance_id = null;
	                JSONObject args = null;
	                JSONObject controller_args = null;
	                JSONObject controller_context = null;

	                JSONObject newControllerContext = null;
	                JSONObject newControllerArgs = null;

	                if(jsonObject != null) {
	                    if (jsonObject.has("class")) {
	                        miaClass = jsonObject.getString("class");
	                    }
	                    
	                    if (jsonObject.has("args")) {
	                        args = jsonObject.getJSONObject("args");

	                        if (args.has("controller_class")) {
	                            controller_class = args.getString("controller_class");
	                        }

	                        if (args.has("controller_instance_id")) {
	                            controller_instance_id = args.getString("controller_instance_id");
	                        }

	                        if (args.has("controller_args")) {
	                            controller_args = args.getJSONObject("controller_args");
	                        }
	                        if (args.has("controller_context")) {
	                            controller_context = args.getJSONObject("controller_context");

	                        }
	                    }
	                }

	                JSONObject finalJsonObject = new JSONObject(); //Create New json Object For Firing Action With
	                newControllerContext = new JSONObject();
	                newControllerArgs = new JSONObject();

	                // Copies the keys one by one into fresh objects, so the action receives new
	                // controller_args and controller_context objects rather than the parsed ones.
	                if(controller_args != null) {
	                    Iterator<String> keys = controller_args.keys();
	                    while (keys.hasNext()) {
	                        String currentKey = keys.next();

	                        Object tempValues = controller_args.get(currentKey);
	                        newControllerArgs.put(currentKey, tempValues);
	                    }
	                }

	                if(controller_context != null) {
	                    Iterator<String> keys = controller_context.keys();
	                    while (keys.hasNext()) {
	                        String currentKey = keys.next();

	                        Object tempValues = controller_context.get(currentKey);
	                        newControllerContext.put(currentKey, tempValues);
	                    }
	                }

	                // A non-null controller_class implies args was present, so args is not null
	                // here. The put writes back the value just read.
	                if(controller_class != null) { //Override Controller Classes
	                    args.put("controller_class", controller_class);
	                }

	                if(controller_instance_id != null) {
	                    args.put("controller_instance_id", controller_instance_id);
	                }

	                // A payload without "args" still gets an args object carrying empty
	                // controller_args and controller_context.
	                if(args == null) {
	                    args = new JSONObject();
	                }

	                args.put("controller_args", newControllerArgs); // Override Actual Arguments
	                args.put("controller_context", newControllerContext);
	                finalJsonObject.put("class", miaClass);
	                finalJsonObject.put("args", args);

	                // The action runs against whichever activity UIService reports as visible, not
	                // necessarily this one.
	                MIAActionsManager.executeAction(UIService.getVisibleActivity(), finalJsonObject, null, null);
	            }
	        } else {
	            webView.loadUrl(data);
	        }
    	} catch (Exception e){
    		e.printStackTrace();
    	}

    }
    
    private void showDialog(){
    	showProgressDialog();
	}
	
	private void dissmissDialog(){
		hideProgressDialog();
	}
    
    @Override
	protected void onStop() {
		super.onStop();
	}
    
    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
}
