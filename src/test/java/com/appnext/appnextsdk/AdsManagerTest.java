/*
 * Drives AdsManager against the stub server under Robolectric. Each test serves an ad file for a
 * placement, calls cacheAd through load and waits on the Recorder's counts. It then checks the
 * request sent, the parsed Ad fields and isReady. The AdsManager instance is dropped between
 * phases, so the cookie test sees only what survives a fresh instance through shared preferences.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest extends WithStub {

	/**
	 * Path of the configuration request each ad load posts; tests count its hits.
	 */
	static final String CONF = "/configuration.aspx";

	/**
	 * Counts load outcomes so load can wait for either one.
	 */
	static class Recorder implements AdsManager.AdsInterface {
		int loaded, errors;

		public void asyncLoad(String imageUrl) {
		}

		public void AdLoaded() {
			loaded++;
		}

		public void ErrorLoadingAd() {
			errors++;
		}
	}

	/**
	 * step moves the main looper clock by that many ms per polling round, which lets delayed
	 * retries fire; load returns after the first success or error.
	 */
	private AdsManager load(Activity activity, String placement, Recorder recorder, long step) throws Exception {
		AdsManager manager = AdsManager.getInstance(activity);
		manager.setCallback(recorder);
		manager.cacheAd(placement);
		await(step, () -> recorder.loaded + recorder.errors > 0);
		return manager;
	}

	@Test
	public void cacheAdLoadsTheServedAdAndKeepsTheCapCookie() throws Exception {
		serveAd("P1", "com.example.game", "http://aff.example/go", "");
		Activity activity = activity();
		AdsManager manager = load(activity, "P1", new Recorder(), 0);

		assertTrue(manager.isReady());
		StubServer.Request conf = stub.requests(CONF).get(0);
		assertEquals("POST", conf.method);
		assertTrue(conf.https);
		assertEquals("config.example", conf.host);
		// The query must carry these fields in this order; firsttime=1 marks the first request on
		// clean preferences, and canSave may take either value.
		assertTrue(conf.query, conf.query.matches("id=P1&adsid=GooglePlayConnectionFailed&device=android[^&]*&firsttime=1&canSave=(true|false)"));
		Ad ad = manager.getCurrentAd();
		assertEquals("Out of coins?", ad.AdTitle1);
		assertEquals("Try Game", ad.AdTitle2);
		assertEquals("Fun for all", ad.adDesc);
		assertEquals("Get it", ad.getItNow);
		// The served thumbnail_url //config.example/icon.png gains an https: scheme.
		assertEquals("https://config.example/icon.png", ad.imageURL);
		assertEquals("com.example.game", ad.adPackage);
		assertEquals("http://aff.example/go", ad.affLink);
		assertEquals("CB1", ad.cb);
		assertEquals("Z1", ad.zoneID);
		// The image is fetched exactly once, during loading, and is then cached for show.
		assertEquals(1, stub.requests("/icon.png").size());
		assertTrue(manager.containImage(ad.imageURL));

		// a new AdsManager on the same preferences sends back the cookie the server set
		dropAdsManager();
		load(activity, "P1", new Recorder(), 0);
		List<StubServer.Request> confs = stub.requests(CONF);
		assertEquals(2, confs.size());
		// The Cookie header carries what the server set, read back from preferences.
		assertEquals("cap=1", confs.get(1).cookie);
	}

	@Test
	public void noAdIsAnError() throws Exception {
		Recorder recorder = new Recorder();
		AdsManager manager = load(activity(), "NONE", recorder, 0);
		assertEquals(1, recorder.errors);
		assertFalse(manager.isReady());
		assertNull(manager.getCurrentAd());
	}

	@Test
	public void rejectedAdIsAskedOnceMoreThenAnError() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(app().getPackageManager()).installPackage(installed);
		serveAd("INSTALLED", "com.example.installed", "", "");
		serveAd("NOFIELD", "", "", "");
		serveAd("APKONLY", "com.example.apk", "", "http://config.example/game.apk");
		for (String placement : new String[] { "INSTALLED", "NOFIELD", "APKONLY" }) {
			// Clears recorded requests and the AdsManager, so each placement's count starts at
			// zero.
			resetLibrary();
			Recorder recorder = new Recorder();
			// the retry window (3 s) passes while the second request is under way
			AdsManager manager = load(activity(), placement, recorder, 3000);
			assertEquals(placement, 1, recorder.errors);
			// The first request plus one retry, and then the error.
			assertEquals(placement, 2, stub.requests(CONF).size());
			assertFalse(placement, manager.isReady());
		}
	}
}
