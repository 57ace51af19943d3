package backend;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One app's data, in data/apps/<userid>/ (userid is the app id the app sends): tables as
 * tab-separated files (&lt;table&gt;.tsv: a header line of column names, then one row a line; blank
 * lines and lines starting with # are skipped) and app.properties. A cell "@name" stands for the
 * text of the file name in the same folder (long JSON values). Most tables have a "modified"
 * column: the time (seconds) the row last changed, so that answers can hold only what is newer
 * than the time a client sends.
 */
public final class AppData {

	private final String id;
	private final Path folder;

	private AppData(String id, Path folder) {
		this.id = id;
		this.folder = folder;
	}

	/** The app of that id, or null when there is none (or the id is not a plain name). */
	public static AppData of(String id) {
		if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
			return null;
		}
		Path folder = Backend.dir().resolve("data").resolve("apps").resolve(id);
		return Files.isDirectory(folder) ? new AppData(id, folder) : null;
	}

	public String id() {
		return id;
	}

	/** The rows of a table, each column name to its value; none when the app has no such table. */
	public List<Map<String, String>> rows(String table) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		Path file = folder.resolve(table + ".tsv");
		if (!Files.exists(file)) {
			return rows;
		}
		String[] columns = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (columns == null) {
				columns = cells;
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < cells.length ? cell(cells[i]) : "");
			}
			rows.add(row);
		}
		return rows;
	}

	/** A file of the app's folder by its relative name; null for a name that leaves the folder. */
	public Path file(String name) {
		Path file = folder.resolve(name).normalize();
		return file.startsWith(folder) ? file : null;
	}

	/** app.properties (empty when missing). */
	public Properties properties() throws IOException {
		Properties properties = new Properties();
		Path file = folder.resolve("app.properties");
		if (Files.exists(file)) {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				properties.load(in);
			}
		}
		return properties;
	}

	/** A row's "modified" time, 0 when it has none. */
	public static long modified(Map<String, String> row) {
		try {
			return Long.parseLong(row.getOrDefault("modified", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String cell(String value) throws IOException {
		if (value.startsWith("@")) {
			return new String(Files.readAllBytes(folder.resolve(value.substring(1))), StandardCharsets.UTF_8).trim();
		}
		return value;
	}
}
