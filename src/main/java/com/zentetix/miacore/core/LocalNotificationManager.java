/*
 * Posts a system notification from a message whose args map holds a title, a body, a controller
 * class and an action id. showNotification needs a visible activity, reads the args and falls back
 * to the app name when the title is missing. generateNotification then finishes the current root
 * navigation activity and builds a notification; tapping it opens AppSplashActivity with the class
 * name and id as extras. The id, turned into an int by Utils.transformStringId, serves both as the
 * notification id and as the PendingIntent request code, so a later notification with the same id
 * replaces the earlier one.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class LocalNotificationManager
{	
	/**
	 * Shows a local notification built from the "args" map of the message.
	 * @param dictMessage message holding the notification arguments
	 * @return false if there is no visible activity or the arguments cannot be read
	 */
	public static boolean showNotification(HashMap<String, Object> dictMessage)
	{	
		Activity activity = UIService.getVisibleActivity();
		if (activity == null)
			return false;
		
		LinkedTreeMap<String, Object> args = new LinkedTreeMap<String, Object>();
		
		try
		{
			// Returns false when args is not a LinkedTreeMap, the map type Gson produces for JSON
			// objects. A missing entry gives null, and the title lookup below then fails and
			// returns false.
			args = (LinkedTreeMap<String, Object>) dictMessage.get("args");
		} catch (Exception e) {
			return false;
		}

		String activityToLaunch = "";
		try {
			 // A value that is not a string is printed and leaves the name empty. A missing value
			 // gives null, which generateNotification turns into an empty string.
			 activityToLaunch = (String) args.get("controller_class");
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		String id = "";
		if (args != null)
			id = (String) args.get("action_id");
		
		String title;
		String messageTitle;
		try
		{
			title = (String) args.get("alert_title");
		} catch (Exception e) {
			return false;
		} 
	
		try
		{
			messageTitle = (String) args.get("alert_body");
		} catch (Exception e) {
			return false;
		}
		
    	// Only the title falls back. A null body becomes an empty string in generateNotification.
    	if (title == null || title.length() == 0)
    	{
    	   title = activity.getResources().getString(R.string.app_name);
    	}
		
		generateNotification(activity, activityToLaunch, id, title, messageTitle);
		
		return true;
	}
	
	@SuppressWarnings("deprecation")
	private static void generateNotification(Activity activityToLaunch, String className, String id, String title, String messageText)
    {
		if (activityToLaunch == null)
			return;
		
       long when = System.currentTimeMillis();
       
       if (className == null) className = "";
       // An empty or missing id becomes 0, so all such notifications share one slot and one
       // PendingIntent.
       if (id == null || id.isEmpty()) id = "0";
       if (title == null) title = "";
       if (messageText == null) messageText = "";
       
    	   
       NotificationManager mNotificationManager =  (NotificationManager) activityToLaunch.getSystemService(Context.NOTIFICATION_SERVICE);           

       // close the current root navigation activity so the splash screen restarts the app
       if (NavigationHelper.isMenuNavigation() && SlidingNavigationActivity.getMenuActivity() != null)
       {
    	   SlidingNavigationActivity.getMenuActivity().finish();
       }
       else if (NavigationHelper.isDashBoardNavigation() && DashBoardActivity.getDashBoardActivity() != null)
       {
    	   DashBoardActivity.getDashBoardActivity().finish();
       }
       else if (NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null)
       {
    	   AppTabBarActivity.getAppTabBarActivity().finish(); 
       }
	   
       Logger.onChannel(Channel.DEBUG, "@ BEACONS : activityToLaunch : " + className);
	   Logger.onChannel(Channel.DEBUG, "@ BEACONS : id : " + id );
	   
	   Intent notificationIntent; 
	   
	   notificationIntent = new Intent(activityToLaunch, AppSplashActivity.class); 

	   // The class name and id travel as extras under the keys c and id.
	   Utils.copyBundleValue("c", className, notificationIntent);
	   Utils.copyBundleValue("id", id, notificationIntent);
       
       // one PendingIntent a notification id (the notification's own), holding its latest extras
       PendingIntent contentIntent = PendingIntent.getActivity(activityToLaunch, Utils.transformStringId(id), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

       // DEFAULT_ALL asks for the default sound, vibration and lights, and setLights sets green
       // with 500 ms on and off. Auto-cancel removes the notification when it is tapped, and
       // BigTextStyle shows the full body when the notification is expanded.
       NotificationCompat.Builder build = new NotificationCompat.Builder(activityToLaunch)
      
       .setSmallIcon(getIconRes(activityToLaunch))
       .setContentTitle(title)             
       .setContentText(messageText)
       .setWhen(when)
       .setDefaults(Notification.DEFAULT_ALL)      
       .setLights(Color.GREEN, 500, 500)
       .setContentIntent(contentIntent)
       .setAutoCancel(true)
       .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));

               
      Notification notif =  build.build();
      mNotificationManager.notify(Utils.transformStringId(id), notif);
    }
    
	
	@SuppressWarnings("deprecation")
	private static int getIconRes(Context activityToLaunch) 
	{
		// The lookup by name below runs only if this generated id is 0.
		int r = R.drawable.ic_launcher;
		
        Logger.onChannel(Channel.DEBUG, "@ BEACONS getIconRes : " + r);
		
        if (r == 0 && activityToLaunch != null) {
            r = (activityToLaunch.getApplicationContext().getResources().getIdentifier("ic_launcher", "drawable", activityToLaunch.getPackageName()));
            
            Logger.onChannel(Channel.DEBUG, "@ BEACONS getIconRes FOUND IN RESOURCES: " + r);
        }
        
		return r;
	}

}
