package com.zentetix.miacore.core;

/**
 * An award just redeemed (miaawardredeemedcontroller), a page built from components: the
 * controller's arguments describe its components (the award and the code to show at the counter)
 * and the component container builds the page from them, like any component container.
 */
public class LoyaltyAwardRedeemedActivity extends ComponentContainer {
}
