package com.zentetix.miacore.components.navbar;

/**
 * What the left button of the navigation bar does: go back, close the screen, or open the side
 * menu.
 */
public enum NavBarAction {
    LEFT_BUTTON_ACTION_BACK,
    LEFT_BUTTON_ACTION_CLOSE,
    LEFT_BUTTON_ACTION_MENU
}
