/*
 * Hosts a web view inside a full-size RelativeLayout, drives it through the receptor messages
 * listed above and reports page loading as signals. Creation wires the load listeners, a
 * JavaScript bridge named MIAWebView and zoom from args. Once all components are ready, the
 * component asks its target component for a URL and loads it, falling back to args.context_url.
 * Every URL load goes through load(), which records the URL in the shared context_url and posts
 * the actual load to the main thread, so loadPage reloads whatever was last requested. When the
 * layout height is wrap_content, a finished page calls back into resize() to fit the view to its
 * content.
 */
package com.zentetix.miacore.components;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.WebViewLoadListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIAWebView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({@Receptor({"web_view.load_page", "loadPage"}),
        @Receptor({"web_action_component.load_url", "loadActionUrl"}),
        @Receptor({"web_action_component.load_request", "loadActionRequest"}),
        @Receptor({"web_view.load_url", "loadUrl"}),
        @Receptor({"web_view.back", "goBack"}),
        @Receptor({"web_view.forward", "goForward"}),
        @Receptor({"r_load_html", "loadHtml"})
})

@Signals({@Signal({"web_view.did_start_load", "onDidStartLoad"}),
        @Signal({"web_view.did_end_load", "onDidEndLoad"}),
        @Signal({"web_view.did_fail", "onDidFail"}),
        @Signal({"web_view.load_request", "onLoadRequest"})})

public class MIAWebViewComponent extends MIABaseComponent {

