/*
 * Shows a LazyImageView styled from the component config and reports readiness once the view is
 * created. It ignores messages.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.LazyImageView;

public class MIASimpleImageComponent extends MIABaseComponent
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// No image source is set here; apart from styling, the view is returned as it was created.
		LazyImageView liv = new LazyImageView(this.getContext());
		
		styleComponent(liv);
		
		return liv;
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
	public void onComponentsReady()
	{

	}

	@Override
	public Object onMessageReceived(String sender, String sender_name, Object message)
	{
		return null;
	}
}
