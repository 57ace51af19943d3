/*
 * Shows a bottom panel for picking a product's size, colour and quantity and adding it to the shop
 * cart. newInstance stores the component, rules and bundle, and onViewCreated passes them to load.
 * load fetches the product JSON in a background task, stores it in data and posts onFragmentLoaded
 * to the UI thread, which binds the header, size, colour and stock rows and sets the panel height.
 * When supportsAnimations is set, the panel opens and closes by animating parentLayout's
 * translationY together with touchLockingLayout's alpha, and translationYQty is both the panel
 * height and the closed offset. addToCart first creates a cart session through MIAShopCartService
 * when none is stored in the ObjectStore, and onResume applies a size or colour choice saved there
 * by the choice list screen.
 */
package com.zentetix.miacore.mcommerce;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.controller.MIACartChoiceListActivity;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisFrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * newInstance holds all state in fields rather than in the arguments Bundle, so these fields must
 * be set before onViewCreated reads them.
 */
@SuppressLint("NewApi")
public class CartFragment extends Fragment {


    private View root;
    /**
     * animatorIn and animatorOut slide parentLayout, while colorIn and colorOut fade
     * touchLockingLayout. They stay null unless supportsAnimations is set, and every start, stop
     * and state helper checks for null first.
     */
    private ObjectAnimator animatorIn, animatorOut, colorIn, colorOut;
    /**
     * Panel height in pixels, also used as the translationY of the closed position. At density 2
     * it starts at 211*2 + 2*100 = 622, and onFragmentLoaded takes off 200 when there is no header
     * and 98 for each hidden size or colour row.
     */
    private float translationYQty;
    /**
     * Product reference for load. Only a JSONObject is used, for its uniqueid, settings and
     * prices. It is set to null after a successful response.
     */
    private Object bundle;
    private LinearLayout parentLayout, clickableLayout, panelLayout;
    private LinearLayout header,size_container,color_container,stock_container,add_to_cart_button;
    private TextView size_label_key,size_label_val,size_disclosure,color_label_key,color_label_val,color_disclosure,stock_label_key,
    stock_label_minus,stock_label_val,stock_label_plus,add_to_cart_icon,add_to_cart_text;
    private CantTouchThisFrameLayout touchLockingLayout;
    /**
     * When false, the dim and outside-click layers are hidden, isOpened always returns true,
     * isClosed always returns false, and opening or closing has no visible effect.
     */
    private boolean supportsAnimations;
    /**
     * data is the parsed product response and stays null until a load succeeds. component supplies
     * the header bindings under args.bindings, and rules are handed to MIADataProvider.
     */
    private JSONObject data,component,rules;
    /**
     * Read from data in onFragmentLoaded: sizes holds strings, colors holds the colour choices and
     * stocks holds entries with a size and a qty.
     */
    private JSONArray sizes,colors,stocks;
    /**
     * Holds cart_session_id across adds and receives cart_saved_choice_change from the choice list
     * screen.
     */
    private ObjectStore objectStore;

