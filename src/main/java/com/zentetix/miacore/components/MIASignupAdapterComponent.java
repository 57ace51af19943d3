/*
 * Passes whatever arrives on the adapt receptor, unchanged, to the data signal. It has no view and
 * ignores direct messages.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors({ @Receptor({ "adapt", "adaptOn" }) })
@Signals({ @Signal(value = { "data", "onData" }), @Signal(value = { "error", "onError" }) })
public class MIASignupAdapterComponent extends MIABaseComponent
{


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// Readiness is reported directly in onCreate, since there are no args to read first.
		componentIsReady();
	}

	@Override
	public boolean hasUI()
	{
		return false;
	}

	@Override
	public Object onMessageReceived(String sender, String sender_name, Object message)
	{
		return null;
	}

	@Override
	public void onComponentsReady()
	{

	}

	private void adaptOn(Object message)
	{
		fireSignal("onData", message);
	}
}
