package com.zentetix.miacore.components.policies;

/**
 * Base of the binders that draw a custom view for a map marker. The map view component keeps one
 * when its configuration provides it; the default markers need none.
 */
public abstract class MIABaseMarkerViewBinder {
}
