package com.zentetix.miacore.components;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walks the components of a container description, depth first: the "components" array and the
 * "components" nested in each component. Each one is reported with its depth (0 at the top) and
 * its uid; a component without a uid gets its name followed by its position in the tree.
 */
public class ComponentMapper {
	private static ComponentMapper instance;

	public interface MapperCallbacks {
		void onComponentFound(JSONObject component, int depth, String uid);
	}

	public static synchronized ComponentMapper getInstance() {
		if (instance == null)
			instance = new ComponentMapper();
		return instance;
	}

	public void mapComponentWrapper(JSONObject wrapper, MapperCallbacks callbacks) {
		if (wrapper == null || callbacks == null)
			return;
		map(wrapper.optJSONArray("components"), 0, "", callbacks);
	}

	private void map(JSONArray components, int depth, String path, MapperCallbacks callbacks) {
		if (components == null)
			return;
		for (int i = 0; i < components.length(); ++i) {
			JSONObject component = components.optJSONObject(i);
			if (component == null)
				continue;
			String position = path + "_" + i;
			String uid = component.optString("uid");
			if (uid.length() == 0)
				uid = component.optString("name") + position;
			callbacks.onComponentFound(component, depth, uid);
			map(component.optJSONArray("components"), depth + 1, position, callbacks);
		}
	}
}
