package kr.y2b.pentalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import kr.y2b.pentalk.database.DatabaseManager;
import standin.StandInServer;

/**
 * Runs the app as a device would for the tests and the start command: the stand-in server on
 * 127.0.0.1 (the app's server.url setting and the JVM's http proxy point at it), the app's data
 * folder, and activities started from the intents the app itself sends.
 */
public final class App {
	public static StandInServer server;

	static {
		// The stand-in and the JVM's proxy setting are one per JVM: a second Robolectric sandbox
		// (another graphics mode or shadow set on a test) would load this class again.
		if (System.getProperty("server.url") != null) {
			throw new IllegalStateException("tests must share one Robolectric sandbox (see robolectric.properties)");
		}
		try {
			server = StandInServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("server.url", "http://127.0.0.1:" + server.port());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		new File("/data/data/kr.y2b.pentalk").mkdirs();
	}

	private App() {
	}

	/** This device's id and phone number, with a Korean SIM, and its phone book. */
	public static void device(String id, String number) {
		Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(tm).setDeviceId(id);
		Shadows.shadowOf(tm).setLine1Number(number);
		Shadows.shadowOf(tm).setSimCountryIso("kr");
	}

	/**
	 * Registers this device's user through the app's own first run (terms agreed, the splash's
	 * wait over) and returns the user's key; the app guide that the splash opens is not started.
	 */
	public static String signUp(String id, String number) {
		device(id, number);
		DatabaseManager.getInstance().setAgree();
		launch();
		next();
		await(() -> !DatabaseManager.getInstance().getUserKey().equals("no!da^ta"));
		idle(10000);
		while (nextIntent() != null) {
		}
		return DatabaseManager.getInstance().getUserKey();
	}

	/** Posts a JSON body to the stand-in's route, as another device's app would, and returns the reply. */
	public static String post(String path, String body) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The launcher activity as the manifest's MAIN/LAUNCHER intent resolves it. */
	public static Activity launch() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		return start(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return (T) Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextIntent() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for. */
	public static <T extends Activity> T next() {
		Intent i = nextIntent();
		if (i == null) {
			throw new AssertionError("no activity was started");
		}
		return start(i);
	}

	/** Waits for the next activity the app asks for. */
	public static Intent awaitIntent() {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = nextIntent()) != null);
		if (next[0] == null) {
			throw new AssertionError("no activity was started");
		}
		return next[0];
	}

	/** A finger down and up on the view. */
	public static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	public static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Installs another app (by its package name) on the device. */
	public static void install(String packageName) {
		PackageInfo p = new PackageInfo();
		p.packageName = packageName;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = packageName;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/** Runs the main looper for the given time, as the clock moves on. */
	public static void idle(long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background requests finish and their replies run, until the condition holds (30 s). */
	public static boolean await(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}
}
