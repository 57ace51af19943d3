/*
 * Shows a card with a title, a subtitle and a tappable button text, and fires onButtonPressed when
 * the button is tapped. onCreateView inflates the card, fills the three texts from args and
 * attaches the click listener. onViewCreated then styles the card and reports readiness. Three
 * receptors can replace each text later. Every text, whether from args or from a receptor, goes
 * through resolveSquid, which first resolves a squid reference and then tries localization.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.CardViewUtils;
import com.zentetix.miacore.utils.StringUtils;

@Receptors({
        @Receptor(value = {"r_title", "onTitleText"}),
        @Receptor(value = {"r_subtitle", "onSubtitleText"}),
        @Receptor(value = {"r_button_title", "onButtonTitleText"})
})
@Signals({
        @Signal(value = {"s_button_pressed", "onButtonPressed"})
})
public class MIAHeadingButtonComponent extends MIABaseComponent {

    // These views are assigned only in onCreateView, so the receptor handlers below need the view
    // to have been created.
    private CardView root;
    private TextView title;
    private TextView subtitle;
    private TextView button;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sendUID, String event, Object arg) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        root = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.mia_heading_button_component, container, false);
        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        button = (TextView) root.findViewById(R.id.button);

        // Each text is set in its own try, so a failure on one, such as missing args making
        // optJSONObject return null, leaves the others set.
        try {
            String squid_title = getComponent().optJSONObject("args").optString("title");
            squid_title = resolveSquid(squid_title);
            title.setText(squid_title);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String squid_subtitle = getComponent().optJSONObject("args").optString("subtitle");
            squid_subtitle = resolveSquid(squid_subtitle);
            subtitle.setText(squid_subtitle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String squid_btitle = getComponent().optJSONObject("args").optString("button_title");
            squid_btitle = resolveSquid(squid_btitle);
            button.setText(squid_btitle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The signal carries no payload; receivers learn only that the tap happened.
                fireSignal("onButtonPressed", null);
            }
        });

        CardViewUtils.fixCardViewRadiusOnPreLollipop(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Styling runs once the view exists and before componentIsReady.
        styleComponent(root);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onTitleText(Object arg) {
        // A null argument is ignored and the current text stays; any other object is shown through
        // its toString after resolution.
        if (arg == null) return;
        title.setText(resolveSquid(arg.toString()));
    }
    private void onSubtitleText(Object arg) {
        if (arg == null) return;
        subtitle.setText(resolveSquid(arg.toString()));
    }
    private void onButtonTitleText(Object arg) {
        if (arg == null) return;
        button.setText(resolveSquid(arg.toString()));
    }

    // Resolves in stages, and each stage keeps the previous text when it yields null, empty or
    // unchanged output. A squid is first looked up with the context, then against the base
    // container. The text is then localized, falling back to localizeRaw. If any stage throws, the
    // result becomes null.
    private String resolveSquid(String input) {
        String result = null;

        try {
            if (MIASquid.isSquid(input)) {
                String squid_eval = MIASquid.get(getContext(), input);

                // A lookup that returns nothing, or returns the input itself compared ignoring
                // case, counts as unresolved and falls through to the container lookup.
                if (null == squid_eval || squid_eval.length() == 0 || squid_eval.equalsIgnoreCase(input)) {
                    squid_eval = MIASquid.getContext(getMiaBaseContainer(), input);

                    if (null != squid_eval && squid_eval.length() > 0 && !squid_eval.equalsIgnoreCase(input)) {
                        input = squid_eval;
                    }
                } else {
                    input = squid_eval;
                }
            }

            String squid_result = null;

            try {
                squid_result = StringUtils.localize(getContext(), input);
            } catch (Exception e) {
                squid_result = null;
            }

            if (null != squid_result && squid_result.length() > 0) {
                input = squid_result;
            } else {
                try {
                    squid_result = StringUtils.localizeRaw(getContext(), input);
                } catch (Exception e) {
                    squid_result = null;
                }

                if (null != squid_result && squid_result.length() > 0) {
                    input = squid_result;
                }
            }

            result = input;
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        // A result that is still a squid after all stages gets one last lookup against the
        // activity, and that value is used even if it is empty.
        if (MIASquid.isSquid(result)) {
            String squid_eval = MIASquid.get(getContext(), result);

            if (null == squid_eval || squid_eval.length() == 0 || squid_eval.equalsIgnoreCase(result)) {
                result = MIASquid.getContext(getActivity(), result);
            }
        }

        return result;
    }
}
