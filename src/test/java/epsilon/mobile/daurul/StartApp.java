/*
 * Boots the app the way a launcher would and saves a picture of its first screen. The launcher
 * activity is found through the package manager's launch intent, run through a full Robolectric
 * setup, given a fixed 1.5 s for its first pictures, and then its window's decor view is drawn
 * into a bitmap. The activity, application class and server address are printed afterwards.
 */
package epsilon.mobile.daurul;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not a test: the plain test run leaves it out by its name.
 * It launches the manifest's launcher activity as Android would, against the replacement server,
 * and saves what the screen shows to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass fails at once if the launch component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		long end = System.currentTimeMillis() + 1500;
		// A fixed delay: the condition only turns true once 1.5 s have passed.
		waitFor("the first pictures", () -> System.currentTimeMillis() > end);

		View screen = activity.getWindow().getDecorView();
		// The @Config qualifiers fix the screen at 360x640 dp; at xhdpi's 2x scale that is about
		// 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Showing: " + activity.getClass().getName() + " (through " + app.getClass().getName() + ")");
		System.out.println("Server:  " + server.getAddress());
		System.out.println("Screen:  " + png.getAbsolutePath());
	}
}
