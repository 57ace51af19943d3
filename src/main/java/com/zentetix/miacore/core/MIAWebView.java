/*
 * A WebView subclass that applies a fixed set of browsing settings, turns raw touch and scroll
 * callbacks into a three-state scroll lifecycle for one scroll listener, and relays page load
 * start, end and failure to any number of load listeners. init must be called after construction,
 * because it installs the clients that everything else relies on. navigateBack and navigateForward
 * record lastActionCalled, which onPageFinished hands to the load listeners and then clears. URLs
 * that start with "js-call" or contain "webview_url" go to onJSCall, which checks the current host
 * against homeUrl and parses the JSON payload. On a success status it closes the screen; otherwise
 * it rebuilds the request for MIAActionsManager.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.listeners.WebViewLoadListener;
import com.zentetix.miacore.components.listeners.WebViewScrollListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

@SuppressWarnings("unused, deprecation")
public class MIAWebView extends AdvancedWebView {

    /**
     * Values passed to onScrollStateChanged; callState forwards only changes, so a repeated state
     * is never reported twice in a row.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    public static final int SCROLL_STATE_IDLE = 3;

    /**
     * True from a down or move event until the next up, cancel or outside event; the idle runnable
     * checks it so a finger resting on screen keeps the state from turning idle.
     */
    private boolean touching = false;
    /**
     * Starts idle so the first touch always reports dragging.
     */
    private int lastState = SCROLL_STATE_IDLE;
    private Handler handler = new Handler(Looper.getMainLooper());

    private ArrayList<WebViewLoadListener> webViewLoadListeners;
    private WebViewScrollListener webViewScrollListener;
    private OnJSCallListener onJSCallListener;
    private Activity activity;

    /**
     * Fires 225 ms after the last scroll change or touch release and reports idle unless a finger
     * is down again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(touching) return;
            callState(SCROLL_STATE_IDLE);
        }
    };

    /**
     * Holds "back", "forward" or null; set just before navigation and consumed by the next
     * onPageFinished.
     */
    private String lastActionCalled = null;
    /**
     * Only its host is used, by onJSCall; if it is never set, its host parses to null, so a
     * js-call passes the check only when the current URL yields no host either.
     */
    private String homeUrl = null;

    public MIAWebView(Context context) {
        super(context);
    }

    public MIAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MIAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Installs a chrome client that only logs progress, plus CustomWebViewClient, without which no
     * load listener or js-call routing runs.
     */
    public void init() {
        setInitialScale(1);
        setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.onChannel(Channel.DEBUG,"# PROGRESS : "+newProgress);
            }
        });
        setWebViewClient(new CustomWebViewClient());
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        setScrollbarFadingEnabled(false);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportZoom(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptEnabled(true);
        // Serves any cached copy, even an expired one, before going to the network.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setLightTouchEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
    }

    /**
     * Turns pinch zoom on or off; the on-screen zoom buttons stay hidden either way.
     */
    public void setZoomEnabled(boolean enabled) {
        getSettings().setBuiltInZoomControls(enabled);
        getSettings().setSupportZoom(enabled);
        getSettings().setDisplayZoomControls(false);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public void setWebViewScrollListener(WebViewScrollListener webViewScrollListener) {
        this.webViewScrollListener = webViewScrollListener;
    }

    /**
     * Debounce: removing the pending runnable before reposting means idle fires 225 ms after the
     * last call, e.g. calls at 0, 100 and 200 ms give idle at 425 ms.
     */
    private void delay() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 225);
    }

    private void callState(int state) {
        if(lastState == state)
            return;
        lastState = state;
        if(webViewScrollListener!=null)
            webViewScrollListener.onScrollStateChanged(state);
    }

    /**
     * Each scroll step, including a fling after release, restarts the idle timer, so settling
     * lasts until scrolling pauses for 225 ms.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        delay();
        if(webViewScrollListener!=null)
            webViewScrollListener.onScrolled(x, y, oldX, oldY);
    }

    /**
     * Down or move while not touching reports dragging; further moves do nothing; release reports
     * settling and starts the idle timer. The event always reaches the base class, so scrolling
     * itself is unaffected.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        if(!touching && (me.getAction()  == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_MOVE)) {
            touching = true;
            callState(SCROLL_STATE_DRAGGING);
        } else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL || me.getAction() == MotionEvent.ACTION_OUTSIDE) {
            touching = false;
            callState(SCROLL_STATE_SETTLING);
            delay();
        }
        return super.onTouchEvent(me);
    }

    /**
     * The list is created on first use; duplicates are not checked, so a listener added twice is
     * notified twice.
     */
    public void addWebViewLoadListener(WebViewLoadListener webViewLoadListener) {
        if(webViewLoadListeners==null)
            webViewLoadListeners = new ArrayList<>();
        webViewLoadListeners.add(webViewLoadListener);
    }

    /**
     * Does nothing without history, leaving lastActionCalled null for the next load.
     */
    public void navigateBack() {
        if(canGoBack()) {
            lastActionCalled = "back"; // the action "back" will be passed as argument of onPageLoadEnd method
            goBack();
        }
    }

    public void navigateForward() {
        if(canGoForward()) {
            lastActionCalled = "forward"; // the action "forward" will be passed as argument of onPageLoadEnd method
            goForward();
        }
    }

    /**
     * Matches case-insensitively; null and any other value are ignored.
     */
    public void onAction(String action) {
        if(action==null) return;
        if(action.equalsIgnoreCase("back"))
            navigateBack();
        else if(action.equalsIgnoreCase("forward"))
            navigateForward();
    }

    public interface OnJSCallListener {
        void onJSCall(String url);
    }

    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW LOAD START : "+url);
            if(webViewLoadListeners!=null) {
                for (WebViewLoadListener listener : webViewLoadListeners) {
                    listener.onPageLoadStart();
                }
            }
        }

        /**
         * The JS call listener sees every URL first. Matching URLs go to onJSCall and all others
         * are loaded in this same view. The method returns true once routing completes and false
         * only if it threw, which leaves the URL to the WebView's own handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(onJSCallListener!=null)
                onJSCallListener.onJSCall(url);
            boolean override = false;
            try {
                if(url!=null && (url.startsWith("js-call") || url.contains("webview_url"))) {
                    onJSCall(url);
                } else {
                    view.loadUrl(url);
                }
                override = true;
            } catch (Exception e) {}
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW OVERRIDING "+override+" ON URL "+url);
            return override;
        }

        /**
         * Listeners receive the recorded action and it is then cleared, so only the first finish
         * after a back or forward carries it.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW LOAD FINISH : "+url);
            if(webViewLoadListeners!=null) {
                for(WebViewLoadListener listener : webViewLoadListeners) {
                    listener.onPageLoadEnd(lastActionCalled);
                }
            }
            lastActionCalled = null;
        }

        /**
         * Listeners receive the error object's string form as the failure reason.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW RECEIVED ERROR !!! ");
            if(webViewLoadListeners!=null) {
                for(WebViewLoadListener listener : webViewLoadListeners) {
                    listener.onPageLoadFail(error.toString());
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW RECEIVED HTTP ERROR !!! ");
            if(webViewLoadListeners!=null) {
                for(WebViewLoadListener listener : webViewLoadListeners) {
                    listener.onPageLoadFail(errorResponse.toString());
                }
            }
        }

        /**
         * The base implementation cancels the load, so the page is not shown; listeners then
         * receive the SSL error's string form.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW RECEIVED SSL ERROR !!! ");
            if(webViewLoadListeners!=null) {
                for(WebViewLoadListener listener : webViewLoadListeners) {
                    listener.onPageLoadFail(error.toString());
                }
            }
        }
    }

    public void setOnJSCallListener(OnJSCallListener onJSCallListener) {
        this.onJSCallListener = onJSCallListener;
    }

    /**
     * Loads the markup directly with UTF-8 as both the declared charset and the encoding.
     */
    public void setHtml(String html) {
        loadData(html, "text/html; charset=utf-8", "utf-8");
    }

    /**
     * A js-call URL is accepted only when the current page's host equals homeUrl's host. The JSON
     * between the first "{" and the last "}" is parsed; a "status" of "success" closes the screen,
     * and anything else becomes an action request. Any other URL is loaded here.
     */
    public void onJSCall(String url) {
        try {
            if (url.startsWith("js-call")) {
                // only a page on the host the view was opened with may call the app
                if (!TextUtils.equals(Uri.parse(String.valueOf(getUrl())).getHost(), Uri.parse(String.valueOf(homeUrl)).getHost()))
                    return;
                // drop the "js-call" prefix and its separator, keep the JSON payload
                String json = url.substring(8);
                // Trims to the outermost braces, e.g. "js-call:{"status":"success"}" becomes
                // "{"status":"success"}"; if there is no "{" the call throws and the catch below
                // ends it.
                json = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1);
                JSONObject jsonObject = new JSONObject(json);
                // A screen not started for a result calls onBackPressed. Otherwise the full URL is
                // returned as the "data" extra with RESULT_OK and the activity finishes, which
                // requires setActivity to have been called.
                if(jsonObject.optString("status")!=null && jsonObject.optString("status").equalsIgnoreCase("success")) {
                    if(activity.getCallingActivity()==null) {
                        onBackPressed();
                    } else {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("data",url);
                        activity.setResult(Activity.RESULT_OK,returnIntent);
                        activity.finish();
                    }
                    return;
                }
                // Empty defaults so that payloads with no args still produce a request with empty
                // controller objects.
                JSONObject args = new JSONObject();

                JSONObject context_args = new JSONObject();
                JSONObject context = new JSONObject();
                String action = null;
                String controller_class = null;
                String controller_instance_id = null;

                // The payload's "class" becomes the action name sent on.
                if (jsonObject.has("class")) {
                    action = jsonObject.getString("class");
                }

                if (jsonObject.has("args")) {
                    args = jsonObject.getJSONObject("args");

                    if(args.has("controller_class"))
                        controller_class = args.getString("controller_class");

                    if(args.has("controller_instance_id"))
                        controller_instance_id = args.getString("controller_instance_id");

                    if(args.has("controller_args"))
                        context_args = args.getJSONObject("controller_args");

                    if(args.has("controller_context"))
                        context = args.getJSONObject("controller_context");
                }

                // The controller args and context are copied key by key into fresh objects and
                // written back into args, giving {"class": action, "args": {...,
                // "controller_args": {...}, "controller_context": {...}}}.
                JSONObject jsonObjectRequest = new JSONObject();
                JSONObject controller_args = new JSONObject();
                JSONObject controller_context = new JSONObject();

                if(context_args!=null) {
                    Iterator<String> iterator = context_args.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        controller_args.put(key, context_args.get(key));
                    }
                }

                if(context!=null) {
                    Iterator<String> iterator = context.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        controller_context.put(key, context.get(key));
                    }
                }

                if(controller_class!=null)
                    args.put("controller_class",controller_class);

                if(controller_instance_id!=null)
                    args.put("controller_instance_id",controller_instance_id);

                args.put("controller_args", controller_args);
                args.put("controller_context", controller_context);

                // With no "class" in the payload the action is null, and org.json's put with a
                // null value removes the key instead of storing null.
                jsonObjectRequest.put("class", action);
                jsonObjectRequest.put("args", args);

                // Dispatched against the activity UIService reports as visible, not the one stored
                // through setActivity.
                MIAActionsManager.executeAction(UIService.getVisibleActivity(),jsonObjectRequest,null,null);
            } else {
                // Reached for URLs that contain "webview_url" without the js-call prefix; they
                // load in this view.
                loadUrl(url);
            }
        } catch (Exception e) {
            // Any parse or lookup failure is printed and dropped, so a malformed call has no
            // further effect.
            e.printStackTrace();
        }
    }
}
