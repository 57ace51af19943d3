/*
 * Shows the text from args in a TextView, replacing a squid with its resolved value when one
 * exists.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;

/**
 * <b>text:</b> The text to display; a squid is resolved against global and controller context.
 * 
 */
public class MIASimpleTextComponent extends MIABaseComponent
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		TextView tv = new TextView(this.getContext());

		String textFromComponent = getComponent().optJSONObject("args").optString("text");
		// The raw text is set first, so it is what shows whenever the text is not a squid.
		tv.setText(textFromComponent);
		
		// A squid is looked up globally first and then in the activity's controller context; if
		// both lookups give null or an empty string, the raw text stays.
		if (MIASquid.isSquid(textFromComponent))
		{
			// check for existence of global var
			String result = MIASquid.get(getContext(), textFromComponent);
			if (result == null || result.length() == 0)
			{
				// check in local controller context
				result = MIASquid.getContext(getActivity(), textFromComponent);
				if (result != null && result.length() > 0)
				{
					tv.setText(result);
				}
				else
					tv.setText(textFromComponent);
			}
			else
				tv.setText(result);
		}

		styleComponent(tv);

		return tv;
	}

	@Override
	public boolean hasUI()
	{
		return true;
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
		
	}

	@Override
	public Object onMessageReceived(String sender, String sender_name, Object message)
	{
		return null;
	}
}