    // Created in onCreateView and nulled in onDestroy; the receptor methods dereference it
    // directly, so they rely on the view being alive.
    private MIAWebView webView;
    // Starts from args.context_url, may be replaced in onComponentsReady and is overwritten by
    // every load() call, including its PDF viewer rewrite, so it names the last URL handed to the
    // web view.
    private String context_url;
    private RelativeLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Failures while building the view are only printed, so the method still goes on to style
        // and return the container.
        try {
            this.container = new RelativeLayout(getContext());
            this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            webView = new MIAWebView(getActivity());
            webView.setActivity(getActivity());
            webView.init();
            webView.setTag("webview");

            // Page scripts can reach this component under the name MIAWebView; of its methods,
            // only those marked @JavascriptInterface (here resize) are callable from JavaScript.
            webView.addJavascriptInterface(this, "MIAWebView");

            webView.addWebViewLoadListener(new WebViewLoadListener() {
                @Override
                public void onPageLoadStart() {
                    // Both signals carry context_url rather than a URL reported by the page, so
                    // they name the URL last passed to load().
                    fireSignal("onDidStartLoad", context_url);
                    fireSignal("onLoadRequest", context_url);
                }

                @Override
                public void onPageLoadEnd(String loaded_url) {

                    JSONObject layout_params = getComponent().optJSONObject("args").optJSONObject("layout_params");
                    // Only a layout_params height of "wrap_content" triggers measuring; any other
                    // height keeps the full-size layout set at creation.
                    if (layout_params != null && layout_params.optString("height").equalsIgnoreCase("wrap_content")) {
                        // Let the page report its content height back through resize()
                        webView.loadUrl("javascript:MIAWebView.resize(document.body.getBoundingClientRect().height)");
                    }
                    fireSignal("onDidEndLoad", loaded_url);
                }

                @Override
                public void onPageLoadFail(String url) {
                    fireSignal("onDidFail", url);
                }
            });

            webView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning false means key events are never consumed here and fall through to
                    // the view's default handling.
                    return false;
                }
            });

            webView.setOnJSCallListener(new MIAWebView.OnJSCallListener() {
                @Override
                public void onJSCall(String request) {
                    // Requests the page sends through the web view's JS call hook are forwarded
                    // unchanged as load-request signals.
                    fireSignal("onLoadRequest", request);
                }
            });

            try {
                // enable_zoom is parsed as a number, so "1" or "0.5" enables zoom and "0" disables
                // it; a missing or non-numeric value throws, is printed, and the zoom setting is
                // left untouched.
                webView.setZoomEnabled(Float.parseFloat(getComponent().optJSONObject("args").optString("enable_zoom")) > 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);

            this.container.addView(this.webView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Read after the view is built; onComponentsReady may replace it before the first
            // load.
            context_url = getComponent().optJSONObject("args").optString("context_url");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        styleComponent(this.container);

        return this.container;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        registerMIAInputListenerForView(webView);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String sender_uid, String message, Object extra) {

        // When extra is not a MessageModel, a fresh default model is used, so the trigger event
        // comes from that default.
        MessageModel ma = new MessageModel();
        if (extra instanceof MessageModel) {
            ma = (MessageModel) extra;
        }

        String trigger_event = ma.getTrigger_event();
        // "getView" hands the raw web view to the caller, "toolbarClicked" passes the message text
        // to webView.onAction, and any other event returns null.
        if (trigger_event.compareToIgnoreCase("getView") == 0) {
            return webView;
        } else if (trigger_event.compareToIgnoreCase("toolbarClicked") == 0) {
            if (ma.getMessage() != null)
                webView.onAction(ma.getMessage().toString());

            return null;
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        // Ask the connected component for a URL to load instead of the configured one
        MessageModel ma = new MessageModel();
        ma.setTrigger_event("getValue");
        // Only a non-empty String reply overrides the configured URL; for example a reply of 42
        // (an Integer) or "" keeps args.context_url.
        Object _value = getDispatcher().dispatchMessage(onTargetUidRequested(), ma);
        if (_value != null) {
            if (_value instanceof String) {
                String context_url = _value.toString();
                if (context_url != null) {
                    if (context_url.length() > 0 && !context_url.equalsIgnoreCase("")) {
                        this.context_url = context_url;
                    }
                }
            }
        }
        // Loads even when no override came back, using the configured URL.
        load(this.context_url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and reset make a second onDestroy skip the destroy call.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    // Stores the URL at once, then posts the load to the main looper, so receptors may call it
    // from any thread; context_url can change again inside the runnable.
    private void load(String url) {
        this.context_url = url;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A URL ending in ".pdf" is wrapped in the Google Drive viewer, with the original
                // percent-encoded as its url parameter; URLs already on that viewer are not
                // wrapped again, and the suffix check is case-sensitive, so ".PDF" is loaded as
                // is.
                if (context_url.endsWith(".pdf") && !context_url.contains("drive.google.com/viewerng/viewer")) {
                    context_url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(context_url);
                }
                // The home URL is set to the same, possibly rewritten, URL before loading it.
                webView.setHomeUrl(context_url);
                webView.loadUrl(context_url);
            }
        });
    }

    private void loadPage(Object message) {
        // The message is ignored; this reloads the last URL passed to load().
        load(this.context_url);
    }

    // Any non-null message is turned into a string and loaded as a URL.
    private void loadActionUrl(Object message) {
        String url = null;

        if (message != null) {
            url = message.toString();
        }

        if (url != null) {
            load(url);
        }
    }

    // Builds a URL from args.end_point plus query_params (key=value pairs) and arr_query_params
    // (raw strings) when given a JSONObject, or loads a String message as it is.
    private void loadActionRequest(Object message) {
        String url = null;

        if (message != null) {
            if (message instanceof JSONObject) {
                JSONObject inValue = (JSONObject) message;
                String endPoint;
                JSONObject query_params;
                JSONArray arr_query_params = null;
                // If args is missing, the first read throws, leaving endPoint "", query_params
                // null and arr_query_params null.
                try {
                    endPoint = inValue.optJSONObject("args").optString("end_point");
                    query_params = inValue.optJSONObject("args").optJSONObject("query_params");
                    arr_query_params = inValue.optJSONObject("args").optJSONArray("arr_query_params");
                } catch (Exception ex) {
                    endPoint = "";
                    query_params = null;
                }

                // "?" is added only when at least one parameter exists and the end point has none
                // yet.
                if ((arr_query_params != null && arr_query_params.length() > 0) || (query_params != null && query_params.length() > 0)) {
                    if (endPoint != null && !endPoint.contains("?")) {
                        endPoint = endPoint + "?";
                    }
                }

                // Number of parameters appended so far, shared by both parameter sources
                int index = 0;
                if (query_params != null) {
                    Iterator<String> it = query_params.keys();
                    while (it != null && it.hasNext()) {
                        final String current_key = it.next();
                        // _value_r keeps the raw value so it can be compared with, and retried
                        // after, the MIASquid.get result.
                        String _value_r = query_params.opt(current_key) != null ? query_params.opt(current_key).toString() : "";
                        String _value = query_params.opt(current_key) != null ? query_params.opt(current_key).toString() : "";

                        if (_value != null) {
                            // When MIASquid.get returns the value unchanged, MIASquid.getContext
                            // against the base container is tried on that result, then on the raw
                            // value if that yields nothing usable.
                            if (MIASquid.isSquid(_value)) {
                                _value = MIASquid.get(getContext(), _value);
                                if (_value.equalsIgnoreCase(_value_r)) {
                                    _value = MIASquid.getContext(getMiaBaseContainer(), _value);
                                    if (_value == null || MIASquid.isSquid(_value) || _value.equalsIgnoreCase("null") || _value.length() == 0) {
                                        _value = MIASquid.getContext(getMiaBaseContainer(), _value_r);
                                    }
                                }
                            }
                        }

                        // Null, unresolved, "null" or empty values become "", so the key is still
                        // sent as "key=".
                        if (_value == null || MIASquid.isSquid(_value) || _value.equalsIgnoreCase("null") || _value.length() == 0) {
                            _value = "";
                        }

                        // Example: end point "a?x=1" does not end in "?" or "&", so the first pair
                        // gives "a?x=1&k=v"; end point "a" was already made "a?", giving "a?k=v";
                        // every later pair gets "&".
                        if (index == 0 && !endPoint.endsWith("?") && !endPoint.endsWith("&")) {
                            endPoint = endPoint + "&";
                        } else if (index > 0) {
                            endPoint = endPoint + "&";
                        }

                        // Only the value is percent-encoded; the key is appended as it is.
                        endPoint = endPoint + current_key + "=" + Uri.encode(_value);

                        index++;
                    }
                }

                // index carries over from query_params, so array entries after those pairs are
                // joined with "&".
                if (arr_query_params != null) {
                    for (int i = 0; i < arr_query_params.length(); i++) {
                        String current_key_r = arr_query_params.optString(i);
                        String _value = arr_query_params.optString(i);

                        if (MIASquid.isSquid(_value)) {
                            _value = MIASquid.get(getContext(), _value);
                            if (_value.equalsIgnoreCase(current_key_r)) {
                                _value = MIASquid.getContext(getMiaBaseContainer(), _value);
                                if (_value == null || MIASquid.isSquid(_value) || _value.equalsIgnoreCase("null") || _value.length() == 0) {
                                    _value = MIASquid.getContext(getMiaBaseContainer(), current_key_r);
                                }
                            }
                        }

                        if (_value == null || MIASquid.isSquid(_value) || _value.equalsIgnoreCase("null") || _value.length() == 0) {
                            _value = "";
                        }

                        if (index == 0 && !endPoint.endsWith("?") && !endPoint.endsWith("&")) {
                            endPoint = endPoint + "&";
                        } else if (index > 0) {
                            endPoint = endPoint + "&";
                        }

                        // Array entries are appended verbatim with no key and no encoding; for
                        // example entry "p=1" after "a?" gives "a?p=1".
                        endPoint = endPoint + _value;

                        index++;
                    }
                }

                url = endPoint;
            } else if (message instanceof String) {
                url = message.toString();
            }
        }

        if (url != null) {
            load(url);
        }
    }

    private void loadUrl(Object message) {
        if (message != null) {
            load(message.toString());
        }
    }

    private void goBack(Object message) {
        // Back navigation is delegated to MIAWebView's own history handling; the message is
        // ignored.
        this.webView.navigateBack();
    }

    private void loadHtml(Object message) {
        // Does not go through load(), so context_url and the home URL stay unchanged.
        String base_template = getTemplate();

        // String.replace substitutes every "{{content}}" occurrence, and a paragraph holding a
        // non-breaking space is appended after the content.
        String final_html = base_template.replace("{{content}}", message.toString() + "<p>&nbsp;</p>");

        this.webView.setHtml(final_html);
    }

    private String getTemplate() {
        JSONObject args = getComponent().optJSONObject("args");

        // The null fallback is returned only when the "template" key is absent, so any supplied
        // template replaces the built-in document.
        String template = args.optString("template", null);
        if (template == null) {
            template = "<!DOCTYPE html>" +
                    "<html>" +
                    "<head>" +
                    "<meta charset=\"utf-8\">" +
                    "<meta name=\"viewport\" " +
                    "content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                    "<title>Embedded Document</title>" +
                    "</head>" +
                    "<body>" +
                    "{{content}}" +
                    "</body>" +
                    "</html>";
        }

        return template;
    }

    private void goForward(Object message) {
        this.webView.navigateForward();
    }

    @JavascriptInterface
    public void resize(final float height) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) (height * getResources().getDisplayMetrics().density)));
                webView.setVerticalScrollBarEnabled(false);
                webView.setWebViewScrollListener(null);
            }
        });
    }

}
