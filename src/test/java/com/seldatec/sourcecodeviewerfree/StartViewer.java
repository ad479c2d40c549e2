package com.seldatec.sourcecodeviewerfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the launcher on the folder given as -Dfolder=PATH as the external
 * storage, and saves a picture of its window (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port")
public class StartViewer {

	@Test
	public void start() throws Exception {
		File folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
		ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
		SourceCodeViewer activity = Robolectric.buildActivity(SourceCodeViewer.class).setup().get();
		Panes.idle();
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png);
	}
}
