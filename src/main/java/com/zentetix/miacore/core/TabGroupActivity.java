package com.zentetix.miacore.core;

import android.app.ActivityGroup;

/**
 * The group that hosts screens embedded in a tab: a screen opened inside it carries the extra
 * fromParent=yes and uses this group (its parent) as its activity for dialogs and navigation.
 */
@SuppressWarnings("deprecation")
public class TabGroupActivity extends ActivityGroup {
}
