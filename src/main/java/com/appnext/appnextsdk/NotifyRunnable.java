/*
 * Runs on the main-thread handler: it starts one ServerNotify task and reposts trackingRunnable
 * five seconds later, so rounds repeat until a success removes it.
 */
package com.appnext.appnextsdk;

import android.os.AsyncTask;
import android.os.Build;

	/** Sends one server notification and schedules the next tracking round. */
	class NotifyRunnable implements Runnable {

		public void run() {
			if (Build.VERSION.SDK_INT >= 11) {
				new AppnextTrack().new ServerNotify("v4").executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AppnextTrack().new ServerNotify("v4")
						.execute();
			}
			AppnextTrack.handler.postDelayed(AppnextTrack.trackingRunnable, 5000L);
		}
	}
