/*
 * Runs Appnext end to end against the stub server. showBubble loads the served ad, and the test
 * finds the bubble's views by text and taps them. It checks the intent Robolectric records: a
 * browser or market view, or a DownloadService start followed by an installer intent. The view
 * helpers here are reused by AppnextMoreGamesTest.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppnextTest extends WithStub {

	/**
	 * Depth-first, parent before children, so text returns the first match in that order.
	 */
	static List<View> views(View view, List<View> into) {
		into.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views(((ViewGroup) view).getChildAt(i), into);
		return into;
	}

	/**
	 * Returns null when no TextView shows exactly that text; Buttons match too, since they are
	 * TextViews.
	 */
	static TextView text(View root, String text) {
		for (View v : views(root, new ArrayList<View>()))
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return (TextView) v;
		return null;
	}

	static ViewGroup content(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	/** showBubble for placement on appnext, and waits for the bubble. */
	static void showBubble(Appnext appnext, String placement, Activity activity) throws Exception {
		appnext.setAppID(placement);
		appnext.showBubble();
		// One child of the otherwise empty content view means the bubble is on screen.
		await(() -> content(activity).getChildCount() == 1);
	}

	@Test
	public void bubbleShowsTheAdAndItsButtonOpensIt() throws Exception {
		serveAd("P1", "com.example.game", "http://aff.example/go", "");
		Activity activity = activity();
		Appnext appnext = new Appnext(activity);
		showBubble(appnext, "P1", activity);
		View bubble = content(activity).getChildAt(0);
		for (String shown : new String[] { "Out of coins?", "Try Game", "Fun for all" })
			assertNotNull(shown, text(bubble, shown));
		// Keeps the last ImageView found; the bubble has one.
		ImageView image = null;
		for (View v : views(bubble, new ArrayList<View>()))
			if (v instanceof ImageView)
				image = (ImageView) v;
		// A drawable shows the image was cached during loading, because show sets only a cached
		// image.
		assertNotNull(image.getDrawable());

		Button getItNow = (Button) text(bubble, "Get it");
		getItNow.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://aff.example/go"), opened.getData());
		// The tap also removed the bubble.
		assertEquals(0, content(activity).getChildCount());

		// the next showBubble loads a new ad; close removes it
		showBubble(appnext, "P1", activity);
		// Two configuration requests: dismiss cleared the first ad, so the second showBubble
		// loaded again.
		assertEquals(2, stub.requests("/configuration.aspx").size());
		text(content(activity), "X").performClick();
		assertEquals(0, content(activity).getChildCount());
		// Closing opens nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void buttonOpensTheMarketOrDownloadsTheApk() throws Exception {
		// Neither link is set, so the button falls back to the market URL for the package.
		serveAd("MARKET", "com.example.market", "", "");
		Activity activity = activity();
		Appnext appnext = new Appnext(activity);
		showBubble(appnext, "MARKET", activity);
		text(content(activity), "Get it").performClick();
		assertEquals(Uri.parse("market://details?id=com.example.market"), shadowOf(activity).getNextStartedActivity().getData());

		byte[] apk = new byte[2048];
		// One non-zero byte lets the content check tell the copy from a zero-filled file.
		apk[7] = 42;
		Files.write(new File(dir, "game.apk").toPath(), apk);
		serveAd("APK", "com.example.apk", "", "http://config.example/game.apk");
		// With unknown sources on, the APK-only ad is accepted rather than rejected as in
		// AdsManagerTest.
		Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		showBubble(appnext, "APK", activity);
		text(content(activity), "Get it").performClick();

		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://config.example/game.apk", download.getStringExtra("url"));
		assertEquals("com.example.apk", download.getStringExtra("package"));
		File location = app().getFileStreamPath("com.example.apk.apk");
		assertEquals(location.getPath(), download.getStringExtra("location"));
		assertEquals("CB1", download.getStringExtra("guid"));
		assertEquals("Z1", download.getStringExtra("zone"));
		assertEquals("1", download.getStringExtra("isApk"));
		// Appnext's DownloadReceiver travels in the intent.
		assertNotNull((ResultReceiver) download.getParcelableExtra("receiver"));

		// the service downloads it, then the package installer is asked
		Robolectric.buildIntentService(DownloadService.class, download).create().get().onHandleIntent(download);
		// The receiver posts to the main looper, so the installer intent appears only after the
		// looper is idled.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(location), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file at location holds exactly what the stub served.
		assertArrayEquals(apk, Files.readAllBytes(location.toPath()));
	}

	@Test
	public void noAdShowsNothing() throws Exception {
		Activity activity = activity();
		Appnext appnext = new Appnext(activity);
		appnext.setAppID("NONE");
		appnext.showBubble();
		await(() -> stub.requests("/configuration.aspx").size() == 1);
		// Sleeping and idling give a late callback its chance; with no ad, nothing must be added.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, content(activity).getChildCount());
	}
}
