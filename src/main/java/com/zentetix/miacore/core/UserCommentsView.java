/*
 * Builds a two-part comments widget in code: a header row with a comments icon, a count label and
 * a comment button, and below it a container showing one comment with its author picture, name,
 * time and text. init() clears the view and creates every child in a fixed order, because later
 * children get layout rules built from the ids of earlier ones. It then requests the comments URL
 * through HttpBackgroundThread. A parsed response with at least one data item reaches setComments,
 * which fills the views and shows the container. update() repeats only the request and reuses the
 * views init() built, and the activity and the four id strings are read during these calls.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;

/**
 * Vertical LinearLayout whose children are all created in code; nothing is inflated from
 * attributes, so init() must run before the widget shows anything.
 */
public class UserCommentsView extends LinearLayout {

    /**
     * Colour of the comment container, computed in init from the configured background key and
     * alpha key.
     */
    private int container_background;
    private int header_background;

    /**
     * These four identifiers feed UrlsFactory.getUserComments in both init and update, and each
     * defaults to an empty string.
     */
    private String content_id = "";
    private String section_id = "";

    private String user_id = "";
    private String instance = "";

    /**
     * Used for dp conversion while building the header and container, for the download thread, and
     * for runOnUiThread in setComments, and init and setComments use it without a null check.
     */
    private Activity activity;

    private LinearLayout commentContainer;
    private RelativeLayout infoContainerView;

    private CircularImageView userImage;

    private TextView username;
    private TextView comment;
    private TextView timeLabel;
    private TextView countView;
    private TextView comment_label;

    private ImageView icon;
    private ImageView time_icon;

    private Button commentAction;
    private LinearLayout wrapper;
    private RelativeLayout headerContainer;
    /**
     * Style read from the default custom button key, of which only the selected first background
     * colour is used, to paint the header.
     */
    private StyleModel header_style_b;

    public UserCommentsView(Context context) {
        super(context);
    }

    public UserCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserCommentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rebuilds the whole widget and starts loading comments, and because it removes the old
     * children first, it can be called again after the ids change.
     */
    public void init() {

        final UserCommentsView v = this;

        v.removeAllViews();

        v.setOrientation(LinearLayout.VERTICAL);

        // The icon and the button are created before the count view, because the count view's
        // layout rules are built from the ids read from the icon and commentAction fields that
        // those calls set.
        headerContainer = getHeaderContainer();
        header_style_b = StyleJSONParser.getButtonStyleMap(IPConstants.getKeySafely("customButton_default_style"));
        headerContainer.setBackgroundColor(ColorParser.parseColor(header_style_b.getSelected_first_bgcolor()));

        addCommentsIconView(headerContainer);
        addCommentButton(headerContainer);

        int actionId = commentAction.getId();
        int iconId = icon.getId();
        addCommentsCountView(headerContainer, iconId, actionId);

        String container_bgr = IPConstants.getKeySafely("app_std_comments_view_background");
        String container_alpha_string = IPConstants.getKeySafely("app_std_comments_view_background_alpha");

        // Alpha stays 0 when the configured string is not a number: a NumberFormatException prints
        // its trace, and any other exception, such as the NullPointerException that
        // Float.parseFloat throws for null, is ignored.
        float container_alpha = 0;

        try {
            container_alpha = Float.parseFloat(container_alpha_string);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        container_background = ColorParser.parseColor(container_bgr, container_alpha);

        // The container starts hidden, and only setComments makes it visible once a comment has
        // been chosen.
        commentContainer = getCommentContainer();
        commentContainer.setBackgroundColor(container_background);

        infoContainerView = getInfoContainerView();

        TextView commentLabel = getCommentLabel();

        // The label goes in before the info row, so in this vertical container it sits above the
        // author row.
        commentContainer.addView(commentLabel);
        commentContainer.addView(infoContainerView);

        // The header is added before the comments, so it is drawn above them.
        v.addView(headerContainer);
        v.addView(commentContainer);

        String userCommentsUrl = UrlsFactory.getUserComments(user_id, section_id,
                instance, content_id, "", "1");

        final ArrayList<String> urlList = new ArrayList<String>();

        urlList.add(userCommentsUrl);

        // Errors and image callbacks are ignored. Only a parsed UserCommentWrapper with a
        // non-empty data array updates the views, and only while the activity exists and is not
        // finishing.
        HttpBackgroundThread thread = new HttpBackgroundThread(activity, urlList, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject responseObject,
                                               Class<?> cls, String reqType, String type) {
                Object item = JSONParser.getInstance().parse(responseObject.getInputStream(), cls);
                if (item instanceof UserCommentWrapper) {
                    UserCommentWrapper comments = ((UserCommentWrapper) item);
                    if (comments != null
                            && comments.getData() != null && comments.getData().length > 0) {

                        if (activity == null) {
                            return;
                        }
                        if (activity.isFinishing()) {
                            return;
                        }

                        // setComments posts its own view changes with runOnUiThread, and on the UI
                        // thread those run at once.
                        activity.runOnUiThread((new Runnable() {
                            @Override
                            public void run() {
                                setComments(comments);
                            }
                        }));
                    }
                }
            }

            @Override
            public void onError(ResponseObject responseObject, Class<?> cls,
                                String reqType) {

            }

            @Override
            public void onImageDownloadComplete(ResponseObject responseObject,
                                                int responseType, int id, Class<?> cls, String reqType, String type) {

            }
        });

