package com.zentetix.miacore.social;

import android.content.pm.ResolveInfo;

/**
 * What a SharePageFragment reports to the share panel that holds it: that its grid is built, and
 * which share target the user tapped.
 */
public interface SharePageFragmentInterface
{
    void onFragmentLoaded();

    void onIntentClicked(ResolveInfo info);
}
