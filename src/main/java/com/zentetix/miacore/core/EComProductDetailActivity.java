/*
 * Shows the detail screen for one shop product and wires it to the cart, favourites, sharing,
 * ratings and comments. onCreate reads the product id from the launching intent and calls
 * loadDetail, which runs ProductDetailTask. That task fills detailMap from the network, or from
 * the local database when offline, and posts onCreateContentView to the UI thread.
 * onCreateContentView builds every visible part from detailMap and from argument maps parsed out
 * of the intent extras. When the product is buyable, it also builds a navbar cart button whose
 * counter and bounce animation are driven by onCartUpdated, the shared current count, and the
 * main-thread runnable. onResume refreshes the cart count and applies a one-shot variant choice
 * left in ObjectStore by the cart screens, which can reload the whole screen for a different
 * product id.
 */
package com.zentetix.miacore.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EComProductDetailActivity extends PayPalPaymentActivity {

    /**
     * The fetch started by loadDetail. It is cancelled in onDestroy, and RatingTask reuses its
     * setupRequest URL to re-fetch the same product.
     */
    private ProductDetailTask productDetailTask;
    /**
     * Cancelled in onDestroy whenever it has been set, like productDetailTask.
     */
    private DownloadImagesTask downloadImageTask;

    /**
     * Guards linkOpenListener so a second tap cannot start another location lookup. It stays true
     * until LocationDetailRestAsyncTask.onPostExecute sets it back to false.
     */
    private boolean btnIsClicked = false;
    /**
     * The location lookup in flight. linkOpenListener cancels and replaces it on each accepted
     * tap.
     */
    private LocationDetailRestAsyncTask mLocationDetailTask;
    /**
     * Set from detailMap "location_id" in onCreateContentView. While it is empty, a tap on the
     * location link starts no lookup.
     */
    private String locationUniqueID = "";
    /**
     * formRequiresLogin is decided in onCreateContentView and read by switchActivity. isPhotoPager
     * caches the last result of isPhotoPager(), which the gallery code reads.
     */
    private boolean formRequiresLogin = false, isPhotoPager;

    /**
     * Created in onCreateContentView. onResume refreshes it only after it exists, so a resume
     * before the first load is a no-op here.
     */
    private UserCommentsView comments_view;
    /**
     * Holds the single main image. It is shown only when there are no related gallery images and
     * the product has an image name.
     */
    private LinearLayout imagepbar_container;

    /**
     * The navbar cart button. A non-null value also means the counter and icon exist, which is why
     * resumeCartCount does nothing until it is built.
     */
    private FrameLayout container;
    private AppCompatTextView icon;
    private AppCompatTextView counter;
    /**
     * Built once per activity and reused when onCreateContentView runs again, for example after a
     * colour choice reloads the product.
     */
    private CartPanel detailCartPanel;

    /**
     * The latest cart item count delivered through onCartUpdated. The runnable copies it into
     * counter on the main thread.
     */
    private int current = 0;

    /**
     * The raw rating JSON string, from detailMap "rating" or from RatingTask. updateRatingView
     * parses it into a map.
     */
    private String rating = "";

    /**
     * Main-looper handler, so the runnable always touches the counter and icon views on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shows current in the counter and bounces the icon only when the count really changed.
     * Example: the counter shows "2" and current becomes 3, so old is 2, the text becomes "3" and
     * the animation restarts. If current is still 2, the text is rewritten and nothing animates.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            int old;
            try {
                // The counter is set to "0" when created, so parsing normally succeeds.
                // Non-numeric text makes old equal current, which suppresses the bounce.
                old = Integer.parseInt(counter.getText().toString());
            } catch (Exception e) {
                old = current;
            }

            counter.setText(String.valueOf(current));

            // firstTime is set in onCreate, so the first count that fills the counter after
            // opening the screen does not animate.
            if (firstTime) {
                firstTime = false;
                return;
            }

            if (old == current) {
                return;
            }

            // Cancelling first fires onAnimationCancel, which resets the icon scale to 1, so a
            // bounce already in progress restarts cleanly from its beginning.
            animator.cancel();
            animator.start();
        }
    };
    /**
     * Set true in onCreate and cleared by the first run of the runnable.
     */
    private boolean firstTime;
    /**
     * Created once in onCreateContentView when the product is buyable. The runnable cancels and
     * restarts it to bounce the cart icon.
     */
    private ValueAnimator animator;

    @Override
    public void onResume() {
        super.onResume();

        resumeCartCount();

        ObjectStore objectStore = new ObjectStore(this);
        if (objectStore.contains("cart_saved_choice_change")) {
            try {
                JSONObject object = new JSONObject(objectStore.get("cart_saved_choice_change", String.class));
                // The entry is removed before it is acted on, so a choice is applied at most once
                // even when handling it throws.
                objectStore.remove("cart_saved_choice_change");

                // A colour change means a different product. uniqueID is replaced, and loadDetail
                // fetches and rebuilds the whole content for it.
                if (object.optString("type").equalsIgnoreCase("color")) {
                    String uniqueId = object.optString("uniqueid");
                    String productId = object.optString("productid");

                    this.uniqueID = productId;
                    this.loadDetail();
                } else if (object.optString("type").equalsIgnoreCase("size")) {
                    String uniqueId = object.optString("uniqueid");
                    String maxQty = object.optString("value");

                    detailCartPanel.getCartFragment().updateMinMaxQty(maxQty);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (comments_view != null) {
            comments_view.update();
        }
    }

    /**
     * Reloads the cart count for the "testChannel" channel, but only once the navbar cart button
     * exists. The first call creates the channel and a cart for it with a POST that carries the
     * user id and any stored cart session id. Later calls just refresh that channel's cart. On
     * success, every registered cart listener receives the count, which reaches onCartUpdated and
     * the counter. On failure, only this screen's listener is told the count is 0.
     */
    private void resumeCartCount() {
        if (container != null) {
            if (MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
                MIAShopCartService.getService().createNewChannelWithId("testChannel");
                JSONObject dataJSONObject = new JSONObject();
                try {
                    dataJSONObject.put("userid", getContext().getResources().getString(R.string.user_id));
                    ObjectStore objectStore = new ObjectStore(getContext());
                    // The session id is sent only when one was stored earlier, so a first-ever
                    // cart is created without it.
                    if (objectStore.contains("cart_session_id")) {
                        dataJSONObject.put("session_id", objectStore.get("cart_session_id", String.class));
                    }
                    dataJSONObject.put("method", "POST");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MIAShopCartService.getService().createNewCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), dataJSONObject, new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart newCart, Object response, boolean isSuccessful) {
                        // A successful callback without a cart object is treated like a failure
                        // and shows 0.
                        if (isSuccessful && newCart != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(newCart.getCount());
                        } else {
                            if (onCartUpdated != null) {
                                onCartUpdated.onCartItemsCountChanged(0);
                            }
                        }
                    }
                });
            } else {
                MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart newCart, Object response, boolean isSuccessful) {
                        // Same outcome handling as the create path, so the counter reads 0
                        // whenever the refresh fails.
                        if (isSuccessful && newCart != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(newCart.getCount());
                        } else {
                            if (onCartUpdated != null) {
                                onCartUpdated.onCartItemsCountChanged(0);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstTime = true;

        detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);
        setScrollView();

        if (getIntent().hasExtra("uniqueid"))
            uniqueID = getIntent().getStringExtra("uniqueid");

        if (getIntent().hasExtra("id"))
            uniqueID = getIntent().getStringExtra("id");

        // The scroll container background comes from app settings. The check avoids a crash if the
        // layout lacks that view.
        if (findViewById(R.id.product_main_scroll_container) != null) {
            findViewById(R.id.product_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }

        // Nothing is drawn yet. The UI is built later by onCreateContentView, once
        // ProductDetailTask has filled detailMap.
        loadDetail();
    }

    /**
     * Does nothing when uniqueID is empty. Otherwise it shows the progress dialog and hides the
     * scroll view until onCreateContentView reveals it. It stores the request URL in preferences
     * under "detail_view_url" before running the task with that same URL.
     */
    private void loadDetail() {
        if (Utils.isNotEmpty(uniqueID)) {
            showProgressDialog();

            mScrollView.setVisibility(View.GONE);

            productDetailTask = new ProductDetailTask(uniqueID, true);
            String currUrl = productDetailTask.setupRequest();
            mAppPreference.putString("detail_view_url", currUrl);
            productDetailTask.run(currUrl);
        }
    }

    /**
     * Gallery mode switch. When the setting is missing or empty, the pager is used. When present,
     * only "yes" in any case turns it on, so "no" or "false" selects the thumbnail grid. The
     * result is also stored in the isPhotoPager field.
     */
    protected boolean isPhotoPager() {
        if (IPConstants.app_settings.containsKey("pager_photo_galley_on_detail_view")
                && Utils.isNotEmpty(IPConstants.getKeySafely("pager_photo_galley_on_detail_view"))) {
            if (IPConstants.getKeySafely("pager_photo_galley_on_detail_view").equalsIgnoreCase("yes")) {
                isPhotoPager = true;
            } else {
                isPhotoPager = false;
            }
        } else {
            isPhotoPager = true;
        }
        return isPhotoPager;
    }

    @Override
    public void onCreateContentView() {
        String address, alias, category,
                categoryId, categoryInfo, city,
                color, coverGallery, defaultLocation,
                gallerypreview, iconName, email1,
                email2, image, imageHeight, imageWidth,
                lastUpdate, lat, lng, name, title,
                phone1, phone2, phone3, socialFeed, suggestions, text,
                uniqueid, zip, linkName1, linkName2,
                linkUrl1, linkUrl2, appLinkAndroid, url, website, products;

        address = detailMap.get("address");
        alias = detailMap.get("alias");
        category = detailMap.get("category");
        categoryId = detailMap.get("category_id");
        categoryInfo = detailMap.get("category_info");
        city = detailMap.get("city");
        color = detailMap.get("color");
        coverGallery = detailMap.get("cover_gallery");
        defaultLocation = detailMap.get("default_location");
        gallerypreview = detailMap.get("gallerypreview");
        iconName = detailMap.get("icon");
        email1 = detailMap.get("email1");
        email2 = detailMap.get("email2");
        image = detailMap.get("image");
        imageHeight = detailMap.get("image_height");
        imageWidth = detailMap.get("image_width");
        lastUpdate = detailMap.get("last_update");
        lat = detailMap.get("lat");
        lng = detailMap.get("lng");
        name = detailMap.get("name");
        title = detailMap.get("title");
        phone1 = detailMap.get("phone1");
        phone2 = detailMap.get("phone2");
        phone3 = detailMap.get("phone3");
        rating = detailMap.get("rating");
        socialFeed = detailMap.get("social_feed");
        suggestions = detailMap.get("suggestions");
        text = detailMap.get("text");
        uniqueid = detailMap.get("uniqueid");
        zip = detailMap.get("zip");
        linkName1 = detailMap.get("link_name_1");
        linkName2 = detailMap.get("link_name_2");
        // The link fields go through Utils.urlBuilder here, so the share handler uses the built
        // URLs rather than the raw values.
        linkUrl1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        linkUrl2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        appLinkAndroid = detailMap.get("app_link_android");
        url = Utils.urlBuilder(detailMap.get("url"));
        website = Utils.urlBuilder(detailMap.get("website"));
        products = detailMap.get("products");

        // copy details into the intent.
        Utils.copyBundleValue("address", address, this.getIntent());
        Utils.copyBundleValue("title", title, this.getIntent());
        Utils.copyBundleValue("lat", lat, this.getIntent());
        Utils.copyBundleValue("lng", lng, this.getIntent());
        Utils.copyBundleValue("name", name, this.getIntent());
        Utils.copyBundleValue("image", image, this.getIntent());
        // Every detailMap entry is also copied into the intent extras. The favourites button later
        // saves exactly these extras, and the price code reads them back through
        // Utils.getBundleValues.
        for (Map.Entry<String, String> entry : detailMap.entrySet()) {
            Utils.copyBundleValue(entry.getKey(), entry.getValue(), this.getIntent());
        }

        try {
            // legacy_args comes from the "legacy_args" extra, parsed as JSON. Any exception, such
            // as missing extras or bad JSON, leaves an empty map. That also makes the null check
            // in the next block false.
            if (legacy_args == null) {
                Object obj = JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
                legacy_args = (LinkedTreeMap<String, Object>) obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        try {
            // This fallback runs only when the first block left legacy_args null without throwing.
            // It parses the "controller_args" extra and takes its nested "legacy_args" map.
            if (legacy_args == null) {
                Object obj = JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
                controller_args = (LinkedTreeMap<String, Object>) obj;
                LinkedTreeMap<String, Object> controller_args_la = (LinkedTreeMap<String, Object>) controller_args.get("legacy_args");
                legacy_args = controller_args_la;
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller_args = new LinkedTreeMap<String, Object>();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        try {
            // A missing detail_context makes the second line throw, so both maps are reset to
            // empty together.
            detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
            rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");
        } catch (Exception e) {
            e.printStackTrace();
            detail_context = new LinkedTreeMap<String, Object>();
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }

        try {
            // Each container id is taken from rating_control_build_params when present there,
            // otherwise from detail_context. The ids are instance ids that the rating click
            // handlers pass to NavigationFactory.getIntentByInstance.
            if (detail_context.containsKey("rating_control_build_params")) {
                rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
            }
            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_container_id")) {
                rating_container_id = (String) rating_control_build_params.get("rating_container_id");
            } else if (detail_context.containsKey("rating_container_id")) {
                rating_container_id = (String) detail_context.get("rating_container_id");
            }
            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
            } else if (detail_context.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            rating_container_id = "";
            rating_listings_container_id = "";
            rating_control_build_params = new LinkedTreeMap<String, Object>();
        }

        // Nulls are replaced with empty values so later code can call containsKey, size and string
        // methods without checks.
        if (controller_args == null) {
            controller_args = new LinkedTreeMap<String, Object>();
        }
        if (legacy_args == null) {
            legacy_args = new LinkedTreeMap<String, Object>();
        }
        if (detail_context == null) {
            detail_context = new LinkedTreeMap<String, Object>();
        }
        if (rating_widget_styles == null) {
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }
        if (rating_container_id == null) {
            rating_container_id = "";
        }
        if (rating_listings_container_id == null) {
            rating_listings_container_id = "";
        }
        if (rating_control_build_params == null) {
            rating_control_build_params = new LinkedTreeMap<String, Object>();
        }

        if (controller_args != null && controller_args.containsKey("form-requires-login")) {
            // The flag is read as a number, and any value above zero means true. For example, "1"
            // or 1.0 gives true and "0" gives false. A non-numeric value throws here, outside any
            // try.
            formRequiresLogin = Float.parseFloat(controller_args.get("form-requires-login") + "") > 0f;
        } else if (detail_context != null && detail_context.containsKey("controller_args")) {
            Object obj = detail_context.get("controller_args");
            LinkedTreeMap<String, Object> obj_la = (LinkedTreeMap<String, Object>) obj;
            if (obj_la != null && obj_la.containsKey("form-requires-login")) {
                formRequiresLogin = Float.parseFloat(obj_la.get("form-requires-login") + "") > 0f;
            }
        }

        // Non-empty styles and build params are cached in ObjectStore. A launch that carries none
        // reuses the last cached maps, so the rating widget keeps its styling when opened without
        // arguments.
        ObjectStore mObjectStore = new ObjectStore(this);
        if (rating_widget_styles != null && rating_widget_styles.size() > 0) {
            mObjectStore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
        } else if (mObjectStore.getMap("rating_widget_styles", String.class, Object.class) != null) {
            rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) mObjectStore.getMap("rating_widget_styles", String.class, Object.class));
        }
        if (rating_control_build_params != null && rating_control_build_params.size() > 0) {
            mObjectStore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
        } else if (mObjectStore.getMap("rating_control_build_params", String.class, Object.class) != null) {
            rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) mObjectStore.getMap("rating_control_build_params", String.class, Object.class));
        }

        try {
            // This reassigns formRequiresLogin from detail_context's controller_args alone, so
            // this result is the one switchActivity sees. A missing map or value makes it false.
            formRequiresLogin = Float.parseFloat(((LinkedTreeMap<String, Object>) detail_context.get("controller_args")).get("form-requires-login") + "") > 0f;
        } catch (Exception e) {
            formRequiresLogin = false;
        }
        // The product title goes into the navbar as text when the logo setting is absent or equals
        // "NO" in any case.
        int mRes = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
            ableNavText(title, mRes);
        }

        // Assigned before the superclass call, so that call runs with this padding view id already
        // set.
        scrollViewBottomPadResId = R.id.buy_now_view_pad;
        super.onCreateContentView();

        // A full-width box drops radius, margin and border. Otherwise the margin is 10 with the
        // configured radius and a 2-pixel border.
        int margin = 0;
        int borderColor = 0;
        int borderAlpha = 0;
        int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
        int borderWidth = 2;
        if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
            borderRadius = 0;
            margin = 0;
            borderWidth = 0;
        } else {
            margin = 10;
        }

        int titleColor = 0, subtitleColor = 0;
        // The value "clear" maps to colour 0, which is fully transparent in Android's ARGB ints.
        // Any other value is parsed as a colour.
        if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
            titleColor = 0;
        } else {
            titleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
        }
        if (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")) {
            subtitleColor = 0;
        } else {
            subtitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
        }
        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            borderColor = 0;
        } else {
            borderColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
        }
        // The border is drawn fully opaque unless its colour is "clear".
        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            borderAlpha = 0;
        } else {
            borderAlpha = 255;
        }

        int boxBgColor = 0, labelColor = 0;
        if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
            boxBgColor = 0;
        } else {
            boxBgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
        }
        if (IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear")) {
            labelColor = 0;
        } else {
            labelColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
        }
        // The alpha setting is a fraction from 0 to 1 scaled to 0–255. For example, "0.5" gives
        // round(127.5) = 128. A non-numeric value throws here.
        int backgroundAlpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

        // Label icon images are loaded from settings and cast to BitmapDrawable, then used when
        // hasLabelImage selects images over icon-font glyphs.
        BitmapDrawable priceIconBitmap = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), getActivity());
        BitmapDrawable categoryIconBitmap = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), getActivity());

        LinearLayout detailContainer = (LinearLayout) findViewById(R.id.detail_container);
        detailContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, borderColor, backgroundAlpha, borderAlpha, borderWidth, null));

        TextView nameTV = (TextView) detailView.findViewById(R.id.name);
        nameTV.setTextColor(titleColor);

        TextView subTitleTV = (TextView) findViewById(R.id.subtitle);
        subTitleTV.setTextColor(subtitleColor);

        TextView priceTV = (TextView) findViewById(R.id.price);
        priceTV.setTextColor(labelColor);

        TextView categoryTV = (TextView) findViewById(R.id.category);
        categoryTV.setTextColor(labelColor);

        MIAWebView detailWebView = (MIAWebView) detailView.findViewById(R.id.text);

        // A null body becomes empty text. Style blocks are prepended: an optional custom
        // @font-face read from the app fonts directory and sized in px from
        // "app_std_text_box_size", plus FontAwesome from the assets. The web view then renders the
        // styled HTML with no base URL.
        String myHTMLtext = this.detailMap.get("text") == null ? "" : this.detailMap.get("text");
        String addFont = "";
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            addFont = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
        }
        String addIconFont = "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
        addFont = addFont + addIconFont;
        detailWebView.loadDataWithBaseURL(null, (addFont + myHTMLtext), "text/html", "UTF-8", null);

        nameTV.setText(this.detailMap.get("title"));
        subTitleTV.setText(Utils.capitalizeFirstLetters(this.detailMap.get("subtitle")));

        String priceString = this.detailMap.get("price");
        String strCategory = this.detailMap.get("category");

        ImageView priceIcon = (ImageView) findViewById(R.id.detail_icon_1);
        ImageView categoryIcon = (ImageView) findViewById(R.id.detail_icon_2);
        AwesomeTextView priceAwesomeIcon = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
        AwesomeTextView categoryAwesomeIcon = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);
        if (isNewPrice) {
            String symboledPrice = mSymboledPrice;
        }
        String displayedPrice = "";
        if (Utils.isEmpty(displayedPrice)) {
            priceTV.setVisibility(View.GONE);
            priceIcon.setVisibility(View.GONE);
            priceAwesomeIcon.setVisibility(View.GONE);
        } else {
            if (hasLabelImage) {
                priceIcon.setImageDrawable(priceIconBitmap);
                priceIcon.setVisibility(View.GONE);
                priceAwesomeIcon.setVisibility(View.GONE);
            } else {
                priceIcon.setVisibility(View.GONE);
                priceAwesomeIcon.setVisibility(View.GONE);
                priceAwesomeIcon.setIcon(IPConstants.getKeySafely("icon_price"));
                priceAwesomeIcon.setIconColor(detailViewLabelColor);
                priceAwesomeIcon.setIconSize(12);
            }
            priceTV.setVisibility(View.VISIBLE);
            priceTV.setText(Html.fromHtml(displayedPrice));
        }

        // A category row chooses between the configured bitmap and a 12-size icon-font glyph
        // tinted with the label colour, depending on hasLabelImage.
        if (Utils.isEmpty(strCategory)) {
            categoryTV.setVisibility(View.GONE);
            categoryIcon.setVisibility(View.GONE);
            categoryAwesomeIcon.setVisibility(View.GONE);
        } else {
            if (hasLabelImage) {
                categoryIcon.setImageDrawable(categoryIconBitmap);
                categoryIcon.setVisibility(View.VISIBLE);
                categoryAwesomeIcon.setVisibility(View.GONE);
            } else {
                categoryIcon.setVisibility(View.GONE);
                categoryAwesomeIcon.setVisibility(View.VISIBLE);
                categoryAwesomeIcon.setIcon(IPConstants.getKeySafely("icon_category"));
                categoryAwesomeIcon.setIconColor(detailViewLabelColor);
                categoryAwesomeIcon.setIconSize(12);
            }
            categoryTV.setVisibility(View.VISIBLE);
            categoryTV.setText(strCategory);
        }

        // The separators are hidden only when neither the price nor the category row is shown.
        if (Utils.isEmpty(strCategory) && Utils.isEmpty(displayedPrice)) {
            this.detailView.findViewById(R.id.separator_1).setVisibility(View.GONE);
            this.detailView.findViewById(R.id.separator_2).setVisibility(View.GONE);
        }

        // Uppercasing replaces the title text set above, so it must come after the plain setText.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
                && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
            nameTV.setText(this.detailMap.get("title").toUpperCase());
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
            String groupTitleBoxFont = IPConstants.getKeySafely("app_std_title_box_font_android");
            nameTV.setTypeface(FontManager.getInstance(mContext).getFont(groupTitleBoxFont));
        }

        // TextView.setTextSize(float) takes scaled pixels, so the configured sizes are treated as
        // sp values.
        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
            float groupTitleBoxSize = Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size"));
            nameTV.setTextSize(groupTitleBoxSize);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
            String subTitleBoxFont = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
            subTitleTV.setTypeface(FontManager.getInstance(mContext).getFont(subTitleBoxFont));
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
            float subTitleBoxSize = Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size"));
            subTitleTV.setTextSize(subTitleBoxSize);
        }

        if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
            String strFont = IPConstants.getKeySafely("app_std_label_box_font_android");
            priceTV.setTypeface(FontManager.getInstance(mContext).getFont(strFont));
            categoryTV.setTypeface(FontManager.getInstance(mContext).getFont(strFont));
        }

        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            String myfont = IPConstants.getKeySafely("app_std_text_box_font_android");
        }

        detailContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        String mUrl = this.detailMap.get("url");
        String favId = this.detailMap.get("uniqueid");
        mTitle = this.detailMap.get("title");
        String mSubtitle = this.detailMap.get("subtitle");
        String mImage = this.detailMap.get("image");
        String mLink = this.detailMap.get("url");

        // The share button rebuilds its view on every reload.
        LinearLayout shareBlock = (LinearLayout) detailView.findViewById(R.id.share_button);
        shareBtn = new ClickableLayout(getActivity(), "share");
        shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
        // The link is the first non-null of url, linkUrl1, linkUrl2, website and appLinkAndroid.
        // The title is the first non-null of name, title, linkName1 and linkName2. For example,
        // with url null and linkUrl1 set, linkUrl1 is shared. Only non-null values enter the map,
        // apart from contentId, which is always put. A fresh SharePanel is created and opened for
        // each tap.
        shareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View shareView) {
                String shareLink = null;
                if (url != null)
                    shareLink = url;
                else if (linkUrl1 != null)
                    shareLink = linkUrl1;
                else if (linkUrl2 != null)
                    shareLink = linkUrl2;
                else if (website != null)
                    shareLink = website;
                else if (appLinkAndroid != null)
                    shareLink = appLinkAndroid;
                String mShareTitle;
                if (name != null)
                    mShareTitle = name;
                else if (title != null)
                    mShareTitle = title;
                else if (linkName1 != null)
                    mShareTitle = linkName1;
                else if (linkName2 != null)
                    mShareTitle = linkName2;
                else
                    mShareTitle = null;

                HashMap<String, Object> shareMap = new HashMap<>();
                if (uniqueid != null) {
                    shareMap.put("Id", uniqueid);
                }
                if (shareLink != null) {
                    shareMap.put("Url", shareLink);
                }
                if (mShareTitle != null) {
                    shareMap.put("Title", mShareTitle);
                }
                if (address != null) {
                    shareMap.put("Description", address);
                }
                if (image != null) {
                    shareMap.put("Image", image);
                }
                if (adMap != null) {
                    shareMap.put("adMap", adMap);
                }
                shareMap.put("sectionId", "news");
                shareMap.put("contentId", uniqueid);
                sharePanel = new SharePanel(EComProductDetailActivity.this);
                sharePanel.updateContents(shareMap);
                sharePanel.open();
            }
        });
        // onCreateContentView can run more than once, so the block is cleared before adding, or a
        // reload would stack a second button.
        shareBlock.removeAllViews();
        shareBlock.addView(shareBtn);

        LinearLayout bookmarkBlock = (LinearLayout) findViewById(R.id.add_favorites_button);
        // The add-to-favourites button is hidden when this product id is already saved under
        // "products", or when the screen was opened with a "from_favorite" extra.
        if (mDatabaseHelper.isFavoriteExist(favId, "products") || Utils.hasBundleValue(this.getIntent(), "from_favorite")) {
            bookmarkBlock.setVisibility(View.GONE);
        } else {
            addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
            addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"),
                    R.string.std_link_add_favorites);
            addFavouriteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves all current intent extras, which include every detailMap field copied
                    // earlier, as one JSON record. A false result is reported as "already in
                    // favourites".
                    boolean favoriteSaved = mDatabaseHelper.addFavorites(
                            JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())),
                            "products"
                    );
                    if (favoriteSaved) {
                        addedToFavToast();
                    } else {
                        existedInFavToast();
                    }
                }
            });
            bookmarkBlock.removeAllViews();
            bookmarkBlock.addView(addFavouriteBtn);
        }

        // The location id is kept only when both it and the product id are non-empty.
        // linkOpenListener looks it up.
        if (this.detailMap.containsKey("location_id")) {
            String mLocationId = this.detailMap.get("location_id");
            if (Utils.isNotEmpty(mLocationId) && StringUtils.isNotEmpty(uniqueID)) {
                locationUniqueID = mLocationId;
            }
        }

        // The location link is added only for a non-empty location_id and shows location_name.
        // Taps go through linkOpenListener, which fetches the location before opening its screen.
        LinearLayout locationBlock = (LinearLayout) findViewById(R.id.internal_links_button);
        locationBlock.setVisibility(View.VISIBLE);
        if (Utils.isNotEmpty(this.detailMap.get("location_id"))) {
            ClickableLayout locationLink = new ClickableLayout(getActivity(), "marker");
            locationLink.setTexts(IPConstants.getKeySafely("icon_marker_location"),
                    this.detailMap.get("location_name"));
            locationLink.setBackgroundDrawablesLocation();
            locationLink.setOnClickListener(linkOpenListener);
            locationBlock.removeAllViews();
            locationBlock.addView(locationLink);
        }

        LinearLayout webBlock = (LinearLayout) findViewById(R.id.contacts_button);
        // The button appears only when detailMap has a url. The click rebuilds the URL with
        // Utils.urlBuilder and opens it with ACTION_VIEW. Failures, such as no app able to handle
        // it, are printed and ignored.
        if (Utils.isNotEmpty(mLink)) {
            webBtn = new ClickableLayout(getActivity(), "web");
            webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
            webBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View weView) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl)));
                        Utils.copyBundleValue("isChild", true, i);
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            webBlock.removeAllViews();
            webBlock.addView(webBtn);
        } else
            webBlock.setVisibility(View.GONE);

        LinearLayout bookMarkBlock = (LinearLayout) this.detailView.findViewById(R.id.form_page_button);
        LinearLayout.LayoutParams bookMarkParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bookMarkParams.setMargins(margin, 0, margin, 5);

        // Each pass clears the form block before adding its button, so the block ends up holding
        // the button for the last entry of mForms. The button text is the trimmed "button_name"
        // or, when that is empty, the book_now string.
        for (final ConcurrentHashMap<String, String> formMap : mForms) {
            String bookText = getApplicationContext().getResources().getString(R.string.book_now);
            String preRequestText = formMap.get("button_name");
            String currentText = Utils.isEmpty(preRequestText)
                    ? bookText : preRequestText.trim();

            ClickableLayout bookBtn = new ClickableLayout(getActivity(), "form");
            bookBtn.setTexts(IPConstants.getKeySafely("icon_list_ul"), currentText);
            bookBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening a form goes through switchActivity, which may route to login first.
                    switchActivity(formMap);
                }
            });

            bookMarkBlock.removeAllViews();
            bookMarkBlock.addView(bookBtn);
        }

        // hide sub-title TextView if no data has been loaded
        if (this.detailMap.get("subtitle") == null
                || this.detailMap.get("subtitle").length() == 0) {
            subTitleTV.setVisibility(View.GONE);
        }
        // The category icon is hidden together with its text.
        if (this.detailMap.get("category") == null
                || this.detailMap.get("category").length() == 0) {
            categoryTV.setVisibility(View.GONE);
            ImageView iconIV = (ImageView) findViewById(R.id.detail_icon_2);
            iconIV.setVisibility(View.GONE);
        }


        // The gallery mode is recomputed here, so a settings change applies on every rebuild.
        isPhotoPager();

        // The base picture height is 250, or 125 on screens with density below 1, since the int *=
        // float result is truncated.
        int mPicHeight = 250;
        if (density < 1.0f) {
            mPicHeight *= 0.5f;
        }
        RelativeLayout gallery = (RelativeLayout) findViewById(R.id.gallery);
        // Related images are read from the local database by product id. Their count decides
        // between the gallery branch and the single-image branch.
        Cursor c = this.mDatabaseHelper.getRelatedImages(this.detailMap.get("uniqueid"));
        c.moveToFirst();
        final ImageView bigPicture = (ImageView) findViewById(R.id.picture);
        int resourceIds[] = new int[]{R.id.thumb1, R.id.thumb2, R.id.thumb3, R.id.thumb4,
                R.id.thumb5, R.id.thumb6};
        if (c.getCount() > 0) {
            // In pager mode, every related image becomes a CDN URL of base_cdn, user_id, "/0x"
            // plus height, then the name. For example, height 250 gives ".../0x250/<name>". The
            // raw names travel to the adapter alongside the URLs.
            if (isPhotoPager) {
                ArrayList<String> _images = new ArrayList<String>();
                ArrayList<String> _imagesBUG = new ArrayList<String>();
                while (!c.isAfterLast()) {
                    String imageName = c.getString(c.getColumnIndex("image"));
                    String image_url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/0x" + mPicHeight + "/" + imageName;
                    _imagesBUG.add(imageName);
                    _images.add(image_url);
                    c.moveToNext();
                }
                HackyViewPager pager = (HackyViewPager) findViewById(R.id.photo_pager);
                PhotoViewPagerAdapter pagerAdapter = new PhotoViewPagerAdapter(mContext, _images, _imagesBUG);
                pager.setAdapter(pagerAdapter);

                CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
                indicator.setViewPager(pager);
                // The indicator radius defaults to 4 and is multiplied by density. A value that
                // fails to parse keeps the default. The stroke width below is applied without
                // density scaling.
                float pIndicatorRadius = 4f;
                if (IPConstants.app_settings.containsKey("indicator_circle_radius")) {
                    String pIndicatorRadiusStr = IPConstants.getKeySafely("indicator_circle_radius");
                    if (StringUtils.isNotEmpty(pIndicatorRadiusStr)) {
                        try {
                            pIndicatorRadius = Float.valueOf(pIndicatorRadiusStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                indicator.setRadius(pIndicatorRadius * density);

                float pIndicatorStrokeWidth = 1f;
                if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
                    String pIndicatorStrokeWidthStr = IPConstants.getKeySafely("indicator_stroke_width");
                    if (StringUtils.isNotEmpty(pIndicatorStrokeWidthStr)) {
                        try {
                            pIndicatorStrokeWidth = Float.valueOf(pIndicatorStrokeWidthStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                indicator.setStrokeWidth(pIndicatorStrokeWidth);
                final int pIndicatorBGColor = ColorParser.parseColor(IPConstants.getKeySafely("indicator_bg_color"));
                final int pIndicatorPageColor = ColorParser.parseColor(IPConstants.getKeySafely("indicator_page_color"));
                final int pIndicatorFillColor = ColorParser.parseColor(IPConstants.getKeySafely("indicator_fill_color"));
                final int pIndicatorStrokeColor = ColorParser.parseColor(IPConstants.getKeySafely("indicator_stroke_color"));
                indicator.setBackgroundColor(pIndicatorBGColor);
                indicator.setPageColor(pIndicatorPageColor);
                indicator.setFillColor(pIndicatorFillColor);
                indicator.setStrokeColor(pIndicatorStrokeColor);
            } else {
                // In grid mode only the first six images, one per thumb id, get a thumbnail, but
                // the cursor still walks every row. Each thumbnail is a 300x300 crop with the app
                // icon as placeholder.
                int i = 0;
                while (!c.isAfterLast()) {
                    if (i < resourceIds.length) {
                        final String imageName = c.getString(c.getColumnIndex("image"));
                        ImageView thumb = (ImageView) findViewById(resourceIds[i]);
                        final String image_url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/300x300c/" + imageName;
                        final Drawable cache = ImageUtils.getAppIcon(mContext);
                        Glide.with(getContext()).load(image_url).placeholder(cache).into(thumb);
                        thumb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a thumbnail shows its image in the big picture and
                                // records the image name in the tag. The big picture's own click
                                // reads that tag.
                                bigPicture.setTag(imageName);
                                Glide.with(getContext()).load(image_url).into(bigPicture);
                            }
                        });
                    }
                    i++;
                    c.moveToNext();
                }
            }
        } else {
            // With no related images, the single image uses a width-based URL such as
            // ".../1080x0/<name>". The progress bar shows only while online, and it is hidden as
            // soon as an image URL is known.
            imagepbar_container = (LinearLayout) findViewById(R.id.image_pbar_container);
            LinearLayout details_progressBar = (LinearLayout) findViewById(R.id.id_progressBar);
            mPic = (ImageView) findViewById(R.id.pic);
            if (haveNetConnection()) {
                details_progressBar.setVisibility(View.VISIBLE);
            } else {
                details_progressBar.setVisibility(View.GONE);
                mPic.setVisibility(View.GONE);
            }
            if (details_progressBar.getVisibility() == View.VISIBLE) {
                mPic.setVisibility(View.GONE);
            }
            widthDevice = getDeviceWidth();
            if (this.detailMap.get("image") != null && this.detailMap.get("image").length() > 0) {
                final String image_url = "" + IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id)
                        + "/" + widthDevice + "x0/" + this.detailMap.get("image");

                Logger.onChannel(Channel.DEBUG, "# imageUrl : " + image_url);
                details_progressBar.setVisibility(View.GONE);
                imagepbar_container.setVisibility(View.VISIBLE);
                mPic.setVisibility(View.VISIBLE);
                Glide.with(this).load(image_url).crossFade().into(mPic);
            } else {
                imagepbar_container.setVisibility(View.GONE);
            }
        }
        // The gallery shows only when online and there is at least one related image. The pager
        // container or the grid is chosen by isPhotoPager, and the other is hidden.
        if (this.haveNetConnection() && c.getCount() > 0) {
            if (isPhotoPager) {
                findViewById(R.id.pager_gallery).setVisibility(View.VISIBLE);
                findViewById(R.id.gallery).setVisibility(View.GONE);
            } else {
                findViewById(R.id.pager_gallery).setVisibility(View.GONE);
                findViewById(R.id.gallery).setVisibility(View.VISIBLE);
            }
        } else {
            gallery.setVisibility(View.GONE);
        }

        // The cursor is released only here, after both the gallery branch and the visibility check
        // have used its count.
        Utils.manageCursor(c);

        // Load main image
        if (Utils.isNotEmpty(image)) {
            int pBoxHeight = mPicHeight;
            if (IPConstants.app_settings.containsKey("app_std_detail_image_height")
                    && Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height")) > 0) {
                pBoxHeight = Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height"));
            }
            final String image_url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id)
                    + "/300x" + (2 * pBoxHeight) + "c/" + image;
            final Drawable cache = ImageUtils.getAppIcon(mContext);
            Glide.with(getContext()).load(image_url).placeholder(cache).into(bigPicture);
            bigPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EComProductDetailActivity.this, PhotoGalleryViewPagerActivity.class);
                    intent.putExtra("imageList", mGalleryImages);
                    intent.putExtra("image", (String) bigPicture.getTag());
                    Utils.copyBundleValue("isChild", true, intent);
                    startActivity(intent);
                }
            });
        } else {
            bigPicture.setVisibility(View.GONE);
        }

        // Reverses what loadDetail did: it hides the progress dialog, shows the scroll view and
        // resets it to the top, so a reload does not keep the previous scroll offset.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);
        mScrollView.scrollTo(0, 0);
        mScrollView.setScrollX(0);
        mScrollView.setScrollY(0);

        // Built after the layout is visible. It depends on rating and on the rating maps resolved
        // at the start of this method.
        updateRatingView();

        // Comments are tied to this product id under the "ecommerce_products" section. A click on
        // the view or on a comment opens the same full comments screen, titled with the product
        // title.
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(uniqueID);
        comments_view.setSection_id("ecommerce_products");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();
        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentsIntent = new Intent(mContext, UserCommentsActivity.class);
                commentsIntent.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
                commentsIntent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                commentsIntent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, commentsIntent);
                startActivity(commentsIntent);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentsIntent = new Intent(mContext, UserCommentsActivity.class);
                commentsIntent.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
                commentsIntent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                commentsIntent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, commentsIntent);
                startActivity(commentsIntent);
            }
        });
        comments_view.setComments(comments);
        String curr = "";
        String originalPrice = "";
        String $symbol = "";
        // These are the intent extras, which by now include every detailMap field copied at the
        // top of this method.
        HashMap<String, Object> values = Utils.getBundleValues(this);

        if (values != null) {
            try {
                // A length above 2 skips an empty "{}". Currency codes are matched in map order,
                // and the loop stops at the first recognised code with a non-empty value. For
                // example, {"USD":9.5} shows "9.5 $". With no recognised code, the text is just a
                // space.
                if (values.containsKey("prices") && values.get("prices") != null && values.get("prices").toString().length() > 2) {
                    Object obj = values.get("prices");
                    HashMap<String, Object> prices = (HashMap<String, Object>) JSONParser.getInstance().parse(obj.toString(), HashMap.class);
                    if (prices != null) {
                        for (Map.Entry<String, Object> entry : prices.entrySet()) {
                            if (entry.getKey().equalsIgnoreCase("EUR")) {
                                $symbol = "€";
                            } else if (entry.getKey().equalsIgnoreCase("USD")) {
                                $symbol = "$";
                            } else if (entry.getKey().equalsIgnoreCase("GBP")) {
                                $symbol = "£";
                            } else if (entry.getKey().equalsIgnoreCase("NOK")) {
                                $symbol = "kr";
                            } else if (entry.getKey().equalsIgnoreCase("RON")) {
                                $symbol = "L";
                            } else if (entry.getKey().equalsIgnoreCase("WON")) {
                                $symbol = "₩";
                            } else if (entry.getKey().equalsIgnoreCase("CHF")) {
                                $symbol = "Fr.";
                            } else {
                                $symbol = "";
                            }
                            if ($symbol.length() > 0) {
                                originalPrice = entry.getValue() != null ? entry.getValue().toString() : "0";
                            }

                            if ($symbol.length() > 0 && originalPrice.length() > 0) {
                                break;
                            }
                        }

                        TextView singleprice = (TextView) findViewById(R.id.single_price_text);
                        singleprice.setText(originalPrice + " " + $symbol);
                        int bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_price_container_bg_color_product_detail_advanced"));
                        int border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_border_container_color_product_detail_advanced"));
                        singleprice.setBackgroundColor(bg_color);
                        findViewById(R.id.price_view).setBackgroundColor(border_color);
                        findViewById(R.id.price_view).setVisibility(View.VISIBLE);

                        String sPriceFont = IPConstants.getKeySafely("app_std_product_original_price_font");
                        String sPriceFontSize = IPConstants.getKeySafely("app_std_product_original_price_font_size");
                        String sPriceColor = IPConstants.getKeySafely("app_std_price_color_product_detail_advanced");
                        // An empty font falls back to "Roboto-Regular" and an empty colour to
                        // "000000". An empty or non-numeric size throws on the next lines, and the
                        // catch below skips the remaining styling.
                        sPriceFont = sPriceFont.equalsIgnoreCase("") ? "Roboto-Regular" : sPriceFont;
                        sPriceColor = sPriceColor.equalsIgnoreCase("") ? "000000" : sPriceColor;
                        singleprice.setTypeface(FontManager.getInstance(getContext()).getFont(sPriceFont));
                        singleprice.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(sPriceFontSize));
                        singleprice.setTextColor(ColorParser.parseColor(sPriceColor));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The discount block uses the first element of the "original_price" array for the old
            // value, its currency and its percentage. The current price is the value of the last
            // entry in "prices". The block runs only when the extra is longer than 2 characters,
            // which skips "[]".
            if (values != null && values.containsKey("original_price") && values.get("original_price") != null
                    && values.get("original_price").toString().length() > 2) {
                int mRes2 = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
                // A rounded badge filled with the navbar icon colour forms the percentage
                // background.
                LayerDrawable mDrawable = Utils.getCustomDrawable(this, mRes2, mRes2, mRes2, 1, 9999, 8);
                findViewById(R.id.percentage).setBackgroundDrawable(mDrawable);

                ((TextView) findViewById(R.id.percentage)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Medium"));
                ((TextView) findViewById(R.id.price_now)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView) findViewById(R.id.instead_of)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView) findViewById(R.id.price_old)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));
                ((TextView) findViewById(R.id.price_old)).setPaintFlags(((TextView) findViewById(R.id.price_old)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                Object orig = JSONParser.getInstance().parse(values.get("original_price").toString(), ArrayList.class);
                ArrayList<Object> ori = (ArrayList<Object>) orig;
                LinkedTreeMap<String, Object> original_price = (LinkedTreeMap<String, Object>) ori.get(0);
                originalPrice = original_price.get("value").toString();
                String percentage = "";

                if (original_price.get("currency").toString().equalsIgnoreCase("EUR")) {
                    $symbol = "€";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("USD")) {
                    $symbol = "$";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("GBP")) {
                    $symbol = "£";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("NOK")) {
                    $symbol = "kr";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("RON")) {
                    $symbol = "L";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("WON")) {
                    $symbol = "₩";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("CHF")) {
                    $symbol = "Fr.";
                } else {
                    $symbol = "";
                }

                // The percentage is truncated to an int. For example, 33.7 becomes "33", displayed
                // as "-33%".
                percentage = "" + (int) Float.parseFloat(original_price.get("percentage").toString());
                Object price = JSONParser.getInstance().parse(values.get("prices").toString(), LinkedTreeMap.class);
                LinkedTreeMap<String, Object> ar = (LinkedTreeMap<String, Object>) price;

                for (Map.Entry<String, Object> entry3 : ar.entrySet()) {
                    curr = String.valueOf(entry3.getValue());
                }

                // Prices ending in ".0" are padded to two decimals. For example, "12.0" becomes
                // "12.00".
                if (originalPrice.endsWith(".0")) {
                    originalPrice = originalPrice + "0";
                }
                if (curr.endsWith(".0")) {
                    curr = curr + "0";
                }
                ((TextView) findViewById(R.id.price_old)).setText(originalPrice + " " + $symbol);
                ((TextView) findViewById(R.id.percentage)).setText("-" + percentage + "%");
                ((TextView) findViewById(R.id.price_now)).setText(curr + " " + $symbol);
                // The discount view replaces the plain price only when the old and new price texts
                // differ. Equal texts leave the plain price visible.
                if (!((TextView) findViewById(R.id.price_old)).getText().toString().equalsIgnoreCase(((TextView) findViewById(R.id.price_now)).getText().toString())) {
                    findViewById(R.id.original_price_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.price_view).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These options, the product id and its prices, are what the cart panel is loaded with.
        JSONObject jsonObject_opts = new JSONObject();
        try {
            jsonObject_opts.put("uniqueid", uniqueid);
            jsonObject_opts.put("prices", this.detailMap.get("prices"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The panel is created once and reloaded on every rebuild.
        if (detailCartPanel == null) {
            detailCartPanel = new CartPanel(this);
        }
        // The puts stop at the first failure. A missing or invalid prices or settings string
        // leaves the later keys out, and isValid then returns false.
        JSONObject temp = new JSONObject();
        try {
            temp.put("prices", new JSONObject(this.detailMap.get("prices")));
            temp.put("is_buyable", this.detailMap.get("is_buyable"));
            temp.put("settings", new JSONObject(this.detailMap.get("settings")));
            temp.put("original_price_label", this.detailMap.get("original_price_label"));
            temp.put("original_price", new JSONObject(this.detailMap.get("original_price")));
            temp.put("rating", new JSONObject(this.detailMap.get("rating")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Everything cart-related, including the panel, the animation and the navbar button, is
        // set up only for a buyable product priced in the selected currency with cart integration
        // enabled.
        if (isValid(temp)) {
            detailCartPanel.load(null, null, jsonObject_opts, false, R.id.custom_cart_panel_container_detail);

            if (animator == null) {
                // The bounce sweeps 0..π over 325 ms, and the scale is 1 + 0.275·sin(value). It
                // peaks at 1.275 halfway and returns to 1. The end and cancel handlers force the
                // scale back to 1.
                animator = ValueAnimator.ofFloat(0, (float) Math.PI);
                animator.setStartDelay(0);
                animator.setDuration(325);
                animator.setInterpolator(new FastOutSlowInInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) (Math.sin((float) animation.getAnimatedValue()) * 0.275);
                        icon.setScaleX(1 + value);
                        icon.setScaleY(1 + value);
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        icon.setScaleX(1);
                        icon.setScaleY(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        icon.setScaleX(1);
                        icon.setScaleY(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }

            // The navbar cart button is built only once per activity: a 56 dp square with a
            // ripple, the cart icon glyph and a small count label on top.
            if (container == null) {
                float pixels = 56 * getContext().getResources().getDisplayMetrics().density;
                container = (FrameLayout) findViewById(R.id.cart_navbar_button_container);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) pixels, (int) pixels);
                container.setLayoutParams(params);
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                UXUtils.rippleView(container);
                icon = new AppCompatTextView(getContext());
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lParams.gravity = Gravity.CENTER;
                icon.setLayoutParams(lParams);
                icon.setGravity(Gravity.CENTER);
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
                icon.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
                icon.setTypeface(FontManager.getInstance(getContext()).getFont("webFont"));

                // An optional JSON style overrides the icon's text, colour and typeface. Its
                // "controller_class" picks the screen opened on tap. Invalid JSON keeps the
                // defaults and an empty class name.
                String cartButtonData = IPConstants.getKeySafely("cart_button_style_json");
                JSONObject cartButtonStyle = null;
                try {
                    cartButtonStyle = new JSONObject(cartButtonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (cartButtonStyle != null) {
                    icon.setText(cartButtonStyle.optString("text"));
                    icon.setTextColor(ColorParser.parseColor(cartButtonStyle.optString("color")));
                    icon.setTypeface(FontManager.getInstance(getContext()).getFont(cartButtonStyle.optString("font_name")));
                }
                container.addView(icon);

                counter = new AppCompatTextView(getContext());
                FrameLayout.LayoutParams clParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                clParams.gravity = Gravity.CENTER;
                // The counter sits centred but nudged 3 dp right and 4 dp up, so it overlaps the
                // cart glyph.
                clParams.leftMargin = (int) (getContext().getResources().getDisplayMetrics().density * 3);
                clParams.bottomMargin = (int) (getContext().getResources().getDisplayMetrics().density * 4);
                counter.setLayoutParams(clParams);
                counter.setGravity(Gravity.CENTER);
                counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                counter.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
                counter.setTypeface(FontManager.getInstance(getContext()).getFont("helveticaneue"));
                // Starting at "0" gives the runnable a number to compare against on the first
                // update.
                counter.setText("0");
                container.addView(counter);

                final String controller_class = cartButtonStyle != null ? cartButtonStyle.optString("controller_class") : "";
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass(controller_class));
                        Utils.copyBundleValue("isChild", true, i);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(EComProductDetailActivity.this, i);
                    }
                });

                // Registered once together with the button, and removed in onDestroy.
                if (MIAShopCartService.getService() != null) {
                    MIAShopCartService.getService().addOnCartUpdatedListener(onCartUpdated);
                }

                // The count is fetched right away, since onResume ran before this button existed.
                resumeCartCount();
            }
        }

    }

    /**
     * Makes sure SettingsManager exists, then decides between opening the form and logging in
     * first. Login is needed only when formRequiresLogin is set and no login token exists. Even
     * then, a session map with more than one entry goes straight to the form. Otherwise the login
     * controller gets the request details so it can continue to the form. Empty type and section
     * default to "booking_basic" and "ecommerce_products". Id and isInternalLink are forwarded
     * only when both extras are present.
     */
    private void switchActivity(ConcurrentHashMap<String, String> mForm) {
        try {
            if (SettingsManager.getInstance() == null) {
                SettingsManager.createInstance(mContext);
            }
            if (formRequiresLogin && !SessionProvider.haveLoginToken(EComProductDetailActivity.this)) {
                loginMap = SessionProvider.sessionManager(EComProductDetailActivity.this);
                if (loginMap.size() > 1) {
                    startFormActivity(mForm);
                } else {
                    try {
                        String request_type = mForm.get("request_type");
                        String request_section = mForm.get("request_section");
                        Intent intent = new Intent(EComProductDetailActivity.this,
                                Factory.of(Controller.class).getControllerClass("LoginViewController"));
                        if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
                            intent.putExtra("Id", getIntent().getStringExtra("Id"));
                            intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
                        }
                        intent.putExtra("fromParent", "NO");
                        intent.putExtra("root_activity", "EComProductDetailActivity");
                        intent.putExtra("request_type",
                                Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                        intent.putExtra("request_section",
                                Utils.isEmpty(request_section) ? "ecommerce_products" : request_section.trim());
                        intent.putExtra("request_item_id", uniqueID);
                        Utils.copyBundleValue("isChild", true, intent);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                startFormActivity(mForm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens FormViewActivity only when uniqueID is non-empty, mForms is non-empty and the chosen
     * form map has at least two entries. Otherwise nothing happens. Type and section get the same
     * defaults as in switchActivity.
     */
    private void startFormActivity(ConcurrentHashMap<String, String> mForm) {
        try {
            if (Utils.isNotEmpty(uniqueID)) {
                try {
                    Intent intent = new Intent(EComProductDetailActivity.this, FormViewActivity.class);
                    if (mForms != null && mForms.size() > 0 && mForm.size() >= 2) {
                        String request_type = mForm.get("request_type");
                        String request_section = mForm.get("request_section");
                        intent.putExtra("request_type",
                                Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                        intent.putExtra("request_section",
                                Utils.isEmpty(request_section) ? "ecommerce_products" : request_section.trim());
                        intent.putExtra("request_item_id", uniqueID);
                        Utils.copyBundleValue("isChild", true, intent);
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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

    @Override
    protected void onDestroy() {
        if (productDetailTask != null) {
            productDetailTask.cancel(true);
        }
        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
        }
        super.onDestroy();
        if (MIAShopCartService.getService() != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
        }
    }

    /**
     * Buyable means settings.is_buyable or a top-level is_buyable equals "1". Priced means prices
     * has a key equal to settings.selected_currency. For example, settings
     * {"selected_currency":"EUR","is_buyable":"1"} with prices {"EUR":10} passes. The result is
     * true only when both hold and "app_std_cart_integration_enable" is "YES" in any case.
     */
    private boolean isValid(JSONObject jsonObject) {
        boolean isBuyable = jsonObject != null && jsonObject.optJSONObject("settings") != null
                && jsonObject.optJSONObject("settings").optString("is_buyable") != null
                && jsonObject.optJSONObject("settings").optString("is_buyable").equalsIgnoreCase("1")
                || (jsonObject != null && jsonObject.optString("is_buyable") != null
                && jsonObject.optString("is_buyable").equalsIgnoreCase("1")) ? true : false;

        boolean hasPrice = jsonObject != null
                && jsonObject.optJSONObject("settings") != null
                && jsonObject.optJSONObject("settings").optString("selected_currency") != null
                && jsonObject.optJSONObject("prices") != null
                && jsonObject.optJSONObject("prices").has(
                jsonObject.optJSONObject("settings").optString("selected_currency")) ? true : false;

        if (IPConstants.getKeySafely("app_std_cart_integration_enable").equalsIgnoreCase("YES")) {
            return isBuyable && hasPrice;
        }

        return false;
    }

    /**
     * Builds the rating row from the rating JSON. It builds only when the parsed map is non-empty,
     * the rating container exists and widget styles are present. Otherwise the container is
     * hidden. Both inner views are cleared first, so a reload rebuilds them instead of adding to
     * them.
     */
    private void updateRatingView() {
        Logger.onChannel(Channel.DEBUG, "# rating : " + rating);

        final LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);

        Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);

        LinearLayout parentRatingView = (LinearLayout) findViewById(R.id.rating_comments_view);
        if (rating_map != null && rating_map.size() > 0 && parentRatingView != null && rating_widget_styles != null && rating_widget_styles.size() > 0) {
            LinearLayout rating_inner_view = (LinearLayout) parentRatingView.findViewById(R.id.rating_view);
            if (rating_inner_view != null) {
                rating_inner_view.removeAllViews();
            }

            LinearLayout comments_inner_view = (LinearLayout) parentRatingView.findViewById(R.id.comments_view);
            if (comments_inner_view != null) {
                comments_inner_view.removeAllViews();
            }

            TextView tvDescription = new TextView(this);
            LinearLayout.LayoutParams tdparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tdparams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            tvDescription.setLayoutParams(tdparams);
            tvDescription.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tvDescription.setSingleLine(true);
            tvDescription.setMaxLines(1);
            tvDescription.setTag("ratingDescriptionLabel");

            int ratingCount = 0;
            double ratingAvg = 0;
            DecimalFormat f = new DecimalFormat("0.0");
            if (rating_map.containsKey("count") && rating_map.get("count") != null) {
                // The count goes through float first, so "12.0" becomes 12.
                ratingCount = (int) Float.parseFloat((rating_map.get("count") + ""));
            }
            if (rating_map.containsKey("average") && rating_map.get("average") != null) {
                ratingAvg = Double.parseDouble((rating_map.get("average") + ""));
            }

            // DecimalFormat uses the default locale. Where the decimal separator is a comma, a
            // whole average such as 4 formats as "4,0" and is trimmed to "4". With a point
            // separator, "4.0" stays as is.
            String ratingAvgFormatted = "" + f.format(ratingAvg);
            if (ratingAvgFormatted.endsWith(",0")) {
                ratingAvgFormatted = ratingAvgFormatted.replace(",0", "");
            }

            String strDescription = getResources().getString(R.string.rating) + " " + ratingAvgFormatted + "/" + ratingCount;
            tvDescription.setText(strDescription);

            float density = (getResources().getDisplayMetrics().density);

            // Defaults are five symbols of 20x20 with no spacing and empty glyphs. Each value
            // below overrides one default when present in rating_control_build_params.
            int ratingSymbolsCount = 5;
            int leftMarginBetweenRatingSymbols = 0;
            int ratingSymbolsHeight = 20;
            int ratingSymbolsWidth = 20;
            String ratingSymbolFont = "";
            String ratingSymbolFullGlyph = "";
            String ratingSymbolHalfGlyph = "";
            String ratingSymbolEmptyGlyph = "";

            // The typeface stays null unless a symbol font is configured, and the symbols are then
            // drawn with that null typeface.
            Typeface typeface = null;
            if (rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null) {
                // define typeface
                ratingSymbolFont = rating_control_build_params.get("rating_symbol_font").toString();
                typeface = FontManager.getInstance(this).getFont(ratingSymbolFont);
            }
            if (rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null) {
                ratingSymbolFullGlyph = rating_control_build_params.get("rating_symbol_full_glyph").toString();
            }
            if (rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null) {
                ratingSymbolHalfGlyph = rating_control_build_params.get("rating_symbol_half_glyph").toString();
            }
            if (rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null) {
                ratingSymbolEmptyGlyph = rating_control_build_params.get("rating_symbol_empty_glyph").toString();
            }
            if (rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null) {
                ratingSymbolsCount = (int) Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing") != null) {
                leftMarginBetweenRatingSymbols = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width") != null) {
                ratingSymbolsWidth = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height") != null) {
                ratingSymbolsHeight = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString());
            }

            LinearLayout llSymbols = new LinearLayout(this);
            LinearLayout.LayoutParams lsparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lsparams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            llSymbols.setLayoutParams(lsparams);
            llSymbols.setOrientation(LinearLayout.HORIZONTAL);
            llSymbols.setTag("ratingControl");

            TextView[] tvRatingSymbol = new TextView[ratingSymbolsCount];
            for (int i = 0; i < tvRatingSymbol.length; i++) {
                tvRatingSymbol[i] = new TextView(this);
                // Width, height and spacing are multiplied by density here. At density 2 the
                // default symbol, like a configured width of 20, is 40 px square.
                LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams((int) (ratingSymbolsWidth * density), (int) (ratingSymbolsHeight * density));
                tvparams.gravity = Gravity.CENTER;
                tvparams.rightMargin = (int) (leftMarginBetweenRatingSymbols * density);
                tvRatingSymbol[i].setLayoutParams(tvparams);
                tvRatingSymbol[i].setGravity(Gravity.CENTER);
                tvRatingSymbol[i].setSingleLine(true);
                tvRatingSymbol[i].setMaxLines(1);
                tvRatingSymbol[i].setTypeface(typeface);
                llSymbols.addView(tvRatingSymbol[i]);
            }
            // Any value above zero puts the description above the symbols. Otherwise the symbols
            // come first.
            if (rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0f) {
                rating_inner_view.addView(tvDescription);
                rating_inner_view.addView(llSymbols);
            } else {
                rating_inner_view.addView(llSymbols);
                rating_inner_view.addView(tvDescription);
            }
            // The full count is the integer part of the average, and the half count is 0 or 1.
            // Example: 3.7 gives 3 full, then (int) 7.4 − 6 = 1 half, then one empty out of 5. An
            // average of 3.4 gives 3 full, 0 half and 2 empty.
            int currentRatingSymbols = (int) (ratingAvg / 1.0);
            int currentRatingHalfSymbols = (int) (ratingAvg / 0.5) - (currentRatingSymbols * 2);
            for (int i = 0; i < ratingSymbolsCount; i++) {
                if (i < currentRatingSymbols) {
                    tvRatingSymbol[i].setText(ratingSymbolFullGlyph);
                } else if (i < currentRatingSymbols + currentRatingHalfSymbols) {
                    tvRatingSymbol[i].setText(ratingSymbolHalfGlyph);
                } else {
                    tvRatingSymbol[i].setText(ratingSymbolEmptyGlyph);
                }
            }

            // Styles are keyed by the tags set on the views. "#" styles the whole container. Keys
            // that are absent leave that view unstyled.
            if (rating_widget_styles.containsKey("#")) {
                MIAStyler.bindStyle(this, parentRatingView, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("#"))));
            }
            if (rating_widget_styles.containsKey("ratingDescriptionLabel")) {
                MIAStyler.bindStyle(this, tvDescription, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingDescriptionLabel"))));
            }
            if (rating_widget_styles.containsKey("ratingControl")) {
                LinkedTreeMap<String, Object> ratingControlStyle = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");
                for (int i = 0; i < ratingSymbolsCount; i++) {
                    MIAStyler.bindStyle(this, tvRatingSymbol[i], JSONUtils.HashMapToJSONObject(
                            Utils.parseLinkedTreeMapToHashMap(ratingControlStyle)));
                }
            }
            // The "leave rating" box takes its background colour and corner radius from the style
            // and gets 4 dp padding. Missing "background-color" or "border-radius" keys throw
            // here.
            if (rating_widget_styles.containsKey("leaveRatingContainer")) {
                LinkedTreeMap<String, Object> leaveRatingContainerStyle = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");
                int mColor = ColorParser.parseColor(leaveRatingContainerStyle.get("background-color").toString());
                LayerDrawable mLayerDrawable = Utils.getCustomDrawable(this, mColor, mColor, mColor, 0, Float.parseFloat(leaveRatingContainerStyle.get("border-radius").toString()), 0);
                comments_inner_view.setBackgroundDrawable(mLayerDrawable);

                int padding = (int) (4f * density);
                comments_inner_view.setPadding(padding, padding, padding, padding);
            }

            // The review count label reads "<count> <rating_count text>" and sits above the call
            // to action inside the comments box.
            TextView tvReviewsCountLabel = new TextView(this);
            LinearLayout.LayoutParams rcparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rcparams.gravity = Gravity.CENTER;
            tvReviewsCountLabel.setLayoutParams(rcparams);
            tvReviewsCountLabel.setGravity(Gravity.CENTER);
            tvReviewsCountLabel.setSingleLine(true);
            tvReviewsCountLabel.setMaxLines(1);
            tvReviewsCountLabel.setTag("reviewsCountLabel");

            String strReviewLabel = getResources().getString(R.string.rating_count);
            tvReviewsCountLabel.setText(ratingCount + " " + strReviewLabel);

            TextView tvLeaveYourRatingLabel = new TextView(this);
            LinearLayout.LayoutParams lcparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lcparams.gravity = Gravity.CENTER;
            tvLeaveYourRatingLabel.setLayoutParams(lcparams);
            tvLeaveYourRatingLabel.setGravity(Gravity.CENTER);
            tvLeaveYourRatingLabel.setSingleLine(true);
            tvLeaveYourRatingLabel.setMaxLines(1);
            tvLeaveYourRatingLabel.setTag("leaveRatingCTALabel");

            String strLeaveYourRatingLabel = getResources().getString(R.string.leave_your_own);
            tvLeaveYourRatingLabel.setText(strLeaveYourRatingLabel);
            comments_inner_view.addView(tvReviewsCountLabel);
            comments_inner_view.addView(tvLeaveYourRatingLabel);

            if (rating_widget_styles.containsKey("reviewsCountLabel")) {
                MIAStyler.bindStyle(this, tvReviewsCountLabel, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel"))));
            }
            if (rating_widget_styles.containsKey("leaveRatingCTALabel")) {
                MIAStyler.bindStyle(this, tvLeaveYourRatingLabel, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingCTALabel"))));
            }

            // A user_has_rated value above zero counts as rated. The value is frozen for the click
            // handler below, so it does not change until the next rebuild.
            boolean usedHasRated = false;
            if (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null) {
                usedHasRated = Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0f;
            }
            final boolean usedHasRated_final = usedHasRated;


            // A logged-in user who has not rated yet is sent to the rating form instance with the
            // content id, section and type plus a form URL. A user who already rated gets an
            // alert. Someone without a session token goes to login. Any exception, such as a
            // missing section or content_id during URL building, shows an error alert.
            rating_inner_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
                    Logger.onChannel(Channel.DEBUG, "# user has rated ? "+usedHasRated_final);
                    try {
                        String token = SessionProvider.getSessionToken(EComProductDetailActivity.this);
                        if (!usedHasRated_final && token != null && token.length() > 0) {
                            Intent rating_form_intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
                            if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
                                rating_form_intent.putExtra("content_id", rating_map.get("content_id").toString());
                            }
                            if (rating_map.containsKey("section") && rating_map.get("section") != null) {
                                rating_form_intent.putExtra("section_id", rating_map.get("section").toString());
                            }
                            if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
                                rating_form_intent.putExtra("content_type", rating_map.get("content_type").toString());
                            }

                            rating_form_intent.putExtra("isChild", true);
                            rating_form_intent.putExtra("url", "https://ratings.example/html/ratings/form.php?userid=" +
                                    getResources().getString(R.string.user_id) +
                                    "&section=" + rating_map.get("section").toString() +
                                    "&contentid=" + rating_map.get("content_id").toString() +
                                    "&token=" + SessionProvider.getSessionToken(mContext) +
                                    "&ccode=" + LocaleUtils.getInstance().getLocale(EComProductDetailActivity.this).getLanguage() +
                                    "&hide_review=" + IPConstants.getKeySafely("hide_review"));
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), rating_form_intent);
                        } else if (usedHasRated_final) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EComProductDetailActivity.this);
                            alertBuilder.setTitle(getResources().getString(R.string.rating_already_left));
                            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertBuilder.show();
                        } else {
                            Intent login_intent = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                            login_intent.putExtra("isChild", true);
                            startActivity(login_intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EComProductDetailActivity.this);
                        alertBuilder.setTitle(getResources().getString(R.string.std_error_title));
                        alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.show();
                    }
                }
            });

            // Opens the rating listings instance for this content. The extras here are named
            // "section" and "contenttype", unlike the form's "section_id" and "content_type".
            // Failures show the same error alert.
            comments_inner_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
                    try {
                        Intent rating_list_intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
                        if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
                            rating_list_intent.putExtra("content_id", rating_map.get("content_id").toString());
                        }
                        if (rating_map.containsKey("section") && rating_map.get("section") != null) {
                            rating_list_intent.putExtra("section", rating_map.get("section").toString());
                        }
                        if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
                            rating_list_intent.putExtra("contenttype", rating_map.get("content_type").toString());
                        }
                        rating_list_intent.putExtra("userid", getResources().getString(R.string.user_id));
                        rating_list_intent.putExtra("isChild", true);
                        rating_list_intent.putExtra("url", "http://ratings.example/html/ratings/list.php?userid=" +
                                getResources().getString(R.string.user_id) +
                                "&section=" + rating_map.get("section").toString() +
                                "&userid=" + getResources().getString(R.string.user_id) +
                                "&contentid=" + rating_map.get("content_id").toString() +
                                "&ccode=" + LocaleUtils.getInstance().getLocale(EComProductDetailActivity.this).getLanguage() +
                                "&hide_review=" + IPConstants.getKeySafely("hide_review"));
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), rating_list_intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EComProductDetailActivity.this);
                        alertBuilder.setTitle(getResources().getString(R.string.std_error_title));
                        alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.show();
                    }
                }
            });
        } else if (parentRatingView != null) {
            parentRatingView.setVisibility(View.GONE);
        }
        // A "fromFavorites" extra equal to "YES" hides the rating row even when it was built.
        boolean isFromFav = Utils.hasBundleValue(getIntent(), "fromFavorites");
        if (isFromFav) {
            String fromFav = Utils.getBundleValue(getIntent(), "fromFavorites") != null ? Utils.getBundleValue(getIntent(), "fromFavorites").toString() : "";
            if (fromFav.equalsIgnoreCase("YES")) {
                parentRatingView.setVisibility(View.GONE);
            }
        }
    }

    // ================================= // inner classes // =================================
    private class ProductDetailTask extends AsyncTask {
        /**
         * Fixed at construction. Both the request URL and the offline database lookup use it.
         */
        private String productUniqueId = "";

        /**
         * Keeps the product id for the request. The base task gets the host activity and false.
         */
        ProductDetailTask(String uniqueId, boolean showProgressBar) {
            super(EComProductDetailActivity.this.getActivity(), false);
            this.productUniqueId = uniqueId;
        }

        @Override
        protected Void doInBackground(String... url) {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + url[0]);
            try {
                if (EComProductDetailActivity.this.haveNetConnection()) {
                    String response = queryRESTurl(EComProductDetailActivity.this.getActivity(), url[0], offlineBody, loadingDialog);
                    final MultiProductObject mJSONStruct = parseJSONWithMultiProducts(response);
                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();
                    if (mJSONStruct != null && mJSONStruct.getDataArray().size() > 0) {

                        try {
                            // A failure here leaves the maps partly filled, and the screen is
                            // still built from whatever was copied.
                            detailMap.putAll((Map) mJSONStruct.getDataArray().get(0));
                            productMap.putAll((Map) mJSONStruct.getProductsArray().get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String commentsJson = detailMap.get("comments");
                        getComments(commentsJson);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCreateContentView();
                            }
                        });

                        // The database write runs after the UI build has been posted, so the
                        // screen can appear before the cache is updated.
                        mDatabaseHelper.createOrUpdate(mJSONStruct.getDataArray(), mGalleryImages, "app_products", "yes");
                    }

                } else {
                    Cursor c = null;
                    if (Utils.isNotEmpty(this.productUniqueId)) {
                        // The offline path leaves productMap empty, and only detailMap feeds the
                        // screen.
                        c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, this.productUniqueId);
                        if (c.getCount() > 0) {
                            // moving cursor
                            c.moveToFirst();
                            final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData = converter(c);
                            detailMap = new ConcurrentHashMap<String, String>();
                            productMap = new ConcurrentHashMap<String, String>();

                            if (mJSONData != null && mJSONData.size() > 0) {
                                detailMap = mJSONData.get(0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        }
                    }
                    Utils.manageCursor(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData) {
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        public String setupRequest() {
            String url = getBaseUrl("getproductsext")
                    + "&uniqid=" + productUniqueId + "&app_version=2&currency=" + getDefCurrency();
            return url;
        }
    }

    /**
     * Re-fetches the current product only to refresh its rating. It needs productDetailTask to
     * exist and a network connection, and it leaves the rest of the screen untouched.
     */
    class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

        private MultiProductObject data;

        @Override
        protected Void doInBackground(Void... params) {
            // The result is cleared first, so a run without network or without a previous fetch
            // leaves onPostExecute with nothing to apply.
            data = null;

            if (EComProductDetailActivity.this.haveNetConnection()) {
                if (productDetailTask != null) {
                    String url = productDetailTask.setupRequest();
                    String response = query(url);
                    data = EComProductDetailActivity.this.parseJSONWithMultiProducts(response);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (data != null) {
                try {
                    ConcurrentHashMap<String, String> dataMap = (ConcurrentHashMap<String, String>) data.getDataArray().get(0);
                    rating = dataMap.get("rating");
                    updateRatingView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A plain GET with a 5-second connection timeout. Any network or read error is swallowed,
         * and an empty string is returned, which the parser receives as is.
         */
        private String query(String url) {
            String rez = "";

            DefaultHttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    5000);

            HttpResponse response;
            HttpGet post = new HttpGet(url);

            try {
                response = client.execute(post);
                if (response != null) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        try {
                            rez = EntityUtils.toString(entity, "UTF-8");
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }

            return rez;
        }
    }

    /**
     * Argument maps parsed from the intent extras in onCreateContentView. After that method runs,
     * none of them is null.
     */
    LinkedTreeMap<String, Object> legacy_args = null;
    LinkedTreeMap<String, Object> controller_args = null;
    LinkedTreeMap<String, Object> detail_context = null;

    /**
     * rating_widget_styles and rating_control_build_params come from the arguments or from the
     * ObjectStore cache. updateRatingView reads both.
     */
    LinkedTreeMap<String, Object> rating_widget_styles = null;
    LinkedTreeMap<String, Object> rating_control_build_params = null;
    /**
     * Instance ids for the rating form and the rating list screens. They stay empty when none are
     * configured.
     */
    String rating_container_id = "", rating_listings_container_id = "";

    View mapView = null;

    /**
     * Cart listener that can be called from any thread. It hops to the main thread, stores the
     * count in current and posts the runnable, which updates the counter and bounces the icon.
     */
    private OnCartUpdated onCartUpdated = new OnCartUpdated() {
        @Override
        public void onCartItemsCountChanged(final int count) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    current = count;
                    handler.post(runnable);
                }
            });
        }
    };

    /**
     * Records connectivity in haveNet for LocationDetailRestAsyncTask, which reads it instead of
     * checking again. While online, it starts at most one lookup at a time, replacing any earlier
     * task, and only when a location id is known. While offline, it shows a toast and starts
     * nothing.
     */
    private View.OnClickListener linkOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (haveNetConnection()) {
                haveNet = true;
                if (!btnIsClicked) {
                    btnIsClicked = true;
                    if (mLocationDetailTask != null) {
                        mLocationDetailTask.cancel(true);
                        mLocationDetailTask = null;
                    }

                    if (Utils.isNotEmpty(locationUniqueID)) {
                        mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
                        String url = mLocationDetailTask.setupRequest();
                        mLocationDetailTask.run(url);
                    }
                }
            } else {
                haveNet = false;
                showOfflineToast3();
            }
        }
    };

    /**
     * Looks up the product's location, then opens the location detail screen for it. Online, it
     * fetches and caches the location. Offline, it opens the screen only if the location is
     * already in the local database.
     */
    private class LocationDetailRestAsyncTask extends AsyncTask {
        private String locationUniqueId = "";

        /**
         * Keeps the location id used by the request URL, the database lookup and the opened
         * screen.
         */
        LocationDetailRestAsyncTask(String uniqueId, boolean showProgressBar) {
            super(EComProductDetailActivity.this.getActivity(), false);
            this.locationUniqueId = uniqueId;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData) {
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            btnIsClicked = false;
        }

        @Override
        protected Void doInBackground(String... url) {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + url[0]);
            if (EComProductDetailActivity.this.haveNet) {
                String response = queryRESTurl(EComProductDetailActivity.this.getActivity(), url[0], offlineBody, loadingDialog);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData = parseDetailJSON(response);
                if (photo != null && photo.length > 0) {
                    ArrayList<String> gallery = new ArrayList<String>();
                    for (int i = 0; i < photo.length; i++) {
                        gallery.add(photo[i].getImage());
                    }
                }
                if (mJSONData != null && mJSONData.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                                intent.putExtra("uniqueid", locationUniqueId);
                                Utils.copyBundleValue("isChild", true, intent);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mDatabaseHelper.createOrUpdate(mJSONData, mGalleryImages, "app_locations", "yes");
                }
            } else {
                if (Utils.isNotEmpty(locationUniqueId)) {
                    Cursor c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent intent = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                                        intent.putExtra("uniqueid", locationUniqueId);
                                        Utils.copyBundleValue("isChild", true, intent);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        Utils.manageCursor(c);
                    }
                }
            }
            return null;
        }

        @Override
        public String setupRequest() {
            String url = getBaseUrl("getlocations")
                    + "&uniqid=" + locationUniqueId;
            return url;
        }
    }
}
