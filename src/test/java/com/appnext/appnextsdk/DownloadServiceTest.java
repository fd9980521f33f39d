/*
 * Runs DownloadService as the system would and records every ResultReceiver result it sends. One
 * test downloads from the stub server and expects INIT_PROGRESS and UPDATE_PROGRESS results and
 * the file written to location. It then expects START_APP once the package appears in the package
 * manager. Others cover the ADD_PACK mode, which only watches for the install, and ERR for an
 * unreachable URL.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends WithStub {

	/** Results as the service sends them: code, then the bundle. */
	final List<Object[]> results = Collections.synchronizedList(new ArrayList<Object[]>());
	final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			results.add(new Object[] { resultCode, resultData });
		}
	};

	/**
	 * Copies the list before iterating so a concurrent add cannot break the loop; returns the
	 * newest bundle for code, or null.
	 */
	private Bundle last(int code) {
		Bundle found = null;
		for (Object[] r : new ArrayList<Object[]>(results))
			if ((Integer) r[0] == code)
				found = (Bundle) r[1];
		return found;
	}

	/**
	 * The same extras Appnext.open sends for an APK-only ad.
	 */
	private Intent intent(String url) {
		return new Intent(app(), DownloadService.class).putExtra("url", url).putExtra("package", "com.example.apk")
				.putExtra("location", app().getFileStreamPath("com.example.apk.apk").getPath())
				.putExtra("guid", "CB1").putExtra("zone", "Z1").putExtra("isApk", "1").putExtra("receiver", receiver);
	}

	/** Starts the service as the system does: it handles the intent on its worker thread, then, with no client bound, is destroyed. */
	private void start(Intent intent) throws Exception {
		IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, intent).create();
		// onStartCommand, not onHandleIntent, so the intent goes through the service's worker
		// thread and its stopSelf.
		service.get().onStartCommand(intent, 0, 1);
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		// Destroyed as the system would once the service has stopped itself.
		service.destroy();
	}

	/** Installs the package, with a launcher activity or none, then lets time pass, 1 s a step, until START_APP. */
	private void installAndWait(boolean launcherActivity) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.apk";
		shadowOf(app().getPackageManager()).installPackage(info);
		if (launcherActivity) {
			ComponentName main = new ComponentName("com.example.apk", "com.example.apk.Main");
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
		}
		// One second per polling round lets delayed checks on the main looper run.
		await(1000, () -> last(DownloadService.START_APP) != null);
	}

	@Test
	public void downloadsReportsProgressAndStartsTheInstalledApp() throws Exception {
		// A 3,072-byte file: the service reports len 3 and progress up to 3.
		byte[] apk = new byte[3 * 1024];
		apk[100] = 7;
		Files.write(new File(dir, "d.apk").toPath(), apk);
		start(intent("http://config.example/d.apk"));
		await(() -> {
			Bundle p = last(DownloadService.UPDATE_PROGRESS);
			return p != null && p.getInt("progress") == 3;
		});
		assertEquals(3, last(DownloadService.INIT_PROGRESS).getInt("len"));
		assertEquals(3, last(DownloadService.UPDATE_PROGRESS).getInt("len"));
		// The written file matches the served bytes.
		assertArrayEquals(apk, Files.readAllBytes(app().getFileStreamPath("com.example.apk.apk").toPath()));

		installAndWait(true);
		Bundle started = last(DownloadService.START_APP);
		assertEquals("CB1", started.getString("guid"));
		assertEquals("Z1", started.getString("zone"));
		assertEquals("1", started.getString("isApk"));
		// With a launcher activity, the installed app's Main is started.
		assertEquals(new ComponentName("com.example.apk", "com.example.apk.Main"),
				shadowOf(app()).getNextStartedActivity().getComponent());
	}

	@Test
	public void addPackOnlyWatchesAndStartsNoAppWithoutLauncher() throws Exception {
		// ADD_PACK: no url and no download, only the watch for the package.
		start(new Intent(app(), DownloadService.class).putExtra("added_info", DownloadService.ADD_PACK)
				.putExtra("package", "com.example.apk").putExtra("guid", "G").putExtra("receiver", receiver));
		installAndWait(false);
		// Only START_APP arrives, with no progress.
		assertEquals(1, results.size());
		assertEquals("G", last(DownloadService.START_APP).getString("guid"));
		// Without a launcher activity, nothing is started.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void unreachableUrlSendsErr() throws Exception {
		// Port 9 on localhost is expected to refuse the connection, so the download fails.
		start(intent("http://127.0.0.1:9/none.apk"));
		await(() -> last(DownloadService.ERR) != null);
		// Nothing is left written at location.
		assertFalse(app().getFileStreamPath("com.example.apk.apk").length() > 0);
	}
}
