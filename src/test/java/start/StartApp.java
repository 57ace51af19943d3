package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.Backend;

/**
 * The start example (README, "Start"): starts the stand-in backend, launches the app's launcher
 * intent under Robolectric, lets the splash load the settings and open the navigation activity,
 * then prints what the first screen shows and saves a screenshot to target/start-screen.png.
 * Its name keeps it out of the test run: the start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend.start();
		try {
			Activity first = Host.launch();
			if (first == null) {
				System.out.println("The app opened no screen after the splash.");
				return;
			}
			System.out.println("First screen: " + first.getClass().getSimpleName() + " \"" + first.getTitle() + "\"");
			for (String text : Host.texts(first))
				System.out.println("  " + text);

			View root = first.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start-screen.png");
		} finally {
			Backend.stop();
		}
	}
}
