package com.zentetix.miacore.utils.canttouchthis;

/**
 * Told when a touch is released on the content area of a CantTouchThis layout.
 */
public interface CantTouchThisListener {
    void onTouchThis();
}
