/*
 * Holds one pending value and a rule set that onCreate reads once from args. set_value stores the
 * value, validate tests the stored value and picks the signal, and set_and_validate runs the two
 * in that order. The bounds, the whole-number flag and the value all go through parse, so they
 * accept the same text forms.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Checks that a value is a number, within args.min and args.max when given, and whole when
 * args.integer_only is 1. A valid value goes out as a number on "is_number", anything else
 * unchanged on "not_number".
 */
@Receptors({
        @Receptor({"number_validator.set_value", "setValue"}),
        @Receptor({"number_validator.validate", "validate"}),
        @Receptor({"number_validator.set_and_validate", "setAndValidate"})
})
@Signals({
        @Signal({"number_validator.is_number", "onNumber"}),
        @Signal({"number_validator.not_number", "onNotNumber"})
})
public class MIANumberValidator extends MIABaseComponent {

    private Object value = null;
    private Double min = null;
    private Double max = null;
    private boolean integerOnly = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // When args is absent, optJSONObject returns null and the first line throws, so min, max
        // and integerOnly keep their defaults and every finite number passes.
        try {
            min = parse(getComponent().optJSONObject("args").opt("min"));
            max = parse(getComponent().optJSONObject("args").opt("max"));
            Double integer = parse(getComponent().optJSONObject("args").opt("integer_only"));
            // Any positive number turns the rule on, so "1" and "0.5" both do, while "0", text or
            // a missing key leave it off.
            integerOnly = integer != null && integer > 0;
        } catch (Exception e) {
            // without args every number is valid
        }
        componentIsReady();
    }

    private static Double parse(Object value) {
        if (value == null)
            return null;
        try {
            // A comma is read as a decimal point, so "3,5" becomes 3.5; text that Double cannot
            // read gives null, which validate treats as not a number.
            return Double.parseDouble(value.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }

    private void setValue(Object value) {
        this.value = value;
    }

    // The argument is not used; the value last stored by setValue is the one tested.
    private void validate(Object ignored) {
        Double number = parse(value);
        // With integer_only on, 4.0 passes and leaves as the Long 4, while 4.5 fails and its
        // original, unparsed value goes out on not_number.
        boolean valid = number != null && !number.isNaN() && !number.isInfinite()
                && (min == null || number >= min)
                && (max == null || number <= max)
                && (!integerOnly || number == Math.rint(number));
        if (valid)
            fireSignal("onNumber", integerOnly ? (Object) number.longValue() : number);
        else
            fireSignal("onNotNumber", value);
    }

    private void setAndValidate(Object value) {
        setValue(value);
        validate(value);
    }
}
