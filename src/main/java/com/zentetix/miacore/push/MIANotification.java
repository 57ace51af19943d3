/*
 * Wraps the key/value Bundle of an incoming push message and reads values out of it, each with a
 * fallback when the key is absent. MIAPushNotifier uses these getters to build and show the system
 * notification. getIntent copies the routing keys into an Intent that opens AppSplashActivity when
 * the notification is tapped.
 */
package com.zentetix.miacore.push;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppSplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MIANotification {

    private Bundle data;

    private Context context;

    public MIANotification(Context context, Bundle data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Each string getter reads one short key and returns an empty string when that key is absent,
     * so a missing key never yields null.
     */
    public String getText() {
        return this.data.getString("alert", "");
    }

    public String getSectionName() {
        return this.data.getString("c", "");
    }

    public String getSectionId() {
        return this.data.getString("id", "");
    }

    public String getSectionType() {
        return this.data.getString("ctrl", "");
    }

    public String getInstance() {
        return this.data.getString("i", "");
    }

    public String getControllerInstanceId() {
        return this.data.getString("controller_instance_id", "");
    }

    public String getControllerContext() {
        return this.data.getString("controller_context", "");
    }

    /**
     * Falls back to the app_name string resource when the payload title is missing or empty, so
     * the notification still gets a heading.
     */
    public String getTitle() {
        String title = this.data.getString("title", "");
        if (title.equalsIgnoreCase("")) {
            title = this.context.getString(R.string.app_name);
        }
        return title;
    }

    public Uri getSound() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Returns null when args is absent, but an empty JSONObject when args is present and fails to
     * parse, so callers can tell the two cases apart. MIAGcmListenerService shows an action dialog
     * for any non-null result.
     */
    public JSONObject getArgs() {
        if (this.data.get("args") == null)
            return null;

        try {
            return new JSONObject(this.data.getString("args"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Resolves the launcher drawable by name at runtime. getIdentifier returns 0 when no such
     * drawable exists, and 0 is also returned if the lookup throws.
     */
    public int getIcon() {
        int drawableIcon = 0;

        try {
            drawableIcon = this.context.getApplicationContext().getResources().getIdentifier("ic_launcher", "drawable", this.context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawableIcon;
    }

    public Object getCollapseKey() {
        return this.data.get("collapse_key");
    }

    public Object getFrom() {
        return this.data.get("from");
    }

    public Object getSentTime() {
        return this.data.get("google.sent_time");
    }

    public Object getMessageId() {
        return this.data.get("google.message_id");
    }

    /**
     * Copies the same keys the getters read into the extras of an Intent for AppSplashActivity,
     * empty strings included. The i extra matches the one registerNotificationOpening reads from
     * its activity's intent.
     */
    public Intent getIntent() {
        Intent i = new Intent(this.context, AppSplashActivity.class);

        i.putExtra("c", this.getSectionName());
        i.putExtra("id", this.getSectionId());
        i.putExtra("ctrl", this.getSectionType());
        i.putExtra("controller_instance_id", this.getControllerInstanceId());
        i.putExtra("controller_context", this.getControllerContext().toString());
        i.putExtra("i", this.getInstance());

        return i;
    }

}
