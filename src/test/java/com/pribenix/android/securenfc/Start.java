/*
 * Runs MainActivity under Robolectric with native graphics so the window can be drawn to real
 * pixels, after starting the stub servers and giving the simulated device an enabled NFC adapter.
 * It saves a PNG of the reader page, switches the action bar to its second item, lets the main
 * looper run for one second, and then saves the writer page. After each PNG it prints the text of
 * each visible view, walking the view tree depth first.
 */
package com.pribenix.android.securenfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribenix.stubs.StubServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity under Robolectric, the host here, with the stub servers of stubs/
 * running. It prints the text on screen and saves target/reader.png and target/writer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The stub servers start before the activity is built, so any request made while it is
		// created already has something to answer it.
		StubServer.start();
		// The NFC feature is declared before the next line fetches the default adapter, whose
		// shadow is then switched on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// decor view has a size before it is drawn.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(activity, "reader");
		activity.getActionBar().setSelectedNavigationItem(1);
		// Moves the paused main looper's clock on by one second, running the work that switching
		// pages posted before the writer page is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		show(activity, "writer");
	}

	/** Draws the window into a PNG, then prints the text of every view on screen. */
	static void show(Activity activity, String page) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current width and height, so a view not yet laid out
		// would give a zero size, which createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/" + page + ".png");
		// For PNG, a lossless format, the quality value of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + page + " page ==");
		printText(root);
		System.out.println("Screenshot: target/" + page + ".png");
	}

	private static void printText(View view) {
		// A view that is hidden or has no visible area on screen is skipped together with its
		// whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// TextViews with empty text print nothing, so blank lines never appear.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printText(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