    /**
     * Stores component, rules, bundle and the animation flag in fields through the setters; the
     * attached args Bundle stays empty.
     */
    public static CartFragment newInstance(JSONObject component, JSONObject rules, Object bundle, boolean supportsAnimations) {

        Bundle args = new Bundle();
        CartFragment fragment = new CartFragment();
        fragment.setSupportsAnimations(supportsAnimations);
        fragment.setComponent(component);
        fragment.setRules(rules);
        fragment.setBundle(bundle);

        fragment.setArguments(args);
        return fragment;

    }


    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.cart_fragment, null);
        // 211dp for the option rows plus 100dp for the header, converted to pixels.
        // onFragmentLoaded recomputes the same value once it knows which rows to hide.
        translationYQty = 211 * getResources().getDisplayMetrics().density + getResources().getDisplayMetrics().density*100;

        touchLockingLayout = (CantTouchThisFrameLayout) root.findViewById(R.id.touch_locking_layout);
        clickableLayout = (LinearLayout) root.findViewById(R.id.clickable_layout);
        parentLayout = (LinearLayout) root.findViewById(R.id.parent_layout);
        panelLayout = (LinearLayout) root.findViewById(R.id.panel_layout);

        //bindings
        header = (LinearLayout) root.findViewById(R.id.optionsCartHeaderId);

        size_container = (LinearLayout) root.findViewById(R.id.size_container);
        color_container = (LinearLayout) root.findViewById(R.id.color_container);
        stock_container = (LinearLayout) root.findViewById(R.id.stock_container);

        size_label_key = (TextView) root.findViewById(R.id.size_label_key);
        size_label_val = (TextView) root.findViewById(R.id.size_label_val);
        size_disclosure = (TextView) root.findViewById(R.id.size_disclosure);

        color_label_key = (TextView) root.findViewById(R.id.color_label_key);
        color_label_val = (TextView) root.findViewById(R.id.color_label_val);
        color_disclosure = (TextView) root.findViewById(R.id.color_disclosure);

        stock_label_key = (TextView) root.findViewById(R.id.stock_label_key);
        stock_label_minus = (TextView) root.findViewById(R.id.stock_label_minus);
        stock_label_val = (TextView) root.findViewById(R.id.stock_label_val);
        stock_label_plus = (TextView) root.findViewById(R.id.stock_label_plus);

        add_to_cart_button = (LinearLayout) root.findViewById(R.id.add_to_cart_button);

        add_to_cart_icon = (TextView) root.findViewById(R.id.add_to_cart_icon);
        add_to_cart_text = (TextView) root.findViewById(R.id.add_to_cart_text);

        // The panel gets a fixed height equal to translationYQty, so the closed translation
        // offsets it by exactly its own height.
        panelLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) translationYQty));

        // A tap outside the panel closes it only when it is fully open; while an animation runs,
        // isOpened is false and the tap is ignored.
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpened())
                    close();
            }
        });

        // An empty listener still makes parentLayout clickable, so taps on the panel are consumed
        // there and do not fall through to views behind it.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        //set fonts
        size_disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        // Like the size disclosure above, these labels draw icon glyphs from the FontAwesome font
        // rather than plain text.
        color_disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        stock_label_minus.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        stock_label_plus.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        add_to_cart_icon.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));

        //set colors
        color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.RED, Color.RED, Color.RED, 1.0f, (int) (16 * getResources().getDisplayMetrics().density), 0));
        // The colour swatch above starts red and is redrawn from the product's color_code in
        // onFragmentLoaded. The stepper buttons use white with a light grey third colour, and the
        // cart button uses the app accent colour.
        stock_label_minus.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.WHITE, Color.WHITE, 0xFFEFEFEF, 1.0f, (int) (16 * getResources().getDisplayMetrics().density), 0));
        stock_label_plus.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.WHITE, Color.WHITE, 0xFFEFEFEF, 1.0f, (int) (16 * getResources().getDisplayMetrics().density), 0));
        add_to_cart_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), getResources().getColor(R.color.zentetix_color_accent), getResources().getColor(R.color.zentetix_color_accent), getResources().getColor(R.color.zentetix_color_accent), 1.0f, (int) (2 * getResources().getDisplayMetrics().density), 0));

        // Created here, so onResume and addToCart rely on onCreateView having run first.
        objectStore = new ObjectStore(getContext());

        // With animations, the panel starts in the closed pose: offset down and with the dim layer
        // transparent. Without them, both overlay layers are removed and the panel shows in place.
        if (supportsAnimations) {
            onClosed();
        } else

        {
            root.findViewById(R.id.touch_locking_layout).setVisibility(View.GONE);
            root.findViewById(R.id.clickable_layout).setVisibility(View.GONE);
        }

        return root;
    }


    /**
     * The animators built here use the initial translationYQty. onFragmentLoaded rebuilds them
     * once the final panel height is known.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (supportsAnimations) {
            buildTranslateAnimations();
            buildColorAnimations();
        }

        // bundle is non-null only until a load succeeds, so a recreated view does not fetch the
        // product again.
        if (bundle != null) {
            load(component,rules, bundle);
        }
    }

    /**
     * Both slides run for 400 ms after a 100 ms delay. listenerIn shows the layers at start and
     * snaps to open at the end; listenerOut hides them and snaps to closed at the end.
     */
    private void buildTranslateAnimations() {
        // The start and end values are captured here, so any later change to translationYQty needs
        // the animators to be rebuilt.
        animatorIn = ObjectAnimator.ofFloat(parentLayout, "translationY", new float[]{translationYQty, 0f});
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        animatorIn.setDuration(400);
        animatorIn.setStartDelay(100);
        animatorIn.addListener(listenerIn);

        animatorOut = ObjectAnimator.ofFloat(parentLayout, "translationY", new float[]{0f, translationYQty});
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());
        animatorOut.setDuration(400);
        animatorOut.setStartDelay(100);
        animatorOut.addListener(listenerOut);
    }

    /**
     * These fades run in step with the slides. They have no listeners, so the slide listeners
     * alone handle visibility.
     */
    private void buildColorAnimations() {
        colorIn = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", new float[]{0f, 1f});
        colorIn.setInterpolator(new FastOutSlowInInterpolator());
        colorIn.setDuration(400);
        colorIn.setStartDelay(100);

        colorOut = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", new float[]{1f, 0f});
        colorOut.setInterpolator(new FastOutSlowInInterpolator());
        colorOut.setDuration(400);
        colorOut.setStartDelay(100);
    }

    /**
     * Looks up the system navigation_bar_height dimension by name. getIdentifier returns 0 when
     * the resource doesn't exist, and the method then returns 0 pixels.
     */
    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Runs on the UI thread after load has set data, and does nothing while data is null. It binds
     * the header, shows or hides each option row, shrinks the panel for each hidden part, resets
     * the quantity limits for the first size, rebuilds the animators for the new height and opens
     * the panel.
     */
    public void onFragmentLoaded()
    {
        if(data!=null)
        {
            // MIADataProvider binds rows from a list under data, so the single product is wrapped
            // as {"data":[product]} and bound at position 0 into header.
            JSONObject mainObject = new JSONObject();
            JSONArray dataArray = new JSONArray();

            try{
                dataArray.put(data);
                mainObject.put("data",dataArray);
            }catch(JSONException e){
                e.printStackTrace();
            }

            // Header bindings come from component.args.bindings when both exist, and null
            // otherwise.
            MIADataProvider miaDataProvider = new MIADataProvider(getActivity(), mainObject, component!=null&&component.optJSONObject("args")!=null?component.optJSONObject("args").optJSONArray("bindings"):null, component, rules, false);
            miaDataProvider.bindViewHolder(header,0);

            //Bind sizes

            // data comes from JSONUtils.HashMapToJSONObject, which turns nested lists into JSONArrays
            sizes = data.optJSONArray("sizes");
            // Each stock entry is an object with a size and a qty, matched in updateMinMaxQty.
            colors = data.optJSONArray("colors");
            stocks = data.optJSONArray("stock");


            // The height is recomputed from scratch on every load, so repeated loads do not
            // subtract the hidden rows twice.
            translationYQty = 211 * getResources().getDisplayMetrics().density + getResources().getDisplayMetrics().density*100;
            // Without a component there is nothing to bind into the header, so it is hidden and
            // its 100dp is removed from the height.
            if(component==null)
            {
                header.setVisibility(View.GONE);
                translationYQty = translationYQty - (getResources().getDisplayMetrics().density*(100));
            }
            else{
                header.setVisibility(View.VISIBLE);
            }

            // The size row appears only for a non-empty sizes array, with the first size
            // preselected in upper case.
            if(sizes!=null&&sizes.length()!=0){
                root.findViewById(R.id.separator1).setVisibility(View.VISIBLE);
                size_container.setVisibility(View.VISIBLE);
                size_label_val.setText((sizes!=null && sizes.optString(0)!=null ? sizes.optString(0).toUpperCase() : ""));
                // Opens the choice list with every size passed as a JSON string. The picked value
                // comes back through the ObjectStore and is applied in onResume.
                size_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(getActivity(), MIACartChoiceListActivity.class);
                        Utils.copyBundleValue("isChild",true,mIntent);
                        Utils.copyBundleValue("values",sizes.toString(),mIntent);
                        Utils.copyBundleValue("type","sizes",mIntent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(),mIntent);
                    }
                });

            }else{
                // Each hidden option row takes 49dp off the panel height.
                translationYQty = translationYQty - (getResources().getDisplayMetrics().density*(49));
                size_container.setVisibility(View.GONE);
                root.findViewById(R.id.separator1).setVisibility(View.GONE);
            }

            // The colour row depends on an app-wide key equal to YES in any case. Otherwise the
            // row is hidden and another 49dp comes off the height.
            if(IPConstants.getKeySafely("app_std_add_selected_color_cart_option").equalsIgnoreCase("YES")) {
                color_container.setVisibility(View.VISIBLE);

                if(colors!=null&&colors.length()>0) {
                    color_disclosure.setVisibility(View.VISIBLE);
                    // The colour list opens only when animations are off, and the listener is only
                    // set when the product has colours; the disclosure arrow shows in that case
                    // alone.
                    color_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!supportsAnimations) {
                                Intent mIntent = new Intent(getActivity(), MIACartChoiceListActivity.class);
                                Utils.copyBundleValue("isChild", true, mIntent);
                                Utils.copyBundleValue("values", colors.toString(), mIntent);
                                Utils.copyBundleValue("type", "colors", mIntent);
                                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), mIntent);
                            }
                        }
                    });
                } else {
                    color_disclosure.setVisibility(View.GONE);
                }
                root.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
            }else{
                translationYQty = translationYQty - (getResources().getDisplayMetrics().density*(49));
                color_container.setVisibility(View.GONE);
                root.findViewById(R.id.separator2).setVisibility(View.GONE);
            }
            // The separator ends up matching the colour container's final visibility, whichever
            // branch ran above.
            root.findViewById(R.id.separator2).setVisibility(color_container.getVisibility());

            // A missing or empty color_code falls back to eeeeee before parsing, so the swatch
            // always gets a colour.
            String color = data.optString("color_code");
            if(color==null||color.length()==0)
                color = "eeeeee";

            int c = ColorParser.parseColor(color);

            color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), c, c, 0xFFEFEFEF, 1.0f, (int) (16 * getResources().getDisplayMetrics().density), 0));

            add_to_cart_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCart();
                }
            });

            // Starts the quantity stepper for the first size, or for "" when there are no sizes.
            updateMinMaxQty((sizes!=null ? (sizes.optString(0)!=null ? sizes.optString(0) : "") : ""));

            // Applies the final height. For example, at density 2 with a header, no sizes and the
            // colour option off: 622 - 98 - 98 = 426 px.
            panelLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) translationYQty));

            // Cancels any running slide or fade before replacing the animators, which still hold
            // the old height.
            stopInAnimations();
            stopOutAnimations();

            if (supportsAnimations) {
                buildTranslateAnimations();
                buildColorAnimations();
            }

            // isReady returns true, so each successful load opens the panel; without animations
            // this changes nothing visible.
            if(isReady())
                forceOpen();
        }

    }

    /**
     * Finds the stock entry whose size matches, ignoring case; if several match, the last one
     * wins. A missing or empty stock array gives an unlimited maximum. When nothing matches, the
     * stepper row is left untouched, including the listeners from the previous size.
     */
    public void updateMinMaxQty(String size)
    {
        JSONObject selectedStock = null;
        if(stocks!=null&&stocks.length()>0){
            for(int i=0;i<stocks.length();i++)
            {
                if(stocks.optJSONObject(i)!=null&&stocks.optJSONObject(i).optString("size")!=null&&stocks.optJSONObject(i).optString("size").equalsIgnoreCase(size)){
                    selectedStock = stocks.optJSONObject(i);
                }
            }
        }else{
            selectedStock = new JSONObject();
            try{
                // 2147483647 is Integer.MAX_VALUE, so the plus button never reaches a limit.
                selectedStock.put("qty","2147483647");
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        if(selectedStock!=null) {
            // qty is parsed as a float and then truncated, so "5.0" and "5.7" both give 5. An
            // empty or non-numeric qty makes parseFloat throw NumberFormatException.
            final int max = (int) Float.parseFloat(selectedStock.optString("qty"));

            root.findViewById(R.id.separator3).setVisibility(View.VISIBLE);
            stock_container.setVisibility(View.VISIBLE);
            // Every size change resets the quantity to 1 and shows the size passed in.
            stock_label_val.setText("1");
            size_label_val.setText(size);

            // The minus button never goes below 1: from 1 it stays at 1.
            stock_label_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int qty = Integer.parseInt(stock_label_val.getText().toString());
                    qty = qty - 1;
                    qty = Math.max(1, qty);
                    stock_label_val.setText(qty + "");
                }
            });

            // The plus button is capped at the max captured for this size: with max 3, a quantity
            // of 3 stays at 3.
            stock_label_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int qty = Integer.parseInt(stock_label_val.getText().toString());
                    qty = qty + 1;
                    qty = Math.min(max, qty);
                    stock_label_val.setText(qty + "");
                }
            });
        }

    }

    /**
     * Clears data, then runs a background task that builds the product request from the bundle and
     * downloads it. When the response has no error, data is set and onFragmentLoaded is posted to
     * the UI thread. On any error, the listener's onError is called and does nothing, so data
     * stays null and the panel stays unbound.
     */
    public void load(final JSONObject component,final JSONObject rules,final Object bundle)
    {
        this.component = component;
        this.rules = rules;
        this.data = null;


        // A bundle that isn't a JSONObject counts as absent, which leaves uniqueid and currency
        // empty.
        final JSONObject jbundle = (bundle!=null&&(bundle instanceof JSONObject) ? (JSONObject) bundle : null);

        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {

                // The currency defaults to settings.selected_currency, but the first key of prices
                // replaces it whenever prices has any key.
                String currency = (jbundle!=null&&jbundle.optJSONObject("settings")!=null ? jbundle.optJSONObject("settings").optString("selected_currency") : "");
                currency = (jbundle!=null&&jbundle.optJSONObject("prices")!=null&&jbundle.optJSONObject("prices").keys().hasNext() ? (String) jbundle.optJSONObject("prices").keys().next() : currency);

                // The request sends the app's user id, the device language, the product uniqueid,
                // the currency and the session token as query parameters.
                String productUrl = "https://api.shopbackend.example/v2/getproductsext.php?userid="+getResources().getString(R.string.user_id)+"&ccode="+LocaleUtils.getInstance().getLocale(getContext()).getLanguage()+"&uniqid="+(jbundle!=null?jbundle.optString("uniqueid"):"")+"&app_version=2&currency="+currency+"&token="+ SessionProvider.getSessionToken(getContext());
                HttpBackgroundThread requestTask = new HttpBackgroundThread(getContext(), productUrl, new HttpBackgroundThread.OnDownloadListener() {
                    @Override
                    public void onJSONDownloadListener(ResponseObject mResp, Class<?> cls, String req_method, String tag) {
                        if (mResp.getInputStream() != null) {

                            JSONObject resp = null;
                            boolean error = false;

                            String map = "";
                            try {
                                try{
                                    // Reads the whole stream into memory in 8 KB chunks, then
                                    // decodes it as UTF-8.
                                    byte[] buffer = new byte[8192]; // Adjust if you want
                                    int bytesRead;
                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    while ((bytesRead = mResp.getInputStream().read(buffer)) != -1) {
                                        output.write(buffer, 0, bytesRead);
                                        output.flush();
                                    }

                                    map = output.toString("UTF-8");

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // The JSON is parsed into a HashMap and turned back into a
                                // JSONObject. Any exception here sets resp to null, which counts
                                // as an error.
                                resp = JSONUtils.HashMapToJSONObject((HashMap<String, Object>) JSONParser.getInstance().parse(map, HashMap.class));
                            }catch(Exception e){
                                resp = null;
                                e.printStackTrace();
                            }

                            // The response counts as an error when it is missing, has an error
                            // key, or has a code whose text isn't 200. For example, code 404 or
                            // "500" fails, 200 or "200" passes, and a response with no code
                            // passes.
                            if (resp==null||resp.has("error")||(resp.has("code")&&resp.opt("code")!=null&&!resp.opt("code").toString().equalsIgnoreCase("200")))
                                error = true;

                            if(error)
                            {
                                onError(mResp,cls, req_method);
                                return;
                            }

                            Logger.onChannel(Channel.DEBUG, "# response : " + resp);

                            // data is written on this background thread and read by
                            // onFragmentLoaded after runOnUiThread hands off to the UI thread.
                            data = resp;

                            try {
                                // getActivity can return null once the fragment is detached. The
                                // Throwable catch absorbs that case, and the UI update is skipped.
                                if(!getActivity().isFinishing()) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            onFragmentLoaded();

                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Clearing bundle after a success stops onViewCreated from loading
                            // again when the view is recreated.
                            CartFragment.this.bundle = null;

                        } else {
                            onError(mResp,cls, req_method);
                        }
                    }

                    @Override
                    public void onError(ResponseObject mResp, Class<?> cls, String tag) {}

                    @Override
                    public void onImageDownloadComplete(ResponseObject mResp, int left, int total, Class<?> cls, String uri, String fileName) {

                    }

                });
                // Set up as a GET without a progress dialog, then run inside the worker task.
                requestTask.setTag("GET");
                requestTask.setShowDialog(false);
                requestTask.setReq_mode("GET");
                requestTask.setResp_type(11);
                requestTask.run();
            }
        }).build().run();
    }

    /**
     * Closing without animations has no effect, because forceClose only animates.
     */
    public void close() {
        forceClose();
    }

    /**
     * The running close is cancelled before the open starts. The open animator begins from its
     * captured start values, so a close reversed partway jumps back to the fully closed pose.
     */
    private void forceOpen() {
        if (!isReady())
            return;

        if (supportsAnimations) {
            stopOutAnimations();
            startInAnimations();
        }
    }


    private void forceClose() {
        if (!isReady())
            return;


        if (supportsAnimations) {
            stopInAnimations();
            startOutAnimations();
        }
    }

    /**
     * Snaps to the exact open pose after animatorIn ends, and cancels anything still running.
     */
    public void onOpened() {
        stopInAnimations();
        stopOutAnimations();

        parentLayout.setTranslationY(0);
        touchLockingLayout.setAlpha(1);

    }

    /**
     * Snaps to the closed pose: the panel is offset by its own height and the dim layer is
     * transparent.
     */
    public void onClosed() {

        stopInAnimations();
        stopOutAnimations();

        parentLayout.setTranslationY(translationYQty);
        touchLockingLayout.setAlpha(0);

    }

    /**
     * cancel on an Animator calls onAnimationCancel and then onAnimationEnd. Cancelling animatorIn
     * therefore still runs onOpened, and cancelling animatorOut still hides the layers and calls
     * onClosed.
     */
    private void stopInAnimations() {
        if (animatorIn != null && animatorIn.isStarted())
            animatorIn.cancel();
        if (colorIn != null && colorIn.isStarted())
            colorIn.cancel();
    }

    private void stopOutAnimations() {
        if (animatorOut != null && animatorOut.isStarted()) {
            animatorOut.cancel();
        }
        if (colorOut != null && colorOut.isStarted()) {
            colorOut.cancel();
        }
    }

    /**
     * Animators that are already running are not restarted, so a second open request while one is
     * in progress does not jump back to the start.
     */
    private void startInAnimations() {
        if (animatorIn != null && !animatorIn.isRunning())
            animatorIn.start();
        if (colorIn != null && !colorIn.isRunning())
            colorIn.start();
    }

    private void startOutAnimations() {
        if (animatorOut != null && !animatorOut.isRunning())
            animatorOut.start();
        if (colorOut != null && !colorOut.isRunning())
            colorOut.start();
    }

    /**
     * isRunning is false during the 100 ms start delay, so an animator that is waiting to begin
     * doesn't count as animating here.
     */
    public boolean isAnimating() {
        return (animatorIn != null && animatorIn.isRunning())
                || (animatorOut != null && animatorOut.isRunning())
                || (colorIn != null && colorIn.isRunning())
                || (colorOut != null && colorOut.isRunning());
    }

    /**
     * The panel counts as open when nothing is running and it has no offset. Without animations it
     * never moves, so it always counts as open.
     */
    public boolean isOpened() {
        if (supportsAnimations)
            return !isAnimating() && parentLayout.getTranslationY() == 0;
        else
            return true;
    }

    /**
     * The panel counts as closed when nothing is running and it has any downward offset.
     */
    public boolean isClosed() {
        if (supportsAnimations)
            return !isAnimating() && parentLayout.getTranslationY() > 0;
        else
            return false;
    }

    /**
     * Makes all three layers visible as the slide begins, because listenerOut sets them to GONE at
     * the end of each close.
     */
    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            clickableLayout.setVisibility(View.VISIBLE);
            touchLockingLayout.setVisibility(View.VISIBLE);
            parentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onOpened();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * At the end of a close, all three layers are removed from layout and onClosed resets the
     * offset and alpha for the next open.
     */
    private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            clickableLayout.setVisibility(View.GONE);
            touchLockingLayout.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);

            onClosed();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    };


    /**
     * Gate checked by onFragmentLoaded, forceOpen and forceClose; it currently returns true.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Used by newInstance. It takes effect only if called before onViewCreated, which is the only
     * place that reads it.
     */
    public void setBundle(Object bundle) {
        this.bundle = bundle;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }

    /**
     * Turns a list of Gson maps into a JSONArray of JSON objects. A null list gives null and an
     * empty list gives an empty array. Null entries are skipped, so the result can be shorter than
     * the list.
     */
    private JSONArray convertMapArray(ArrayList<LinkedTreeMap<String,Object>> dataArr)
    {

        if(dataArr == null)
            return null;

        if(dataArr.size()==0)
            return new JSONArray();

        JSONArray jsonArr = new JSONArray();

        for(LinkedTreeMap<String,Object> sub_object : dataArr)
        {
            if(sub_object!=null)
                jsonArr.put(JSONUtils.HashMapToJSONObject(HashMapUtils.linkedTreeMapToHashMap(sub_object)));
        }
        return jsonArr;
    }

    /**
     * Same null and empty rules as convertMapArray. Null strings are skipped, and the other
     * strings are copied in order.
     */
    private JSONArray convertStrArray(ArrayList<String> dataArr)
    {

        if(dataArr == null)
            return null;

        if(dataArr.size()==0)
            return new JSONArray();

        JSONArray jsonArr = new JSONArray();

        for(String sub_object : dataArr)
        {
            if(sub_object!=null)
                jsonArr.put(sub_object);
        }
        return jsonArr;
    }

    /**
     * Reads the quantity from the stepper label, where an empty label counts as 1. The request
     * body holds the user id, the stored session id if there is one, and the POST method. Without
     * a stored cart_session_id, a cart is created first and the item is added in its callback;
     * otherwise the item is added straight away.
     */
    private void addToCart()
    {
        String userid = getResources().getString(R.string.user_id);
        final int qty =  Integer.parseInt((stock_label_val.getText().toString().length()>0 ? stock_label_val.getText().toString() : "1") );


        JSONObject jObject = new JSONObject();
        try {
            jObject.put("userid",userid);
            if(objectStore.contains("cart_session_id"))
                jObject.put("session_id", objectStore.get("cart_session_id", String.class));
            jObject.put("method", "POST");
        }catch(JSONException e){
            e.printStackTrace();
        }
        //check if already exist a shop cart id

        if(!objectStore.contains("cart_session_id"))
        {
            //create shop cart
            createCartImpl(jObject, new ShopCartBlock() {
                // Runs only when cart creation returned a result, and the add goes ahead whatever
                // error and status say.
                @Override
                public void onCallback(MIAShopCart result, Object error, boolean status) {
                    addToCartImpl(data,qty,addShopDataBlock);
                }
            });
        }
        else{

            addToCartImpl(data,qty,addShopDataBlock);

        }


    }

    /**
     * Posts to the UI thread because cart callbacks may arrive on other threads. The dialog has a
     * single button that dismisses it.
     */
    public void showError(final String errMessage){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // set title
                alertDialogBuilder.setTitle("Errore");

                // set dialog message
                alertDialogBuilder
                        .setMessage(errMessage)
                        .setPositiveButton("Chiudi",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Creates the testChannel channel on first use, then asks for a new cart with jObject. The
     * session id is stored only when the result carries one, and block runs only for a non-null
     * result, so a failed create ends without an add.
     */
    private void createCartImpl(JSONObject jObject, final ShopCartBlock block) {

        if(MIAShopCartService.getService().getChannelWithId("testChannel")==null)
            MIAShopCartService.getService().createNewChannelWithId("testChannel");

        MIAShopCartService.getService().createNewCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), jObject, new ShopCartBlock() {
            @Override
            public void onCallback(MIAShopCart result, Object error, boolean status) {

                if (result != null) {
                    if (result.getCartId()!=null&&result.getCartId().getSessionID()!=null)
                        objectStore.store("cart_session_id", result.getCartId().getSessionID());

                    if(block!=null)
                        block.onCallback(result,error,status);
                }


            }
        });
    }

    /**
     * Sends the displayed size text as the size custom option, and no size option when it is
     * blank. mItem, the product from data, is added to the testChannel channel with the given
     * quantity.
     */
    private void addToCartImpl (JSONObject mItem,int quantity,final ShopDataBlock block)
    {

        JSONObject customOptions = new JSONObject();
        String selectedSize = size_label_val.getText().toString();

        if(selectedSize.length()>0){
            try {
                customOptions.put("size",selectedSize);
            }catch(Throwable e) {
                e.printStackTrace();
            }
        }

        MIAShopCartService.getService().addItem(mItem, MIAShopCartService.getService().getChannelWithId("testChannel"), customOptions, quantity, block);
    }

    /**
     * After each add, shows the server's error message or closes the panel, then refreshes the
     * cart in a background task and passes the new count to the cart listeners. If the channel no
     * longer exists, the stored session is dropped and addToCart runs again, which creates a new
     * cart and repeats the add.
     */
    private ShopDataBlock addShopDataBlock = new ShopDataBlock() {
        @Override
        public void onCallback(final Object requestData, boolean requestStatus, MIAShopItem item, MIAShopCart shopCart) {

            //hide fragment

            final Activity activity = getActivity();
            if (activity == null)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject error = null;
                    if(requestData!=null)
                        error = (JSONObject) requestData;

                    // The error value is a Gson LinkedTreeMap, and its message is localized before
                    // display.
                    if (error != null && error.opt("error") != null) {
                        @SuppressWarnings("unchecked")
                        LinkedTreeMap<String, String> errorData = (LinkedTreeMap<String, String>) error.opt("error");

                        showError(StringUtils.localizeRaw(getContext(), errorData.get("message").toString()));
                    }
                    else{
                        close();
                    }
                    new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                        @Override
                        public void doWork() {

                            if(MIAShopCartService.getService().getChannelWithId("testChannel")!=null)
                                MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                                    @Override
                                    public void onCallback(MIAShopCart result, Object error, boolean status) {
                                        if(status&&result!=null){
                                            MIAShopCartService.getService().callOnCartUpdatedListeners(result.getCount());
                                        }
                                    }
                                });
                            else{

                                //remove from objectStore session id

                                objectStore.remove("cart_session_id");

                                //create new cart session id and re-add to cart
                                addToCart();
                            }

                        }
                    }).build().run();

                }
            });

        }
    };

    /**
     * Read by onCreateView and onViewCreated, so it must be set before the view is created, as
     * newInstance does.
     */
    public void setSupportsAnimations(boolean supportsAnimations) {
        this.supportsAnimations = supportsAnimations;
    }

    /**
     * Applies a choice saved by the choice list screen. The entry is read once and then removed,
     * so it applies a single time. A size choice is shown in upper case and resets the stepper for
     * that size; a colour choice recolours the swatch, but only when animations are off. Parse
     * failures are caught and printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(objectStore.contains("cart_saved_choice_change"))
        {
            try{
                JSONObject data = new JSONObject(objectStore.get("cart_saved_choice_change",String.class));
                objectStore.remove("cart_saved_choice_change");

                if(data.optString("type").equalsIgnoreCase("size")&&sizes!=null){

                    size_label_val.setText((data.optString("value")!=null ? data.optString("value").toUpperCase() : ""));
                    size_label_val.invalidate();
                    size_label_val.requestLayout();

                    updateMinMaxQty((data.optString("value")!=null ? data.optString("value").toUpperCase() : ""));
                }
                else if(data.optString("type").equalsIgnoreCase("colors")&&!supportsAnimations&&colors!=null){

                    int color = ColorParser.parseColor(data.optString("value"));
                    color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), color, color, 0xFFEFEFEF, 1.0f, (int) (16 * getResources().getDisplayMetrics().density), 0));
                    color_label_val.invalidate();
                    color_label_val.requestLayout();

                }
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
    }
}
