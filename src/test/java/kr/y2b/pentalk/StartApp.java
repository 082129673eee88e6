package kr.y2b.pentalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README), not part of the test run: starts the stand-in, runs the
 * launcher activity as a device would, starts each activity the shown one starts until a screen
 * stays, and saves a PNG of each screen (target/screens) and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity shown = App.launch();
		for (int n = 1; shown != null; n++) {
			Intent next = null;
			for (int waited = 0; next == null && waited < 15000; waited += 250) {
				App.idle(250);
				Thread.sleep(20);
				next = App.nextIntent();
			}
			View root = shown.getWindow().getDecorView();
			String name = String.format("%02d-%s", n, shown.getClass().getSimpleName());
			System.out.println("== " + name);
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(b));
				try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			printTexts(root);
			shown = next == null ? null : App.start(next);
		}
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("   " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
