/*
 * Parses incoming text as JSON and reports the kind it finds: an object fires onDictionary, an
 * array fires onArray, and anything that parses as neither fires onError with the original input.
 * It keeps no state and has no UI, so it declares itself ready in onCreate.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({
		@Receptor({"r_decode", "onDecode"}),
})
@Signals({
		@Signal({"s_dictionary", "onDictionary"}),
		@Signal({"s_array", "onArray"}),
		@Signal({"s_error", "onError"}),
})
public class MIAJSONDecoderComponent extends MIABaseComponent {
	
	public MIAJSONDecoderComponent() {
	
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
		componentIsReady();
	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}
	
	private void onDecode(Object encodedOBJ) {

		try {
			// Object parsing is tried first; the return makes sure only one signal fires per call.
			JSONObject decodedJO = new JSONObject( encodedOBJ.toString() );
			fireSignal("onDictionary", decodedJO);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Reached only when the text is not a JSON object, e.g. "[1,2]" fires onArray.
			JSONArray decodedJA = new JSONArray( encodedOBJ.toString() );
			fireSignal("onArray", decodedJA);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Also reached for a null input, since toString throws inside both try blocks and is
		// caught.
		fireSignal("onError", encodedOBJ);
	}
	
	@Override
	public Object onMessageReceived(String targetUid, String action, Object
			payload) {
		return null;
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}
}
