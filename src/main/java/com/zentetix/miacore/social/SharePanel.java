/*
 * Controls a share panel hosted in an activity and sends the share the user picks. open() adds a
 * ShareFragment to the activity's custom_share_panel_container on the first call and opens it;
 * later calls reuse that fragment, and close and the state checks delegate to it. dispatch() runs
 * a TaskBuilder task whose work step sorts the ResolveInfo into an IntentType by package and
 * activity name and passes it, with the stored contents, to ShareIntentDispatcher. Its post step
 * closes the panel and, for silent shares, tells the listener. onActivityResult maps known request
 * codes to a snackbar and a loyalty call built from the same contents.
 */
package com.zentetix.miacore.social;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.UXUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SharePanel
{
    private FragmentActivity fragmentActivity;
    /**
     * Created on the first open and kept for later calls; null means the panel has never been
     * opened.
     */
    private ShareFragment shareFragment;
    /**
     * Apps treated as email targets, matched by package name only.
     */
    private ArrayList<ResolveInfo> emailResolveInfos;
    /**
     * Share payload handed to the dispatcher and read by onActivityResult for sectionId and
     * contentId; updateContents must have run before either of them.
     */
    private HashMap<String, Object> contents;
    private DispatchListener dispatchListener;

    public SharePanel(FragmentActivity fragmentActivity)
    {
        this.fragmentActivity = fragmentActivity;
    }

    public void updateContents(HashMap<String, Object> contents)
    {
        this.contents = contents;
    }

    public void open()
    {
        if (this.shareFragment == null)
        {
            View customPanel = fragmentActivity.findViewById(R.id.custom_share_panel_container);
            // Raises the container above its siblings so that the panel draws on top.
            customPanel.bringToFront();
            this.shareFragment = ShareFragment.newInstance();
            this.shareFragment.setSharePanel(this);
            fragmentActivity.getSupportFragmentManager().beginTransaction().add(R.id.custom_share_panel_container, this.shareFragment, ShareFragment.class.getSimpleName()).commit();
            // commit() only schedules the add, so this open() runs before that transaction has
            // executed.
            this.shareFragment.open();
        }
        else
        {
            this.shareFragment.open();
        }
    }

    public void close()
    {
        if (this.shareFragment != null)
        {
            this.shareFragment.close();
        }
    }

    public boolean isOpened()
    {
        if (this.shareFragment != null)
        {
            return this.shareFragment.isOpened();
        }
        else
        {
            return false;
        }
    }

    public boolean isClosed()
    {
        if (this.shareFragment != null)
        {
            return this.shareFragment.isClosed();
        }
        else
        {
            // With no fragment yet, isOpened and isClosed both return false.
            return false;
        }
    }

    public void setEmailResolveInfos(ArrayList<ResolveInfo> emailResolveInfos)
    {
        this.emailResolveInfos = emailResolveInfos;
    }

    public boolean isAnEmailResolveInfo(ResolveInfo resolveInfo)
    {
        if (this.emailResolveInfos == null)
        {
            return false;
        }
        else
        {
            // Package names are compared without regard to case, so any activity of a listed email
            // package counts, not only the listed activity.
            for (ResolveInfo emailResolveInfo : this.emailResolveInfos)
            {
                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(emailResolveInfo.activityInfo.packageName))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Condivide in modo silenzioso tramite l'SDK integrato indicato.
     *
     * @param flag Identificativo dell'SDK integrato
     */
    public void dispatchSilent(int flag)
    {
        // Builds a ResolveInfo for the given SDK flag and sends it with silent set, so the
        // listener is told once the panel has closed.
        ResolveInfo resolveInfo = PackageRetriever.createFromBuiltinSdk(flag);
        this.dispatch(resolveInfo, true);
    }

    public void dispatch(final ResolveInfo resolveInfo, final boolean silent)
    {
        new TaskBuilder().addPreOperation(new TaskBuilder.PreOperation()
        {
            @Override
            public void doWork()
            {
                Logger.onChannel(Channel.DEBUG, "# PreOperation.doWork()");
            }
        }).addWorkOperation(new TaskBuilder.WorkOperation()
        {
            @Override
            public void doWork()
            {
                Logger.onChannel(Channel.DEBUG, "# WorkOperation.doWork()");
                Logger.onChannel(Channel.DEBUG, "# resolveInfo.activityInfo.packageName : " + resolveInfo.activityInfo.packageName);
                Logger.onChannel(Channel.DEBUG, "# resolveInfo.activityInfo.name : " + resolveInfo.activityInfo.name);

                // Checks run in order and the first match wins: the FACEBOOK package, the TWITTER
                // composer activity, the WHATSAPP package, the email list, the two MESSAGE
                // packages, and otherwise GENERIC.
                ShareIntentDispatcher.IntentType intentType = ShareIntentDispatcher.IntentType.GENERIC;

                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana"))
                {
                    intentType = ShareIntentDispatcher.IntentType.FACEBOOK;
                }
                else
                {
                    // Both package and activity name must match; other activities of this package
                    // go on to the later checks.
                    if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.twitter.android") &&
                            resolveInfo.activityInfo.name.equalsIgnoreCase("com.twitter.android.composer.ComposerShareActivity"))
                    {
                        intentType = ShareIntentDispatcher.IntentType.TWITTER;
                    }
                    else
                    {
                        if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.whatsapp"))
                        {
                            intentType = ShareIntentDispatcher.IntentType.WHATSAPP;
                        }
                        else
                        {
                            if (isAnEmailResolveInfo(resolveInfo))
                            {
                                intentType = ShareIntentDispatcher.IntentType.EMAIL;
                            }
                            else
                            {
                                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.android.sms") ||
                                        resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.android.mms"))
                                {
                                    intentType = ShareIntentDispatcher.IntentType.MESSAGE;
                                }
                                else
                                {
                                    intentType = ShareIntentDispatcher.IntentType.GENERIC;
                                }
                            }
                        }
                    }
                }

                ShareIntentDispatcher.dispatchIntent(intentType, fragmentActivity, resolveInfo, contents);
            }
        }).addPostOperation(new TaskBuilder.PostOperation()
        {
            @Override
            public void doWork()
            {
                Logger.onChannel(Channel.DEBUG, "# PostOperation.doWork()");

                // Closes the panel after every dispatch, silent or not.
                close();

                if (silent)
                {
                    if (dispatchListener != null)
                    {
                        dispatchListener.onDispatchedSilently();
                    }
                }
            }
        }).build().run();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.onChannel(Channel.DEBUG, "# requestCode : " + requestCode);

        Logger.onChannel(Channel.DEBUG, "# resultCode : " + resultCode);

        Logger.onChannel(Channel.DEBUG, "# intent : " + data);

        // Built for every result, even codes the switch ignores; a missing sectionId or contentId
        // becomes an empty string, but contents itself must be non-null.
        HashMap<String, String> loyaltyInfos = new HashMap<>();
        loyaltyInfos.put("userid", fragmentActivity.getResources().getString(R.string.user_id));
        loyaltyInfos.put("token", SessionProvider.getSessionToken(fragmentActivity));
        loyaltyInfos.put("content_type", contents.get("sectionId") != null ? contents.get("sectionId").toString() : "");
        loyaltyInfos.put("content_id", contents.get("contentId") != null ? contents.get("contentId").toString() : "");

        // Only these three request codes give feedback; any other code is just logged.
        switch (requestCode)
        {
            case PackageRetriever.TWITTER_CODE:
                UXUtils.showSimpleSnackBar(fragmentActivity, fragmentActivity.getResources().getString(R.string.share_twitter_ok));
                LoyaltyManager.loyaltyCall(fragmentActivity, loyaltyInfos, LoyaltyManager.CallType.SHARE_TWITTER);
                break;
            case PackageRetriever.WHATSAPP_CODE:
                UXUtils.showSimpleSnackBar(fragmentActivity, fragmentActivity.getResources().getString(R.string.share_whatsapp_ok));
                LoyaltyManager.loyaltyCall(fragmentActivity, loyaltyInfos, LoyaltyManager.CallType.SHARE_WHATSAPP);
                break;
            case PackageRetriever.EMAIL_CODE:
                UXUtils.showSimpleSnackBar(fragmentActivity, fragmentActivity.getResources().getString(R.string.share_email_ok));
                LoyaltyManager.loyaltyCall(fragmentActivity, loyaltyInfos, LoyaltyManager.CallType.SHARE_EMAIL);
                break;
        }
    }

    /** Setteren... */
    public void setDispatchListener(DispatchListener dispatchListener)
    {
        this.dispatchListener = dispatchListener;
    }

    /** Interfaccia(e)... */
    public interface DispatchListener
    {
        /**
         * Called from a dispatch's post step when silent was true, after the panel has been
         * closed.
         */
        void onDispatchedSilently();
    }
}
