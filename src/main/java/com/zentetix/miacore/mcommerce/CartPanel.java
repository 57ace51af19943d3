package com.zentetix.miacore.mcommerce;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zentetix.miacore.R;

import org.json.JSONObject;

/**
 * Front end for the cart panel (the CartFragment: size, color and quantity of a product, then add
 * to cart). The fragment is added into the activity's panel container on the first load and is
 * loaded again with each new product.
 */
public class CartPanel {

    private final FragmentActivity fragmentActivity;
    private CartFragment cartFragment;

    public CartPanel(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    /**
     * Loads the product of bundle (a JSONObject holding its uniqueid and prices) into the panel,
     * which opens once the product's data came. The panel sits in custom_cart_panel_container.
     */
    public void load(JSONObject component, JSONObject rules, Object bundle, boolean supportsAnimations) {
        load(component, rules, bundle, supportsAnimations, R.id.custom_cart_panel_container);
    }

    /**
     * As load, with the panel in the container of that id. component and rules (JSONObjects, may
     * be null) give the header's bindings and styles.
     */
    public void load(JSONObject component, JSONObject rules, Object bundle, boolean supportsAnimations, int containerId) {
        if (cartFragment == null) {
            View container = fragmentActivity.findViewById(containerId);
            if (container == null) {
                return;
            }
            // the container is raised so that the panel draws above its sibling views
            container.bringToFront();
            // the fragment loads the bundle once its view exists
            cartFragment = CartFragment.newInstance(component, rules, bundle, supportsAnimations);
            fragmentActivity.getSupportFragmentManager().beginTransaction()
                    .add(containerId, cartFragment, CartFragment.class.getSimpleName()).commitAllowingStateLoss();
        } else {
            cartFragment.load(component, rules, bundle);
        }
    }

    public CartFragment getCartFragment() {
        return cartFragment;
    }

    public void close() {
        if (cartFragment != null && cartFragment.getView() != null) {
            cartFragment.close();
        }
    }

    public boolean isOpened() {
        return cartFragment != null && cartFragment.getView() != null && cartFragment.isOpened();
    }

    /**
     * Before the first load there is no panel, which counts as closed (a product may be loaded).
     */
    public boolean isClosed() {
        return cartFragment == null || cartFragment.getView() == null || cartFragment.isClosed();
    }
}
