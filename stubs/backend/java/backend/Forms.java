package backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The request forms that the app's content items offer, for getform.php and postform.php: the
 * rows of data/apps/&lt;userid&gt;/forms.tsv (request_type, section, items: the uniqueids of the
 * section's items that offer it, comma-separated; form_message, submit_button, fields:
 * "name|control_type|required|placeholder;..."). A detail answer lists the item's forms as
 * "forms": [{request_type, request_section}].
 */
public final class Forms {

	private Forms() {
	}

	/** The forms that an item of a section offers, as its detail lists them. */
	public static List<Object> of(AppData app, String section, String item) throws IOException {
		List<Object> forms = new ArrayList<>();
		for (Map<String, String> form : app.rows("forms")) {
			if (offers(form, section, item)) {
				forms.add(Json.object("request_type", form.get("request_type"), "request_section", section));
			}
		}
		return forms;
	}

	/** The form of that type that the item offers, or null. */
	public static Map<String, String> find(AppData app, String type, String section, String item) throws IOException {
		for (Map<String, String> form : app.rows("forms")) {
			if (form.get("request_type").equals(type) && offers(form, section, item)) {
				return form;
			}
		}
		return null;
	}

	private static boolean offers(Map<String, String> form, String section, String item) {
		return section.equals(form.get("section")) && Arrays.asList(form.get("items").split("\\s*,\\s*")).contains(item);
	}

	/** A form's fields, each {name, control_type, required, placeholder}. */
	public static List<Map<String, Object>> fields(Map<String, String> form) {
		List<Map<String, Object>> fields = new ArrayList<>();
		for (String field : form.get("fields").split(";")) {
			String[] parts = field.split("\\|", -1);
			fields.add(Json.object("name", parts[0].trim(), "control_type", parts[1].trim(), "required", parts[2].trim(), "placeholder", parts[3].trim()));
		}
		return fields;
	}
}
