package com.brimevik.loveromanticframes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: runs the app's launcher activity in Robolectric and writes a picture of its
 * screen to target/StartActivity.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Null when the manifest declares no launcher activity, which makes the next line throw.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.brimevik.loveromanticframes");
		Class<?> activityClass = Class.forName(launcher.getComponent().getClassName());
		// setup() runs the lifecycle through visible, so the view is measured; createBitmap throws
		// on a zero size.
		View screen = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), launcher)
				.setup().get().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// Relative to the working directory; the target folder must already exist.
		File file = new File("target/StartActivity.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Start screen written to " + file);
	}
}
