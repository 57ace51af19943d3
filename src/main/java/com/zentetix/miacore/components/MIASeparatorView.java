/*
 * Draws a plain full-width view as a horizontal separator, taking its thickness from the width
 * value in args and defaulting to 1 dp.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.base.MIABaseComponent;

public class MIASeparatorView extends MIABaseComponent
{

	View view;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle)
	{
		super.onCreateView(layoutInflater, viewGroup, bundle);
		view = new View(getContext());
		int height = 1;
		try
		{
			// Any failure, such as missing args or a non-numeric width, keeps the default of 1; a
			// width of "2.5" is cut to 2 here, so at a density of 3 the line is 6 px tall.
			height = (int)Float.parseFloat(getComponent().optJSONObject("args").optString("width"));
		}
		catch(Exception e)
		{
			
		}
		
		// Height is given in dp and converted to pixels
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int)(height * getResources().getDisplayMetrics().density)); 
		
		view.setLayoutParams( param );
		
		styleComponent(view);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Readiness is reported only after the view exists.
		componentIsReady();
	}

	@Override
	public void onComponentsReady()
	{
		super.onComponentsReady();
	}

	@Override
	public boolean hasUI()
	{
		return true;
	}

	@Override
	public Object onMessageReceived(String s, String s1, Object o)
	{
		return null;
	}
}
