package com.zentetix.miacore.core;

/**
 * One loyalty award (mialoyaltyawarddetailviewcontroller), a page built from components: the
 * controller's arguments describe its components (its picture, text, cost in points and redeem
 * button) and the component container builds the page from them, like any component container.
 */
public class LoyaltyAwardsDetailActivity extends ComponentContainer {
}
