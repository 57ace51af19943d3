package com.zentetix.miacore.core;

/**
 * The awards the user has achieved (miaawardsachievedviewcontroller), a page built from
 * components: the controller's arguments describe its components (a data source and the list) and
 * the component container builds the page from them, like any component container.
 */
public class LoyaltyAwardsAchievedActivity extends ComponentContainer {
}
