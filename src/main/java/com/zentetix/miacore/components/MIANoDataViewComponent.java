/*
 * Builds an empty-state screen for a data source and shows or hides the parent view group it was
 * created in. The screen has an optional background image, an icon glyph and a localized message,
 * all set from the component's "args" JSON. onCreateView reads the data source uid from the args,
 * registers this component with the dispatcher under that uid, and builds the view tree.
 * onViewCreated then hides the parent before reporting the component ready. Trigger events from
 * onMessageReceived, and calls through the declared receptors, choose between showing and
 * dismissing. Tapping the content asks the data source for data again and fires the onReload
 * signal.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisLinearLayout;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@Receptors ({
	// Each pair joins an external receptor name to a method name of this class. The show and
	// dismiss methods take one argument and ignore it.
	@Receptor({"r_show", "uiNoDataViewShow"}),
	@Receptor({"r_dismiss", "uiNoDataViewDismiss"}),
	@Receptor({"r_show_from_array_data", "showFromArrayData"})
})
@Signals ({
	@Signal({"s_reload", "onReload"})
})
public class MIANoDataViewComponent extends MIABaseComponent {
    // Root view built and returned by onCreateView; onComponentsReady later sets its top padding.
    private LinearLayout container;
    // Parent view group handed to onCreateView. The show and dismiss methods change this view's
    // visibility, not the root's.
    private ViewGroup vcontainer = null;
    // Uid of the data source this view stands in for. It is null when "args" is missing, and empty
    // when "args" has no such key, since optString returns "" for a missing key.
    private String data_source_uid = null;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.vcontainer = container;
        Drawable img = null;
        String bgimage;
        float icon_font_size;
        String icon_font_name;

        try {
            // A missing "args" object makes optJSONObject return null, so the chained call throws
            // and the catch leaves the uid null.
            data_source_uid = getComponent().optJSONObject("args").optString("data_source_uid");
        } catch (Exception e) {
            data_source_uid = null;
        }

        try {
            // Registration comes before the layout is built, and a failure here is only logged, so
            // the view is still created.
            getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), data_source_uid, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* ====================================== Building layout ====================================== */
        /* ================ Building layout: root ================ */
        this.container = new LinearLayout(getActivity());
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
        this.container.setOrientation(LinearLayout.VERTICAL);

        /* ================ Building layout: CantTouchThis linear layout ================ */
        CantTouchThisLinearLayout globalLayout = new CantTouchThisLinearLayout(getActivity());
        globalLayout.setOrientation(LinearLayout.VERTICAL);
        globalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
        globalLayout.setBackgroundColor(Color.TRANSPARENT);
        this.container.addView(globalLayout);

        // Touches on the wrapping layout only produce a debug log line here.
        globalLayout.setOnTouchThisListener(new CantTouchThisListener() {
            @Override
            public void onTouchThis() {
                Logger.onChannel(Channel.DEBUG, "# touched this layout! you can't touch!");
            }
        });

        /* ================ Building layout: RelativeLayout (background) ================= */
        RelativeLayout bgLayout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams bgLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bgLayout.setLayoutParams(bgLayoutParams);
        bgLayout.setGravity(Gravity.CENTER);
        bgLayout.setBackgroundColor(Color.WHITE);

        /* add background view */
        globalLayout.addView(bgLayout, bgLayoutParams);

        /* ================ Building layout: ImageView (background) ================= */
        ImageView bgImageView = new ImageView(getActivity());
        RelativeLayout.LayoutParams bgImageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bgImageView.setId(R.id.mia_no_data_director_bg_image);
        bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        /* get bgimage from component argument */
        bgimage = "";
        if (getComponent().has("args"))
            bgimage = getComponent().optJSONObject("args").optString("bg_image");
        bgImageView.setTag(bgimage);
        try {

            // The image is looked up first through the bitmap loader, keyed from the "bg_image"
            // arg. If that gives nothing, the same string is tried as a drawable resource name in
            // this app's package.
            img = BitmapLoader.getImage(IPConstants.getKeySafely(bgimage), getActivity());
            if (img == null) {
                try {
                    // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws, so
                    // an unmatched name ends in this catch with img still null.
                    img = getContext().getResources().getDrawable(getContext().getApplicationContext().getResources().getIdentifier(bgimage, "drawable", getContext().getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With no image found the view stays visible but empty, so only its background colour
            // (set later from style) shows. It is hidden only when the outer block throws.
            if (img != null)
                bgImageView.setImageDrawable(img);

        } catch (Exception e) {
            e.printStackTrace();
            bgImageView.setVisibility(View.GONE);
        }

        // add bgimage
        bgLayout.addView(bgImageView, bgImageViewParams);

        /* ================ Building layout: LinearLayout (content) ================= */
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setClickable(true);
        contentLayout.setFocusable(true);

        /* add content layout */
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the glyph and message block inside the full-screen background.
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        bgLayout.addView(contentLayout, contentParams);

        /* ================ Building layout: text view for icon ================ */
        TextView glyph = new TextView(getActivity());
        // Falls back to an empty object so the optString calls below return "" instead of throwing
        // when "args" is absent.
        JSONObject args = (getComponent().optJSONObject("args") != null) ? getComponent().optJSONObject("args") : new JSONObject();
        String local_icon_font_size = args.optString("icon_font_size");
        // An empty, missing or unparsable size falls back to 200 sp.
        try {
            icon_font_size = (local_icon_font_size == null || local_icon_font_size.equalsIgnoreCase("")) ? Float.valueOf("200") : Float.valueOf(args.optString("icon_font_size"));
        } catch (NumberFormatException e) {
            icon_font_size = Float.valueOf("200");
        }

        String local_icon_font_name = args.optString("font_glyph_name");
        // An empty "font_glyph_name" selects the default icon font name.
        icon_font_name = (local_icon_font_name == null || local_icon_font_name.equalsIgnoreCase("")) ? "FontAwesome" : args.optString("font_glyph_name");

        glyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, icon_font_size);
        glyph.setTextColor(Color.LTGRAY);
        glyph.setId(R.id.mia_no_data_director_no_data_glyph);
        glyph.setTypeface(FontManager.getInstance(getContext()).getFont(icon_font_name));
        glyph.setTag("no_data_glyph");
        glyph.setText(args.optString("no_data_glyph"));
        glyph.setGravity(Gravity.CENTER);
        // Density is multiplied before the cut to an int. At density 2.75 this gives 66 px.
        glyph.setPadding((int) (24 * getResources().getDisplayMetrics().density), (int) (24 * getResources().getDisplayMetrics().density), (int) (24 * getResources().getDisplayMetrics().density), (int) (24 * getResources().getDisplayMetrics().density));

        LinearLayout.LayoutParams gotoTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(glyph, gotoTextParams);
        // With no "no_data_glyph" text the glyph takes no space, so the message is centred alone.
        if (glyph.getText().toString().length() == 0){
            glyph.setVisibility(View.GONE);
        }

        /* ================ Building layout: text view for message ================ */
        TextView noDataText = new TextView(getActivity());
        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        noDataText.setTextColor(Color.LTGRAY);
        noDataText.setGravity(Gravity.CENTER);
        noDataText.setId(R.id.mia_no_data_director_no_data_message);
        noDataText.setTag("no_data_message");
        noDataText.setPadding((int) (24 * getResources().getDisplayMetrics().density), 0, (int) (24 * getResources().getDisplayMetrics().density), 0);
        try {
            // localizeRaw receives the raw "no_data_message" string. If "args" is absent the call
            // throws, and the message stays empty.
            noDataText.setText(StringUtils.localizeRaw(getContext(), getComponent().optJSONObject("args").optString("no_data_message")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(noDataText, textLayoutParams);

        /* ================ Building layout: click listener ================ */
        contentLayout.setClickable(true);
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);
        // A tap on the centred content block, not the whole screen, triggers the reload request.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject lock = new JSONObject();
                try {
                    lock.put("unlock", "unlock");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshController();
            }
        });

        // basic style
        JSONObject style = args.optJSONObject("style");
        try {
            noDataText.setTextColor(ColorParser.parseColor(style.optString("message_color")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            glyph.setTextColor(ColorParser.parseColor(style.optString("glyph_color")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A non-numeric or empty "message_lines" throws and is skipped. A value of 0 leaves
            // the line count unlimited.
            int lines = Integer.valueOf(style.optString("message_lines"));
            if (lines != 0)
                noDataText.setMaxLines(lines);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            bgImageView.setBackgroundColor(ColorParser.parseColor(style.optString("image_bg_color")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // For example, "message_font_size": "16" replaces the default 20 sp with 16 sp.
            noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(style.optString("message_font_size")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The root starts hidden.
        container.setVisibility(View.GONE);

        /* =============== return ================  */
        return (this.container != null) ?  this.container : new View(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parent is hidden before componentIsReady, so nothing shows until a show event
        // arrives.
        vcontainer.setVisibility(View.GONE);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        int top_margin = 0;
        try {
            // The top padding is whatever getTopMargin returns. If it throws, the padding stays 0.
            top_margin = getTopMargin();
        } catch (Exception e) {}
        container.setPadding(0,top_margin,0,0);
    }

    @Override
    public Object onMessageReceived (String senderUid, String param, Object message) {

        MessageModel mm = new MessageModel();
        // A message that is not a MessageModel is replaced by a fresh, empty model.
        if (message instanceof MessageModel) {
            mm = (MessageModel) message;
        }

        String trigger_event = mm.getTrigger_event();

        // An error code and "nodata" both show the view, and "data" dismisses it. Other trigger
        // events change nothing, and null is returned in every case.
        if ( trigger_event.equalsIgnoreCase("errorCodeReceived") ) {
                uiNoDataViewShow(null);
        } else if( trigger_event.equalsIgnoreCase("nodata") ) {
            uiNoDataViewShow(null);
        } else if( trigger_event.equalsIgnoreCase("data") ) {
            uiNoDataViewDismiss(null);
        } else if( trigger_event.equalsIgnoreCase("dataChanged") ) {
            boolean nodata = false;
            // For "dataChanged", the view shows in two cases: the payload has a "data" key whose
            // value is not a JSON array, or that array is empty. For example, {"data": []} shows
            // the view, while {"data": [1]}, a payload without "data", or a payload that is not a
            // JSONObject dismisses it.
            if (mm.getMessage() instanceof  JSONObject) {
                JSONObject messageContent = (JSONObject)mm.getMessage();
                if (messageContent != null && messageContent.has("data") && messageContent.optJSONArray("data") == null) {
                    nodata = true;
                }
                if (messageContent != null && messageContent.has("data") && messageContent.optJSONArray("data") != null && messageContent.optJSONArray("data").length() == 0) {
                    nodata = true;
                }
            }

            if (nodata == true) {
                uiNoDataViewShow(null);
            } else {
                uiNoDataViewDismiss(null);
            }
        }

        return null;
    }

    private int getTopMargin() {

        // The 56 dp conversion result is not kept, and 0 is returned.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getActivity().getResources().getDisplayMetrics());

        return 0;
    }

    // Builds one "dataRequested" message with extra_info "false" and sends it to the data source
    // uid. It is sent first through this component's dispatcher, then through the parent
    // container's dispatcher. Each send has its own catch, so one failure does not stop the other,
    // and onReload fires in every case.
    private void refreshController () {
        MessageModel mm = new MessageModel();
        mm.setTrigger_event("dataRequested");
        mm.setExtra_info(Boolean.toString(false));

        try {
            getDispatcher().dispatchMessage(data_source_uid, mm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(data_source_uid, mm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fireSignal("onReload", null);
    }
    /* ============================ ui ============================ */
    private void uiNoDataViewShow( final Object unused){
        try {
            if (getActivity() == null)
                return;

            if (getActivity().isFinishing())
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vcontainer.setVisibility(View.VISIBLE);
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    // Mirrors the show method with the same guards, setting the parent to GONE instead.
    private void uiNoDataViewDismiss( final Object unused){
        try {
            if (getActivity() == null)
                return;

            if (getActivity().isFinishing())
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vcontainer.setVisibility(View.GONE);
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    // Null or any value other than a JSONArray is ignored. An empty array shows the view and a
    // non-empty one dismisses it.
    private void showFromArrayData (Object something) {
        if (something == null)
            return;

        if (something instanceof JSONArray) {
            if (((JSONArray)something).length() == 0) {
                uiNoDataViewShow(null);
            } else {
                uiNoDataViewDismiss(null);
            }
        }
    }
    /* ====================== end of ui ========================= */
}
