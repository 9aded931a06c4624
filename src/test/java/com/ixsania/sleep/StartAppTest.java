/*
 * Builds WelcomeActivity, takes the intent it started while being created, and builds that screen
 * from it. The reached screen's decor view is then drawn at a fixed size into a bitmap and saved
 * before the test checks which screen it is.
 */
package com.ixsania.sleep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixsania.sleep.activity.GenderInfoActivity;
import com.ixsania.sleep.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as README's start command runs it: WelcomeActivity on a new install, against the local
 * server; prints the screen it reaches and writes a PNG of it (target/start.png, or -Dstart.png=FILE).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

	@Test
	public void firstStartOpensTheQuestionnaire() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The class is looked up by name so the screen is built even when it is not the expected
		// one, letting the printout and picture show where the start led.
		Activity reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		System.out.println("server: " + server.url() + ", started " + welcome.getClass().getSimpleName()
				+ ", reached " + reached.getClass().getSimpleName());
		// The picture is written before the assertion, so a failing run still leaves it.
		writePng(reached, new File(System.getProperty("start.png", "target/start.png")));
		assertEquals(GenderInfoActivity.class, reached.getClass());
	}

	private static void writePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Exact measure and layout give the decor view its own size before drawing, so the picture
		// is 480 by 800 whatever the emulated device reports.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getAbsolutePath());
	}
}
