package com.zentetix.miacore.core;

/**
 * The summary of an award about to be redeemed (miaawardsummaryviewcontroller), a page built from
 * components: the controller's arguments describe its components (the award, its cost in points,
 * the confirm button) and the component container builds the page from them, like any component
 * container.
 */
public class LoyaltySummaryActivity extends ComponentContainer {
}
