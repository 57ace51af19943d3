package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * getsettings.php?userid&dbtimestamp&platform&app_version&density&version_code: the app's settings
 * payload (what SettingsLoader reads into SettingsModel) for the app named by userid, holding only
 * what changed after dbtimestamp: the settings rows newer than it (key, value, type), the deleted
 * ones, and the whole controllers list when any controller row is newer (the app replaces its
 * controllers only when the list is not empty). dbtimestamp answers the newest change of the data.
 * Tables of data/apps/<userid>/: settings, deleted_settings, controllers, ibeacons (a dotted column
 * name stands for an object within the row's), offline_caches;
 * app.properties gives booking_settings and images_package. An unknown userid answers 404 with
 * {"error": {code, message}}.
 */
public class GetSettings implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = Http.query(exchange);
		AppData app = AppData.of(query.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", 404, "message", "unknown userid " + query.get("userid"))));
			return;
		}
		long since = 0;
		try {
			since = Long.parseLong(query.getOrDefault("dbtimestamp", "0"));
		} catch (NumberFormatException e) {
			// no usable time: everything is new
		}
		long newest = 0;

		List<Object> settings = new ArrayList<>();
		for (Map<String, String> row : app.rows("settings")) {
			newest = Math.max(newest, AppData.modified(row));
			if (AppData.modified(row) > since) {
				settings.add(Json.object("key", row.get("key"), "value", row.get("value"), "type", row.get("type")));
			}
		}
		List<Object> deleted = new ArrayList<>();
		for (Map<String, String> row : app.rows("deleted_settings")) {
			newest = Math.max(newest, AppData.modified(row));
			if (AppData.modified(row) > since) {
				deleted.add(Json.object("key", row.get("key"), "type", row.get("type")));
			}
		}
		List<Map<String, String>> controllerRows = app.rows("controllers");
		boolean controllersChanged = false;
		List<Object> controllers = new ArrayList<>();
		for (Map<String, String> row : controllerRows) {
			newest = Math.max(newest, AppData.modified(row));
			controllersChanged |= AppData.modified(row) > since;
			// every column but the row's time is a column of the app's controllers table
			Map<String, String> controller = new LinkedHashMap<>(row);
			controller.remove("modified");
			controllers.add(controller);
		}
		if (!controllersChanged) {
			controllers.clear();
		}

		Properties properties = app.properties();
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("settings", settings);
		payload.put("deleted_settings", deleted);
		payload.put("booking_settings", Json.object(
				"in4u_integration", properties.getProperty("in4u_integration", "0"),
				"edilab_integration", properties.getProperty("edilab_integration", "0")));
		payload.put("ibeacons_settings", nested(app.rows("ibeacons")));
		payload.put("images_package", properties.getProperty("images_package", ""));
		payload.put("dbtimestamp", newest);
		payload.put("controllers", controllers);
		payload.put("offline_caches", app.rows("offline_caches"));
		Http.send(exchange, 200, payload);
	}

	/** Rows whose dotted column names ("action.args.alert_title") stand for objects within objects. */
	@SuppressWarnings("unchecked")
	private static List<Object> nested(List<Map<String, String>> rows) {
		List<Object> out = new ArrayList<>();
		for (Map<String, String> row : rows) {
			Map<String, Object> object = new LinkedHashMap<>();
			for (Map.Entry<String, String> cell : row.entrySet()) {
				String[] path = cell.getKey().split("\\.");
				Map<String, Object> parent = object;
				for (int i = 0; i < path.length - 1; i++) {
					parent = (Map<String, Object>) parent.computeIfAbsent(path[i], name -> new LinkedHashMap<String, Object>());
				}
				parent.put(path[path.length - 1], cell.getValue());
			}
			out.add(object);
		}
		return out;
	}
}
