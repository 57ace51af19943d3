/*
 * Shows a confirm button whose click runs the action from the component's args. The action runs
 * only after an onCheckboxSelected message with extra info TRUE has enabled the button; until then
 * a click shows the accept_privacy dialog, and the button is drawn at half opacity. Action results
 * come back through the shared onActionListener: a result carrying a class key is run as a further
 * action, and a failure holding an error object is sent to all child components as an onJsonError
 * message. An onClickInterfaceGiven message can replace the click handling altogether.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class MIAConfirmButtonComponent extends MIABaseComponent {

    private LinearLayout confirmButton;
    private View view;

    private TextView buttonLabel;

    /**
     * Holds the action definition from args.action. It stays null when args has no action key, and
     * it becomes an empty object when args itself is missing, because the resulting exception is
     * caught.
     */
    private JSONObject action;

    /**
     * Gate for the click handler, set only by onCheckboxSelected messages and reset to false each
     * time the view is created.
     */
    private boolean canPerfomAction = false;
    /**
     * Opacities for the enabled (1.0) and disabled (0.5) look, assigned in onCreateView and read
     * by the runnable posted from onMessageReceived.
     */
    private float active_button_alpha;
    private float disable_button_alpha;


    /**
     * Shared by the first action and by every action chained from a result, so the chain continues
     * while results keep carrying a class key.
     */
    private BaseAction.OnActionListener onActionListener = new BaseAction.OnActionListener() {
        @Override
        public void onActionComplete(String result) {

            // Starts empty so that a result that is not JSON skips both checks below.
            JSONObject actionResult = new JSONObject();

            try {
                actionResult = new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (actionResult.has("loyalty_center")) {
                try {
                    JSONObject loyCen = actionResult.optJSONObject("loyalty_center");

                    String points = loyCen.optString("points").toString();
                    Integer yourPoints = Integer.parseInt(points);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A result containing class is treated as a new action and run with this same
            // listener, so its own result comes back through this method.
            if (actionResult.has("class")) {
                MIAActionsManager.executeAction(getActivity(), actionResult, onActionListener, getDispatcher());
            }

        }


        @Override
        public void onActionFail(String Error) {
            try {
                // Error text that is not JSON, or that has no error object, is dropped; a parse
                // exception is only printed.
                JSONObject jo = new JSONObject(Error);
                if (jo.optJSONObject("error") != null) {
                    MessageModel mm = new MessageModel(jo.optJSONObject("error"), null, "onJsonError");
                    // The onJsonError message carries only the error object and goes through the
                    // dispatcher to every child of getComponent().
                    getDispatcher().dispatchMessageToAllChilds(getComponent(), mm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.miaconfirmbuttoncomponenttmpl, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        canPerfomAction = false;

        try {
            action = getComponent().optJSONObject("args").optJSONObject("action");
        } catch (Exception e) {
            e.printStackTrace();
            action = new JSONObject();
        }

        // A failure while finding the views or setting the title skips the click listener and the
        // initial alpha. The view is still styled and returned.
        try {

            String title = getComponent().optJSONObject("args").optString("title_button");

            confirmButton = (LinearLayout) view.findViewById(com.zentetix.miacore.R.id.button);
            buttonLabel = (TextView) view.findViewById(com.zentetix.miacore.R.id.buttonLabel);

            buttonLabel.setText(StringUtils.localize(getContext(), title));

            // The listener is set on the whole inflated view, not on the button layout found
            // above.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Until the button is enabled, each click only shows the privacy notice, with
                    // an OK button that closes it.
                    if (!canPerfomAction) {
                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(getContext().getResources().getString(R.string.accept_privacy));

                        alertDialogBuilder.setPositiveButton(getActivity().getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialogBuilder.show();
                        return;
                    } else {
                        if (action != null) {
                            if (canPerfomAction) {
                                MIAActionsManager.executeAction(getActivity(), action, onActionListener, getDispatcher());
                            } else
                                Logger.onChannel(Channel.DEBUG, "# CANNOT PERFORM ACTION");
                        } else {
                            Logger.onChannel(Channel.DEBUG, "# ACTION IS NULL");
                        }
                    }
                }
            });

            active_button_alpha = 1.0f;
            disable_button_alpha = 0.5f;

            // The button starts in the disabled look, to match canPerfomAction being false.
            view.setAlpha(disable_button_alpha);

        } catch (Exception e) {
            e.printStackTrace();
        }

        styleComponent(view);

        // Optional confirmButton rules recolour the view tagged confirmButton with the parsed
        // background-color.
        JSONObject btn_rules = getRules().optJSONObject("confirmButton");
        if (btn_rules != null) {
            int btn_color = ColorParser.parseColor(btn_rules.optString("background-color"));
            Drawable btn_draw = Utils.getCustomDrawable(getContext(), btn_color, btn_color, 0, 0, 2, 0);

            view.findViewWithTag("confirmButton").setBackgroundDrawable(btn_draw);
        }

        return view == null ? new View(getActivity()) : view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is signalled only once the view exists, whereas the UI-less components here
        // signal it in onCreate.
        componentIsReady();
    }

    @Nullable
    @Override
    public Object onMessageReceived(String from, String to, Object data) {
        MessageModel mm = null;

        if (data instanceof MessageModel) {
            mm = (MessageModel) data;
        } else {
            mm = new MessageModel();
        }

        String trigger_event = mm.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("onCheckboxSelected")) {
            Object extra_info = mm.getExtra_info();

            if (extra_info instanceof String) {
                String status = (String) extra_info;
                // Only the text TRUE, in any letter case, enables the button. For example, true
                // enables it, while FALSE or yes disables it.
                canPerfomAction = status.equalsIgnoreCase("TRUE");

                try {
                    // The alpha change is posted to the main looper, so the view is changed on the
                    // UI thread whichever thread delivered the message. The runnable reads
                    // canPerfomAction when it runs, not when it is posted.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            float alpha = canPerfomAction ? active_button_alpha : disable_button_alpha;

                            Logger.onChannel(Channel.DEBUG, "# ALPHA TO ASSIGN : " + alpha);
                            view.setAlpha(alpha);
                        }
                    };

                    mainHandler.post(myRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (trigger_event.equalsIgnoreCase("onClickInterfaceGiven")) {
            Object obj = mm.getExtra_info();
            if (obj instanceof View.OnClickListener) {
                // This replaces the privacy-checking listener, so later clicks no longer consult
                // canPerfomAction or run the args action.
                view.setOnClickListener((View.OnClickListener) obj);
            }
        }

        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onComponentsReady() {

    }
}
