/*
 * Builds one tutorial page in code: an image and two text views placed in a RelativeLayout
 * according to a layout type. The type and three strings are set through the setters before the
 * view exists; onCreateView restores them from the saved bundle when there is one, and
 * getTutorialView then reads them once to build the views. onSaveInstanceState writes the same
 * four values under the same keys, so a recreated fragment rebuilds the same page. Changing a
 * field after onCreateView does not update views already built.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TutorialFragment extends Fragment {

    //region Variable Declaration
    public static final int TYPE_TEXT_FIRST     = 0;
    public static final int TYPE_IMAGE_FIRST    = 1;
    public static final int TYPE_IMAGE_MATCH    = 2;
    /**
     * Defaults to the image-only layout when no type is set or restored.
     */
    private int tutorial_type = TYPE_IMAGE_MATCH;
    /**
     * Empty defaults let a page with no text or image name still build; text_s fills the
     * description view, which sits above the subtitle view in every layout.
     */
    private String text_s = "";
    private String subtitle_s = "";
    private String image_s = "";
    //endregion

    //region Overrides
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restores only on recreation; each getter uses the current field as its default, so a
        // missing key keeps the value the setters put there.
        if (savedInstanceState != null) {
            tutorial_type = savedInstanceState.getInt("tutorial_type", tutorial_type);
            text_s = savedInstanceState.getString("text_s", text_s);
            subtitle_s = savedInstanceState.getString("subtitle_s", subtitle_s);
            image_s = savedInstanceState.getString("image_s", image_s);
        }
        return getTutorialView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView, or a recreated page loses its type
        // and text.
        outState.putInt("tutorial_type", tutorial_type);
        outState.putString("text_s", text_s);
        outState.putString("subtitle_s", subtitle_s);
        outState.putString("image_s", image_s);
    }

    //endregion

    //region Private methods
    private View getTutorialView() {
        // Builds a fresh view tree from the current fields on each call.
        RelativeLayout rootL = new RelativeLayout(getActivity());

        ImageView tutorialImageView = new ImageView(getActivity());
        // Fixed ids are what the BELOW and ABOVE rules refer to; the three views need distinct ids
        // for those rules to resolve.
        tutorialImageView.setId(23232);

        TextView descriptionTextView = new TextView(getActivity());
        descriptionTextView.setId(343434);

        TextView subtitleTextView = new TextView(getActivity());
        subtitleTextView.setId(565656);

        // FIT_START scales the bitmap to fit while keeping its ratio and pins it to the top-left,
        // so the white background fills any leftover space.
        tutorialImageView.setScaleType(ImageView.ScaleType.FIT_START);
        tutorialImageView.setBackgroundColor(Color.WHITE);

        // Loads the bitmap named by image_s through ImageManager and passes the result straight to
        // the ImageView.
        Bitmap bitmap = new ImageManager(getActivity()).getImageF(image_s);
        tutorialImageView.setImageBitmap(bitmap);

        descriptionTextView.setText(text_s);
        descriptionTextView.setGravity(Gravity.CENTER_VERTICAL);

        // Colours and the font are looked up by key through IPConstants, with white and black
        // passed as the second argument; both text views share the same text colour, background
        // and font.
        int subtitle_color =          ColorParser.parseColor(IPConstants.getKeySafely("app_std_tutorial_subtitle_color_workout"),
                getResources().getColor(android.R.color.white));
        int container_description_color =   ColorParser.parseColor(IPConstants.getKeySafely("app_std_tutorial_container_description_color_workout"),
                getResources().getColor(android.R.color.black));

        descriptionTextView.setBackgroundColor(container_description_color);
        descriptionTextView.setTextColor(subtitle_color);

        Typeface typeface = FontManager.getInstance(getActivity()).getFont(IPConstants.getKeySafely("app_std_tutorial_subtitle_font_workout"));
        descriptionTextView.setTypeface(typeface);

        // Converts 10 dp to pixels for the current density and truncates: at density 2.0 this
        // gives 20 px, at 1.5 it gives 15.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

        descriptionTextView.setPadding(padding, padding, padding, padding);
        // Sized in sp, so the text follows the user's font scale as well as screen density.
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

        subtitleTextView.setText(subtitle_s);
        subtitleTextView.setGravity(Gravity.CENTER_VERTICAL);
        subtitleTextView.setBackgroundColor(container_description_color);
        subtitleTextView.setTextColor(subtitle_color);
        subtitleTextView.setTypeface(typeface);
        subtitleTextView.setPadding(padding, padding, padding, padding);
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

        // setGravity takes the whole gravity value, so these calls replace the CENTER_VERTICAL set
        // above and both text views end up centred horizontally.
        descriptionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitleTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        if (tutorial_type == TYPE_IMAGE_FIRST) {
            // The image takes two thirds of the screen height, with integer division done first:
            // 1920 px gives 1920/3 = 640, times 2 = 1280 px. The description and subtitle stack
            // below it.
            RelativeLayout.LayoutParams params_0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getActivity().getResources().getDisplayMetrics().heightPixels / 3 * 2);
            RelativeLayout.LayoutParams params_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams params_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params_0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params_1.addRule(RelativeLayout.BELOW, tutorialImageView.getId());
            descriptionTextView.setLayoutParams(params_1);

            params_2.addRule(RelativeLayout.BELOW, descriptionTextView.getId());
            subtitleTextView.setLayoutParams(params_2);
            tutorialImageView.setLayoutParams(params_0);

        } else if (tutorial_type == TYPE_IMAGE_MATCH) {
            // The image fills the whole layout; the text views get bottom positions but are then
            // hidden with GONE, so only the image shows.
            RelativeLayout.LayoutParams params_0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams params_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams params_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params_0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params_1.addRule(RelativeLayout.ABOVE, subtitleTextView.getId());
            descriptionTextView.setLayoutParams(params_1);

            params_2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            subtitleTextView.setLayoutParams(params_2);

            descriptionTextView.setVisibility(View.GONE);
            subtitleTextView.setVisibility(View.GONE);
            tutorialImageView.setLayoutParams(params_0);
        } else {
            // Text-first layout, also used for any unknown type. Description at the top, subtitle
            // below it, each one third of the screen high (1920 px gives 640), then the image
            // fills the space below the subtitle.
            RelativeLayout.LayoutParams params_0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams params_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getActivity().getResources().getDisplayMetrics().heightPixels / 3);
            RelativeLayout.LayoutParams params_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getActivity().getResources().getDisplayMetrics().heightPixels / 3);

            params_1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params_2.addRule(RelativeLayout.BELOW, descriptionTextView.getId());
            params_0.addRule(RelativeLayout.BELOW, subtitleTextView.getId());

            descriptionTextView.setLayoutParams(params_1);
            subtitleTextView.setLayoutParams(params_2);
            tutorialImageView.setLayoutParams(params_0);
        }

        // Rules resolve by id, so adding order only sets drawing order: the text views draw after
        // the image.
        rootL.addView(tutorialImageView);
        rootL.addView(descriptionTextView);
        rootL.addView(subtitleTextView);

        return rootL;
    }
    //endregion

    //region Getters & Setters
    public String getText_s() {
        return text_s;
    }

    public void setText_s(String text_s) {
        this.text_s = text_s;
    }

    public String getSubtitle_s() {
        return subtitle_s;
    }

    public void setSubtitle_s(String subtitle_s) {
        this.subtitle_s = subtitle_s;
    }

    public String getImage_s() {
        return image_s;
    }

    public void setImage_s(String image_s) {
        this.image_s = image_s;
    }

    /**
     * Any int is accepted; values other than 1 and 2 fall into the text-first layout.
     */
    public void setTutorial_type(int type) {
        tutorial_type = type;
    }

    /**
     * Parses a decimal string such as "1" into the type; null or non-numeric input, e.g. "abc",
     * throws inside the try and leaves the previous type unchanged.
     */
    public void setTutorial_type(String _type) {
        try {
            tutorial_type = Integer.parseInt(_type);
        } catch (Exception ignore) {}
    }
    //endregion
}
