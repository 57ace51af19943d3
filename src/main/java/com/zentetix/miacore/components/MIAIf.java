/*
 * Compares two integer operands using a configured condition and routes the outcome. Operands come
 * from args at creation or later through setLhs and setRhs, with Integer.MIN_VALUE marking an
 * unset one. Evaluation runs either through the evalCondition receptor, which fires onThen or
 * onElse, or through an evaluate message, which sends emit to two fixed targets for each outcome.
 * After each evaluation both operands return to their args values, so operands supplied by message
 * must be given again.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors({
        @Receptor({"if.lhs", "setLhs"}),
        @Receptor({"if.rhs", "setRhs"}),
        @Receptor({"if.eval", "evalCondition"})
})
@Signals({
        @Signal({"if.then", "onThen"}),
        @Signal({"if.else", "onElse"}),
})
public class MIAIf extends MIABaseComponent{

    // One of equal, nequal, great, gequal, less or lequal, compared ignoring case; any other value
    // leaves the result false and takes the else path.
    private String condition = "";

    // Integer.MIN_VALUE means unset, so an operand that really equals it cannot be told apart from
    // a missing one.
    private int lhs = Integer.MIN_VALUE;
    private int rhs = Integer.MIN_VALUE;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            condition = getComponent().optJSONObject("args").optString("condition");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Parsing through float truncates toward zero: "3.9" gives 3 and "-2.5" gives -2. A
            // missing key makes parseFloat throw and leaves the operand unset.
            lhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("lhs"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            rhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("rhs"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String sendUID, String event, Object arg) {
        MessageModel curr = new MessageModel();

        // Only a MessageModel argument is read; any other value is swapped for a new, empty
        // MessageModel.
        if (arg instanceof MessageModel) {
            curr = (MessageModel) arg;
        }

        String message = curr.getTrigger_event();

        if (message.equalsIgnoreCase("evaluate")) {
            // Evaluation is skipped, and no message is sent, until both operands are set.
            if (lhs == Integer.MIN_VALUE || rhs == Integer.MIN_VALUE) {
                return null;
            }

            if (condition == null) {
                return null;
            }

            boolean flag = false;

            if (condition.equalsIgnoreCase("equal")) {
                flag = lhs == rhs;
            }else if (condition.equalsIgnoreCase("nequal")) {
                flag = lhs != rhs;
            }else if (condition.equalsIgnoreCase("great")) {
                flag = lhs > rhs;
            }else if (condition.equalsIgnoreCase("gequal")) {
                flag = lhs >= rhs;
            } else if (condition.equalsIgnoreCase("less")) {
                flag = lhs < rhs;
            }else if (condition.equalsIgnoreCase("lequal")) {
                flag = lhs <= rhs;
            }

            // True sends emit to list_loader and private_container; false sends it to
            // nodata_loader and blocked_container. Example: with condition great, lhs 5 and rhs 3,
            // the first pair is used.
            if (flag) {
                MessageModel mmModel = new MessageModel();
                mmModel.setTrigger_event("emit");
                getDispatcher().dispatchMessage("list_loader", mmModel);
                getDispatcher().dispatchMessage("private_container", mmModel);
            } else {
                MessageModel mmModel = new MessageModel();
                mmModel.setTrigger_event("emit");
                getDispatcher().dispatchMessage("nodata_loader", mmModel);
                getDispatcher().dispatchMessage("blocked_container", mmModel);
            }

            //reset
            try {
                // Restores the args values. An operand not given in args goes back to unset and
                // must be supplied again before the next evaluation.
                lhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("lhs"));
            } catch (Exception e) {
                lhs = Integer.MIN_VALUE;
            }

            try {
                rhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("rhs"));
            } catch (Exception e) {
                rhs = Integer.MIN_VALUE;
            }
        } else if (message.equalsIgnoreCase("setLhs")) {
            setLhs(curr.getMessage());
        } else if (message.equalsIgnoreCase("setRhs")) {
            setRhs(curr.getMessage());
        }else if (message.equalsIgnoreCase("whichOne")) {
            if (lhs == Integer.MIN_VALUE) {
                return "lhs";
            }
            if (rhs == Integer.MIN_VALUE) {
                return "rhs";
            }
        }

        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    //private

    private void setLhs(Object arg) {
        if (arg == null) return;

        // Only an unset operand is filled, so the first value wins until the next reset, and an
        // operand set from args cannot be replaced. Example: "7.9" becomes 7; a non-numeric string
        // throws NumberFormatException here.
        if (lhs == Integer.MIN_VALUE) {
            lhs = Float.valueOf(arg.toString()).intValue();
        }
    }

    private void setRhs(Object arg) {
        if (arg == null) return;

        if (rhs == Integer.MIN_VALUE) {
            rhs = Float.valueOf(arg.toString()).intValue();
        }
    }

    private void evalCondition(Object arg) {
        if (lhs == Integer.MIN_VALUE || rhs == Integer.MIN_VALUE) {
            return;
        }

        if (condition == null) {
            return;
        }

        boolean flag = false;

        if (condition.equalsIgnoreCase("equal")) {
            flag = lhs == rhs;
        }else if (condition.equalsIgnoreCase("nequal")) {
            flag = lhs != rhs;
        }else if (condition.equalsIgnoreCase("great")) {
            flag = lhs > rhs;
        }else if (condition.equalsIgnoreCase("gequal")) {
            flag = lhs >= rhs;
        } else if (condition.equalsIgnoreCase("less")) {
            flag = lhs < rhs;
        }else if (condition.equalsIgnoreCase("lequal")) {
            flag = lhs <= rhs;
        }

        if (flag) {
            // The payload is always true; only the signal name carries the outcome.
            fireSignal("onThen", true);
        } else {
            fireSignal("onElse", true);
        }

        //reset
        try {
            lhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("lhs"));
        } catch (Exception e) {
            lhs = Integer.MIN_VALUE;
        }

        try {
            rhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("rhs"));
        } catch (Exception e) {
            rhs = Integer.MIN_VALUE;
        }
    }
}
