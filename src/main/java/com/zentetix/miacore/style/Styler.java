/*
 * Binds per-state style blocks from a JSON object to a view and its tagged descendants.
 * getStateFromKey parses each key of the style object into a view id and a state. A key's block
 * goes to MIAStyler.bindStyle when that state matches the one being applied. applyStyleFromState
 * makes two passes over the same keys, first for comparedState and then for defaultViewState.
 */
package com.zentetix.miacore.style;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Styler
{
    public static void applyStyleFromState( Context context, View parentView, JSONObject jsonStyle, MIAUIKitViewState defaultViewState, MIAUIKitViewState comparedState )
    {
        if( parentView == null )
            return;

        if( jsonStyle == null )
            return;

        if( defaultViewState == null )
            return;

        // Compared state first
        Iterator<String> iteratorNormal = jsonStyle.keys();
        while( iteratorNormal.hasNext() )
        {
            String key = iteratorNormal.next();
            JSONObject stateStyleJSON = jsonStyle.optJSONObject(key);
            IDState compState = getStateFromKey( key, comparedState );
            // Keys with no recognised state suffix come back carrying comparedState, so a plain
            // key such as "title" is bound in this pass, using the whole key as the tag.
            if( compState.getState() == comparedState )
            {
                // An id of "#" targets parentView itself; any other id is looked up by view tag in
                // parentView and its descendants.
                View childView = compState.getId().equalsIgnoreCase("#") ? parentView : parentView.findViewWithTag(compState.getId());
                MIAStyler.bindStyle( context, childView, stateStyleJSON );
            }
        }

        // Default state last so it overrides
        Iterator<String> iteratorDefault = jsonStyle.keys();
        while( iteratorDefault.hasNext() )
        {
            String key = iteratorDefault.next();
            JSONObject stateStyleJSON = jsonStyle.optJSONObject(key);
            IDState compState = getStateFromKey( key, comparedState );
            // When comparedState equals defaultViewState, every key matched in the first pass
            // matches again here and is bound a second time.
            if( compState.getState() == defaultViewState )
            {
                View childView = compState.getId().equalsIgnoreCase("#") ? parentView : parentView.findViewWithTag(compState.getId());
                MIAStyler.bindStyle( context, childView, stateStyleJSON );
            }
        }
    }

    /**
     * Splits a key of the form id:state, so "button:error" gives id "button" and state ERROR. Keys
     * that are null, empty, colon-free or split into anything other than two tokens keep the key
     * as id and defaultState as state, so "a:b:c" stays whole. StringTokenizer drops empty tokens,
     * so ":error" yields one token and is not split.
     */
    public static IDState getStateFromKey( String state, MIAUIKitViewState defaultState )
    {
        IDState result = new IDState( state, defaultState );

        if( state == null || state.equalsIgnoreCase("") )
            return result;

        if( state.contains(":") == false )
            return result;

        StringTokenizer token = new StringTokenizer(state,":");
        if( token.countTokens() != 2 )
            return result;

        String id = token.nextToken();
        result.setId( id );

        String st = token.nextToken();
        if( st == null )
            return result;

        // State names match ignoring case; an unknown name such as "pressed" keeps defaultState,
        // although the id is still split off.
        if( st.equalsIgnoreCase("success") )
            result.setState( MIAUIKitViewState.SUCCESS );

        if( st.equalsIgnoreCase("warning") )
            result.setState( MIAUIKitViewState.WARNING );

        if( st.equalsIgnoreCase("error") )
            result.setState( MIAUIKitViewState.ERROR );

        if( st.equalsIgnoreCase("disabled") )
            result.setState( MIAUIKitViewState.DISABLED );

        if( st.equalsIgnoreCase("highlighted") )
            result.setState( MIAUIKitViewState.HIGHLIGHTED );

        if( st.equalsIgnoreCase("selected") )
            result.setState( MIAUIKitViewState.SELECTED );

        if( st.equalsIgnoreCase("focused") )
            result.setState( MIAUIKitViewState.FOCUSED );

        return result;
    }

    /**
     * Pairs a view tag with the state a style block applies to; outside this package, instances
     * come only from getStateFromKey.
     */
    public static class IDState
    {
        private String id;
        private MIAUIKitViewState state;

        IDState( String id, MIAUIKitViewState state )
        {
            this.id = id;
            this.state = state;
        }

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public MIAUIKitViewState getState()
        {
            return state;
        }

        public void setState(MIAUIKitViewState state)
        {
            this.state = state;
        }
    }
}
