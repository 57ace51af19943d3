/*
 * Builds a row with a picture and two text lines in code, then fills it from the UserData session
 * on every onResume and on refresh. getUser reads the session into a fresh JSON object on each
 * call. onRefresh shows that object's fields, and a tap sends another one as the signal payload.
 * The view fields stay null until onCreateView runs, which onRefresh checks for.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user at a glance ("mia.user_summary_view"): picture ("imageView"), full name
 * ("titleLabel") and e-mail ("subtitleLabel"), read from the session each time the page shows.
 * A tap sends the user on "s_selected"; "refresh" reads the session again.
 */
@Receptors({
        @Receptor({"refresh", "onRefresh"})
})
@Signals({
        @Signal({"s_selected", "onSelected"})
})
public class MIAUserSummaryComponent extends MIABaseComponent {

    private ImageView image;
    private TextView name;
    private TextView email;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setTag("#");
        // Sizes are in dp scaled by density. For example, at density 3.0 the padding is 24 px and
        // the picture is 168 px square.
        int padding = (int) (8 * density);
        root.setPadding(padding, padding, padding, padding);

        image = new ImageView(getContext());
        image.setTag("imageView");
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new LinearLayout.LayoutParams((int) (56 * density), (int) (56 * density)));

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        name = new TextView(getContext());
        name.setTag("titleLabel");
        email = new TextView(getContext());
        email.setTag("subtitleLabel");
        texts.addView(name);
        texts.addView(email);
        // A width of 0 with weight 1 gives the texts all the width left beside the picture.
        root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read again at tap time, so the signal carries the session as it is
                // now, not as it was last shown.
                fireSignal("onSelected", getUser());
            }
        });
        styleComponent(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here means a sign-in or profile change made on another page shows when this
        // page comes back.
        onRefresh(null);
    }

    JSONObject getUser() {
        UserData user = UserData.getInstance(getContext());
        JSONObject data = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null session value is left
            // out and reads back as "" through optString.
            data.put("name", user.getUserData(UserData.KEY_USER_FIRST_NAME));
            data.put("surname", user.getUserData(UserData.KEY_USER_SURNAME));
            data.put("email", user.getUserData(UserData.KEY_EMAIL));
            data.put("image_url", user.getUserData(UserData.KEY_IMAGE_URL));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private void onRefresh(Object ignored) {
        // A refresh that arrives before onCreateView has built the views is dropped; onResume
        // fills them later.
        if (name == null)
            return;
        JSONObject user = getUser();
        // The trim drops the joining space when one part is empty; for example, name "Ana" with no
        // surname shows "Ana".
        name.setText((user.optString("name") + " " + user.optString("surname")).trim());
        email.setText(user.optString("email"));
        String imageUrl = user.optString("image_url");
        if (imageUrl.length() > 0) {
            try {
                Glide.with(getContext()).load(imageUrl).centerCrop().into(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Clearing the picture stops a previous user's image from staying once the URL is
            // empty.
            image.setImageDrawable(null);
        }
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }
}
