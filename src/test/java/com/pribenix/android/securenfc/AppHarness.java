package com.pribenix.android.securenfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone would, with the stub servers running, and drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	static MainActivity startMain() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the activity that {@code from} started last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a tag to the activity that has reader mode on. */
	static void scan(Tag tag) {
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag);
	}

	/** Runs the main looper until the condition holds: tasks and pings run on other threads. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits for the stub to receive an event with this action and value, and returns it. */
	static String awaitPing(String action, String value) throws Exception {
		final String[] found = new String[1];
		await(() -> {
			for (String ping : new ArrayList<String>(StubServer.pings))
				if (ping.contains("\"action\":\"" + action + "\"") && ping.contains(value))
					found[0] = ping;
			return found[0] != null;
		});
		return found[0];
	}

	/** Clicks the button with this label inside the given view, through its android:onClick. */
	static void click(View root, int label) {
		View button = find(root, root.getResources().getString(label));
		assertTrue("no button " + root.getResources().getString(label), button != null);
		button.performClick();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
