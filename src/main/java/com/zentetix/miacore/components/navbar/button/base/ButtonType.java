package com.zentetix.miacore.components.navbar.button.base;

/**
 * The side of the navigation bar a button sits on.
 */
public enum ButtonType {
    LEFT,
    RIGHT
}
