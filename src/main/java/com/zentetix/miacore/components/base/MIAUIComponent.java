/*
 * Adds the standard UI receptors to a component that has a UI, so other components can show or
 * hide it or switch its state. Each receptor is a closure over the wrapped component. Visibility
 * receptors route through changeVisibilityOfRoot, and state receptors route through
 * transitionToState, which calls the component's two state hooks. Entries are appended to the
 * component's existing runtimeReceptors list, which must already exist.
 */
package com.zentetix.miacore.components.base;

import android.view.View;

import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.utils.DataEmptiness;
import com.zentetix.miauikit.MIAUIKitViewState;

class MIAUIComponent {
    private MIABaseComponent component;

    MIAUIComponent(MIABaseComponent component) {
        this.component = component;
    }

    void addUIRuntimeReceptors() {
        // Components without a UI get none of these receptors, even if called directly.
        if (!component.hasUI()) {
            return;
        }

        // Visibility related
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_show",
                "r_show",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        component.changeVisibilityOfRoot(View.VISIBLE);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_hide",
                "r_hide",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        component.changeVisibilityOfRoot(View.GONE);
                    }
                }));

        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_hide_on",
                "r_hide_on",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        // Inverse of r_show_on: a non-empty value hides the root and an empty
                        // value shows it; what counts as empty is decided by DataEmptiness.
                        if (!DataEmptiness.isEmpty(value)) {
                            component.changeVisibilityOfRoot(View.GONE);
                        } else {
                            component.changeVisibilityOfRoot(View.VISIBLE);
                        }
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_show_on",
                "r_show_on",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        // Same test as r_hide_on with the outcomes swapped: a non-empty value
                        // shows the root and an empty one hides it.
                        if (!DataEmptiness.isEmpty(value)) {
                            component.changeVisibilityOfRoot(View.VISIBLE);
                        } else {
                            component.changeVisibilityOfRoot(View.GONE);
                        }
                    }
                }));

        // UI state related
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_success_on",
                "r_success_on",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        // The value is passed through unchanged, so a null value turns this
                        // request into NORMAL instead of SUCCESS.
                        transitionToState(MIAUIKitViewState.SUCCESS, value);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_warning_on",
                "r_warning_on",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        transitionToState(MIAUIKitViewState.WARNING, value);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_error_on",
                "r_error_on",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        transitionToState(MIAUIKitViewState.ERROR, value);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_selected_on",
                "r_selected_on",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        transitionToState(MIAUIKitViewState.SELECTED, value);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime(
                "r_disabled_on",
                "r_disabled_on",
                component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object value) {
                        transitionToState(MIAUIKitViewState.DISABLED, value);
                    }
                }));
    }

    /**
     * Only a null value falls back to emptyValueState; other values keep the requested state even
     * when DataEmptiness would call them empty.
     */
    private void transitionToState(MIAUIKitViewState newState, Object value, MIAUIKitViewState emptyValueState) {
        if(value == null) {
            newState = emptyValueState;
        }

        // The state is set before the notification hook runs, so overrides of onMIAUIKitStateSet
        // see the state already applied.
        component.setMIAUIKitState(newState, value);
        component.onMIAUIKitStateSet(newState, value);
    }

    private void transitionToState(MIAUIKitViewState newState, Object value) {
        // Every state receptor uses this overload, so a null value always resets the component to
        // NORMAL.
        transitionToState(newState, value, MIAUIKitViewState.NORMAL);
    }


}
