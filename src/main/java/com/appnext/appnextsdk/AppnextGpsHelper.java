/*
 * Each method makes its own getAdvertisingIdInfo call, so the id and the limit flag come from
 * separate queries and either may fail alone.
 */
package com.appnext.appnextsdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id through Google Play services. Where Play services don't answer
 * (not installed, not connected, or their classes missing), the id reads "" and limit ad
 * tracking reads false.
 */
class AppnextGpsHelper {

	static String getAdvertisingId(Context context) {
		try {
			String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			// A null id also becomes "", so callers never see null.
			return id == null ? "" : id;
		} catch (Throwable t) {
			return "";
		}
	}

	static boolean isLimitAdTrackingEnabled(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
		} catch (Throwable t) {
			return false;
		}
	}
}
