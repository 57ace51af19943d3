/*
 * Non-UI component that opens the host activity's share panel for a JSON object. onCreate reads
 * the content type and three field names from args.content_conf; showActivity then uses those
 * names to pull the URL, title and image out of the incoming object into the map the panel
 * receives.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.social.SharePanel;

import java.util.HashMap;

import org.json.JSONObject;

@Receptors({
		@Receptor({"show_activity", "showActivity"})
})
public class MIAActivityComponent extends MIABaseComponent {

	private String content_type = "";
	private String kShareNameKey = "";
	private String kShareImageKey = "";
	private String kShareUrlKey = "";

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this fragment instance, and the keys read below, across configuration changes.
		setRetainInstance(true);

		try {
			content_type = getComponent().optJSONObject("args").optString("content_type");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			kShareNameKey = getComponent().optJSONObject("args").optJSONObject("content_conf").optString("kShareNameKey");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			kShareImageKey = getComponent().optJSONObject("args").optJSONObject("content_conf").optString("kShareImageKey");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			kShareUrlKey = getComponent().optJSONObject("args").optJSONObject("content_conf").optString("kShareUrlKey");
		} catch (Exception e) {
			e.printStackTrace();
		}

		componentIsReady();
	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}

	private void showActivity(Object object) {

		// Anything other than a JSONObject, including null, is ignored.
		if (object != null && object instanceof  JSONObject) {

			JSONObject data = (JSONObject) object;
			HashMap<String, Object> article = new HashMap<String, Object>();
			article.put("Id", data.optString("uniqueid"));
			article.put("Url", data.optString(kShareUrlKey));
			article.put("Title", data.optString(kShareNameKey));
			article.put("Image", data.optString(kShareImageKey));
			article.put("sectionId", "events");
			article.put("contentId", content_type);


			// Requires the host activity to be an NFCBaseActivity; any other activity makes this
			// cast throw.
			SharePanel sharePanel = ((NFCBaseActivity) getActivity()).getSharePanel();
			sharePanel.updateContents(article);
			sharePanel.open();


		}

	}

	@Override
	public Object onMessageReceived(String from, String command, Object context) {
		return null;
	}

}
