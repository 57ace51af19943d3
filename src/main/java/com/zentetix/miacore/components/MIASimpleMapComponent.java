/*
 * Inflates a map layout and places one pin at the location given in args, labelled with the
 * location's annotation text. Each coordinate falls back to 0.0 when it cannot be read, and the
 * pin uses the map_pin drawable at scale 1. Readiness is reported after the view is created, and
 * messages are ignored.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class MIASimpleMapComponent extends MIABaseComponent
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.miasimplemaplayout, container, false);
		MIAMapView map = (MIAMapView) v.findViewById(R.id.map);
		
		JSONObject location = getComponent().optJSONObject("args").optJSONObject("location");
		
		ArrayList<MIAMapViewItem> pins = new ArrayList<MIAMapViewItem>();
		// A coordinate that is missing, or not stored as a number, leaves 0.0. A value written
		// without a decimal part, such as 40, is parsed as Integer and is read as a number too.
		double latitude  = 0.0;
		try
		{
			latitude = ((Number) location.get("latitude")).doubleValue();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		double longitude = 0.0;
		try
		{
			longitude = ((Number) location.get("longitude")).doubleValue();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// With a location of {"latitude": 40, "longitude": "-3.7"}, the pin lands at (40.0, 0.0),
		// because the string longitude fails the Number cast.
		LatLng coordinates = new LatLng(latitude, longitude);
		BitmapDrawable default_drawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1.0f, getActivity());
		MIAMapViewItem pin = new MIAMapViewItem(coordinates, default_drawable);
		pin.setText(location.optString("annotation"));
		pins.add(pin);
		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// createMapView runs before initMapView, which receives the inflater and the single-pin
		// list while its other arguments are null.
		map.createMapView(this.getActivity(), null);
		map.initMapView(this.getActivity(), null, null, li, null, pins, true);
		
		styleComponent(v);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		componentIsReady();
	}

	@Override
	public boolean hasUI()
	{
		return true;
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
