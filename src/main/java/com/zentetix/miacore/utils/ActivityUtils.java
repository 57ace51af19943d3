/*
 * Keeps a process-wide count of counted activities and uses it to pick each activity's enter and
 * exit animations. It also stores the last resumed and paused identifiers handed in by callers.
 * overrideEnterTransition increments the count for qualifying activities and then chooses a push
 * animation or none. overrideExitTransition chooses the pop animation from the count and then
 * decrements it. The count only stays meaningful when every counted entry has a matching exit,
 * since all state is static and shared.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.LoginViewActivity;
import it.allenex.puntogrillapp.controllers.LoginViewActivityNew;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.RegistrationViewActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUtils
{
    /**
     * Number of counted activities; decrementStackSize clamps it at zero, so extra exits never
     * push it negative.
     */
    private static int activityStackSize = 0;

    private static String lastCCResumed;

    /**
     * Holds instance_id and is_closed of the last pause; it is null until setLastCCPaused is first
     * called.
     */
    private static JSONObject lastCCPaused;

    public static void incrementStackSize()
    {
        activityStackSize++;
    }

    public static void decrementStackSize()
    {
        activityStackSize--;
        if( activityStackSize < 0 )
            activityStackSize = 0;
    }

    public static int getStackSize()
    {
        return activityStackSize;
    }


    public static void overrideEnterTransition( Activity activity )
    {
        if( activity == null )
            return;

        // Splash and dashboard activities return without overriding the pending transition and
        // leave the count untouched.
        if( activity instanceof AppSplashActivity )
            return;

        if( activity instanceof DashBoardActivity )
            return;

        // Login and registration screens always get no animation and are never counted.
        if( activity instanceof LoginViewActivity || activity instanceof LoginViewActivityNew ||
                activity instanceof RegistrationViewActivity || activity instanceof RegistrationViewActivityNew ||
                activity instanceof FacebookRegistrationActivity )
        {
            activity.overridePendingTransition( 0, 0 );
            return;
        }

        if( NavigationHelper.isDashBoardNavigation() )
        {
            boolean isChildContainer = NavigationHelper.isChildContainer( activity );
            boolean isTabContainer = NavigationHelper.isTabContainer( activity );
            boolean isPushContainer = NavigationHelper.isPushContainer( activity );

            // Incrementing before the check means the first counted activity sees a size of 1. A
            // non-child then enters without animation, while a child container already animates. A
            // second plain pushed activity sees 2 and gets activity_push_enter.
            if( !isTabContainer )
                incrementStackSize();

            if( ( activityStackSize > 1 && !isChildContainer ) || ( activityStackSize > 0 && isChildContainer ) )
            {
                // Tab and push containers can still be counted here but always enter without
                // animation.
                if( !isTabContainer && !isPushContainer )
                    activity.overridePendingTransition( R.anim.activity_push_enter, 0 );
                else
                    activity.overridePendingTransition( 0, 0 );
            }
            else
                activity.overridePendingTransition( 0, 0 );
        }
        else if( NavigationHelper.isMenuNavigation() )
        {
            boolean isChildContainer = NavigationHelper.isChildContainer( activity );
            boolean isTabContainer = NavigationHelper.isTabContainer( activity );
            boolean isPushContainer = NavigationHelper.isPushContainer( activity );

            // In menu navigation, only child containers that are not tabs are counted and given
            // the push animation (unless they are push containers), whatever the current count.
            if( isChildContainer && !isTabContainer && !( activity instanceof AppSplashActivity ) )
                incrementStackSize();

            if( isChildContainer && !isTabContainer && !( activity instanceof AppSplashActivity ) )
            {
                if( !isPushContainer )
                    activity.overridePendingTransition(R.anim.activity_push_enter, 0);
                else
                    activity.overridePendingTransition( 0, 0 );
            }
            else
                activity.overridePendingTransition( 0, 0 );
        }
        else
        {
            activity.overridePendingTransition( 0, 0 );
        }
    }


    public static void overrideExitTransition( Activity activity )
    {
        if( activity == null )
            return;

        if( activity instanceof AppSplashActivity )
            return;

        if( activity instanceof DashBoardActivity )
            return;

        if( activity instanceof LoginViewActivity || activity instanceof LoginViewActivityNew ||
                activity instanceof RegistrationViewActivity || activity instanceof RegistrationViewActivityNew ||
                activity instanceof FacebookRegistrationActivity )
        {
            activity.overridePendingTransition( 0, 0 );
            return;
        }

        boolean isTabContainer = NavigationHelper.isTabContainer( activity );

        // The check runs before the decrement, so an activity leaving while the count is 1 still
        // gets activity_pop_exit.
        if( activityStackSize > 0 && !isTabContainer )
            activity.overridePendingTransition( 0, R.anim.activity_pop_exit );

        // Tab containers are never counted on entry in either navigation mode, so they are skipped
        // here too.
        if( !isTabContainer )
            ActivityUtils.decrementStackSize();
    }

    public static void setLastCCResumed( String id )
    {
        lastCCResumed = id;
    }

    public static void setLastCCPaused( String instanceId, boolean isClosing )
    {
        // A new object is built on each call, so an object returned earlier by getLastCCPaused
        // keeps its old values.
        lastCCPaused = new JSONObject();
        try
        {
            lastCCPaused.put( "instance_id", instanceId );
            lastCCPaused.put( "is_closed", isClosing );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
    }

    public static String getLastCCResumed()
    {
        return lastCCResumed;
    }

    public static JSONObject getLastCCPaused()
    {
        return lastCCPaused;
    }
}
