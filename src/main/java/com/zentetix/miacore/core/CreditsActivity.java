package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public final class CreditsActivity extends ZenteTixActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById lookup below depends on the views placed by this call, so it has to
        // run first.
        setContentView(R.layout.credits_view_layout, R.id.credit_view);

        int borderRadiusInt, stdMargins, boxBorderWidth, mTitleTextColor, mBorderColor, creditLinkColor;
        int mBgColor, mBgTransparency, bgLinkColor, mBgLinkTransparency;

        // A radius setting that isn't a parseable integer falls back to 0, which gives square
        // corners. The stack trace is printed and the layout carries on.
        try {
            borderRadiusInt = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
        } catch (Exception e) {
            borderRadiusInt = 0;
            e.printStackTrace();
        }

        // Full-width mode ("yes" in any case) makes the box square, edge to edge and borderless.
        // Any other value keeps the parsed radius with a 2 px border and 10 px side margins.
        if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
            borderRadiusInt = 0;
            stdMargins = 0;
            boxBorderWidth = 0;
        } else {
            boxBorderWidth = 2;
            stdMargins = 10;
        }

        // The same pattern repeats for each color setting: "clear" (any case) maps to
        // Color.TRANSPARENT, and anything else goes through ColorParser.
        if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
            mTitleTextColor = Color.TRANSPARENT;
        } else {
            mTitleTextColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
        }

        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            mBorderColor = Color.TRANSPARENT;
        } else {
            // Any value other than "clear" yields the fixed int 255 here, not a parsed color.
            mBorderColor = 255;
        }

        if (IPConstants.getKeySafely("app_std_credit_link_color").equalsIgnoreCase("clear")) {
            creditLinkColor = Color.TRANSPARENT;
        } else {
            creditLinkColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_credit_link_color"));
        }

        if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
            mBgColor = Color.TRANSPARENT;
        } else {
            mBgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
        }

        // Turns an alpha fraction into a 0–255 value, for example "0.5" gives Math.round(127.5) =
        // 128 and "1" gives 255. Only the radius parse is guarded, so a non-numeric alpha throws
        // NumberFormatException out of onCreate.
        mBgTransparency = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"))*255);

        if (IPConstants.getKeySafely("app_std_box_bg_link_color").equalsIgnoreCase("clear")) {
            bgLinkColor = Color.TRANSPARENT;
        } else {
            bgLinkColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_link_color"));
        }

        mBgLinkTransparency = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_link_alpha"))*255);

        // Each loaded image is cast to BitmapDrawable, so the loader has to return that type or
        // null, or the cast throws ClassCastException.
        BitmapDrawable pic, icon, pic_partner;
        pic = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_credits_image_app"), getActivity() );
        icon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_credits_icon"), getActivity());
        pic_partner = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_credits_image_partnership"), getActivity());

        LinearLayout detailCt = (LinearLayout) findViewById(R.id.detail_container);
        detailCt.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
        // The outer container takes the box background color and alpha. The contact and partner
        // boxes below take the link background color and alpha, with the same radius, border and
        // creditLinkColor.
        detailCt.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadiusInt, mBgColor, creditLinkColor, mBgTransparency, mBorderColor, boxBorderWidth,null) );

        TextView creditsLabel = (TextView) findViewById(R.id.credits_label);
        creditsLabel.setTextColor(creditLinkColor);

        LinearLayout detailLl = (LinearLayout) findViewById(R.id.contact_container);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The 5 px bottom margin keeps the contact box apart from the partner box that follows it.
        layoutParams.setMargins(stdMargins, 0, stdMargins, 5);
        detailLl.setLayoutParams(layoutParams);
        ((ImageView)detailLl.findViewById(R.id.credits_icon)).setImageDrawable(icon);
        detailLl.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadiusInt, bgLinkColor, creditLinkColor, mBgLinkTransparency, mBorderColor, boxBorderWidth,null) );

        // A row is added only when its key exists and its value is non-empty. Rows are appended as
        // website, email, phone, then Facebook, and that is their order on screen.
        if (IPConstants.app_settings.containsKey("app_std_credit_url") &&
                !IPConstants.getKeySafely("app_std_credit_url").equals("")){
            ClickableLayout rowLink = new ClickableLayout(getActivity(), "web");
            rowLink.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
            rowLink.setVisibilityOfBottomBar(View.VISIBLE);
            rowLink.setPadding(0, 0, 0, stdMargins);
            rowLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read again from app_settings when the row is clicked, not
                    // captured when the row is built.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(IPConstants.app_settings.get("app_std_credit_url")));
                    // The "isChild" extra is put on the intent through Utils before launching, as
                    // the email row also does.
                    Utils.copyBundleValue("isChild", true, intent);
                    startActivity(intent);
                }
            });
            detailLl.addView(rowLink);
        }

        if (IPConstants.app_settings.containsKey("app_std_credits_email") &&
                !IPConstants.getKeySafely("app_std_credits_email").equals("")) {
            ClickableLayout rowLink = new ClickableLayout(getActivity(), "email");
            rowLink.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
            rowLink.setVisibilityOfBottomBar(View.VISIBLE);

            rowLink.setPadding(0, 0, 0, stdMargins);

            final String mEmailAddress = IPConstants.getKeySafely("app_std_credits_email");
            final String mEmailSubject = getApplication().getResources().getString(R.string.std_email_info_text) +
                IPConstants.getKeySafely("app_std_app_copyright");

            rowLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmailAddress });
                    i.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject);
                    Utils.copyBundleValue("isChild", true, i);
                    // The chooser lets the user pick a mail app, and it is titled with the same
                    // string as the row label.
                    startActivity(Intent.createChooser(i, getApplication().getResources().getString(R.string.std_link_sendmail)));
                }
            });
            detailLl.addView(rowLink);
        }

        if (IPConstants.app_settings.containsKey("app_std_credits_phone") &&
                !IPConstants.getKeySafely("app_std_credits_phone").equals("")) {

            final String creditPhone = IPConstants.getKeySafely("app_std_credits_phone");

            ClickableLayout rowLink = new ClickableLayout(getActivity(), "call");
            // The phone row uses the number itself as its label rather than a string resource.
            rowLink.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), creditPhone);
            rowLink.setVisibilityOfBottomBar(View.VISIBLE);
            rowLink.setPadding(0, 0, 0, stdMargins);

            rowLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.callPhone(CreditsActivity.this, creditPhone);
                }
            });
            detailLl.addView( rowLink );
        }

        if (IPConstants.app_settings.containsKey( "app_std_app_facebook_url" ) &&
                ! IPConstants.getKeySafely( "app_std_app_facebook_url" ).equals( "" )) {
            ClickableLayout rowLink = new ClickableLayout( getActivity(), "web" );
            // Unlike the other contact rows, this one gets no bottom padding and its intent
            // carries no "isChild" extra.
            rowLink.setTexts( "\\uf09a", R.string.facebook_page );
            rowLink.setVisibilityOfBottomBar( View.VISIBLE );

            final String finalLink = IPConstants.getKeySafely( "app_std_app_facebook_url" );
            rowLink.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    Intent i = new Intent( android.content.Intent.ACTION_VIEW );
                    i.setData( Uri.parse( finalLink ) );
                    getActivity().startActivity( i );
                }
            } );

            detailLl.addView( rowLink );
        }

        LinearLayout partnerLl = (LinearLayout) findViewById(R.id.contact_partner_container);

        // The partner box is filled only when have_partners is "yes" (any case). Otherwise it is
        // set to GONE, so it takes no layout space at all.
        if (IPConstants.getKeySafely("have_partners").equalsIgnoreCase("yes")) {
            partnerLl.setVisibility(LinearLayout.VISIBLE);

            TextView creditsPartnerLabel = (TextView) findViewById(R.id.credits_partner_label);
            creditsPartnerLabel.setTextColor(creditLinkColor);

            layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(stdMargins, 0, stdMargins, 5);
            partnerLl.setLayoutParams(layoutParams);
            // The 1 px side padding keeps the rows just inside the box border.
            partnerLl.setPadding(1, 0, 1, 0);

            ((ImageView)partnerLl.findViewById(R.id.credits_partner_icon)).setImageDrawable(pic_partner);
            // The partner box reuses exactly the contact box's shape, colors and border.
            partnerLl.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadiusInt, bgLinkColor, creditLinkColor, mBgLinkTransparency, mBorderColor, boxBorderWidth,null) );

            if (IPConstants.app_settings.containsKey("app_std_credit_partner_url") &&
                    !IPConstants.getKeySafely("app_std_credit_partner_url").equals("")) {
                ClickableLayout rowLink = new ClickableLayout(getActivity(), "web");
                rowLink.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
                rowLink.setVisibilityOfBottomBar(View.VISIBLE);
                rowLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(IPConstants.app_settings.get("app_std_credit_partner_url")));
                        Utils.copyBundleValue("isChild", true, intent);
                        startActivity(intent);
                    }
                });
                partnerLl.addView(rowLink);
            }

            if (IPConstants.app_settings.containsKey("app_std_credits_partner_email") &&
                    !IPConstants.getKeySafely("app_std_credits_partner_email").equals("")) {
                ClickableLayout rowLink = new ClickableLayout(getActivity(), "email");
                rowLink.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
                rowLink.setVisibilityOfBottomBar(View.VISIBLE);

                final String mEmailAddress = IPConstants.getKeySafely("app_std_credits_partner_email");
                final String mEmailSubject = getApplication().getResources().getString(R.string.std_email_info_text) +
                        IPConstants.getKeySafely("app_std_app_copyright");

                rowLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmailAddress});
                        i.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject);
                        Utils.copyBundleValue("isChild", true, i);
                        startActivity(Intent.createChooser(i, getApplication().getResources().getString(R.string.std_link_sendmail)));
                    }
                });
                partnerLl.addView(rowLink);
                // A HorizontalBar divider is appended only after the partner email row, not after
                // the website or phone rows.
                HorizontalBar hb = new HorizontalBar(getActivity());
                partnerLl.addView(hb);
            }

            if (IPConstants.app_settings.containsKey("app_std_credits_partner_phone") &&
                    !IPConstants.getKeySafely("app_std_credits_partner_phone").equals("")) {
                ClickableLayout rowLink = new ClickableLayout(getActivity(), "call");
                final String mPhoneNumber = IPConstants.getKeySafely("app_std_credits_partner_phone");
                rowLink.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhoneNumber);
                rowLink.setVisibilityOfBottomBar(View.VISIBLE);

                rowLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CreditsActivity.this is passed so that Utils.callPhone gets the
                        // activity, not the anonymous listener.
                        Utils.callPhone(CreditsActivity.this, mPhoneNumber);
                    }
                });
                partnerLl.addView(rowLink);
            }

        } else {
            partnerLl.setVisibility(LinearLayout.GONE);
        }

        TextView name = (TextView) findViewById(R.id.name);
        name.setTextColor(mTitleTextColor);
        // The title is set first and then replaced by the uppercase form when the flag is "yes".
        // toUpperCase uses the default locale.
        name.setText(IPConstants.getKeySafely("app_std_app_copyright"));

        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") &&
                IPConstants.getKeySafely("app_std_title_table_uppercase").
                        equalsIgnoreCase("yes")) {
            name.setText(IPConstants.getKeySafely("app_std_app_copyright").toUpperCase());
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
            // The font and size are applied only when their keys exist, so the layout's defaults
            // stay otherwise.
            name.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
            // TextView.setTextSize(float) reads the value as scaled pixels (sp). A non-numeric
            // setting throws NumberFormatException here.
            name.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
        }


        ImageView picLogo = (ImageView)findViewById(R.id.pic);
        picLogo.setImageDrawable(pic);

        // The dialog is hidden only after every view above has been configured.
        hideProgressDialog();
    }

    /**
     * This is left empty because all content is built in onCreate.
     */
    @Override
    public void onCreateContentView() {
    }

    /**
     * Both lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

}
