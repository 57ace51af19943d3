package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

/**
 * This class contain method to implement app standards of the view.
 */
public final class CustomTableHeader implements IView {

    /**
     * This method will set background of the table header.
     * @param context - Any activity context in which the layout will be used.
     * @param mainLayout - layout in which the selected selected standard will be applied.
     * @param title - table title
     * @return LinearLayout - updated layout.
     */
    public static LinearLayout setBackGroundOfTableHeader(Context context, LinearLayout mainLayout,
                                                          String title) {
        Drawable drawable = null;
        String key = "";
        // This stays true only if the try block below throws before reaching its last line.
        boolean applyDefaultWithId = true;
        MIAImageView miaImageView;
        miaImageView = (MIAImageView) mainLayout.findViewById(R.id.backgroundImage);
        ImageManager lAImageManager = new ImageManager(context);

        try {
            if (Utils.isNotEmpty(title)) {
                // A title of "News" gives the key "app_std_table_News_header_image_bg".
                key = getHeaderImageKey(title);
            }
            if (Utils.isEmpty(title)) {
                // Values of one character or less are ignored. With no usable image, drawable
                // stays null and the image is cleared, not defaulted.
                if (IPConstants.app_settings.containsKey("app_std_table_header_image_bg")
                        && IPConstants.getKeySafely("app_std_table_header_image_bg").length() > 1) {
                    drawable = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_table_header_image_bg"),
                            context);

                }

            } else if (IPConstants.app_settings.containsKey(key)
                    && IPConstants.getKeySafely(key).length() > 1
                    && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("YES")) {

                drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key), context);

            }
            // The default styling is only applied when the image lookup failed
            applyDefaultWithId = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (applyDefaultWithId) {
            try {
                // The value "clear" styles the title text and its background instead of drawing a
                // shape. Each font, size and colour is applied only if its key exists.
                if (IPConstants.getKeySafely("app_std_header_color").equalsIgnoreCase("clear")) {
                    TextView tv = (TextView) mainLayout.findViewById(R.id.table_title_header);
                    tv.setPadding(10, 10, 10, 10);
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_text_font")) {
                        tv.setTypeface(FontManager.getInstance(context).getFont(
                                IPConstants.getKeySafely("app_std_gradient_header_text_font")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_text_size")) {
                        // A non-numeric size throws here, and the colours after it are then
                        // skipped. Steps already applied stay in place.
                        tv.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_gradient_header_text_size")));

                    }
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_text_color")) {
                        tv.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely(
                                "app_std_gradient_header_text_color")));

                    }
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_bg_color")) {
                        tv.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely(
                                "app_std_gradient_header_bg_color")));
                    }
                } else {
                    int startColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_header_color"));
                    // Equal start and end colours give a solid fill with only the top corners
                    // rounded. app_std_border_radius must parse as a float.
                    Drawable doodle = CustomGradientDrawable.getShapedDrawable(
                                                    Float.parseFloat(IPConstants.getKeySafely("app_std_border_radius")),
                                                    startColor, startColor,
                                                    2, "round_top");
                    miaImageView.setBackgroundDrawable(doodle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            miaImageView.setImageDrawable(drawable);
        }
        return mainLayout;
    }

    /**
     * This method will set color of the table header.
     * @param context - Any activity context in which the layout will be used.
     * @param mainLayout - layout in which the selected selected color standard will be applied.
     * @param drawable - colorDrawable in which the selected color standard will be applied.
     * @return LinearLayout - updated layout.
     */
    public static LinearLayout setBackGroundColorOfTableHeader(Context context, LinearLayout mainLayout,
                                                               ColorDrawable drawable) {
        View view = mainLayout.findViewById(R.id.background);
        // A null drawable leaves the existing background unchanged.
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
        return mainLayout;
    }

    /**
     * This method is responsible for the getting the header key from the table name.
     * @param title - table title.
     * @return String - header table.
     */
    private static String getHeaderImageKey(String title) {
        // An empty title yields null. The only caller passes a non-empty title.
        String result = null;
        if (Utils.isNotEmpty(title)) {
            result = "app_std_table_".concat(title).concat("_header_image_bg");
        }
        return result;
    }

    /**
     * This method will align the Table Header.
     * @param parentLayout - layout in which the selected selected alignment standard will be applied.
     * @param mTextView - TextView of with the parent layout contain.
     * @return LinearLayout - updated layout.
     */
    public static LinearLayout alignTableHeader(LinearLayout parentLayout, TextView mTextView) {
        // A null layout or text view leaves everything untouched and returns the layout as given.
        if (parentLayout != null && mTextView != null) {
            int alignmentOfTableHeader;
            String FontAlignment;
            try {
                if (IPConstants.app_settings.containsKey("app_std_title_header_alignment")) {
                    FontAlignment = IPConstants.getKeySafely("app_std_title_header_alignment");
                    // Matching ignores case and surrounding spaces. An empty or unknown value
                    // keeps the current gravity, while a missing key falls back to centre-vertical
                    // left.
                    if (Utils.isNotEmpty(FontAlignment)) {
                        if (FontAlignment.trim().equalsIgnoreCase("bottom_left")) {
                            alignmentOfTableHeader = Gravity.LEFT | Gravity.BOTTOM;
                            parentLayout.setGravity(alignmentOfTableHeader);
                            mTextView.setGravity(alignmentOfTableHeader);
                        } else if (FontAlignment.trim().equalsIgnoreCase("left")) {
                            alignmentOfTableHeader = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                            parentLayout.setGravity(alignmentOfTableHeader);
                            mTextView.setGravity(alignmentOfTableHeader);

                        } else if (FontAlignment.trim().equalsIgnoreCase("right")) {
                            alignmentOfTableHeader = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                            parentLayout.setGravity(alignmentOfTableHeader);
                            mTextView.setGravity(alignmentOfTableHeader);

                        } else if (FontAlignment.trim().equalsIgnoreCase("center")) {
                            parentLayout.setGravity(Gravity.CENTER);
                            mTextView.setGravity(Gravity.CENTER);
                        }
                    }
                } else {
                    alignmentOfTableHeader = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    parentLayout.setGravity(alignmentOfTableHeader);
                    mTextView.setGravity(alignmentOfTableHeader);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parentLayout;
    }

    /**
     * This method will align the Table Header for Location.
     * @param parentLayout - layout in which the selected selected alignment standard will be applied.
     * @param mTextView - TextView of with the parent layout contain.
     * @return LinearLayout - updated layout.
     */
    public static LinearLayout alignLocationHomeTableHeader(LinearLayout parentLayout, TextView mTextView) {
        String fontAlignment;
        // This preset is the default used when the location-home key is absent.
        int alignmentOfTableHeader = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        if (parentLayout != null && mTextView != null) {
            try {
                if (IPConstants.app_settings.containsKey("app_std_title_header_alignment_location_home")) {
                    fontAlignment = IPConstants.getKeySafely(
                            "app_std_title_header_alignment_location_home");
                    if (Utils.isNotEmpty(fontAlignment)) {
                        if (fontAlignment.trim().equalsIgnoreCase("bottom_left")) {
                            alignmentOfTableHeader = Gravity.LEFT | Gravity.BOTTOM;
                            parentLayout.setGravity(alignmentOfTableHeader);
                            mTextView.setGravity(alignmentOfTableHeader);
                        } else if (fontAlignment.trim().equalsIgnoreCase("left")) {
                            alignmentOfTableHeader = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                            parentLayout.setGravity(alignmentOfTableHeader);
                            mTextView.setGravity(alignmentOfTableHeader);

                        } else if (fontAlignment.trim().equalsIgnoreCase("right")) {
                            alignmentOfTableHeader = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                            parentLayout.setGravity(alignmentOfTableHeader);
                            mTextView.setGravity(alignmentOfTableHeader);

                        } else if (fontAlignment.trim().equalsIgnoreCase("center")) {
                            alignmentOfTableHeader = Gravity.CENTER;
                            parentLayout.setGravity(alignmentOfTableHeader);
                            mTextView.setGravity(alignmentOfTableHeader);

                        }
                    }
                } else {
                    parentLayout.setGravity(alignmentOfTableHeader);
                    mTextView.setGravity(alignmentOfTableHeader);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parentLayout;
    }


    /**
     * This Method is responsible for customizing the details of the TextView.
     * @param textView - TextView to which the color changes will be applied.
     * @param context - Any activity context in which the layout will be used.
     * @param tableTitle - table title.
     * @return MarqueeTextView - updated textView.
     */
    public static MarqueeTextView customizeTableHeaderText(MarqueeTextView textView, Context context,
                                                           String tableTitle) {
        int alignTextLeft = 0;
        String alignText;
        try {
            if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin")) {
                alignTextLeft = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin"));
            }
            if (Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment"))
                    || IPConstants.getKeySafely("app_std_title_header_alignment") != null) {
                alignText = IPConstants.getKeySafely("app_std_title_header_alignment");
            } else {
                alignText = "";
            }
            // The left padding, in pixels, is the configured margin. Left or empty alignment adds
            // 13 more, so a margin of 5 gives 18.
            textView.setPadding(alignTextLeft, 0, 0, 0);
            if (alignText.trim().equalsIgnoreCase("left")
                    || alignText.trim().equalsIgnoreCase("")) {
                textView.setPadding(alignTextLeft + 13, 0, 0, 0);
            }
            textView.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely(
                    "app_std_title_header_color")));
            textView.setText(tableTitle);
            if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
                textView.setTypeface(FontManager.getInstance(context).getFont(
                        IPConstants.getKeySafely("app_std_title_header_font_android")));
            }
            if (IPConstants.app_settings.containsKey("app_std_title_header_size")) {
                textView.setTextSize(Float.valueOf(IPConstants.getKeySafely(
                        "app_std_title_header_size")));
            }
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return textView;
    }

}
