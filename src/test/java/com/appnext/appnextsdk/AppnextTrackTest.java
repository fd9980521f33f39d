/*
 * Tests AppnextTrack's install report. With a click id in the "appnext" preferences, track posts
 * once to the sit endpoint and sets appnextSent. Without one it sends nothing, and while the
 * tracker is unreachable it keeps asking. postInstall is tested both as a trigger for that pending
 * report and for its own action request.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppnextTrackTest extends WithStub {

	static final String SIT = "/AdminService.asmx/sit";

	/**
	 * Stores a click id and a referrer as ReferralReceiver would; commit writes them before track
	 * reads them.
	 */
	private void clickStored() {
		prefs().edit().putString("utm_content", "CLICK1").putString("ref", "r").commit();
	}

	/**
	 * Moves the main looper's clock so delayed tasks run.
	 */
	private void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void trackPostsOnceAndMarksSent() throws Exception {
		clickStored();
		AppnextTrack.track(app());
		idleFor(0);
		StubServer.Request sit = stub.await(SIT, 1, 10000);
		assertNotNull(sit);
		assertEquals("POST", sit.method);
		assertEquals("admin.tracker.example", sit.host);
		// Form fields as posted; js holds v4 and the stored ref r.
		for (String field : new String[] { "guid=CLICK1", "pak=" + app().getPackageName(), "dtype=android",
				"did=GooglePlayConnectionFailed", "js=v4+r" })
			assertTrue(sit.body, sit.body.contains(field));
		await(() -> prefs().getBoolean("appnextSent", false));

		// Long after the first send, a second track must not post again, because appnextSent stops
		// it.
		idleFor(12);
		AppnextTrack.track(app());
		idleFor(6);
		Thread.sleep(300);
		assertEquals(1, stub.requests(SIT).size());
	}

	@Test
	public void noClickIdSendsNothing() throws Exception {
		AppnextTrack.track(app());
		idleFor(6);
		Thread.sleep(300);
		assertTrue(stub.requests(SIT).isEmpty());
	}

	/** Runs start with a click id stored while the tracker is down, then brings it up: tracking must get sent. */
	private void trackerDownThenUp(Runnable start) throws Exception {
		clickStored();
		stub.stop();
		try {
			start.run();
			idleFor(0);
			// Real time lets the background attempt fail; idling again runs anything it posted.
			Thread.sleep(1000);
			idleFor(0);
			// A failed post leaves the flag unset.
			assertFalse(prefs().getBoolean("appnextSent", false));
		} finally {
			stub.start();
		}
		// Five seconds on, the next attempt reaches the restarted server.
		idleFor(5);
		assertNotNull(stub.await(SIT, 1, 10000));
		await(() -> prefs().getBoolean("appnextSent", false));
	}

	@Test
	public void unreachableTrackerIsAskedAgainEvery5Seconds() throws Exception {
		trackerDownThenUp(() -> AppnextTrack.track(app()));
	}

	@Test
	public void postInstallWhileTrackingIsPendingKeepsTracking() throws Exception {
		trackerDownThenUp(() -> AppnextTrack.postInstall(app(), "level2"));
	}

	@Test
	public void postInstallReportsTheAction() throws Exception {
		// postInstall reads the click id from the static guid.
		ReferralReceiver.guid = "CLICK1";
		AppnextTrack.postInstall(app(), "level2");
		StubServer.Request post = stub.await("/PostInstall.aspx", 1, 10000);
		assertNotNull(post);
		assertEquals("GET", post.method);
		// A GET with the click id and the action in the query.
		assertEquals("clickid=CLICK1&action=level2", post.query);
	}

	@Test
	public void nullActionSendsNothing() throws Exception {
		// Set so that no sit post muddles the check; a null action must send nothing.
		prefs().edit().putBoolean("appnextSent", true).commit();
		ReferralReceiver.guid = "CLICK1";
		AppnextTrack.postInstall(app(), null);
		idleFor(0);
		Thread.sleep(300);
		assertTrue(stub.requests("/PostInstall.aspx").isEmpty());
	}
}
