/*
 * Base for the library's Robolectric tests: the shared server serves files from dir. Each test
 * starts from a cleared request log, an empty guid and no AdsManager. await polls a condition
 * while driving the main looper. serveAd writes the configuration answer for a placement, and the
 * other helpers give the application, its "appnext" preferences and a resumed Activity.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Starts the stand-in of stubs/ once per JVM and puts the library's statics back before each test. */
public abstract class WithStub {

	/**
	 * Static, so the server and its folder last across test classes in one JVM.
	 */
	static StubServer stub;
	static File dir;

	@BeforeClass
	public static void startStub() throws Exception {
		// Started only once; later classes reuse it.
		if (stub == null) {
			dir = Files.createTempDirectory("stub").toFile();
			stub = new StubServer(dir);
			stub.start();
			// A real PNG saved as icon.png, so the ad image decodes.
			try (InputStream png = WithStub.class.getResourceAsStream("/com/appnext/appnextsdk/imgs/r1.png")) {
				Files.write(new File(dir, "icon.png").toPath(), png.readAllBytes());
			}
		}
	}

	@Before
	public void resetLibrary() throws Exception {
		stub.clear();
		ReferralReceiver.guid = "";
		dropAdsManager();
	}

	/** The next AdsManager.getInstance builds a new one, as after a restart. */
	static void dropAdsManager() throws Exception {
		// Nulls AdsManager's private static instance by reflection.
		Field instance = AdsManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Idles the main looper until the condition holds, for 10 s at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		await(0, condition);
	}

	/** The same, moving the main looper's clock on by step ms each time. */
	static void await(long step, BooleanSupplier condition) throws InterruptedException {
		// A wall-clock deadline, since looper time can be moved on by step.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Step 0 runs only tasks already due; a larger step also fires delayed ones.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Lets background threads work between polls.
			Thread.sleep(20);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// The preferences the library uses; mode 0 is private.
		return app().getSharedPreferences("appnext", 0);
	}

	static Activity activity() {
		// setup runs the Activity through resume, so its content view exists.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The stand-in's ad for placement: the required fields set, its image served by the stand-in. */
	static void serveAd(String placement, String pack, String affLink, String apkLink) throws Exception {
		// thumbnail_url is scheme-relative; caption and play fill AdTitle1 and getItNow, title
		// fills AdTitle2, blurb adDesc, rnd.cb cb and zoneid zoneID, as AdsManagerTest checks.
		String json = "{\"ads\":[{\"blurb\":\"Fun for all\",\"thumbnail_url\":\"//config.example/icon.png\","
				+ "\"title\":\"Try Game\",\"campaign\":\"C1\",\"id\":\"B1\",\"androPck\":\"" + pack + "\",\"androAct\":\"\","
				+ "\"pubapp\":\"bp\",\"affLink\":\"" + affLink + "\",\"androApk\":\"" + apkLink + "\"}],"
				+ "\"text\":{\"caption\":\"Out of coins?\",\"play\":\"Get it\"},\"shouldTerminate\":false,"
				+ "\"pubapp\":\"ep\",\"zoneid\":\"Z1\",\"rnd\":{\"cb\":\"CB1\"}}";
		// Served under the placement's name; a placement with no file, such as NONE, gets no ad.
		Files.write(new File(dir, placement + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}
}
