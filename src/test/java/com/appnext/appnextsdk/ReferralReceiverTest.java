/*
 * Sends the Play install-referrer broadcast and checks ReferralReceiver. The raw referrer lands in
 * the "appnext" preferences, its parameters parse back, and guid is taken from utm_content. The
 * broadcast also reaches the app's other receiver for it, and tracking posts the click id. A
 * broadcast without a referrer stores nothing.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest extends WithStub {

	static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	/**
	 * Static because the framework builds OtherReceiver itself; it is cleared at the start of the
	 * test.
	 */
	static List<Intent> forwarded = new ArrayList<Intent>();

	/** Another of the app's exported receivers for the same intent. */
	public static class OtherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			forwarded.add(intent);
		}
	}

	@Test
	public void referrerIsStoredForwardedAndStartsTracking() throws Exception {
		forwarded.clear();
		// Registers OtherReceiver in the package manager as exported, with a filter for the
		// referrer action, so forwarding has a target.
		ComponentName other = new ComponentName(app(), OtherReceiver.class);
		ActivityInfo info = new ActivityInfo();
		info.name = other.getClassName();
		info.packageName = app().getPackageName();
		info.exported = true;
		shadowOf(app().getPackageManager()).addOrUpdateReceiver(info);
		shadowOf(app().getPackageManager()).addIntentFilterForReceiver(other, new IntentFilter(INSTALL_REFERRER));

		String referrer = "utm_source=s&utm_medium=m&utm_content=CLICK1&utm_campaign=c";
		// The referrer arrives URL-encoded.
		app().sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
		// Waits until the receiver has stored utm_content.
		await(() -> !prefs().getString("utm_content", "").isEmpty());

		// Stored as received, still encoded; retrieveReferralParams decodes it.
		assertEquals(URLEncoder.encode(referrer, "UTF-8"), prefs().getString("ref", null));
		Map<String, String> params = ReferralReceiver.retrieveReferralParams(app());
		assertEquals("s", params.get("utm_source"));
		assertEquals("m", params.get("utm_medium"));
		assertEquals("CLICK1", params.get("utm_content"));
		assertEquals("c", params.get("utm_campaign"));
		assertEquals("CLICK1", ReferralReceiver.guid);
		// Forwarded exactly once.
		assertEquals(1, forwarded.size());

		// Storing the click id started AppnextTrack, which posts it.
		StubServer.Request sit = stub.await("/AdminService.asmx/sit", 1, 10000);
		assertNotNull("tracking started", sit);
		assertTrue(sit.body, sit.body.contains("guid=CLICK1"));
	}

	@Test
	public void noReferrerStoresNothing() throws Exception {
		app().sendBroadcast(new Intent(INSTALL_REFERRER));
		// Runs the delivery; nothing asynchronous is awaited.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(prefs().contains("ref"));
		assertTrue(ReferralReceiver.retrieveReferralParams(app()).isEmpty());
	}
}
