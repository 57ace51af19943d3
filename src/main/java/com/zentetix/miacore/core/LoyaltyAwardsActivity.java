package com.zentetix.miacore.core;

/**
 * The list of the loyalty awards (mialoyaltyawardsviewcontroller), a page built from components:
 * the controller's arguments describe its components (a data source and the awards' list) and the
 * component container builds the page from them, like any component container.
 */
public class LoyaltyAwardsActivity extends ComponentContainer {
}
