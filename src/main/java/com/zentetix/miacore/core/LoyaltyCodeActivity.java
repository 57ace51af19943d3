package com.zentetix.miacore.core;

/**
 * The user's loyalty code (miacodeviewcontroller, and the legacy loyaltycodeactivity), a page
 * built from components: the controller's arguments describe its components (the code drawn as a
 * QR or bar code, its status) and the component container builds the page from them, like any
 * component container.
 */
public class LoyaltyCodeActivity extends ComponentContainer {
}
