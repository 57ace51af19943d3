package start;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A test's own data for the stand-in backend: a copy of its folder (-Dbackend.dir, which the
 * backend reads on each request) in which one of the app's data files is changed. restore() goes
 * back to the project's folder; call it in @After.
 */
final class BackendData {

	private BackendData() {
	}

	private static final String PROJECT = System.getProperty("backend.dir", "stubs/backend");
	private static Path copy;

	/** Serves the app's data with that file (under data/apps/puntogrill) changed. */
	static void change(String file, UnaryOperator<String> change) throws IOException {
		Path from = Paths.get(PROJECT);
		Path to = copy = Files.createTempDirectory("backend");
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(from)) {
			paths = walk.collect(Collectors.toList());
		}
		for (Path path : paths)
			if (!path.equals(from))
				Files.copy(path, to.resolve(from.relativize(path).toString()));
		Path changed = to.resolve("data/apps/puntogrill").resolve(file);
		Files.write(changed, change.apply(new String(Files.readAllBytes(changed), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		System.setProperty("backend.dir", to.toString());
	}

	static void restore() throws IOException {
		System.setProperty("backend.dir", PROJECT);
		if (copy != null) {
			try (Stream<Path> walk = Files.walk(copy)) {
				for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
					Files.delete(path);
			}
			copy = null;
		}
	}
}
