/*
 * Builds the ordered list of share targets for a share panel. Activities that accept plain-text
 * ACTION_SEND are queried, a hand-built Facebook entry is added when no queried activity has that
 * package, and everything is sorted by label. Entries whose package also answers a mailto
 * ACTION_SENDTO are then swapped for that mailto activity and moved to the front. WhatsApp, the
 * Twitter composer and Facebook are then lifted above everything, and the sorted mailto list is
 * also handed to the SharePanel.
 */
package com.zentetix.miacore.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackageRetriever {

    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String MESSENGER_PACKAGE = "com.facebook.orca";
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String SMS_PACKAGE = "com.android.sms";
    public static final String MMS_PACKAGE = "com.android.mms";
    /**
     * Compared with activityInfo.name rather than the package, so only this composer activity is
     * lifted to the top and other Twitter activities keep their place.
     */
    public static final String TWITTER_SPECIFIC_ACTIVITY = "com.twitter.android.composer.ComposerShareActivity";
    public static final int WHATSAPP_CODE = 377;
    public static final int TWITTER_CODE = 373;
    public static final int EMAIL_CODE = 379;
    /**
     * Passed to createFromBuiltinSdk, which also stores this same value as the hand-built entry's
     * uid.
     */
    public static final int SDK_BUILTIN_FACEBOOK_CODE = 1;

    public static ArrayList<ResolveInfo> getShareablePackages(Activity activity, SharePanel sharePanel) {
        ArrayList<ResolveInfo> list = new ArrayList<>();

        final PackageManager packageManager = activity.getPackageManager();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(emailIntent, 0);
        for (ResolveInfo info : resolveInfoList)
            list.add(info);

        // The synthetic entry is appended only when no queried activity has the same package name
        // (compared case-insensitively), so an installed Facebook app that accepts ACTION_SEND
        // keeps its real entry.
        ArrayList<ResolveInfo> builtInSdkList = collectBuiltinSdkList();
        ArrayList<ResolveInfo> extraSdkApps = new ArrayList<>();

        for (int i = 0; i < builtInSdkList.size(); i++) {
            boolean found = false;
            for (int j = 0; j < list.size(); j++) {
                if (builtInSdkList.get(i).activityInfo.packageName.equalsIgnoreCase(list.get(j).activityInfo.packageName)) {
                    found = true;
                }
            }
            if (found == false) {
                extraSdkApps.add(builtInSdkList.get(i));
            }
        }
        list.addAll(extraSdkApps);
        orderAlphabetically(packageManager, list);

        ArrayList<ResolveInfo> shareableEmailPackages = getShareableEmailPackages(activity);
        orderAlphabetically(packageManager, shareableEmailPackages);
        sharePanel.setEmailResolveInfos(shareableEmailPackages);
        // Reversed only after being handed to the panel; because the loop below takes the first
        // matching j, a package with several mailto activities contributes the one that sorts last
        // by label.
        Collections.reverse(shareableEmailPackages);


        // Each entry whose package also handles mailto is replaced by the mailto-resolved entry
        // and moved to index 0; a mailto entry already in the list is not added again.
        for (int i = 0; i < list.size(); i++)
            for (int j = 0; j < shareableEmailPackages.size(); j++) {
                // Swapped entries come out in reverse: for sorted packages a then b, a's mailto
                // entry is inserted at 0 first and b's on top of it, giving b, a. The i-- makes
                // the loop look again at index i, which now holds the element that slid down after
                // the removal.
                if (list.get(i).activityInfo.packageName.equalsIgnoreCase(shareableEmailPackages.get(j).activityInfo.packageName)) {
                    list.remove(i);
                    if (!list.contains(shareableEmailPackages.get(j)))
                        list.add(0, shareableEmailPackages.get(j));
                    else
                        i--;
                    break;
                }
            }

        // Each call puts its match at index 0, so the last call wins and the list starts Facebook,
        // Twitter composer, WhatsApp; a target that is not present leaves the list unchanged.
        moveAppToTop(list, WHATSAPP_PACKAGE, null);
        moveAppToTop(list, TWITTER_PACKAGE, TWITTER_SPECIFIC_ACTIVITY);
        moveAppToTop(list, FACEBOOK_PACKAGE, null);

        return list;
    }

    public static ArrayList<ResolveInfo> getShareableEmailPackages(Activity activity) {
        ArrayList<ResolveInfo> list = new ArrayList<>();

        final PackageManager packageManager = activity.getPackageManager();
        // email intent
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "test@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");

        List<ResolveInfo> emailResolveInfoList = packageManager.queryIntentActivities(emailIntent, 0);
        for (ResolveInfo info : emailResolveInfoList)
            list.add(info);
        orderAlphabetically(packageManager, list);

        return list;
    }

    /**
     * Both labels are loaded on every comparison; String.compareTo is case-sensitive, so a label
     * such as "Zoom" sorts before "app".
     */
    private static void orderAlphabetically(final PackageManager packageManager, ArrayList<ResolveInfo> list) {
        Collections.sort(list, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo ai1, ResolveInfo ai2) {
                return ai1.loadLabel(packageManager).toString().compareTo(
                        ai2.loadLabel(packageManager).toString());
            }
        });
    }

    /**
     * Moves only the first match to index 0 and keeps the rest in their order; when
     * specificActivity is set, only the activity class name is compared and packageName is
     * ignored.
     */
    private static void moveAppToTop(ArrayList<ResolveInfo> list, String packageName, String specificActivity) {
        // if specific activity is specified, then it will be taken into account, otherwise it will just consider
        // the package name
        if (list != null)
            for (int i = 0; i < list.size(); i++) {
                if (specificActivity != null && list.get(i).activityInfo.name.equalsIgnoreCase(specificActivity) || specificActivity == null && list.get(i).activityInfo.packageName.equalsIgnoreCase(packageName)) {
                    list.add(0, list.remove(i));
                    return;
                }
            }
    }

    private static ArrayList<ResolveInfo> collectBuiltinSdkList() {
        ArrayList<ResolveInfo> list = new ArrayList<>();
        list.add(createFromBuiltinSdk(SDK_BUILTIN_FACEBOOK_CODE));
        return list;
    }

    /**
     * Builds a ResolveInfo by hand instead of from a PackageManager query; for the Facebook code
     * the package fields are filled and the code is stored as uid, while any other code yields an
     * entry with empty names.
     */
    public static ResolveInfo createFromBuiltinSdk(int code) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        // Empty defaults keep the later equalsIgnoreCase calls on packageName and name from
        // meeting null, even for an unknown code.
        info.activityInfo.packageName = "";
        info.activityInfo.name = "";

        switch (code) {
            case SDK_BUILTIN_FACEBOOK_CODE:
                info.activityInfo.applicationInfo.packageName = FACEBOOK_PACKAGE;
                info.activityInfo.packageName = FACEBOOK_PACKAGE;
                info.resolvePackageName = FACEBOOK_PACKAGE;
                info.activityInfo.applicationInfo.uid = SDK_BUILTIN_FACEBOOK_CODE;
                break;
            default:
                break;
        }
        return info;
    }

}
