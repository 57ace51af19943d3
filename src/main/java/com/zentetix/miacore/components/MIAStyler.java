/*
 * Applies a JSON style object, whose keys are CSS-like attribute names, to one Android view.
 * bindStyle walks the object's keys once and compares each, ignoring case, with the
 * StyleAttributes names. It then calls the setter that fits the view's runtime class, and keys
 * that match nothing are skipped. Position words are turned into Gravity flags, image scale types
 * or RelativeLayout rules by private helpers, which share isGravityMatching for two-part values
 * such as "left|top". After the loop, the border, radius and roundness keys are merged into one
 * layered drawable, so that step runs last and can replace a background set earlier.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.core.AwesomeImageView;
import com.zentetix.miacore.core.AwesomeTextView;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.ElevationEditText;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.core.MemCacheableImageView;
import com.zentetix.miacore.core.RoundedImageView;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.widgets.MIACircularImageView;
import com.zentetix.miacore.widgets.MIARoundedImageView;
import com.zentetix.miacore.widgets.RatingControl;
import com.zentetix.miacore.widgets.SeparatorView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAStyler {

  /**
   * One stateless listener shared by every card that gets a positive roundness. It reads the size
   * from the view it is handed, so one instance can serve many cards. On each layout change it
   * sets the card's corner radius to half its measured height, so the short ends become full
   * half-circles: a card 48 px tall gets a 24 px radius.
   */
  private static final View.OnLayoutChangeListener PILL_LAYOUT_LISTENER = new View.OnLayoutChangeListener() {
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // A null view also fails instanceof, so the null test adds nothing. The roundness branch
      // only ever attaches this listener to CardViews.
      if (v != null && v instanceof CardView) {
        CardView cardView = (CardView) v;
        cardView.setRadius(cardView.getMeasuredHeight() * 0.5f);
      }
    }
  };

  /**
   * Needs a non-null, non-empty style object, a non-null view and a non-null context; otherwise it
   * returns without touching the view. Keys are handled in the order the JSONObject iterator gives
   * them, so when two keys drive the same property, the one handled later wins. A malformed number
   * reaches Float.parseFloat in several branches, and those parse errors are not caught inside the
   * loop.
   */
  public static void bindStyle(Context context, View view, JSONObject style_item) {
    // Each guard creates an exception and catches it at once, so the caller sees only a silent
    // return with no error.
    if (style_item == null || style_item.length() == 0) {
      try {
        throw new Exception("style item is null or empty , check your configuration");
      } catch (Exception e) {
      }
      return;
    }
    if (view == null) {
      try {
        throw new Exception("view is null , check your configuration : " + style_item.toString());
      } catch (Exception e) {
      }
      return;
    }
    if (context == null) {
      try {
        throw new Exception("activity is null , check your configuration : " + style_item.toString());
      } catch (Exception e) {
      }
      return;
    }

    // opt returns the raw JSON value, which can be a String, a number, a nested object or
    // JSONObject.NULL. Most branches act only on Strings and skip other types.
    for (Iterator<String> iterator = style_item.keys(); iterator.hasNext(); ) {
      String key = iterator.next();
      Object value = style_item.opt(key);

      if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR))
      {
        if (value instanceof String)
        {
          // getColor falls back to black when the string cannot be parsed, so a bad color gives a
          // black background rather than an error.
          int bkgColor = getColor((String) value);
          // A CardView gets its color through setCardBackgroundColor, which keeps the card's own
          // rounded, shadowed background drawable instead of replacing it.
          if (view instanceof CardView)
          {
            ((CardView) view).setCardBackgroundColor(bkgColor);
          } else
          {
            // For any other view this replaces whatever background drawable was there with a plain
            // color.
            view.setBackgroundColor(bkgColor);
          }
        }
      } else
      if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_IMAGE))
      {
        // On an AwesomeTextView the string is an icon name, not an image key. Every other view
        // starts an asynchronous load.
        if (value instanceof String)
        {
          if (view instanceof AwesomeTextView)
          {
            ((AwesomeTextView) view).setIcon((String) value);
          }
          else
          {
            // The loader is created only for what its constructor starts; no reference is kept,
            // and the view is filled when the load's post step runs.
            new AsyncImageLoader(context, (String) value, view);
          }
        }
      } else
      if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_COLOR))
      {
        if (value instanceof String)
        {
          // The first matching branch wins. EditText and Button are TextView subclasses, so they
          // take the TextView branch. A SeparatorView shows the color as its background fill, and
          // a RatingControl gets it through its own setter.
          if (view instanceof TextView) {
            ((TextView) view).setTextColor(ColorParser.parseColor((String) value));
          } else if (view instanceof EditText) {
            ((EditText) view).setTextColor(ColorParser.parseColor((String) value));
          } else if (view instanceof AwesomeTextView) {
            ((AwesomeTextView) view).setIconColor(ColorParser.parseColor((String) value));
          } else if (view instanceof Button) {
            ((Button) view).setTextColor(ColorParser.parseColor((String) value));
          }
          else
          if (view instanceof SeparatorView)
          {
            view.setBackgroundColor(ColorParser.parseColor((String) value));
          }
          else
          if (view instanceof RatingControl)
          {
            ((RatingControl)view).setColor(ColorParser.parseColor((String) value));
          }
        }
      }
      //TINT-COLOR : text colour for text views, colour filter for images
      else
      if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TINT_COLOR))
      {
        if (value instanceof String)
        {
          // Text views get the color as their text color. Image views get a SRC_IN color filter,
          // which paints the color wherever the image has pixels and keeps the image's alpha, so
          // the image shows as a single-color silhouette.
          int colorValue = ColorParser.parseColor((String) value);
          if(view instanceof TextView) {
            ((TextView)view).setTextColor(colorValue);
          }
          else
          if(view instanceof Button) {
            ((Button)view).setTextColor(colorValue);
          }
          else
          if(view instanceof EditText) {
            ((EditText)view).setTextColor(colorValue);
          }
          else
          if (view instanceof AwesomeTextView) {
            ((AwesomeTextView)view).setIconColor(colorValue);
          }
          else
          if (view instanceof ImageView) {
            ((ImageView)view).setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.SRC_IN));
          }
          else
          if (view instanceof AwesomeImageView) {
            ((AwesomeImageView)view).setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.SRC_IN));
          }
          else
          if (view instanceof MIAImageView) {
            ((MIAImageView)view).setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.SRC_IN));
          }
        }
      } else
      if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_FAMILY)) {
        // The typeface comes from the FontManager instance for this context, looked up by the
        // given family name; only TextView and its subclasses are affected.
        if (value instanceof String)
        {
          if (view instanceof TextView)
          {
            ((TextView) view).setTypeface(FontManager.getInstance(context).getFont((String) value));
          }
        }
      } else
        if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_HINT_COLOR)) {
        // Hint color applies only to EditText; on any other view the key does nothing.
        if (value instanceof String)
        {
          if (view instanceof EditText)
          {
            ((EditText) view).setHintTextColor(ColorParser.parseColor((String) value));
          }
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_ALIGN) ||
            key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_GRAVITY)) {
        // Both "text-align" and "gravity" are handled here. Text views and LinearLayout get
        // Gravity flags from getGravity. For image views the same string is read as a scale-type
        // word, such as "aspect-fit", through getImageGravity.
        if (value instanceof String)
        {
          if (view instanceof TextView)
          {
            ((TextView) view).setGravity(MIAStyler.getGravity((String) value));
          }
          else
          if (view instanceof EditText)
          {
            ((EditText) view).setGravity(MIAStyler.getGravity((String) value));
          }
          else
          if (view instanceof AwesomeTextView)
          {
            ((AwesomeTextView) view).setGravity(MIAStyler.getGravity((String) value));
          }
          else if (view instanceof Button) {
            ((Button) view).setGravity(MIAStyler.getGravity((String) value));
          }
          else if (view instanceof MIAImageView || view instanceof ImageView ||
                  view instanceof RoundedImageView || view instanceof MemCacheableImageView) {
            // images get a scale type instead of a gravity
            ImageView.ScaleType scaleType = MIAStyler.getImageGravity((String) value);
            // These are separate ifs, not an else-if chain, because one view can pass several of
            // the instanceof tests; each matching type gets the same scale type.
            if (view instanceof MIAImageView) {
              ((MIAImageView) view).setScaleType(scaleType);
            }
            if (view instanceof ImageView) {
              ((ImageView) view).setScaleType(scaleType);
            }
            if (view instanceof RoundedImageView) {
              ((RoundedImageView) view).setScaleType(scaleType);
            }
            if (view instanceof MIARoundedImageView) {
              ((MIARoundedImageView) view).setScaleType(scaleType);
            }
            if (view instanceof MemCacheableImageView) {
              ((MemCacheableImageView) view).setScaleType(scaleType);
            }
          }
          else if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(MIAStyler.getGravity((String) value));
          }
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN)) {
        // When content-vertical-align is also present, the two values are joined as
        // "horizontal|vertical" and passed to getGravity. For example, "right" and "bottom" give
        // "right|bottom", which isGravityMatching pairs as right and bottom, giving END|BOTTOM.
        // Without the vertical key, the horizontal word alone is used: "right" gives
        // END|CENTER_VERTICAL.
        if (value instanceof String)
        {
          String alignedValue = (String) value;
          if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN))
          {
            String vGravity = style_item.optString(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN);
            if(view instanceof TextView) {
              ((TextView) view).setGravity(MIAStyler.getGravity(alignedValue + "|" + vGravity));
            }
            else
            if(view instanceof EditText) {
              ((EditText) view).setGravity(MIAStyler.getGravity(alignedValue + "|" + vGravity));
            }
            else
            if(view instanceof AwesomeTextView) {
              ((AwesomeTextView) view).setGravity(MIAStyler.getGravity(alignedValue + "|" + vGravity));
            }
            else
            if(view instanceof Button) {
              ((Button) view).setGravity(MIAStyler.getGravity(alignedValue + "|" + vGravity));
            }
          }
          else
          {
            if(view instanceof TextView) {
              ((TextView) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
            else
            if(view instanceof EditText) {
              ((EditText) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
            else
            if(view instanceof AwesomeTextView) {
              ((AwesomeTextView) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
            else
            if(view instanceof Button) {
              ((Button) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
          }
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN)) {
        // Mirrors the horizontal branch. vGravity here holds the horizontal value and goes first,
        // so the joined string is the same whichever key is handled first. With both keys present,
        // both branches set the same gravity. On its own, "top" gives CENTER_HORIZONTAL|TOP.
        if (value instanceof String)
        {
          String alignedValue = (String) value;
          if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN))
          {
            String vGravity = style_item.optString(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN);
            if(view instanceof TextView) {
              ((TextView) view).setGravity(MIAStyler.getGravity(vGravity + "|" + alignedValue));
            }
            else
            if(view instanceof EditText) {
              ((EditText) view).setGravity(MIAStyler.getGravity(vGravity + "|" + alignedValue));
            }
            else
            if(view instanceof AwesomeTextView) {
              ((AwesomeTextView) view).setGravity(MIAStyler.getGravity(vGravity + "|" + alignedValue));
            }
            else
            if(view instanceof Button) {
              ((Button) view).setGravity(MIAStyler.getGravity(vGravity + "|" + alignedValue));
            }
          }
          else
          {
            if(view instanceof TextView) {
              ((TextView) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
            else
            if(view instanceof EditText) {
              ((EditText) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
            else
            if(view instanceof AwesomeTextView) {
              ((AwesomeTextView) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
            else
            if(view instanceof Button) {
              ((Button) view).setGravity(MIAStyler.getGravity(alignedValue));
            }
          }
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_LEFT)) {
        // Padding values are in dp and become pixels through the display density; the cast drops
        // the fraction. For example, 8 dp at density 2.0 gives 16 px, and 3 dp at density 1.5
        // gives 4.5, stored as 4. The other three sides are re-read and kept, and setPadding is
        // skipped when the pixel value is already in place.
        int padding = Utils.parseValueToInt(value);
        int padingPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        if (view.getPaddingLeft() != padingPix) {
          view.setPadding(padingPix, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_TOP)) {
        int padding = Utils.parseValueToInt(value);
        int padingPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        if (view.getPaddingTop() != padingPix) {
          view.setPadding(view.getPaddingLeft(), padingPix, view.getPaddingRight(), view.getPaddingBottom());
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_RIGHT)) {
        int padding = Utils.parseValueToInt(value);
        int padingPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        if (view.getPaddingRight() != padingPix) {
          view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padingPix, view.getPaddingBottom());
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_BOTTOM)) {
        int padding = Utils.parseValueToInt(value);
        int padingPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        if (view.getPaddingBottom() != padingPix) {
          view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padingPix);
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_LEFT)) {
        // Margins, also in dp, change only when the view's layout params are LinearLayout,
        // RelativeLayout or FrameLayout params; any other params type is left alone. Calling
        // setLayoutParams again with the changed object makes the view re-read its margins.
        int margin = Utils.parseValueToInt(value);
        int marginPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin != marginPix) {
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
          lp.leftMargin = marginPix;
          view.setLayoutParams(lp);
        } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams && ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin != marginPix) {
          RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
          rlp.leftMargin = marginPix;
          view.setLayoutParams(rlp);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin != marginPix) {
          FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) view.getLayoutParams();
          mlp.leftMargin = marginPix;
          view.setLayoutParams(mlp);
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_TOP)) {
        int margin = Utils.parseValueToInt(value);
        int marginPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin != marginPix) {
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
          // The top margin stores marginPix, as the other three sides do.
          lp.topMargin = marginPix;
          view.setLayoutParams(lp);
        } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams && ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin != marginPix) {
          RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
          rlp.topMargin = marginPix;
          view.setLayoutParams(rlp);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin != marginPix) {
          FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) view.getLayoutParams();
          mlp.topMargin = marginPix;
          view.setLayoutParams(mlp);
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_RIGHT)) {
        int margin = Utils.parseValueToInt(value);
        int marginPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin != marginPix) {
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
          lp.rightMargin = marginPix;
          view.setLayoutParams(lp);
        } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams && ((RelativeLayout.LayoutParams) view.getLayoutParams()).rightMargin != marginPix) {
          RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
          rlp.rightMargin = marginPix;
          view.setLayoutParams(rlp);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) view.getLayoutParams()).rightMargin != marginPix) {
          FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) view.getLayoutParams();
          mlp.rightMargin = marginPix;
          view.setLayoutParams(mlp);
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_BOTTOM)) {
        int margin = Utils.parseValueToInt(value);
        int marginPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin != marginPix) {
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
          lp.bottomMargin = marginPix;
          view.setLayoutParams(lp);
        } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams && ((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin != marginPix) {
          RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
          rlp.bottomMargin = marginPix;
          view.setLayoutParams(rlp);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin != marginPix) {
          FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) view.getLayoutParams();
          mlp.bottomMargin = marginPix;
          view.setLayoutParams(mlp);
        }
      }
      else
      //HR Separator
      if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TABLE_SEPARATOR))
      {
        // Only the value "none", in any case, acts: it removes the ListView divider. Any other
        // value leaves the divider as it is.
        if (value instanceof String) {
          String seperatormode = (String) value;
          if (view instanceof ListView) {
            if(seperatormode.equalsIgnoreCase("none")) {
              ((ListView) view).setDivider(null);
            }
          }
        }
      }
      else
      //Text decoration: underline or line-through
      if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_DECORATION))
      {
        // The decoration flag is ORed into the existing paint flags, so earlier flags stay and
        // nothing is ever cleared. Only the words "underlined" and "line-through" are recognized.
        // As EditText and Button extend TextView, the TextView tests catch them first.
        if (value instanceof String)
        {
          String textDecoration = (String) value;
          if ((view instanceof TextView) && textDecoration.equalsIgnoreCase("underlined")) {
            ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
          }
          else if ((view instanceof EditText) && textDecoration.equalsIgnoreCase("underlined")) {
            ((EditText) view).setPaintFlags(((EditText) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
          }
          else if ((view instanceof Button) && textDecoration.equalsIgnoreCase("underlined")) {
            ((Button) view).setPaintFlags(((Button) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
          }
          else if ((view instanceof TextView) && textDecoration.equalsIgnoreCase("line-through")) {
            ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
          }
          else if ((view instanceof EditText) && textDecoration.equalsIgnoreCase("line-through")) {
            ((EditText) view).setPaintFlags(((EditText) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
          }
          else if ((view instanceof Button) && textDecoration.equalsIgnoreCase("line-through")) {
            ((Button) view).setPaintFlags(((Button) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
          }
        }
      }
      //Font Size
      else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_SIZE)) {
        // The size is in sp. It stays at 14 when the JSON value is of another type, such as a Long
        // or a Boolean. A String that is not a number makes parseFloat throw out of bindStyle.
        float fontSize = 14f;
        if (value instanceof Integer) {
          fontSize = Float.parseFloat(String.valueOf(value));
        } else if (value instanceof String) {
          fontSize = Float.parseFloat((String) value);
        } else if (value instanceof Float) {
          fontSize = (Float) value;
        }
         else if (value instanceof Double) {
        fontSize = Float.parseFloat(String.valueOf(value));
      }

        // Font padding is turned off so the text's height follows the font size more closely,
        // without the extra space above and below.
        if (view instanceof TextView) {
          ((TextView) view).setIncludeFontPadding(false);
          ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
      }
      //Border Radius
      else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS)) {
        // "half_width" or "half_height" become a fixed 999 rather than a size measured from the
        // view; any other value must parse as a number. The value is treated as dp for cards and
        // circular images and is multiplied by the density: 8 at density 2.0 gives 16 px.
        float radius = (value != null && (value.toString().equalsIgnoreCase("half_width") || value.toString().equalsIgnoreCase("half_height"))) ? 999 : Float.parseFloat(value.toString());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          // Below Lollipop, the radius is raised to at least 1.
          radius = Math.max(1, radius);
        }
        // The card is looked up in order: the view itself, then the view or a descendant tagged
        // "rootView", then one tagged "swipeableView". findViewWithTag also checks the view
        // itself.
        if (view instanceof CardView) {
          ((CardView) view).setRadius(radius * view.getResources().getDisplayMetrics().density);
        } else if (view.findViewWithTag("rootView") != null && view.findViewWithTag("rootView") instanceof CardView) {
          ((CardView) view.findViewWithTag("rootView")).setRadius(radius * view.getResources().getDisplayMetrics().density);
        } else if (view.findViewWithTag("swipeableView") != null && view.findViewWithTag("swipeableView") instanceof CardView) {
          ((CardView) view.findViewWithTag("swipeableView")).setRadius(radius * view.getResources().getDisplayMetrics().density);
        } else if (view instanceof MIACircularImageView) {
          ((MIACircularImageView) view).setShadowRadius(radius * view.getResources().getDisplayMetrics().density);
        }
        else if (view instanceof RoundedImageView) {

        }
        else {
          // For other views the radius goes, without density scaling, into a plain
          // GradientDrawable. That drawable is installed only when the view has no background yet,
          // so an existing background is kept.
          Drawable drawable = getBackgroundRadius(radius);
          if (view.getBackground() == null) {
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              view.setBackground(drawable);
            } else {
              view.setBackgroundDrawable(drawable);
            }
          }
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_GRAVITY) && value instanceof String) {
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
          String gravs = (String) value;
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
          int rules[] = getRelativeRules(gravs);
          for (int r : rules) {
            params.addRule(r);
          }
          if (view instanceof ImageView || view instanceof AwesomeImageView || view instanceof MIAImageView) {
            view.setLayoutParams(params);
          }
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_NUMBER_LINES)) {
        // The value is parsed as a float and truncated, so "2.7" gives 2 lines. Zero or a negative
        // count becomes Integer.MAX_VALUE, which means no line limit.
        int rule = (int) Float.parseFloat(value.toString());
        if (rule < 1) {
          rule = Integer.MAX_VALUE;
        }
        if (view instanceof TextView) {
          ((TextView) view).setMaxLines(rule);
        } else if (view instanceof EditText) {
          ((EditText) view).setMaxLines(rule);
        } else if (view instanceof AwesomeTextView) {
          ((AwesomeTextView) view).setMaxLines(rule);
        } else if (view instanceof Button) {
          ((Button) view).setMaxLines(rule);
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_COLOR)) {

        // Only MIACircularImageView takes a shadow color; every other view ignores this key.
        if (view instanceof MIACircularImageView) {
          ((MIACircularImageView) view).setShadowColor(ColorParser.parseColor(value.toString()));
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_RADIUS)) {
        // The shadow radius is in dp and becomes pixels through the density. For cards, both the
        // elevation and the maximum elevation get the same value, and the card is looked up in the
        // same order as for border-radius. Other views get it as elevation, truncated to whole
        // pixels: 2.5 dp at density 1.5 gives 3.75, stored as 3.
        float radius = Float.parseFloat(value.toString());
        if (view instanceof CardView) {
          ((CardView) view).setCardElevation(radius * view.getContext().getResources().getDisplayMetrics().density);
          ((CardView) view).setMaxCardElevation(radius * view.getContext().getResources().getDisplayMetrics().density);
        } else if (view.findViewWithTag("rootView") != null && view.findViewWithTag("rootView") instanceof CardView) {
          ((CardView) view.findViewWithTag("rootView")).setCardElevation(radius * view.getContext().getResources().getDisplayMetrics().density);
          ((CardView) view.findViewWithTag("rootView")).setMaxCardElevation(radius * view.getContext().getResources().getDisplayMetrics().density);
        } else if (view.findViewWithTag("swipeableView") != null && view.findViewWithTag("swipeableView") instanceof CardView) {
          ((CardView) view.findViewWithTag("swipeableView")).setCardElevation(radius * view.getContext().getResources().getDisplayMetrics().density);
          ((CardView) view.findViewWithTag("swipeableView")).setMaxCardElevation(radius * view.getContext().getResources().getDisplayMetrics().density);
        } else if (view instanceof MIACircularImageView) {
          ((MIACircularImageView) view).setShadowRadius(radius * view.getContext().getResources().getDisplayMetrics().density);
        } else {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setElevation(view, (int) (radius * view.getContext().getResources().getDisplayMetrics().density));
          } else {
            view.setElevation((int) (radius * view.getContext().getResources().getDisplayMetrics().density));
          }
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_OFFSET)) {

      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_ROUNDNESS)) {
        // A positive roundness makes a card pill-shaped through the shared layout listener, so the
        // radius appears at the card's next layout change. Zero or a negative value detaches the
        // listener and squares the corners. A MIARoundedImageView gets the raw number as its
        // border radius. Any roundness key also makes the border step after the loop use radius
        // 999.
        float roundness = Float.parseFloat(value.toString());
        if (view instanceof CardView) {
          final CardView cardView = (CardView) view;
          if (roundness > 0) {
            // One shared listener is used, so at most one is attached to a card.
            cardView.removeOnLayoutChangeListener(PILL_LAYOUT_LISTENER);
            cardView.addOnLayoutChangeListener(PILL_LAYOUT_LISTENER);
          } else {
            cardView.removeOnLayoutChangeListener(PILL_LAYOUT_LISTENER);
            ((CardView) view).setRadius(0f);
          }
        } else if (view instanceof MIARoundedImageView) {
          ((MIARoundedImageView) view).setBorderRadius(roundness);
        }
      } else if (key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_LINEAR_GRADIENT)) {
        // The value may be a nested JSON object or its string form; both go through toString and
        // are parsed again. Invalid JSON gives an empty object, which has no colors, so the
        // gradient is skipped.
        JSONObject gradientStyle;
        try {
          gradientStyle = new JSONObject(value.toString());
        } catch (JSONException e) {
          gradientStyle = new JSONObject();
        }

        int colorStops[] = null;
        try {
          JSONArray colorstops = gradientStyle.optJSONArray("colors");
          // A missing "colors" array makes optJSONArray return null, and the exception this causes
          // falls to the catch below, which leaves an empty stop list.
          colorStops = new int[colorstops.length()];
          for (int i = 0; i < colorStops.length; i++) {
            colorStops[i] = ColorParser.parseColor(colorstops.optString(i));
          }
        } catch (Exception e) {
          colorStops = new int[]{};
        }
        // A missing or non-numeric "degrees" value makes parseFloat throw, and the empty catch
        // leaves the direction at 0.
        float direction = 0;
        try {
          direction = (Float.parseFloat(gradientStyle.optString("degrees")));
        } catch (Exception e) {
        }

        // With no color stops, the view is left unchanged.
        if (colorStops.length > 0) {
          // Only exact angles are mapped: 90 gives TOP_BOTTOM, 180 gives LEFT_RIGHT, 270 gives
          // BOTTOM_TOP, and 0 or 360 gives RIGHT_LEFT. Any other angle, such as 45, falls back to
          // TOP_BOTTOM.
          GradientDrawable.Orientation gradientDirection = direction == 90 ? GradientDrawable.Orientation.TOP_BOTTOM :
                  direction == 180 ? GradientDrawable.Orientation.LEFT_RIGHT :
                          direction == 270 ? GradientDrawable.Orientation.BOTTOM_TOP :
                                  (direction == 0 || direction == 360) ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.TOP_BOTTOM;

          GradientDrawable gd = new GradientDrawable(gradientDirection, colorStops);

          // On Marshmallow and later, an ImageView gets the gradient as a foreground drawn over
          // its image. On older versions it goes to the background, behind the image.
          if (view instanceof ImageView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              view.setForeground(gd);
            } else {
              view.setBackgroundDrawable(gd);
            }
          }
          else
          {
            view.setBackgroundDrawable(gd);
          }
        }
      }
    }

    // This runs after the loop whenever any of the four keys is present, so its drawable can
    // replace a background color, gradient or image the loop set. Values are read again from the
    // style object by their exact key names. Stroke and fill colors default to transparent, and
    // the width and radius default to 0.
    if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH) || style_item.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR) || style_item.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS) || style_item.has(StyleAttributes.STYLE_ATTRIBUTE_ROUNDNESS)) {
      int strokeColor = Color.TRANSPARENT;
      if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR)) {
        strokeColor = ColorParser.parseColor(style_item.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR));
      }
      int solidColor = Color.TRANSPARENT;
      if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR)) {
        solidColor = ColorParser.parseColor(style_item.optString(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR));
      }
      float strokeWidth = 0;
      if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH)) {
        // Unlike the radius below, a border width that is not a number is not caught here and
        // makes parseFloat throw out of bindStyle.
        strokeWidth = Float.parseFloat(style_item.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH));
      }
      float radius = 0;
      // A radius such as "half_width" fails to parse here, so the stack trace is printed and the
      // radius stays 0, unless roundness sets it next.
      try {
        if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS)) {
          radius = Float.parseFloat(style_item.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Roundness replaces any numeric radius with 999.
      if (style_item.has(StyleAttributes.STYLE_ATTRIBUTE_ROUNDNESS)) {
        radius = 999f;
      }
      // The background color is passed in both of the first two color slots, followed by the
      // stroke color, width, radius and 0.
      LayerDrawable drawable = Utils.getCustomDrawable(view.getContext(), solidColor,solidColor , strokeColor, strokeWidth, radius, 0);
      // Only these view types take the layered drawable as their background, and it replaces what
      // was there before.
      if (view instanceof LinearLayout ||
              view instanceof CardView ||
              view instanceof AppCompatEditText ||
              view instanceof ElevationEditText ||
              view instanceof TextView ||
              view instanceof EditText) {
        view.setBackground(drawable);
      }
      else if(view instanceof MIARoundedImageView){
        // A MIARoundedImageView gets no drawable; it gets the border color and the border width,
        // converted from dp to pixels: 2 dp at density 3.0 gives 6 px.
        MIARoundedImageView v = ((MIARoundedImageView)view);
        v.setBorderColor(strokeColor);
        v.setBorderWidth(strokeWidth*view.getContext().getResources().getDisplayMetrics().density);
      }
    }
  }

  /**
   * The attribute names bindStyle recognizes. They are compared ignoring case in the loop, but the
   * checks after the loop use has(), which needs the exact spelling.
   */
  private static class StyleAttributes {
    static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR         = "background-color";
    static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR_PRESSED = "hover-background-color";
    static final String STYLE_ATTRIBUTE_BACKGROUND_IMAGE         = "background-image";

    static final String STYLE_ATTRIBUTE_TEXT_FONT_FAMILY = "font-family";
    static final String STYLE_ATTRIBUTE_TINT_COLOR = "tint-color";
    static final String STYLE_ATTRIBUTE_TEXT_FONT_SIZE   = "font-size";
    static final String STYLE_ATTRIBUTE_TEXT_DECORATION  = "text-decoration";

    static final String STYLE_ATTRIBUTE_COLOR            = "color";
    static final String STYLE_ATTRIBUTE_HINT_COLOR       = "hint-color";

    static final String STYLE_ATTRIBUTE_PADDING_TOP      = "padding-top";
    static final String STYLE_ATTRIBUTE_PADDING_LEFT     = "padding-left";
    static final String STYLE_ATTRIBUTE_PADDING_RIGHT    = "padding-right";
    static final String STYLE_ATTRIBUTE_PADDING_BOTTOM   = "padding-bottom";

    static final String STYLE_ATTRIBUTE_MARGIN_TOP       = "margin-top";
    static final String STYLE_ATTRIBUTE_MARGIN_LEFT       = "margin-left";
    static final String STYLE_ATTRIBUTE_MARGIN_RIGHT     = "margin-right";
    static final String STYLE_ATTRIBUTE_MARGIN_BOTTOM    = "margin-bottom";

    static final String STYLE_ATTRIBUTE_BORDER_WIDTH = "border-width";
    static final String STYLE_ATTRIBUTE_BORDER_COLOR = "border-color";
    static final String STYLE_ATTRIBUTE_BORDER_RADIUS = "border-radius";

    static final String STYLE_ATTRIBUTE_GRAVITY          = "gravity";
    static final String STYLE_ATTRIBUTE_NUMBER_LINES     = "number-lines";
    static final String STYLE_ATTRIBUTE_TEXT_ALIGN       = "text-align";

    static final String STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN= "content-horizontal-align";
    static final String STYLE_ATTRIBUTE_CONTENT_VER_ALIGN= "content-vertical-align";

    static final String STYLE_ATTRIBUTE_SHADOW_RADIUS = "shadow-radius";
    static final String STYLE_ATTRIBUTE_SHADOW_COLOR = "shadow-color";
    static final String STYLE_ATTRIBUTE_SHADOW_OFFSET = "shadow-offset";

    static final String STYLE_ATTRIBUTE_ROUNDNESS = "roundness";

    static final String STYLE_ATTRIBUTE_LINEAR_GRADIENT = "linear-gradient";
    static final String STYLE_ATTRIBUTE_TABLE_SEPARATOR = "table-separator";
  }

  /**
   * Loads an image named by a key and puts it on a view. The drawable field carries the result
   * from the work operation to the post operation. The task is built and run inside the
   * constructor, so creating the object starts the load.
   */
  static class AsyncImageLoader {
    private Context context;

    private String key;
    private View view;
    private Drawable drawable;

    AsyncImageLoader(Context context, String key, View view) {
      this.context = context;
      this.key = key;
      this.view = view;
      new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
        @Override
        public void doWork() {
          // The drawable stays null if BitmapLoader finds nothing for the key, and the post step
          // then does nothing.
          drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key), context);
        }
      }).addPostOperation(new TaskBuilder.PostOperation() {
        @Override
        public void doWork() {
          // An ImageView shows the drawable as its image; any other view gets it as its
          // background, which replaces the previous one.
          if (drawable != null) {
            if (view instanceof ImageView) {
              ((ImageView) view).setImageDrawable(drawable);
            } else {
              view.setBackgroundDrawable(drawable);
            }
          }
        }
      }).build().run();
    }
  }

  /**
   * Returns a GradientDrawable that has only a corner radius, in pixels as given, and no fill or
   * stroke set here.
   */
  private static Drawable getBackgroundRadius(float radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setCornerRadius(radius);
    return drawable;
  }

  /**
   * Turns a position word into RelativeLayout rules for the view's layout params. Single words are
   * tested first, then two-part values through isGravityMatching. For example, "bottom" gives
   * CENTER_HORIZONTAL with ALIGN_PARENT_BOTTOM, and "right|top" or "top-right" give
   * ALIGN_PARENT_RIGHT with ALIGN_PARENT_TOP. A null, empty or unknown value falls back to
   * ALIGN_PARENT_LEFT with CENTER_VERTICAL.
   */
  private static int[] getRelativeRules(String value) {
    if (value == null || value.length() == 0) {
      return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
    }
    if (value.equalsIgnoreCase("left")) {
      return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
    } else if (value.equalsIgnoreCase("right")) {
      return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL};
    }
    else if (value.equalsIgnoreCase("top")) {
      return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP};
    }
    else if (value.equalsIgnoreCase("bottom")) {
      return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM};
    }
    else if (value.equalsIgnoreCase("center") || MIAStyler.isGravityMatching(value, "center", "center") ||
            MIAStyler.isGravityMatching(value, "center_horizontal", "center_vertical")) {
      return new int[]{RelativeLayout.CENTER_IN_PARENT};
    } else if (MIAStyler.isGravityMatching(value, "left", "center") ||
            MIAStyler.isGravityMatching(value, "left", "center_vertical"))
    {
      return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
    }
    else if (MIAStyler.isGravityMatching(value, "right", "center") ||
            MIAStyler.isGravityMatching(value, "right", "center_vertical"))
    {
      return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL};
    }
    else if (MIAStyler.isGravityMatching(value, "left", "top")) {
      return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP};
    }
    else if (MIAStyler.isGravityMatching(value, "right", "top")) {
      return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP};
    }
    else if (MIAStyler.isGravityMatching(value, "left", "bottom")) {
      return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM};
    }
    else if (MIAStyler.isGravityMatching(value, "right", "bottom")) {
      return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM};
    }
    else if (MIAStyler.isGravityMatching(value, "center", "top") ||
            MIAStyler.isGravityMatching(value, "center_horizontal", "top"))
    {
      return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP};
    }
    else if (MIAStyler.isGravityMatching(value, "center", "bottom") ||
            MIAStyler.isGravityMatching(value, "center_horizontal", "bottom"))
    {
      return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM};
    }
    return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
  }

  /**
   * True when the value equals the two words joined by "_", "-" or "|", in either order and
   * ignoring case. For example, ("left", "top") matches "left_top", "TOP-LEFT" and "top|left". The
   * parameter names do not restrict which word is horizontal, since both orders are tried. Spaces
   * around the separator are not allowed.
   */
  private static boolean isGravityMatching(String value, String side_vertical, String side_horizontal) {
    if (value.equalsIgnoreCase(side_vertical + "_" + side_horizontal) ||
            value.equalsIgnoreCase(side_vertical + "-" + side_horizontal) ||
            value.equalsIgnoreCase(side_vertical + "|" + side_horizontal) ||
            value.equalsIgnoreCase(side_horizontal + "_" + side_vertical) ||
            value.equalsIgnoreCase(side_horizontal + "-" + side_vertical) ||
            value.equalsIgnoreCase(side_horizontal + "|" + side_vertical)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Follows the same cases as getRelativeRules but returns Gravity flags. It uses START and END,
   * which swap sides in right-to-left layouts. For example, "center|center" or
   * "center_horizontal-center_vertical" give CENTER, "right" gives END|CENTER_VERTICAL, and
   * "bottom_left" gives START|BOTTOM. A null, empty or unknown value gives START|CENTER_VERTICAL.
   */
  private static int getGravity(String value) {
    if (value == null || value.length() == 0) {
      return Gravity.START | Gravity.CENTER_VERTICAL;
    }
    if (value.equalsIgnoreCase("left")) {
      return Gravity.START | Gravity.CENTER_VERTICAL;
    } else if (value.equalsIgnoreCase("right")) {
      return Gravity.END | Gravity.CENTER_VERTICAL;
    }
    else if (value.equalsIgnoreCase("top")) {
      return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    }
    else if (value.equalsIgnoreCase("bottom")) {
      return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }
    else if (value.equalsIgnoreCase("center") || isGravityMatching(value, "center", "center") ||
            isGravityMatching(value, "center_horizontal", "center_vertical")) {
      return Gravity.CENTER;
    }
    else if (isGravityMatching(value, "left", "center") ||
            isGravityMatching(value, "left", "center_vertical")) {
      return Gravity.START | Gravity.CENTER_VERTICAL;
    }
    else if (isGravityMatching(value, "right", "center") ||
            isGravityMatching(value, "right", "center_vertical")) {
      return Gravity.END | Gravity.CENTER_VERTICAL;
    }
    else if (isGravityMatching(value, "left", "top")) {
      return Gravity.START | Gravity.TOP;
    }
    else if (isGravityMatching(value, "right", "top")) {
      return Gravity.END | Gravity.TOP;
    }
    else if (isGravityMatching(value, "left", "bottom")) {
      return Gravity.START | Gravity.BOTTOM;
    }
    else if (isGravityMatching(value, "right", "bottom")) {
      return Gravity.END | Gravity.BOTTOM;
    }
    else if (isGravityMatching(value, "center", "top") ||
            isGravityMatching(value, "center_horizontal", "top")) {
      return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    }
    else if (isGravityMatching(value, "center", "bottom") ||
            isGravityMatching(value, "center_horizontal", "bottom")) {
      return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }
    return Gravity.START | Gravity.CENTER_VERTICAL;
  }

  /**
   * "aspect-fit" gives FIT_CENTER (the whole image shows, with empty bands if needed),
   * "aspect-fill" gives CENTER_CROP (the view is filled and the overflow cut off), and "fill"
   * gives FIT_XY (the image is stretched). Null or any other word, including position words such
   * as "left", gives CENTER_CROP.
   */
  private static ImageView.ScaleType getImageGravity (String value) {
    if (value == null) {
      return ImageView.ScaleType.CENTER_CROP;
    }
    if (value.equalsIgnoreCase("aspect-fit")) {
      return ImageView.ScaleType.FIT_CENTER;
    } else if (value.equalsIgnoreCase("aspect-fill")) {
      return ImageView.ScaleType.CENTER_CROP;
    } else if (value.equalsIgnoreCase("fill")) {
      return ImageView.ScaleType.FIT_XY;
    }
    return ImageView.ScaleType.CENTER_CROP;
  }


  /**
   * Returns black when ColorParser throws for any reason. Only the background-color branch uses
   * this fallback; the other branches call ColorParser directly.
   */
  private static int getColor(String color) {
    int bkgColor = Color.BLACK;
    try {
      bkgColor = ColorParser.parseColor(color);
    } catch (Exception e) {
    }
    return bkgColor;
  }
}
