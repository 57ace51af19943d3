package com.zentetix.miacore.components.navbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for nav bar visibility, icon lookup and right-button style lookup.
 */
public class NavBarUtils {

    /**
     * This method is used to get the Left Button Visibility
     *
     * @param context implicit parameter
     *
     * @return integer value
     */
    public static int getLeftButtonVisibility(Activity context){
        int visibility;
        // A child container always shows the left button; any other case, or an exception from
        // isChildContainer, falls to the rules by navigation type in the catch.
        try{
            if(NavigationHelper.isChildContainer(context)){
                visibility = View.VISIBLE;
            }else{
                // Throwing sends the non-child case down the same path as a failed check.
                throw new Exception();
            }
        }catch (Exception e){
            // Tab bar and tile board hide the left button; dashboard, menu and any other type show
            // it.
            if(NavigationHelper.isTabBarNavigation()){
                visibility = View.GONE;
            } else if(NavigationHelper.isTileBoardNavigation()){
                visibility = View.GONE;
            } else if(NavigationHelper.isDashBoardNavigation()){
                visibility = View.VISIBLE;
            } else if(NavigationHelper.isMenuNavigation()){
                visibility = View.VISIBLE;
            } else{
                visibility = View.VISIBLE;
            }
        }
        return visibility;
    }

    /**
     * This method is used to get the Bitmap from the Key
     *
     * @param key implicit parameter
     * @return bitmap value
     */
    public static Bitmap getBitmapFromKey(String key, Context context){
        Bitmap bitmap;
        //try searching bitmap by id
        bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key), context);
        //if not found, search for it by _hdpi id
        if(bitmap == null){
            bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key+"_hdpi"), context);
        }
        //if not found, search for it by _ldpi id
        if(bitmap == null){
            bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key+"_ldpi"), context);
        }
        return bitmap;
    }

    /**
     * This method is used to get the drawable from the Key
     *
     * @param key implicit parameter
     * @return drawable value
     */
public static Drawable getDrawableFromKey(String key, Context context){
Drawable drawable;
//try searching drawable by id
drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key), context);
//if not found, search for it by _hdpi id
    if(drawable == null){
        drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key+"_hdpi"), context);
    }
//if not found, search for it by _ldpi id
    if(drawable == null){
        drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key+"_ldpi"), context);
    }
    return drawable;
}

/*
    Right button for Some Navigation Types
 */


    /**
     * This method is used to create the right button style
     *
     * @param rightButtonsStyles as a implicit parameter
     * @param name as a implicit parameter
     * @return json object value
     */
    public static JSONObject getRightButtonStyle(JSONArray rightButtonsStyles, String name){
        // A null name or style array gives null.
        if(name == null)
            return null;
        if (rightButtonsStyles == null)
            return null;
        try {
            for (int i = 0; i < rightButtonsStyles.length(); i++) {
                // Names match ignoring case and the first match wins; any exception during the
                // scan ends the search with null.
                if (rightButtonsStyles.optJSONObject(i).optString("name").equalsIgnoreCase(name))
                    return rightButtonsStyles.optJSONObject(i);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

}
