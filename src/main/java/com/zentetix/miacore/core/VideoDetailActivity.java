/*
 * Shows one video gallery entry in detail. onCreate reads the entry id from the launching intent
 * and starts a VideoDetailTask. With a network the task fetches and parses the entry from the
 * server; without one it reads the stored row from the local video galleries table. Either way it
 * fills the inherited detailMap and then posts onCreateContentView to the UI thread. That method
 * builds the styled box, header image, share and favorites buttons and the comments view from
 * detailMap, so detailMap must be filled before it runs.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoDetailActivity extends PayPalPaymentActivity {
    /**
     * Cancelled in onDestroy if it was ever set.
     */
    private DownloadImagesTaskVideo downloadImageTask;
    /**
     * Filled from detailMap in onCreateContentView; mUrl is the video link the header image opens,
     * and mId is the key for the favorites lookup.
     */
    private String mTitle, mUrl, mId, mImage;
    private UserCommentsView comments_view;

    // AsyncTask
    private VideoDetailTask mVideoDetailTask;
    /**
     * Starts empty, so when the intent has neither id extra the isNotEmpty check in onCreate fails
     * and no task runs.
     */
    private String video_uniqueid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // detailView is read by onCreateContentView for each of its child views, so it must be set
        // here before the task can trigger that method.
        detailView = setContentView(R.layout.video_details_view_layout2, R.id.video_main_scroll_container);

        setScrollView();

        /**
         * Get selected row Id.
         */
        if (getIntent().hasExtra("id")) {
            video_uniqueid = getIntent().getStringExtra("id");
        }

        // Checked after "id", so when both extras are present "uniqueid" overwrites the value and
        // wins.
        if (getIntent().hasExtra("uniqueid")) {
            video_uniqueid = getIntent().getStringExtra("uniqueid");
        }

        if(Utils.isNotEmpty(video_uniqueid)) {
            // The scroll view stays hidden until onCreateContentView shows it again, so the empty
            // layout is not seen while the entry loads.
            showProgressDialog();
            mScrollView.setVisibility(View.GONE);
            mVideoDetailTask = new VideoDetailTask(video_uniqueid, true);
            String detailUrl = mVideoDetailTask.setupRequest();
            // The built URL is saved in preferences before the request starts; it may be null when
            // setupRequest rejects the from_favorite value.
            mAppPreference.putString("detail_view_url", detailUrl);
            mVideoDetailTask.run(detailUrl);
        }

        if (findViewById(R.id.video_main_scroll_container) != null) {
            findViewById(R.id.video_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }

    }


    @Override
    public void onCreateContentView() {

        String address = detailMap.get("address");
        String alias = detailMap.get("alias");
        String category = detailMap.get("category");
        String category_id = detailMap.get("category_id");
        String category_info = detailMap.get("category_info");
        String city = detailMap.get("city");
        String color = detailMap.get("color");
        String cover_gallery = detailMap.get("cover_gallery");
        String default_location = detailMap.get("default_location");
        String gallerypreview = detailMap.get("gallerypreview");
        String icon = detailMap.get("icon");
        String email1 = detailMap.get("email1");
        String email2 = detailMap.get("email2");
        String image = detailMap.get("image");
        String image_height = detailMap.get("image_height");
        String image_width = detailMap.get("image_width");
        String last_update = detailMap.get("last_update");
        String lat = detailMap.get("lat");
        String lng = detailMap.get("lng");
        String name = detailMap.get("name");
        String title = detailMap.get("title");
        String phone1 = detailMap.get("phone1");
        String phone2 = detailMap.get("phone2");
        String phone3 = detailMap.get("phone3");
        String rating = detailMap.get("rating");
        String social_feed = detailMap.get("social_feed");
        String suggestions = detailMap.get("suggestions");
        String text = detailMap.get("text");
        String uniqueid = detailMap.get("uniqueid");
        String zip = detailMap.get("zip");
        String link_name_1 = detailMap.get("link_name_1");
        String link_name_2 = detailMap.get("link_name_2");
        String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        String app_link_android = detailMap.get("app_link_android");
        String url = Utils.urlBuilder(detailMap.get("url"));
        String website = Utils.urlBuilder(detailMap.get("website"));

        String color_navbar = IPConstants.getKeySafely("app_navbar_icons_color");
        int icon_color_navbar = ColorParser.parseColor(color_navbar);

        // The title text goes in the nav bar when the logo setting is absent or equals "NO" in any
        // letter case.
        if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0){
            ableNavText(name, icon_color_navbar);
        }
        this.scrollViewBottomPadResId = R.id.buy_now_view_pad;
        // The screen's own padding view is set before the superclass builds its part of the
        // content.
        super.onCreateContentView();

        try {
            if(IPConstants.app_settings.containsKey("app_custom_videogalleries_bg"))
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_videogalleries_bg"), true, null);


            mId = detailMap.get("uniqueid");
            mUrl = detailMap.get("videourl");
            mTitle = detailMap.get("name");
            mImage = detailMap.get("image");


            // A non-numeric radius throws NumberFormatException, which jumps to the catch below
            // and skips all styling, share and favorites setup.
            int radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
            int layoutPadding = 0;
            int borderWidth;
            // With full width set to "yes" the box has no margin, no corners and no border;
            // otherwise it gets a 10 px side margin, a 2 px border and the configured radius.
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                layoutPadding = 0;
                radius = 0;
                borderWidth = 0;
            } else {
                layoutPadding = 10;
                borderWidth = 2;
            }

            // The value "clear" leaves the colour at 0, which is a fully transparent ARGB int.
            int title_color = 0;
            if (!IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
                title_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
            }

            int text_color = 0;
            String tmp_text_color = IPConstants.getKeySafely("app_std_text_color");
            if (!tmp_text_color.equalsIgnoreCase("clear")) {
                text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
            }

            int border_color = 0;
            if (!IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
                border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            }

            // The border is drawn fully opaque unless its colour is "clear", in which case both
            // colour and alpha stay 0.
            int border_alpha = 0;
            if (!IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
                border_alpha = 255;
            }

            int bg_color = 0;
            if (!IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
                bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
            }

            float bg_alpha_float = Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"));
            // Alpha is configured as a fraction and scaled to 0..255, e.g. 0.5 gives
            // Math.round(127.5) = 128.
            int bg_alpha = Math.round(bg_alpha_float * 255);


            /**
             * Container
             */
            LinearLayout container = (LinearLayout) detailView.findViewById(R.id.detail_container);
            Drawable shapeDrawable = CustomGradientDrawable.getShapedDrawable(radius, bg_color, border_color, bg_alpha, border_alpha, borderWidth, null);


            container.setBackgroundDrawable(shapeDrawable);

            // Name
            TextView name_data = (TextView) detailView.findViewById(R.id.name);
            name_data.setTextColor(title_color);

            // Content
            MIAWebView text_data = (MIAWebView) detailView.findViewById(R.id.text);
            String videoContent = detailMap.get("text");

            String style = "";
            // A missing text field becomes an empty string so the concatenation below does not
            // write the word "null" into the page.
            if(detailMap.get("text") == null) {
                videoContent = "";
            }

            if(IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {

                // The custom font CSS is added only when a font name is configured; it loads the
                // .ttf from the app's fonts directory and sets the body font size in px from the
                // text size setting.
                style = "<style type='text/css'>@font-face {" +
                        "font-family: MyFont;" +
                        "src: url('file:" + PathManager.getInstance(mContext).getFontsDir() +"/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')" +
                        "}" +
                        "body {" +
                        "font-family: MyFont;" +
                        "font-size:"+ Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) +"px;" +
                        "}" +
                        "</style>";
            }

            String mime = "<style type=\"text/css\">" +
                    "@font-face {" +
                    "font-family: FontAwesome;" +
                    "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")" +
                    "}" +
                    "</style>";

            // Style blocks go before the body text so the fonts are declared before the content
            // uses them; the FontAwesome block is always added.
            videoContent = style + mime + videoContent;
            // A null base URL is passed, so the page has no base URL for resolving relative links.
            text_data.loadDataWithBaseURL(null, videoContent, "text/html", "UTF-8", null);

            name_data.setText(detailMap.get("name"));


            // When uppercase titles are on, the title is replaced by the uppercased name, or
            // cleared if the entry has no name.
            if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
                if(mTitle != null){
                    name_data.setText(mTitle.toUpperCase());
                }else{
                    name_data.setText("");
                }
            }

            // Set fonts
            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
                name_data.setTypeface(FontManager.getInstance(this.mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));
            }

            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                name_data.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")).floatValue());
            }

            // Padding container view
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            // The horizontal margin follows the full-width choice above; the vertical margin is
            // always 5.
            params.setMargins(layoutPadding, 5, layoutPadding, 5);
            container.setLayoutParams(params);

            LinearLayout progressBar = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
            progressBar.setVisibility(View.GONE);
            widthDevice = getDeviceWidth();

            // Image Logo
            if(detailMap.get("image") != null && detailMap.get("image").length() > 0) {
                // The CDN URL asks for the image scaled to the device width, e.g. width 720 and
                // image a.jpg give base_cdn + user id + "/720x0/a.jpg".
                String imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x0/" + detailMap.get("image");

                Glide.with(getContext())
                        .load(imageUrl)
                        .centerCrop()
                        .crossFade()
                        .into((AppCompatImageView) findViewById(R.id.pic));

            }

            // The click handler is set even when no image was loaded; it opens mUrl through
            // Utils.urlBuilder with an ACTION_VIEW intent.
            findViewById(R.id.pic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl))));
                }
            });


            // share
            LinearLayout share_button = (LinearLayout) detailView.findViewById(R.id.share_button);
            ClickableLayout shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share );
            // The listener below reads these final copies, taken when the content is built, not
            // later values of detailMap.
            final String final_link_name_1 = link_name_1;
            final String final_link_name_2 = link_name_2;
            final String final_link_url_1 = link_url_1;
            final String final_link_url_2 = link_url_2;
            final String final_address = address;
            final String final_app_link_android = app_link_android;
            final String final_name = name;
            final String final_title = title;
            final String final_url = url;
            final String final_website = website;
            final String final_uniqueid = uniqueid;
            final String final_image = image;

            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The share link uses the first non-null of url, link_url_1, link_url_2 and
                    // website, then falls back to app_link_android, which may itself be null.
                    String finalUrl = null;
                    if(final_url != null) {
                        finalUrl = final_url;
                    } else {
                        if(final_link_url_1 != null) {
                            finalUrl = final_link_url_1;
                        } else {
                            if(final_link_url_2 != null) {
                                finalUrl = final_link_url_2;
                            } else {
                                if(final_website != null) {
                                    finalUrl = final_website;
                                } else {
                                    finalUrl = final_app_link_android;
                                }
                            }
                        }
                    }

                    // The share title uses the first non-null of name, title and link_name_1, then
                    // falls back to link_name_2.
                    String finalTitle = null;
                    if(final_name != null) {
                        finalTitle = final_name;
                    } else {
                        if(final_title != null) {
                            finalTitle = final_title;
                        } else {
                            if(final_link_name_1 != null) {
                                finalTitle = final_link_name_1;
                            } else {
                                finalTitle = final_link_name_2;
                            }
                        }
                    }

                    // Only non-null values become entries, so the share panel gets no Url, Title,
                    // Description or Image key when that value is missing.
                    HashMap<String, Object> shareMap = new HashMap<String, Object>();
                    if(final_uniqueid != null) {
                        shareMap.put("Id", final_uniqueid);
                    }
                    if(finalUrl != null) {
                        shareMap.put("Url", finalUrl);
                    }
                    if(finalTitle != null) {
                        shareMap.put("Title", finalTitle);
                    }
                    if(final_address != null) {
                        shareMap.put("Description", final_address);
                    }
                    if(final_image != null) {
                        shareMap.put("Image", final_image);
                    }
                    if(adMap != null) {
                        shareMap.put("adMap", adMap);
                    }

                    shareMap.put("sectionId", "videogallery");
                    // contentId is put even when the unique id is null, unlike the optional keys
                    // above.
                    shareMap.put("contentId", final_uniqueid);

                    // A fresh panel is made on every tap and replaces any earlier one held in
                    // sharePanel.
                    sharePanel = new SharePanel(VideoDetailActivity.this);
                    sharePanel.updateContents(shareMap);
                    sharePanel.open();

                }
            });
            // Existing children are removed first so a second build of the content does not add a
            // second share button.
            share_button.removeAllViews();
            share_button.addView(shareBtn);


            // Favorites
            boolean already_favorites = mDatabaseHelper.isFavoriteExist(mId, "videogallery");
            LinearLayout add_favorite = (LinearLayout) this.detailView.findViewById(R.id.add_favorites_button);
            // The button is hidden when this id is already stored under
            // "videogallery" or the screen was opened from favorites.
            if (already_favorites || Utils.hasBundleValue(this.getIntent(), "from_favorite")) {
                add_favorite.setVisibility(View.GONE);
            } else {
                // This button is only made when the entry is not yet a favorite and the screen was
                // not opened from favorites.
                this.addFavouriteBtn = new ClickableLayout(this.getActivity(), "favorites");
                this.addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);

                this.addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = VideoDetailActivity.this.getIntent();
                        // The intent extras, not detailMap, are stored as the favorite's JSON
                        // under "videogallery"; a false return shows the already-saved toast
                        // instead.
                        if (VideoDetailActivity.this.mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent)), "videogallery")) {
                            VideoDetailActivity.this.addedToFavToast();
                        } else {
                            VideoDetailActivity.this.existedInFavToast();
                        }
                    }
                });
                add_favorite.addView(this.addFavouriteBtn);
            }


            // hide the progress & show the content
            hideProgressDialog();
            mScrollView.setVisibility(View.VISIBLE);

        } catch (NumberFormatException exception) {
            // On a bad number in the settings the content is still revealed, only unstyled and
            // partly built.
            exception.printStackTrace();
            hideProgressDialog();
            mScrollView.setVisibility(View.VISIBLE);
        }

        /**
         * Initialize Comments View
         */
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(VideoDetailActivity.this);
        // The comment thread is keyed by the id from the intent and by section "gallery_videos",
        // which differs from the "videogallery" section used by share and favorites.
        comments_view.setContent_id(video_uniqueid);
        comments_view.setSection_id("gallery_videos");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();

        comments_view.setOnViewClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, UserCommentsActivity.class);
                i.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
                i.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
                VideoDetailActivity.this.startActivity(i);
            }
        });

        // Same screen as the view listener above, but it also asks the comments screen to open the
        // keyboard.
        comments_view.setOnCommentClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, UserCommentsActivity.class);
                i.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
                i.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
                i.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
                VideoDetailActivity.this.startActivity(i);
            }
        });
        // comments is the inherited field that the task fills through getComments before it posts
        // this method.
        comments_view.setComments(comments);
    }

    // ============ ALL CLASSES ===========

    // AsyncTask
    private class VideoDetailTask extends AsyncTask {

        /**
         * Copy of the id given at construction; setupRequest and the offline lookup use it.
         */
        private String video_uniqueid = "";

        VideoDetailTask(String video_uniqueid, boolean showDialog) {
            super(VideoDetailActivity.this.getActivity(), false);
            this.video_uniqueid = video_uniqueid;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mMap) {
        }

        /**
         * Setup Uri Request
         */
        @Override
        public String setupRequest() {
            // Builds the detail URL. With gid 7 and id abc it gives base +
            // "&gid=7&uniqid=abc&currency=...&app_version=2". With from_favorite equal to "yes"
            // the gid part is left out. Any other from_favorite value, or an empty id, returns
            // null.
            String detailUrl = null;
            if (Utils.isNotEmpty(video_uniqueid)) {
                if (!VideoDetailActivity.this.getIntent().hasExtra("from_favorite")) {
                    String galleryProfileGid = null;
                    Object obj = Utils.getBundleValue(VideoDetailActivity.this.getIntent(), "gid");
                    if (obj != null) {
                        galleryProfileGid = "&gid=" + obj.toString();
                    } else {
                        galleryProfileGid = "";
                    }
                    detailUrl = getBaseUrl("getvideos") + galleryProfileGid + "&uniqid=" + video_uniqueid + "&currency=" + getDefCurrency() + "&app_version=2";
                } else {
                    if(VideoDetailActivity.this.getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")){
                        detailUrl = getBaseUrl("getvideos") + "&uniqid=" + video_uniqueid + "&currency=" + getDefCurrency() + "&app_version=2";
                    }
                }
            }
            return detailUrl;
        }

        /**
         * in background
         *
         * @param uri remote uri
         */
        @Override
        protected Void doInBackground(String... uri) {
            // The first argument is the URL passed to run; no other arguments are read.
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + uri[0]);

            if (VideoDetailActivity.this.haveNet) {
                String responseString = null;
                // The offline body view and loading dialog are handed to the request helper along
                // with the URL.
                responseString = this.queryRESTurl(VideoDetailActivity.this.getActivity(), uri[0], VideoDetailActivity.this.offlineBody, VideoDetailActivity.this.loadingDialog);

                MultiProductObject singleObject = parseJSONWithMultiProducts(responseString);
                // Both maps are replaced, not cleared, so onCreateContentView reads only this
                // response.
                detailMap = new ConcurrentHashMap<String, String>();
                productMap = new ConcurrentHashMap<String, String>();

                // With no parsed object or an empty data array nothing is posted, so the content
                // is never built and the progress dialog stays up.
                if (singleObject != null && singleObject.getDataArray().size() > 0) {
                    try {
                        // detailMap is filled before productMap; if the products array is empty
                        // the second get throws, the catch logs it, and the detail data is kept.
                        detailMap.putAll((Map) singleObject.getDataArray().get(0));
                        productMap.putAll((Map) singleObject.getProductsArray().get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String comments_obj = detailMap.get("comments");
                    // The comments field is parsed before the UI build is posted, so setComments
                    // in onCreateContentView sees the result.
                    getComments(comments_obj);

                    // Update UI in the Main Thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCreateContentView();
                        }
                    });
                    // The database write comes after the UI build is posted, so the screen does
                    // not wait for the stored copy to update.
                    mDatabaseHelper.createOrUpdate(singleObject.getDataArray(), mGalleryImages, "app_videos", "yes");
                }

            } else {

                if (Utils.isNotEmpty(video_uniqueid)) {
                    // Offline, the entry comes from the local video galleries table by unique id;
                    // productMap stays empty on this path.
                    Cursor cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_VIDEO_GALLERIES, video_uniqueid);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mMap = converter(cursor);
                            detailMap = new ConcurrentHashMap<String, String>();
                            productMap = new ConcurrentHashMap<String, String>();
                            if (mMap.size() > 0) {
                                // The first converted row becomes detailMap; any extra rows are
                                // ignored.
                                detailMap = mMap.get(0);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        }

                        // close cursor.
                        Utils.manageCursor(cursor);
                    }
                }
            }

            return null;
        }

        /**
         * In onPostExecute()
         */
        @Override
        protected void onPostExecute(Void result) {
            // Nothing is done here beyond the superclass, since the UI build is posted from
            // doInBackground.
            super.onPostExecute(result);


        }


    }


    @Override
    protected void onDestroy() {
        // Each task that exists is cancelled with interrupt before the superclass tears down the
        // activity.
        if (mVideoDetailTask != null)
            mVideoDetailTask.cancel(true);
        if (downloadImageTask != null)
            downloadImageTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }



}
