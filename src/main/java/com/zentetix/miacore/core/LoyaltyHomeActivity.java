package com.zentetix.miacore.core;

/**
 * The loyalty programme's home (mialoyaltyhomeviewcontroller), a page built from components: the
 * controller's arguments describe its components (the user's profile and points, the programme's
 * sections) and the component container builds the page from them, like any component container.
 */
public class LoyaltyHomeActivity extends ComponentContainer {
}
