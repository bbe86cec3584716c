/*
 * Builds the launcher activity and lets its posted work run. It then prints the server property
 * and every visible text on the first screen, and saves a 480×800 rendering of the window as a
 * PNG. Native graphics mode is what lets the draw produce real pixels.
 */
package es.callarix.bikeandgo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the launcher activity against the backend stand-in,
 * prints the texts on its first screen and writes a screenshot to target/start.png. Surefire
 * leaves it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		BikeAndGoActivity activity = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("Server: " + System.getProperty("bikeandgo.server"));
		printTexts(root);
		// An exact 480×800 measure and layout give the views a size before drawing, and the bitmap
		// has the same size, so nothing is cropped.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory must already exist, or the stream throws FileNotFoundException. PNG
		// is lossless, so the quality argument of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone is skipped together with all its children, so texts in
		// hidden tabs are not printed. Buttons and edit fields are TextViews too, and they are
		// printed when not empty.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
