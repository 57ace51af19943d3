/*
 * Shows the purchase screen for one voucher and sends the claim, reservation or payment request
 * that the intent's task selects. onCreate reads the item map, task, product id and price from the
 * intent. onCreateContentView fills the views and wires the pay button, which requires the rules
 * checkbox when a terms URL exists and then dispatches to executeTask, executeReservationTask or
 * executePayOnlineTask. Claim, reservation and confirm requests run through DirectBuyTask, whose
 * parsed reply fills the cart fields and a vcode; a vcode then opens VoucherDetailActivity. Online
 * payment posts the gift-form JSON built in onActivityResult and opens PayPalWebView with the
 * redirect that parsePaymentJSON extracts, while the shared task field picks the button label, the
 * request and the follow-up screen.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the HttpBackgroundThread listener for the online payment POST in
 * executePayOnlineTask; its onJSONDownloadListener turns that reply into a redirect.
 */
public class VoucherPaymentDetailActivity extends ZenteTixActivity implements
        HttpBackgroundThread.OnDownloadListener {

    private TextView price;
    private TextView title;
    private TextView subtitle;
    private TextView reciverName;
    private Button pay_with_card;
    private String voucherViewType;
    private Button readRulesBtn;
    private CheckBox acept_rules_btn;
    private WebViewDialog rulesWebView;
    private DirectBuyTask mDirectBuyTask;
    private PayUrlTask mPayUrlTask;
    /**
     * Item map passed under the itemMap extra; supplies title, name, subtitle, price, value,
     * terms, gift_card and uniqueid. onCreate replaces this initial empty map and may set it to
     * null when the lookup finds nothing.
     */
    private HashMap<String, Object> data = new HashMap<String, Object>();
    /**
     * All intent extras as returned by Utils.getBundleValues; onCreateContentView looks for the
     * terms URL here before trying the item map.
     */
    HashMap<String, Object> values = null;
    private RelativeLayout giftWrapper;
    private String mPrice;
    private String uniqueID;
    /**
     * Filled from the items array of a buy reply, one map per array element with every value
     * stored as a string; only the first entry is forwarded to the detail screen.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCartItems = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    /**
     * Cart summary from a buy reply, stored under the keys count, qty, size and cart_id.
     */
    public ConcurrentHashMap<String, String> mCartInfo = new ConcurrentHashMap<String, String>();
    /**
     * Flow selector from the task extra: freeclaim and reservation have their own requests, and
     * any other value goes to online payment. executeConfirmBuyTask overwrites it with
     * confirmdirectbuy, and DirectBuyTask sends it as the task parameter.
     */
    private String task;
    /**
     * Cart id from the last buy reply; getSessionIDFromCartId splits it when the confirm request
     * is built.
     */
    private String mCartId;
    private String price_s = "";

    /**
     * Redirect from the latest parsePaymentJSON call that found one; PayUrlTask opens this field
     * rather than its local copy.
     */
    private String mRedirectURL;
    private String mPayerId;
    /**
     * Rules page URL; when it is empty the rules rows are hidden and the pay button skips the
     * checkbox check.
     */
    private String terms_url = "";
    /**
     * The value 1 makes the gift row visible; it comes from the item map and defaults to 0.
     */
    private String gift_card = "0";
    private boolean hideCardPayment;
    /**
     * Values last returned by GiftFormActivity; they are sent back to the form as extras, so the
     * form reopens prefilled.
     */
    private HashMap<String, String> formData = new HashMap<String, String>();
    /**
     * Gift card JSON built in onActivityResult; it becomes the body of the online payment POST
     * when present.
     */
    private String post_data;
    /**
     * Written by the PayUrlTask constructor.
     */
    private String tokenid = "";

    /**
     * Sends a claim, reservation or confirm request and parses the JSON reply into the outer cart
     * fields and its own vcode. Afterwards, on the UI thread, it opens the voucher detail screen
     * if the reply carried a vcode.
     */
    private class DirectBuyTask extends AsyncTask {
        private String mTitle;
        /**
         * Shadows the outer tokenid; getBuyUrl puts this value into the request.
         */
        private String tokenid = "";
        /**
         * Voucher code from the reply's params object. It stays empty unless the server returns
         * one, and while it is empty onPrePostExecute does not navigate.
         */
        private String vcode = "";

        /**
         * Lets the anonymous listener below reach the activity's task field.
         */
        final VoucherPaymentDetailActivity getOuterActivity() {
            return VoucherPaymentDetailActivity.this;
        }

        public DirectBuyTask(Context context, boolean progress, String tokenid) {
            super(context, progress);
            this.tokenid = tokenid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... strings) {

            Logger.onChannel(Channel.DEBUG, "# URL CALLED : " + redactToken(strings[0]));
            // Without a network connection nothing is sent and onPrePostExecute is never posted,
            // so no screen opens.
            if (haveNet) {

                // The listener reads the whole response body as UTF-8 and hands it to parseBuyJSON
                // with the current task. The image and error callbacks reuse the same path, so an
                // error reply that has a body is parsed the same way.
                HttpBackgroundThread thread = new HttpBackgroundThread(
                        BaseAppActivity.activity,
                        strings[0],
                        new HttpBackgroundThread.OnDownloadListener() {
                            @Override
                            public void onJSONDownloadListener(
                                    ResponseObject response, Class<?> cls,
                                    String tag, String jsonuri) {

                                // A response without a stream is ignored and leaves the cart state
                                // untouched.
                                if (response.getInputStream() != null) {

                                    String result = null;

                                    try {
                                        // Copies the stream in 8 KB chunks until read returns -1;
                                        // a read failure leaves result null, so parsing is
                                        // skipped.
                                        final int BUFFER_SIZE = 8 * 1024;
                                        byte[] mBuffer = new byte[BUFFER_SIZE];
                                        int length = 0;

                                        ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

                                        while ((length = response.getInputStream().read(
                                                mBuffer)) != -1) {
                                            mOutput.write(mBuffer, 0, length);
                                            mOutput.flush();
                                        }
                                        result = mOutput.toString("UTF-8");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (result != null) {
                                        parseBuyJSON(result,
                                                getOuterActivity().task);
                                    }
                                }

                            }

                            @Override
                            public void onImageDownloadComplete(
                                    ResponseObject drawable, int width,
                                    int height, Class<?> cls, String tag,
                                    String imgUri) {
                                onJSONDownloadListener(drawable, cls, tag, imgUri);

                            }

                            @Override
                            public void onError(ResponseObject drawable,
                                    Class<?> cls, String error) {
                                onJSONDownloadListener(drawable, cls, error,
                                        null);

                            }
                        });
                // These setters choose an HTTPS GET with no progress dialog title or message.
                thread.setReq_mode("GET_HTTPS");
                thread.setResp_type(11);
                thread.setCls(JSONObject.class);
                thread.setProgress_title(null);
                thread.setProgress_message(null);
                thread.setUrl(strings[0]);
                // run is called directly on this thread. Only after it returns is onPrePostExecute
                // posted to the UI thread, which is where the vcode check and navigation take
                // place.
                thread.run();

                runOnUiThread(new Runnable() {
                    public void run() {
                        onPrePostExecute(null);
                    }
                });
            }

            return null;
        }

        /**
         * Empties both cart collections, so a setdirectbuy reply replaces earlier items instead of
         * appending to them.
         */
        void clearCartVariables() {
            if (mCartItems != null) {
                mCartItems.clear();
            }
            if (mCartInfo != null) {
                mCartInfo.clear();
            }

        }

        /**
         * Walks the top-level keys case-insensitively. An errors array shows one dialog per
         * element, an error object shows its message, callback sets voucherViewType, params.vcode
         * sets vcode, items appends one string map per element to mCartItems, and count, qty, size
         * and cart_id go into mCartInfo. Empty input is ignored; malformed JSON is logged, and
         * anything parsed before the exception stays in place.
         */
        @SuppressWarnings("unused")
        private void parseBuyJSON(String inputStream, String task) {

            if (Utils.isNotEmpty(inputStream)) {
                if (Utils.isNotEmpty(task)
                        && task.equalsIgnoreCase("setdirectbuy")) {
                    clearCartVariables();
                }
                try {
                    JSONObject j = new JSONObject(inputStream);

                    Iterator<?> keys = j.keys();
                    while (keys.hasNext()) {
                        String kString = (String) keys.next();

                        if (kString.equalsIgnoreCase("errors")) {
                            if (j.get(kString) instanceof JSONArray) {
                                JSONArray jArr = j.getJSONArray(kString);
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject jO = jArr.getJSONObject(i);
                                    showErrorDialog(jO.optString("message"));
                                }
                            }
                        } else if (kString.equalsIgnoreCase("error")) {
                            if (j.get(kString) instanceof JSONObject) {
                                JSONObject jO = j.getJSONObject(kString);
                                showErrorDialog(jO.optString("message"));
                            }
                        } else if (kString.equalsIgnoreCase("callback")) {
                            voucherViewType = j.optString(kString);
                        } else if (kString.equalsIgnoreCase("params")) {
                            if (j.get(kString) instanceof JSONObject) {
                                JSONObject jO = j.getJSONObject(kString);
                                Iterator<?> subKeys = jO.keys();
                                while (subKeys.hasNext()) {
                                    String sMapKey = (String) subKeys.next();
                                    if (!TextUtils.isEmpty(sMapKey)
                                            && sMapKey.equalsIgnoreCase("vcode")) {

                                        vcode = jO.optString(sMapKey);
                                    }

                                }
                            }
                        } else if (kString.equalsIgnoreCase("items")) {

                            // Each element becomes a flat map of optString values, so a nested
                            // object or array is kept as its JSON text. getJSONArray throws when
                            // items is not an array, and that ends the whole parse.
                            JSONArray jArr = j.getJSONArray(kString);
                            for (int i = 0; i < jArr.length(); i++) {
                                ConcurrentHashMap<String, String> mMap = new ConcurrentHashMap<String, String>();
                                JSONObject jO = jArr.getJSONObject(i);
                                Iterator<?> subKeys = jO.keys();
                                while (subKeys.hasNext()) {
                                    String sMapKey = (String) subKeys.next();
                                    mMap.put(sMapKey, jO.optString(sMapKey));
                                }
                                if (mCartItems != null) {
                                    mCartItems.add(mMap);
                                }

                            }
                        } else if (kString.equalsIgnoreCase("count")) {
                            mCartInfo.put("count", j.optString("count"));
                        } else if (kString.equalsIgnoreCase("qty")) {
                            mCartInfo.put("qty", j.optString("total"));
                        } else if (kString.equalsIgnoreCase("size")) {
                            mCartInfo.put("size", j.optString("currency"));
                        } else if (kString.equalsIgnoreCase("cart_id")) {
                            // The cart id goes both to mCartId, for the confirm request's session
                            // id, and into mCartInfo.
                            mCartId = j.optString("cart_id");
                            if (mCartInfo != null) {
                                mCartInfo.put("cart_id", mCartId);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        /**
         * Runs on the UI thread after the request. For freeclaim, confirmdirectbuy and reservation
         * it opens VoucherDetailActivity with the first cart item, the currency values and the
         * vcode, but only when a vcode was parsed.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cartItems) {

            if (!(Utils.isEmpty(task))) {

                if (Utils.isNotEmpty(task)
                        && task.equalsIgnoreCase("setdirectbuy")) {
                    if (Utils.isNotEmpty(mCartId)) {

                    }
                }
                if (task.equalsIgnoreCase("freeclaim")
                        || task.equalsIgnoreCase("confirmdirectbuy") || task.equalsIgnoreCase("reservation")) {
                    if (StringUtils.isNotEmpty(vcode)) {
                        Intent cart = new Intent(VoucherPaymentDetailActivity.this.mContext,
                                VoucherDetailActivity.class);

                        Utils.copyBundleValue("isChild", true, cart);
                        Utils.copyBundleValue("adMap", adMap, cart);
                        // Only the first item is forwarded, converted to a plain map; with no
                        // items the extra is left out.
                        if (mCartItems != null && mCartItems.size() > 0) {
                            cart.putExtra("itemMap",
                                    ManipulateDataSets.converConcurrentMapToMap(this.getOuterActivity().mCartItems
                                            .get(0)));
                        }
                        cart.putExtra("currency_code", DEF_CURRENCY);
                        cart.putExtra("currency_symbol", currency_symbol);
                        cart.putExtra("symboled_currency",
                                Utils.getCurrencySymbol(VoucherPaymentDetailActivity.this.getActivity()));
                        cart.putExtra("vcode", vcode);
                        startActivity(cart);
                    }
                }
            }
        }

        /**
         * Builds the GET URL from the activity's base URL, the current task, the product id and
         * this task's token, with pp_redirect=0. For example, task freeclaim and product id 42
         * give
         * ...&task=freeclaim&productid=42&token=<token>&transaction_type=electronic_voucher&pp_redirect=0.
         */
        private String getBuyUrl() {

            return getPayBaseUrl()
                    + "&task="
                    + task
                    + "&productid="
                    + uniqueID
                    + "&token="
                    + tokenid
                    + "&transaction_type=electronic_voucher"
                    + "&pp_redirect=0";
        }

        @Override
        public String setupRequest() {
            return getBuyUrl();
        }

    }

    /**
     * Payment path that queries the URL it is given, parses the redirect and opens PayPalWebView
     * on the UI thread.
     */
    private class PayUrlTask extends AsyncTask {

        public PayUrlTask(Context context, boolean progress, String tokenid) {
            super(context, progress);
            // Stores the token on the activity, not on the task, so it overwrites the outer
            // tokenid field.
            VoucherPaymentDetailActivity.this.tokenid = tokenid;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(final String... strings) {

            Log("URL CALLED: " + redactToken(strings[0]));

            if (haveNet) {
                // parsePaymentJSON also sets mRedirectURL, which the runnable below passes on; a
                // null or empty redirect means no screen opens.
                final String redirect = parsePaymentJSON(queryRESTurl(VoucherPaymentDetailActivity.this.getActivity(),
                        strings[0], offlineBody, loadingDialog));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        onPrePostExecute(null);

                        if (Utils.isNotEmpty(redirect)) {
                            Intent intent = new Intent(VoucherPaymentDetailActivity.this.mContext, PayPalWebView.class);
                            Utils.copyBundleValue("isChild", true, intent);
                            intent.putExtra("redirect", mRedirectURL);
                            startActivity(intent);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Same base URL as the activity's getPayBaseUrl, built from the user_id string resource.
         */
        private String getPayBaseUrl() {

            return "https://api.voucherservice.example/v2/ecommerce/cart.php?userid="
                    + getResources().getString(R.string.user_id);

        }

        @Override
        public String setupRequest() {
            return getPayUrl();
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCartItems) {

        }
    }

    @Override
    protected void onResume() {

        // Closes the screen when no login token is stored, so a logged-out user cannot stay on the
        // purchase form; the data check skips this when the item map lookup returned null.
        if (!SessionProvider.haveLoginToken(mContext)) {
            if (data != null) {
                finish();
            }
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        values = Utils.getBundleValues(VoucherPaymentDetailActivity.this);
        // Exceptions are swallowed, so a failed lookup leaves task null and data either unchanged
        // or null.
        try {
            data = (HashMap<String, Object>) Utils.getBundleValues(this).get(
                    "itemMap");

            task = getIntent().getExtras().getString("task");
        } catch (Exception e) {
        }

        try {
            // gift_card defaults to 0 when absent, and any failure here, for example with data
            // null, is ignored and keeps that default.
            if (data.get("gift_card") == null) {
                gift_card = "0";
            } else {
                gift_card = (String) data.get("gift_card");
            }
        } catch (Exception e) {
        }

        try {
            uniqueID = getIntent().getExtras().getString("uniq_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mPrice = getIntent().getExtras().getString("mprice");
        } catch (Exception e) {
        }

        // The price falls back from the mprice extra to the item map's value entry; uniqueID falls
        // back from uniq_id to uniqueid the same way below.
        if (mPrice == null || mPrice.length() == 0) {
            mPrice = (String) data.get("value");
        }

        mPayerId = SessionProvider.sessionManager(VoucherPaymentDetailActivity.this)
                .get(UserData.KEY_EMAIL);

        if (uniqueID == null || uniqueID.length() == 0) {
            try {
                uniqueID = (String) data.get("uniqueid");
            } catch (Exception e) {
            }

        }

        // The content must be set before onCreateContentView looks up its views.
        super.setContentView(R.layout.voucher_payment_detail_layout,
                R.id.wrapper);

        ColorDrawable draw = new ColorDrawable(
                Color.parseColor("#e1e1e1"));

        bgContainer.setImageDrawable(draw);

        onCreateContentView();

        this.hideProgressDialog();

        // The background color comes from the app setting for detail scroll views.
        if (findViewById(R.id.wrapper) != null) {
            findViewById(R.id.wrapper).setBackgroundColor(
                    (ColorParser.parseColor(IPConstants
                            .getKeySafely("app_std_detail_scrollview_bg_color"))));
        }

    }

    /**
     * Shows a centered text title in the header instead of the logo, with the font and size from
     * app settings and the given tint; Float.parseFloat throws if the size setting is not numeric.
     */
    @Override
    public void ableNavText(String defaultTitle, int tintColor) {
        TextView mTextView = (TextView) header.findViewById(R.id.text_center);
        ImageView mImageView = (ImageView) header
                .findViewById(R.id.logo_container);

        mImageView.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(defaultTitle);
        mTextView.setTypeface(FontManager.getInstance(mContext).getFont(
                IPConstants.getKeySafely("app_std_navbar_title_font")));
        mTextView.setTextSize(Float.parseFloat(IPConstants
                .getKeySafely("app_std_navbar_title_font_size")));
        mTextView.setTextColor(tintColor);

    }

    @Override
    public void onCreateContentView() {

        // The item title becomes the header text unless the app uses a logo: the text is shown
        // when app_navbar_uses_logo is absent or equals NO, ignoring case.
        String navText = (String) data.get("title");
        int tintColor = ColorParser.parseColor(IPConstants
                .getKeySafely("app_navbar_icons_color"));

        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo")
                || IPConstants.getKeySafely(
                "app_navbar_uses_logo")
                .compareToIgnoreCase("NO") == 0) {
            ableNavText(navText, tintColor);
        }

        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        price = (TextView) findViewById(R.id.price);
        readRulesBtn = (Button) findViewById(R.id.rulesBtn);
        acept_rules_btn = (CheckBox) findViewById(R.id.toggle_rules);
        pay_with_card = (Button) findViewById(R.id.pay_with_card);
        reciverName = (TextView) findViewById(R.id.reciver);
        giftWrapper = (RelativeLayout) findViewById(R.id.giftWrapper);

        HashMapUtils.printObjectHashMap(data);

        try {

            // The terms URL comes from the extras first, with every backslash removed, so a\/b
            // becomes a/b. A missing value throws, is logged and leaves terms_url empty, so the
            // item map is tried next; if that also has none, terms_url stays empty.
            terms_url = ((String) values
                    .get("terms")).replace(
                    "\\", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (terms_url == null || terms_url.equalsIgnoreCase("")
                    || terms_url.length() == 0) {
                terms_url = ((String) data.get("terms"))
                        .replace("\\", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String e_title = "";

        try {
            e_title = (String) data.get("title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The title falls back to the name entry when title is missing or empty.
        if (e_title == null || e_title.length() == 0) {
            try {
                e_title = (String) data.get("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String subtitle_s = "";
        try {
            subtitle_s = (String) data.get("subtitle");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            price_s = (String) data.get("price");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (gift_card.compareToIgnoreCase("1") == 0) {
            giftWrapper.setVisibility(View.VISIBLE);
        }

        title.setText(e_title);
        subtitle.setText(subtitle_s);
        price.setText(price_s);
        // A missing or empty price, or the freeclaim task, shows FREE in place of the price.
        if (Utils.isEmpty(price_s) || price_s == null
                || task.equalsIgnoreCase("freeclaim")) {
            price.setText("FREE");
        }

        // The three rules rows are visible exactly when a terms URL exists.
        if (terms_url == null || terms_url.length() == 0) {
            findViewById(R.id.rulesWrapper).setVisibility(View.GONE);
            findViewById(R.id.rulesDivider).setVisibility(View.GONE);
            findViewById(R.id.rulesToggWrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rulesWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.rulesDivider).setVisibility(View.VISIBLE);
            findViewById(R.id.rulesToggWrapper).setVisibility(View.VISIBLE);
        }

        readRulesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each click creates a new dialog; only the last one is kept, and onDestroy
                // releases it.
                rulesWebView = new WebViewDialog(mContext);
                rulesWebView.setUrl(terms_url);
                rulesWebView.show();

            }
        });

        // The button label depends on task; any other task keeps the layout's default label.
        if (task.compareToIgnoreCase("freeclaim") == 0) {
            pay_with_card.setText(getString(R.string.redempt));
        } else if (task.compareToIgnoreCase("reservation") == 0) {
            pay_with_card.setText(getString(R.string.voucher_reservation));
        }

        pay_with_card.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Rules must be accepted whenever there are rules to read
                if ((terms_url != null && terms_url.length() > 0 && acept_rules_btn
                        .isChecked())
                        || (terms_url == null || terms_url.length() == 0)) {

                } else {
                    // Reached only when terms exist and the checkbox is unchecked, so no request
                    // is sent.
                    String errorMessage;

                    errorMessage = getString(R.string.accept_rules);
                    showErrorDialog(errorMessage);
                    return;
                }

                // The token goes to the chosen execute method. With an empty token the claim and
                // reservation methods open login, and online payment sends nothing.
                String mToken = SessionProvider.getSessionToken(VoucherPaymentDetailActivity.this);

                if (task != null) {

                    if (task.compareToIgnoreCase("freeclaim") == 0) {
                        executeTask(mToken);
                    } else if (task
                            .compareToIgnoreCase("reservation") == 0) {
                        executeReservationTask(mToken);
                    } else {
                        executePayOnlineTask(mToken);
                    }
                }

            }
        });

        giftWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The form opens with the last gift values as extras so the user can edit them.
                Intent goFormIntent = new Intent(VoucherPaymentDetailActivity.this,
                        GiftFormActivity.class);
                Utils.copyBundleValue("isChild", true, goFormIntent);
                for (Map.Entry<String, String> entry : formData.entrySet()) {

                    goFormIntent.putExtra(entry.getKey(), entry.getValue());

                }

                // The result comes back in onActivityResult under RECIVER_GIFT_DATA_R_CODE.
                startActivityForResult(goFormIntent, RECIVER_GIFT_DATA_R_CODE);

            }
        });

        AwesomeTextView gIcon = (AwesomeTextView) findViewById(R.id.giftIcon);
        AwesomeTextView disclosure = (AwesomeTextView) findViewById(R.id.disclosure);

        gIcon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
        disclosure.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));

        gIcon.setIcon("f06b");
        disclosure.setIcon("f105");

    }

    @Override
    public void onImageDownloadComplete(ResponseObject drawable, int HTTPStatus,
                                        int RESP_TYPE, Class<?> cls, String src, String imgUri) {

    }

    /**
     * Receives the reply to the POST sent by executePayOnlineTask. A parsed redirect opens
     * PayPalWebView; an error reply or a missing redirect leaves the user on this screen.
     */
    @Override
    public void onJSONDownloadListener(ResponseObject drawable, Class<?> httpMethod,
                                       String tag, String JSONParams) {

        String redirect = parsePaymentJSON(Utils.inputStreamToString(drawable
                .getInputStream()));
        if (redirect != null) {
            Intent intent = new Intent(mContext, PayPalWebView.class);
            Utils.copyBundleValue("isChild", true, intent);
            intent.putExtra("redirect", redirect);
            startActivity(intent);
        }

    }

    @Override
    public void onError(ResponseObject drawable, Class<?> cls, String error) {

    }

    /**
     * Extracts a payment id from proof_of_payment: rest_api.payment_id or
     * adaptive_payment.pay_key, from whichever of the two sub-objects comes first, since the loop
     * breaks after it. It returns an empty string when neither exists or the JSON is invalid. For
     * example, {"proof_of_payment":{"rest_api":{"payment_id":"P1","state":"ok"}}} returns P1 and
     * logs ok.
     */
    @SuppressWarnings("unchecked")
    private String parseVerifyJSON(String inputStream) {

        String payment_id = "";

        if (Utils.isNotEmpty(inputStream)) {
            try {
                JSONObject j = new JSONObject(inputStream);

                Iterator<?> keys = j.keys();
                while (keys.hasNext()) {
                    String kString = (String) keys.next();
                    JSONObject jO = null;

                    if (kString.equalsIgnoreCase("proof_of_payment")) {
                        jO = j.getJSONObject(kString);
                        Iterator<String> proofOfPayment = jO.keys();
                        while (proofOfPayment.hasNext()) {
                            String proofOfPaymentKey = (String) proofOfPayment
                                    .next();
                            if (proofOfPaymentKey.equalsIgnoreCase("rest_api")) {
                                jO = jO.getJSONObject(proofOfPaymentKey);
                                Iterator<String> restApi = jO.keys();

                                while (restApi.hasNext()) {
                                    String restApiKey = (String) restApi.next();
                                    if (restApiKey.equalsIgnoreCase("payment_id")) {
                                        payment_id = jO.optString(restApiKey);

                                    } else if (restApiKey
                                            .equalsIgnoreCase("state")) {
                                        Log(jO.optString(restApiKey));
                                    }
                                }

                                break;
                            } else if (proofOfPaymentKey
                                    .equalsIgnoreCase("adaptive_payment")) {
                                jO = jO.getJSONObject(proofOfPaymentKey);
                                Iterator<String> adaptivePayment = jO.keys();

                                while (adaptivePayment.hasNext()) {
                                    String adaptivePaymentKey = (String) adaptivePayment
                                            .next();
                                    if (adaptivePaymentKey
                                            .equalsIgnoreCase("pay_key")) {
                                        payment_id = jO
                                                .optString(adaptivePaymentKey);
                                    } else if (adaptivePaymentKey
                                            .equalsIgnoreCase("payment_exec_status")) {
                                        jO.optString(adaptivePaymentKey);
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
        return payment_id;
    }


    /**
     * Returns the value of the first redirect key and stores it in mRedirectURL. A code or message
     * key met before it ends the scan with null; an error object shows its message and the scan
     * continues. For example, {"redirect":"r1"} gives r1, {"code":400,"redirect":"r1"} gives null
     * when code is met first, and empty input gives null.
     */
    private String parsePaymentJSON(String inputStream) {

        String returnUrl = null;
        boolean hasErrors = false;

        if (Utils.isNotEmpty(inputStream)) {
            try {

                JSONObject j = new JSONObject(inputStream);

                Iterator<?> keys = j.keys();
                while (keys.hasNext()) {

                    String kString = (String) keys.next();
                    JSONObject jO = null;

                    if (kString.equalsIgnoreCase("code")
                            || kString.equalsIgnoreCase("message")) {
                        hasErrors = true;
                    }

                    if (hasErrors) {
                        return returnUrl;
                    }

                    if (!hasErrors) {
                        if (kString.equalsIgnoreCase("redirect")) {
                            returnUrl = j.optString(kString);
                            mRedirectURL = returnUrl;
                            return returnUrl;
                        } else if (kString.equalsIgnoreCase("error")) {
                            jO = j.getJSONObject("error");
                            showErrorDialog(jO.optString("message"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnUrl;
    }

    @Override
    protected void onDestroy() {
        // Releases the rules dialog, if one was opened, before the activity goes away.
        if (rulesWebView != null) {
            rulesWebView.destroy();
        }
        super.onDestroy();

    }

    /**
     * The token argument only decides whether the request is sent; getPayUrl reads the token for
     * the URL from the session manager again.
     */
    private void executePayOnlineTask(String tokenid) {

        if (StringUtils.isNotEmpty(tokenid)) {
            String mUrl = getPayUrl() + getLatLngExtUrl();
            HttpBackgroundThread post = new HttpBackgroundThread(
                    getActivity(), mUrl, this);
            // POST with the gift card JSON as a single string body; without gift data the POST has
            // no body. The URL also serves as the tag.
            post.setResp_type(33);
            post.setReq_mode("POST_SINGLE_STRING_ENTITY");
            post.setTag(mUrl);
            if (post_data != null && post_data.length() > 0) {
                post.setEntity(post_data);
            }
            post.run();
        }

    }

    /**
     * Base cart endpoint with the user_id resource as userid; every request URL in this class
     * starts from it.
     */
    private String getPayBaseUrl() {

        return "https://api.voucherservice.example/v2/ecommerce/cart.php?userid="
                + getResources().getString(R.string.user_id);

    }

    /**
     * Free claim; without a token the login screen opens and nothing is sent.
     */
    private void executeTask(String tokenid) {

        if (Utils.isNotEmpty(tokenid)) {
            mDirectBuyTask = new DirectBuyTask(mContext, false, tokenid);
            String mSetBuyUrl = mDirectBuyTask.setupRequest()
                    + getLatLngExtUrl();
            mDirectBuyTask.run(mSetBuyUrl);
        } else {
            uiservice.launchLoginActivity(false, true);
        }

    }

    private void executeReservationTask(String tokenid) {

        if (Utils.isNotEmpty(tokenid)) {
            mDirectBuyTask = new DirectBuyTask(mContext, false, tokenid);

            String url;
            // The request says task=reserve while the task field stays reservation, which is the
            // value onPrePostExecute matches. Unlike getBuyUrl, this URL adds pp_redirect=1,
            // currency, app version and client, and no lat and lng.
            url = getPayBaseUrl()
                    + "&task=reserve"
                    + "&productid="
                    + uniqueID
                    + "&token="
                    + tokenid
                    + "&transaction_type=electronic_voucher"
                    + "&pp_redirect=1"
                    + "&currency="
                    + Utils.getCurrencyCode(this)
                    + "&app_version="
                    + Utils.getVersionCode(activity)
                    + "&client=android";

            mDirectBuyTask.run(url);

        } else {
            uiservice.launchLoginActivity(false, true);
        }

    }

    /**
     * For example, abc:s1 gives s1, while a cart id with no colon or with more than one, such as
     * a:b:c, gives an empty string. It never returns null.
     */
    private String getSessionIDFromCartId() {
        String sID = "";

        // A cart id has the form "<cart>:<session id>"
        if (StringUtils.isNotEmpty(mCartId)) {
            if (mCartId.contains(":")) {
                String[] splits = mCartId.split(":");
                if (splits != null && splits.length == 2) {
                    sID = splits[1];
                }
            }
        }


        return sID;
    }

    /**
     * Coordinates are added only when a lat preference is stored, read from a new GPSTracker that
     * is kept in the inherited gps field. A missing preference or any exception yields an empty
     * string, so callers can always concatenate the result.
     */
    private String getLatLngExtUrl() {
        String url = "";
        try {
            String mTemp = mAppPreference.getString("lat");
            if (StringUtils.isNotEmpty(mTemp)) {
                gps = new GPSTracker(mContext);

                // Appends the current coordinates as &lat=[LAT]&lng=[LNG]
                if (gps != null) {

                    url += "&" + "lat" + "=" + gps.getLatitude();
                    url += "&" + "lng" + "=" + gps.getLongitude();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Cancels any running buy task and sets task to confirmdirectbuy, so onPrePostExecute opens
     * the voucher detail once a vcode comes back. It then sends the payment id, the location and
     * the session id taken from mCartId. For example, cart id c1:s9 and payment id PAY1 add
     * &paymentID=PAY1 and, at the end, &session_id=s9.
     */
    public void executeConfirmBuyTask(String paypalID) {

        if (mDirectBuyTask != null) {
            mDirectBuyTask.cancel(true);
        }

        task = "confirmdirectbuy";

        String tokenid = SessionProvider.sessionManager(
                mContext).get(UserData.KEY_TOKEN);
        mDirectBuyTask = new DirectBuyTask(mContext, false, tokenid);
        String sessionId = this.getSessionIDFromCartId();
        if (sessionId == null) {
            sessionId = "";
        }
        String url = mDirectBuyTask.setupRequest() + "&paymentID=" + paypalID
                + getLatLngExtUrl() + "&session_id=" + sessionId;

        mDirectBuyTask.run(url);

    }

    /**
     * Request code for GiftFormActivity; the form must also return result code 200, not RESULT_OK,
     * for its data to be used.
     */
    public static final int RECIVER_GIFT_DATA_R_CODE = 200;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RECIVER_GIFT_DATA_R_CODE) {

            if (resultCode == 200) {
                formData.clear();

                // formData is cleared first so fields removed in the form do not persist, and each
                // returned extra must be a String.
                Bundle bundle = data.getExtras();

                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        String value = (String) bundle.get(key);
                        formData.put(key, value);
                    }
                }

                // Gift card payload sent along with the payment request
                HashMap<String, Object> fullData = new HashMap<String, Object>();
                HashMap<String, Object> gCard = new HashMap<String, Object>();
                HashMap<String, Object> delivery = new HashMap<String, Object>();

                // delivery_mode defaults to 0 when absent or empty; otherwise it must parse as an
                // integer.
                String d_mode = "0";

                if (formData.get("delivery_mode") != null
                        && formData.get("delivery_mode").length() != 0) {
                    d_mode = formData.get("delivery_mode");
                }
                delivery.put("deliveryMode", Integer.parseInt(d_mode));
                delivery.put("mailRecipient", formData.get("reciver_email"));

                gCard.put("delivery", delivery);
                gCard.put("from", formData.get("sender_name"));
                gCard.put("message", formData.get("message"));
                gCard.put("to", formData.get("reciver_name"));

                fullData.put("gift_card", gCard);

                // The body has the shape
                // {"gift_card":{"delivery":{"deliveryMode":1,"mailRecipient":...},"from":...,"message":...,"to":...}},
                // and executePayOnlineTask posts it.
                Gson gson = new Gson();

                post_data = gson.toJson(fullData);

                // Shows the recipient name on the gift row.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        reciverName.setText(formData.get("reciver_name"));

                    }
                });

            }

        }

    }

    /**
     * Paid purchase URL with task directbuy and pp_redirect=1; the token is read from the session
     * manager when the URL is built.
     */
    private String getPayUrl() {

        return getPayBaseUrl()
                + "&task=directbuy"
                + "&productid="
                + uniqueID
                + "&token="
                + SessionProvider.sessionManager(
                mContext).get(UserData.KEY_TOKEN)
                + "&transaction_type=electronic_voucher" + "&pp_redirect=1";
    }

    // Hides the session token before a request url is logged.
    private static String redactToken(String url) {
        // For example, ...&token=abc&x=1 is logged as ...&token=***&x=1; a null URL stays null.
        if (url == null) {
            return null;
        }
        return url.replaceAll("token=[^&]*", "token=***");
    }

}
