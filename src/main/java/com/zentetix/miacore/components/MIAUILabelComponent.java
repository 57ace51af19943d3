package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.utils.StringUtils;

/**
 * A label ("mia.ui.label"), like MIASimpleTextComponent: args.text is localized, or resolved when
 * it is a "$mia..." squid (global context first, then the controller's). r_text replaces the
 * text.
 */
@Receptors({
        @Receptor({"r_text", "onText"})
})
public class MIAUILabelComponent extends MIABaseComponent
{
	private TextView label;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		label = new TextView(getContext());
		label.setTag("label");
		label.setText(resolve(getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optString("text") : ""));
		styleComponent(label);
		return label;
	}

	private String resolve(String text)
	{
		if (text == null || text.length() == 0)
			return "";
		if (MIASquid.isSquid(text))
		{
			String result = MIASquid.get(getContext(), text);
			if (result == null || result.length() == 0 || MIASquid.isSquid(result))
				result = MIASquid.getContext(getActivity(), text);
			return result != null && !MIASquid.isSquid(result) ? result : "";
		}
		return StringUtils.localizeRaw(getContext(), text);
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
		componentIsReady();
	}

	@Override
	public Object onMessageReceived(String sender, String sender_name, Object message)
	{
		return null;
	}

	// Signals may arrive on a worker thread (an http response): the text is set on the UI thread.
	private void onText(final Object text)
	{
		if (label != null)
			label.post(new Runnable()
			{
				@Override
				public void run()
				{
					label.setText(text != null ? resolve(text.toString()) : "");
				}
			});
	}
}
