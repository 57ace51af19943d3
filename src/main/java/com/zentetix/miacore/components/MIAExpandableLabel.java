/*
 * Shows a title above a collapsible block of text, set up from the component's "args" JSON and
 * updated through the r_body_text receptor. onCreateView inflates the layout and reads the title,
 * the expand and collapse captions and the compact height from args, with hard-coded fallbacks,
 * then fills the body with fixed sample text. onViewCreated reports the component ready, and later
 * body text arriving at onBodyText replaces the sample and refreshes the expander's button.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.widgets.MIAExpandableTextView;

@Receptors({
        @Receptor({"r_body_text" , "onBodyText"})
})
public class MIAExpandableLabel extends MIABaseComponent {

    private LinearLayout root ;
    private TextView title ;
    private String title_text = "";
    private String body_text = "" ;
    private String expand_text = "";
    private String compress_text = "";
    private MIAExpandableTextView expandableTextView ;
    // Height budget for the collapsed body; it is divided by 20 to get the visible line count, so
    // the default of 100 shows 5 lines.
    private int compact_height = 100;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        root = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.mia_expandable_label, container, false);

        title = (TextView) root.findViewById(R.id.title_text);
        expandableTextView = (MIAExpandableTextView) root.findViewById(R.id.expand_text_view);

        try {
            // If the component has no "args" object the call chain throws and the catch falls back
            // to the literal title; a present args without the key gives an empty string, which is
            // passed to localize instead.
            title_text = getComponent().optJSONObject("args").optString("title_text");
            title_text = StringUtils.localize(getContext(), title_text);
        } catch (Exception e) {
            title_text = "title";

        }


        try {
            expand_text = getComponent().optJSONObject("args").optString("expand_text");
            expand_text = StringUtils.localize(getContext(), expand_text);
        } catch (Exception e) {
            expand_text = "expand";

        }

        try {
            compress_text = getComponent().optJSONObject("args").optString("compress_text");
            compress_text = StringUtils.localize(getContext(), compress_text);
        } catch (Exception e) {
            compress_text = "collapse";

        }

        try{
            // The value is parsed as a float and truncated, so "150.7" becomes 150; any parse or
            // lookup failure keeps the default of 100.
            compact_height = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("compact_height")) ;
        }catch(Exception e){
            e.printStackTrace();
        }



        title.setText(title_text);
        // Integer division drops the remainder, e.g. 150 / 20 gives 7 collapsed lines, and any
        // height under 20 gives 0.
        expandableTextView.setMaxCollapsedLines(compact_height/20);
        expandableTextView.setCollapseActionText(compress_text);
        expandableTextView.setExpandActionText(expand_text);
        expandableTextView.setText(
                "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. " +
                        "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat." +
                        " Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. " +
                        "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum."
        );

        styleComponent(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Signals readiness only after the view exists, so receptors such as onBodyText can rely
        // on expandableTextView being set.
        componentIsReady();

    }

    @Override
    public void onComponentsReady(){

        super.onComponentsReady();

    }

    // A null or non-String payload clears the body instead of showing the object's text; the
    // button state is refreshed afterwards so the expand control matches the new text.
    private void onBodyText (Object o) {

        if (o != null && o instanceof String){
            expandableTextView.setText(o.toString());
        }else{
            expandableTextView.setText("");
        }

        expandableTextView.updateButtonState();

    }


    @Override
    public boolean hasUI () {
        return true ;
    }

    @Override
    public Object onMessageReceived(String sender, String target, Object message) {
        return null;
    }
}
