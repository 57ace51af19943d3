/*
 * Reads a component's args.layout_params JSON and turns its entries into values for Android
 * layouts: pixel sizes and margins, weight, visibility, gravity and a placement string. Every
 * getter goes through getLayoutParams, which yields an empty object when any level is missing, so
 * a bare or null component gets each getter's default. getChildComponentByName separately searches
 * the component's components array by name.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class ComponentUtils
{
    /**
     * Returns the nested layout_params object, or a new empty one when the component, args or
     * layout_params is absent or not an object.
     */
    private static JSONObject getLayoutParams( JSONObject component )
    {
        if( component == null )
            return new JSONObject();

        if( component.optJSONObject( "args" ) == null )
            return new JSONObject();

        if( component.optJSONObject( "args" ).optJSONObject( "layout_params" ) == null )
            return new JSONObject();

        return component.optJSONObject( "args" ).optJSONObject( "layout_params" );
    }

    public static float getWidth( Context context, JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        // A missing width means match_parent, and "0" is treated as wrap_content rather than zero
        // pixels.
        String width = layoutParams.optString( "width", "match_parent" );
        float w = LinearLayout.LayoutParams.MATCH_PARENT;

        if( width.equalsIgnoreCase( "match_parent" ) )
        {
            w = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        else if( width.equalsIgnoreCase( "wrap_content" ) ||
                 width.equalsIgnoreCase( "0" ) )
        {
            w = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            // "16" at density 2.0 gives 32.0; text that fails to parse leaves w at MATCH_PARENT,
            // which is -1 as a float.
            try
            {
                // Value in dp, converted to pixels
                float _w = Float.parseFloat( width );
                w = context.getResources().getDisplayMetrics().density * _w;
            }
            catch( Exception e )
            {

            }
        }

        return w;
    }

    public static float getHeight( Context context, JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        String height = layoutParams.optString( "height", "match_parent" );

        // This WRAP_CONTENT start only survives text that fails to parse, since a missing height
        // still becomes match_parent through optString. Width differs: there, unparsable text
        // falls back to MATCH_PARENT.
        float h = LinearLayout.LayoutParams.WRAP_CONTENT;
        if( height.equalsIgnoreCase( "match_parent" ) )
        {
            h = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        else if( height.equalsIgnoreCase( "wrap_content" ) ||
                 height.equalsIgnoreCase( "0" ) )
        {
            h = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            try
            {
                // Value in dp, converted to pixels
                float _h = Float.parseFloat( height );
                h = context.getResources().getDisplayMetrics().density * _h;
            }
            catch( Exception e )
            {
            }
        }

        return h;
    }

    public static float getMarginTop( Context context, JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        // Margins have no fallback: a missing margin is 0, but non-numeric text makes
        // Float.parseFloat throw NumberFormatException to the caller. "8" at density 1.5 gives
        // 12.0 px, and the other three margins work the same way.
        String marginTop = layoutParams.optString( "margin_top", "0" );
        float mTop = Float.parseFloat( marginTop );
        mTop = context.getResources().getDisplayMetrics().density * mTop;
        return mTop;
    }

    public static float getMarginBottom( Context context, JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        String marginBottom = layoutParams.optString( "margin_bottom", "0" );
        float mBottom = Float.parseFloat( marginBottom );
        mBottom = context.getResources().getDisplayMetrics().density * mBottom;
        return mBottom;
    }

    public static float getMarginLeft( Context context, JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        String marginLeft = layoutParams.optString( "margin_left", "0" );
        float mLeft = Float.parseFloat( marginLeft );
        mLeft = context.getResources().getDisplayMetrics().density * mLeft;
        return mLeft;
    }

    public static float getMarginRight( Context context, JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        String marginRight = layoutParams.optString( "margin_right", "0" );
        float mRight = Float.parseFloat( marginRight );
        mRight = context.getResources().getDisplayMetrics().density * mRight;
        return mRight;
    }

    public static float getWeight( JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        // Weight is returned as parsed, with no density scaling; non-numeric text throws
        // NumberFormatException as with margins.
        String weight = layoutParams.optString( "weight", "0" );
        return Float.parseFloat( weight );
    }

    public static int getVisibility( JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        // Only "visible" in any case gives VISIBLE; every other value, "invisible" included, gives
        // GONE.
        String visibility = layoutParams.optString( "visibility", "visible" );
        if( visibility.equalsIgnoreCase( "visible" ) )
            return View.VISIBLE;
        else
            return View.GONE;
    }

    public static String getPlacement( JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        // Returned as raw text for the caller to interpret, or "none" when absent.
        return layoutParams.optString( "placement", "none" );
    }

    public static int getAlign( JSONObject component )
    {
        JSONObject layoutParams = getLayoutParams( component );
        // Left and right also centre vertically; unknown values fall back to CENTER, the same as
        // the default.
        String align = layoutParams.optString( "align", "center" );

        if( align.equalsIgnoreCase( "center" ) )
            return Gravity.CENTER;

        if( align.equalsIgnoreCase( "left" ) )
            return Gravity.CENTER_VERTICAL | Gravity.LEFT;

        if( align.equalsIgnoreCase( "right" ) )
            return Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        return Gravity.CENTER;
    }

    /**
     * Returns the first entry in the components array whose name equals the given name, ignoring
     * case. Entries that are not objects are skipped, and null inputs, a missing array or no match
     * give null.
     */
    public static JSONObject getChildComponentByName( JSONObject component, String name )
    {
        if( component == null || name == null )
            return null;

        if( component.optJSONArray( "components" ) == null )
            return null;

        for( int i = 0; i < component.optJSONArray( "components" ).length(); i++ )
        {
            JSONObject child = component.optJSONArray( "components" ).optJSONObject(i);
            if( child == null )
                continue;

            if( child.optString( "name" ) == null )
                continue;

            if( child.optString( "name" ).equalsIgnoreCase( name ) )
                return child;
        }

        return null;
    }
}
