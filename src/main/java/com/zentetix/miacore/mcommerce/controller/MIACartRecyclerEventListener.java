package com.zentetix.miacore.mcommerce.controller;

import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;

/**
 * The row events of the cart lists: those of any list plus the quantity steppers of a cart line.
 */
public interface MIACartRecyclerEventListener extends MIARecyclerEventListener {
    void onItemIncrement(int position);

    void onItemDecrement(int position);
}