        // Requests a GET response parsed into UserCommentWrapper, which is the class the listener
        // later receives as cls.
        thread.setReq_mode("GET");
        thread.setResp_type(11);
        thread.setCls(UserCommentWrapper.class);

        thread.run();
    }

    /**
     * Has effect only after init has created commentAction, and a null listener is ignored, so
     * this method cannot clear a listener that is already set.
     */
    public void setOnCommentClickListener(View.OnClickListener listener) {
        if (commentAction != null && listener != null) {
            commentAction.setOnClickListener(listener);
        }
    }

    /**
     * Attaches the same listener to both the header and the comment container, so a tap on either
     * part triggers it, and it has effect only after init.
     */
    public void setOnViewClickListener(View.OnClickListener listener) {
        if (commentContainer != null && listener != null) {
            commentContainer.setOnClickListener(listener);
        }

        if (headerContainer != null && listener != null) {
            headerContainer.setOnClickListener(listener);
        }
    }

    /**
     * The header is a RelativeLayout so the icon, count text and button can be placed relative to
     * each other, with 12dp padding on every side converted using the activity.
     */
    private RelativeLayout getHeaderContainer() {

        int dp12 = Utils.dpToPX(12, getActivity());

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        RelativeLayout headerWrapper = new RelativeLayout(getContext());

        headerWrapper.setLayoutParams(headerParams);
        headerWrapper.setPadding(dp12,dp12,dp12,dp12);

        return headerWrapper;
    }

    /**
     * Vertical holder for the label and the author row, with 12dp padding, kept hidden until
     * setComments reveals it.
     */
    private LinearLayout getCommentContainer() {

        int dp12 = Utils.dpToPX(12, getActivity());

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout headerWrapper = new LinearLayout(getContext());

        headerWrapper.setOrientation(LinearLayout.VERTICAL);

        headerWrapper.setLayoutParams(headerParams);
        headerWrapper.setPadding(dp12,dp12,dp12,dp12);
        // Returning false leaves the touch unconsumed, so the view's own handling and any click
        // listener still run; the same holds for every touch listener below.
        headerWrapper.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        headerWrapper.setVisibility(GONE);

        return headerWrapper;
    }

    /**
     * Full-width row; inside this LinearLayout subclass the unqualified LayoutParams means
     * LinearLayout.LayoutParams, which getInfoContainerView depends on when it casts.
     */
    private RelativeLayout getInfoContainer() {

        LayoutParams headerParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        RelativeLayout headerWrapper = new RelativeLayout(getContext());

        headerWrapper.setLayoutParams(headerParams);

        return headerWrapper;
    }

    /**
     * 40dp square avatar pinned to the left with 6dp margins, whose fixed id 5000 is what the name
     * and comment views position against.
     */
    private void addUserImageView(RelativeLayout infoContainer) {
        int dp40 = Utils.dpToPX(40, getContext());
        int dp6 = Utils.dpToPX(6, getContext());

        RelativeLayout.LayoutParams usrImageParams = new RelativeLayout.LayoutParams(dp40, dp40);
        usrImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        usrImageParams.setMargins(dp6, dp6, dp6, dp6);

        userImage = new CircularImageView(getContext());
        userImage.setLayoutParams(usrImageParams);
        userImage.setId(5000);
        userImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        infoContainer.addView(userImage);
    }

    /**
     * Italic label showing the std_last_comment_label string, in a colour parsed from the
     * configured label key; it is stored in comment_label as well as returned.
     */
    private TextView getCommentLabel() {

        RelativeLayout.LayoutParams commentLabelParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        commentLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        commentLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int commentsLableColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_label_color"), Color.BLACK);

        comment_label = new TextView(getContext());
        comment_label.setTextColor(commentsLableColor);
        comment_label.setTypeface(null, Typeface.ITALIC);

        comment_label.setText(getContext().getApplicationContext().getResources().getString(R.string.std_last_comment_label));

        comment_label.setLayoutParams(commentLabelParams);

        comment_label.setId(15000);

        comment_label.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        return comment_label;
    }

    /**
     * Builds the author row in the order its rules need: avatar and time group first, then the
     * name placed between them, then the comment text.
     */
    private RelativeLayout getInfoContainerView() {
        RelativeLayout infoContainer = getInfoContainer();

        LinearLayout.LayoutParams infoContainerParams = (LinearLayout.LayoutParams) infoContainer.getLayoutParams();
        // Adds a 6dp gap between the label above and this row.
        infoContainerParams.topMargin = Utils.dpToPX(6, getContext());

        infoContainer.setBackgroundColor(Color.TRANSPARENT);

        addUserImageView(infoContainer);

        addTimeView(infoContainer);

        int userImageId = userImage.getId();
        int wrapperId = wrapper.getId();

        addUsernameView(infoContainer, userImageId, wrapperId);

        int usernameId = username.getId();

        addCommentView(infoContainer, userImageId, wrapperId, usernameId);

        infoContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        return infoContainer;
    }

    /**
     * 20dp comments icon at the header's left, vertically centred and tinted from configuration,
     * and stored in icon so that init can read it.
     */
    private void addCommentsIconView(RelativeLayout container) {
        int dp20 = Utils.dpToPX(20, getContext());

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dp20, dp20);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);

        ImageView commentsIcon = new ImageView(getContext());
        commentsIcon.setLayoutParams(iconParams);

        IconDrawable iconValue = new IconDrawable(getContext(), Iconify.IconValue.fa_comments);

        int iconColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_icon_color"), Color.BLACK);

        iconValue.color(iconColor);
        commentsIcon.setImageDrawable(iconValue);
        container.addView(commentsIcon);

        icon = commentsIcon;
    }

    /**
     * Count text placed between the icon and the button, vertically centred, into which
     * setComments writes either the label with the count or the error text.
     */
    private void addCommentsCountView(RelativeLayout container, int iconId, int actionId) {

        int dp32 = Utils.dpToPX(32, getContext());

        int countTxtColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_title_color"), Color.BLACK);

        RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        usernameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        usernameParams.addRule(RelativeLayout.LEFT_OF, actionId);
        usernameParams.addRule(RelativeLayout.RIGHT_OF, iconId);
        usernameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Adds a 32dp left margin in front of the count text.
        usernameParams.setMargins(dp32,0,0,0);

        countView = new TextView(getContext());
        countView.setTextColor(countTxtColor);
        countView.setId(8000);
        countView.setLayoutParams(usernameParams);
        container.addView(countView);
    }

    /**
     * Right-aligned horizontal group holding the time text followed by a 12dp clock icon, both in
     * the configured text colour, and its id 20000 anchors the name and comment views.
     */
    private void addTimeView(RelativeLayout infoContainer) {

        int dp3 = Utils.dpToPX(3, getContext());
        int dp12 = Utils.dpToPX(12, getContext());

        wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wrapperParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        wrapper.setLayoutParams(wrapperParams);
        wrapper.setId(20000);

        LinearLayout.LayoutParams timeIconViewParams = new LinearLayout.LayoutParams(dp12, dp12);
        int txtColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_txt_color"), Color.BLACK);
        time_icon = new ImageView(getContext());
        time_icon.setLayoutParams(timeIconViewParams);
        time_icon.setId(13000);

        time_icon.setImageDrawable(new IconDrawable(getContext(), Iconify.IconValue.fa_clock_o).color(txtColor));
        time_icon.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        LinearLayout.LayoutParams timeViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        timeLabel = new TextView(getContext());
        timeLabel.setTextColor(txtColor);
        // Adds 3dp of horizontal padding, which keeps the time text apart from the clock icon
        // beside it.
        timeLabel.setPadding(dp3,0,dp3,0);
        timeLabel.setId(2000);
        timeLabel.setLayoutParams(timeViewParams);
        timeLabel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        wrapper.addView(timeLabel);
        wrapper.addView(time_icon);

        infoContainer.addView(wrapper);
    }

    /**
     * The name fills the space between the avatar on the left and the time group on the right.
     */
    private void addUsernameView(RelativeLayout infoContainer, int userImageId, int wrapperId) {

        int txtColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_usr_name_color"), Color.BLACK);

        RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        usernameParams.addRule(RelativeLayout.LEFT_OF, wrapperId);
        usernameParams.addRule(RelativeLayout.RIGHT_OF, userImageId);

        username = new TextView(getContext());
        username.setTextColor(txtColor);
        username.setId(13000);
        username.setLayoutParams(usernameParams);
        username.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        infoContainer.addView(username);
    }

    /**
     * The comment text sits right of the avatar and below the time group, capped at two lines with
     * an ellipsis at the end.
     */
    private void addCommentView(RelativeLayout infoContainer, int userImageId, int wrapperId, int usernameId) {

        int txtColor = ColorParser.parseColor(IPConstants
                        .getKeySafely("app_std_comments_view_txt_color")
                , Color.BLACK);

        RelativeLayout.LayoutParams commentParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        commentParams.addRule(RelativeLayout.RIGHT_OF, userImageId);
        commentParams.addRule(RelativeLayout.BELOW, wrapperId);

        comment = new TextView(getContext());
        // This colour is replaced by the configured text colour set a few lines below.
        comment.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
        comment.setMaxLines(2);
        comment.setEllipsize(TextUtils.TruncateAt.END);
        comment.setId(3000);

        comment.setLayoutParams(commentParams);

        comment.setTextColor(txtColor);
        comment.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        infoContainer.addView(comment);
    }

    /**
     * Right-aligned comment button with black 13sp text by default. The configured style then
     * supplies state backgrounds from its first and selected colours plus a font colour, and any
     * exception while reading the style keeps the defaults and prints its trace.
     */
    private void addCommentButton(RelativeLayout container) {
        RelativeLayout.LayoutParams actionBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        commentAction = new Button(getContext());
        commentAction.setId(4000);
        actionBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        commentAction.setLayoutParams(actionBtnParams);

        commentAction.setText(R.string.std_comment);
        commentAction.setTextColor(Color.BLACK);
        commentAction.setTextSize(13);

        try {
            StyleModel model = StyleJSONParser.getButtonStyleMap(IPConstants.getKeySafely("app_std_comments_view_button"));
            StateListDrawable buttonDrawable = Utils.getButtonStateDrawable(
                    Utils.parseColorFromString(model.getFirstBgcolor())
                    , Utils.parseColorFromString(model.getSelected_first_bgcolor())
            );

            commentAction.setBackgroundDrawable(buttonDrawable);

            int txtColor = ColorParser.parseColor(model.getFont().getColor(), Color.BLACK);

            commentAction.setTextColor(txtColor);
        } catch (Exception e) {
            e.printStackTrace();
        }



        container.addView(commentAction);
    }


    /**
     * A null wrapper or a missing or empty count hides the whole widget. Otherwise, with a count
     * of "5", the header reads the user_comments_label string followed by "(5)".
     */
    public void setComments(UserCommentWrapper commentWrapper) {
        if (commentWrapper != null && commentWrapper.getCount() != null
                && commentWrapper.getCount().length() > 0) {

            String commentCountStr = commentWrapper.getCount();

            final String commentLabeL = getContext().getApplicationContext().getResources().getString(R.string.user_comments_label)
                    + "(" + commentCountStr + ")";

            UserCommentWrapper.UserCommentModel[] dataArr = commentWrapper.getData();

            UserCommentWrapper.UserCommentModel content = null;

            // The first data item is shown, and when data is empty or missing, last_comment is
            // used instead.
            if (dataArr != null && dataArr.length > 0) {
                content = dataArr[0];
            }else {
                content = commentWrapper.getLast_comment();
            }

            // When there is no comment to show, the widget stays visible with the error text in
            // the header, and the container is hidden.
            if (content == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(VISIBLE);
                        commentContainer.setVisibility(GONE);
                        countView.setText(getContext().getApplicationContext().getResources().getString(R.string.user_comments_error_label));
                    }
                });
            }else {

                UserCommentWrapper.Replies replies = content.getReplies();

                if (replies != null) {

                    UserCommentWrapper.UserCommentModel last_reply =  replies.getLast_reply();

                    // A last reply is shown in place of its parent comment only when it exists and
                    // carries no error.
                    if (last_reply != null && last_reply.getError() == null) {
                        content = last_reply;
                    }
                }

                // Values are copied into finals before posting, so the Runnable can read them.
                final String name = content.getName();
                final String comment_txt = content.getText();
                final String userImageUrl = content.getPicture();
                final String time_ago = content.getTime_ago();

                activity.runOnUiThread((new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(VISIBLE);
                        commentContainer.setVisibility(VISIBLE);

                        countView.setText(commentLabeL);
                        comment.setText(comment_txt);
                        userImage.loadImage(userImageUrl);
                        username.setText(name);
                        timeLabel.setText(time_ago);
                    }
                }));
            }

        } else {
            // Unlike the other branches, this one changes visibility directly, without posting
            // through runOnUiThread.
            setVisibility(GONE);
        }
    }

    public String getContent_id() {
        return content_id;
    }

    /**
     * Takes effect on the next init or update, when the request URL is built again.
     */
    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public String getSection_id() {
        return section_id;
    }

    public void setSection_id(String section_id) {
        this.section_id = section_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Set this before init, because building the header and container already converts dp values
     * with it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Requests the comments again with the current ids and fills the existing views through the
     * same listener logic as init, so init must have run first. Any exception while building or
     * starting the request is printed and swallowed.
     */
    public void update() {
        try {

            String userCommentsUrl = UrlsFactory.getUserComments(user_id, section_id,
                    instance, content_id, "", "1");

            final ArrayList<String> urlList = new ArrayList<String>();

            urlList.add(userCommentsUrl);

            HttpBackgroundThread thread = new HttpBackgroundThread(activity, urlList, new HttpBackgroundThread.OnDownloadListener() {
                @Override
                public void onJSONDownloadListener(ResponseObject responseObject,
                                                   Class<?> cls, String reqType, String type) {
                    Object item = JSONParser.getInstance().parse(responseObject.getInputStream(), cls);
                    if (item instanceof UserCommentWrapper) {
                        UserCommentWrapper comments = ((UserCommentWrapper) item);
                        if (comments != null
                                && comments.getData() != null && comments.getData().length > 0) {

                            if (activity == null) {
                                return;
                            }
                            if (activity.isFinishing()) {
                                return;
                            }

                            activity.runOnUiThread((new Runnable() {
                                @Override
                                public void run() {
                                    setComments(comments);
                                }
                            }));

                        }
                    }
                }

                @Override
                public void onError(ResponseObject responseObject, Class<?> cls,
                                    String reqType) {

                }

                @Override
                public void onImageDownloadComplete(ResponseObject responseObject,
                                                    int responseType, int id, Class<?> cls, String reqType, String type) {

                }
            });

            thread.setReq_mode("GET");
            thread.setResp_type(11);
            thread.setCls(UserCommentWrapper.class);

            thread.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
