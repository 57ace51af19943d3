package com.zentetix.miacore.mcommerce.interfaces;

/**
 * Told the number of pieces in the cart whenever the shop cart service learns it (after an item is
 * added, a cart is created, refreshed or regenerated). It may be called from any thread.
 */
public interface OnCartUpdated {
    void onCartItemsCountChanged(int cartItemsCount);
}
