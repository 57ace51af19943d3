/*
 * Before Lollipop, walks a view hierarchy and gives every CardView whose corner radius is 1 or
 * less a radius of exactly 1. The public entry ignores views that are not ViewGroups. The private
 * overload checks the root itself and then recurses into child ViewGroups, so nested CardViews are
 * reached too.
 */
package com.zentetix.miacore.utils;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

public class CardViewUtils
{
    public static void fixCardViewRadiusOnPreLollipop( View view )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            return;

        if( view == null )
            return;

        if( view instanceof ViewGroup )
        {
            fixCardViewRadiusOnPreLollipop( (ViewGroup) view );
        }
    }

    private static void fixCardViewRadiusOnPreLollipop( ViewGroup root )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            return;

        if( root == null )
            return;

        if( root instanceof CardView )
        {
            fix( (CardView) root );
        }

        for( int i = 0; i < root.getChildCount(); i++ )
        {
            View child = root.getChildAt(i);
            if( child instanceof ViewGroup )
                fixCardViewRadiusOnPreLollipop((ViewGroup) child);
        }
    }

    private static void fix( CardView cardView )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            return;

        if( cardView == null )
            return;

        // A radius above 1 is kept as set; 0 or 1 become 1.
        if( cardView.getRadius() > 1 )
            return;

        cardView.setRadius( 1 );
    }
}
