package com.zentetix.miacore.components.form.serialization;

import com.zentetix.miacore.components.form.fields.FormSerializationListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the fields of a form into data: {group name: {field name: value}}, the shape the form's
 * deserialize receptor reads back. Fields without a group go under "form". The format ("default"
 * or none) names the serialization policy; the grouped object is the only one there is.
 */
public class FormSerializationFactory {

    public static final String DEFAULT_GROUP = "form";

    public static Object serializeForm(String format, ArrayList<FormSerializationListener> fields) {
        JSONObject result = new JSONObject();
        if (fields == null)
            return result;

        for (FormSerializationListener field : fields) {
            if (field == null)
                continue;
            String name = field.onFieldRequested();
            if (name == null || name.length() == 0)
                continue;
            String group = field.onGroupRequested();
            if (group == null || group.length() == 0)
                group = DEFAULT_GROUP;

            try {
                JSONObject groupObject = result.optJSONObject(group);
                if (groupObject == null) {
                    groupObject = new JSONObject();
                    result.put(group, groupObject);
                }
                String value = field.onGetValueRequested();
                groupObject.put(name, value != null ? value : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
