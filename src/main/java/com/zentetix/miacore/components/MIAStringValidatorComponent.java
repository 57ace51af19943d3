/*
 * Tests a stored value and fires a signal for the outcome: equal or not equal to a comparison
 * string, String or not, null or not, or, for "string_validator.toString", the value itself when
 * it is a String. The comparison string comes from args and can be replaced later. The value under
 * test is kept between calls, so check, validate and toString report whatever the last setter
 * stored. setValue and compareString store the input's string form, while setAndCheck and
 * setAndValidate store the raw object.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors({
        @Receptor({ "string_validator.compareString", "compareString"}),
        @Receptor({ "string_validator.toString", "toString"}),
        @Receptor({ "string_validator.validate", "validate" }),
        @Receptor({ "string_validator.set_value", "setValue"}),
        @Receptor({ "string_validator.check", "check" }),
        @Receptor({ "string_validator.set_and_check", "setAndCheck" }),
        @Receptor({ "string_validator.set_and_validate", "setAndValidate" }),
        @Receptor({ "string_validator.set_comparisonString", "setComparisonString" })
})
@Signals({
        @Signal({ "string_validator.is_string", "onString" }),
        @Signal({ "string_validator.not_string", "onNotString" }),
        @Signal({ "string_validator.not_null", "onNotNull" }),
        @Signal({ "string_validator.is_null", "onNull" }),
        @Signal({ "string_validator.are_equals", "onEquals" }),
        @Signal({ "string_validator.not_equals", "onNotEquals" }),
        @Signal({ "string_validator.convertedString", "onConvertedString" })
})
public class MIAStringValidatorComponent extends MIABaseComponent {

    // Defaults to "". Can be replaced from args or by setComparisonString, which also allows null.
    private String comparison_string = "";
    // Typed Object because the set_and_ receptors store the input unconverted; the other setters
    // store a String or null.
    private Object to_compare_string = "";

    public MIAStringValidatorComponent() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // optString gives "" for a missing key, so both a missing key and a missing args end
            // up as "".
            comparison_string = this.getComponent().optJSONObject("args").optString("comparison_string");
        } catch (Exception e) {
            comparison_string = "";
        }

        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String event_sender, Object data) {
        return null;
    }

    // The value is replaced first, so any earlier value is discarded. If both sides are non-null
    // they are compared exactly and with case: "abc" against "ABC" fires onNotEquals. If both are
    // null, onEquals fires with null; if only one is null, onNotEquals fires.
    private void compareString(Object object) {
        setValue(object);

        if (comparison_string != null && to_compare_string != null) {
            String value = comparison_string.equals(to_compare_string.toString()) ? "onEquals" : "onNotEquals";
            fireSignal(value, to_compare_string);
        } else if (comparison_string == null && to_compare_string == null) {
            fireSignal("onEquals", null);
        } else {
            fireSignal("onNotEquals", to_compare_string);
        }
    }

    // The argument is ignored. Nothing fires unless the stored value is a String, for example
    // after setAndValidate(5).
    private void toString(Object object) {
        if (to_compare_string == null) return;
        if (to_compare_string instanceof String) {
            fireSignal("onConvertedString", to_compare_string);
        }
    }

    private void validate(Object object) {
        // instanceof is already false for null, so null gives onNotString. setAndValidate(5) gives
        // onNotString with 5, while setValue(5) stores "5" and a later validate gives onString.
        fireSignal(to_compare_string != null && to_compare_string instanceof String ? "onString" : "onNotString", to_compare_string);
    }

    private void setValue(Object object) {
        to_compare_string = object != null ? object.toString() : null;
    }

    private void check(Object object) {
        // Reports the stored value; the argument is ignored.
        fireSignal(to_compare_string == null ? "onNull" : "onNotNull", to_compare_string);
    }

    private void setAndCheck(Object object) {
        // Stores the raw object, so a later validate sees its real type.
        to_compare_string = object;
        check(to_compare_string);
    }

    private void setAndValidate(Object object) {
        to_compare_string = object;
        validate(to_compare_string);
    }

    private void setComparisonString(Object object) {
        // Null is kept, so compareString then fires onEquals only for a null value.
        comparison_string = object != null ? object.toString() : null;
    }
}
