/*
 * Builds an ad dialog over the host Activity's content view and turns its button into a store or
 * affiliate link, or an APK download. showBubble shows the current ad from AdsManager; when none
 * is ready it asks for one, and the AdLoaded callback registered in the constructor calls show
 * later. show and dismiss share the bubble field: non-null means a bubble is on screen, which
 * blocks a second one. dismiss resets the field and clears AdsManager's ad, so the next showBubble
 * loads anew. HCallback, if set, hears show once the bubble is built and hide once it is removed.
 */
package com.appnext.appnextsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

/**
 * The library's main ad: a bubble over the activity's content that shows the ad AdsManager
 * loaded for the placement, with a button that opens it and a close control.
 */
public class Appnext {

	/**
	 * Must be an Activity: show casts it to reach the content view, and open starts activities and
	 * the download service from it.
	 */
	private Context context;
	private AdsManager adsManager;
	/**
	 * Placement id sent by showBubble when no ad is ready; it stays "" until setAppID is called.
	 */
	private String appID = "";
	private HCallback hCallback;
	/**
	 * The mask view on screen, or null while none is shown.
	 */
	private RelativeLayout bubble;

	/**
	 * @param context the app's Activity
	 */
	public Appnext(Context context) {
		this.context = context;
		adsManager = AdsManager.getInstance(context);
		// Load results now reach this instance's adsCallback, which builds the bubble on AdLoaded.
		adsManager.setCallback(adsCallback);
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppID() {
		return appID;
	}

	public void setHCallback(HCallback hCallback) {
		this.hCallback = hCallback;
	}

	/** Shows the bubble now if an ad is ready, else once the placement's ad has loaded. */
	public void showBubble() {
		if (adsManager.isReady()) {
			show();
		} else {
			adsManager.cacheAd(appID);
		}
	}

	/**
	 * Only AdLoaded acts; a failed load shows nothing and leaves the screen as it was.
	 */
	private AdsManager.AdsInterface adsCallback = new AdsManager.AdsInterface() {
		public void asyncLoad(String imageUrl) {
		}

		public void AdLoaded() {
			show();
		}

		public void ErrorLoadingAd() {
		}
	};

	@SuppressWarnings("deprecation")
	private void show() {
		final Ad ad = adsManager.getCurrentAd();
		// A bubble already up is neither stacked nor replaced, and a missing ad shows nothing.
		if (ad == null || bubble != null)
			return;
		bubble = new RelativeLayout(context);
		PaintDrawable mask = new PaintDrawable();
		mask.getPaint().setColor(Color.parseColor("#99000000"));
		bubble.setBackgroundDrawable(mask);
		// A click listener makes the mask clickable, so taps on it stop there instead of reaching
		// the views beneath; it does nothing itself.
		bubble.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		ViewGroup content = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		// Added last to the content view, the mask draws over the whole layout.
		content.addView(bubble, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.setBackgroundColor(Color.WHITE);
		// dp scales to pixels: at density 1.5, 12 becomes 18.
		box.setPadding(dp(12), dp(12), dp(12), dp(12));
		RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(dp(280), LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which centres the white box in the mask.
		boxParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		bubble.addView(box, boxParams);

		TextView close = addText(box, "X", 18);
		// Full width with right gravity puts the X at the box's top-right; addText already
		// attached layout params, so they can be changed here.
		close.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		close.setGravity(Gravity.RIGHT);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		ImageView image = new ImageView(context);
		// Only a cached image: no network call on the main thread
		if (adsManager.containImage(ad.imageURL))
			image.setImageBitmap(adsManager.download(ad.imageURL));
		box.addView(image, new LinearLayout.LayoutParams(dp(80), dp(80)));

		addText(box, ad.AdTitle1, 20);
		addText(box, ad.AdTitle2, 16);
		addText(box, ad.adDesc, 14);

		Button getItNow = new Button(context);
		getItNow.setText(ad.getItNow);
		getItNow.setOnClickListener(new View.OnClickListener() {
			// open runs before dismiss clears AdsManager; the final local ad still holds every
			// field open needs.
			public void onClick(View v) {
				open(ad);
				dismiss();
			}
		});
		box.addView(getItNow);

		// Told only after the whole view tree is attached.
		if (hCallback != null)
			hCallback.show();
	}

	/**
	 * Adds a centred dark-grey label sized in sp, so it follows the user's font scale, and returns
	 * it so callers can adjust it.
	 */
	private TextView addText(LinearLayout box, String text, int sizeSp) {
		TextView t = new TextView(context);
		t.setText(text);
		t.setTextColor(Color.DKGRAY);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		box.addView(t);
		return t;
	}

	private void dismiss() {
		((ViewGroup) bubble.getParent()).removeView(bubble);
		// Reset so a later show can build a new bubble; clear drops the shown ad, so the next
		// showBubble loads another.
		bubble = null;
		adsManager.clear();
		if (hCallback != null)
			hCallback.hide();
	}

	private void open(Ad ad) {
		if (!ad.apkLink.equals("") && ad.affLink.equals("")) {
			// DownloadService opens this file world-readable for the package installer
			File apk = context.getFileStreamPath(ad.adPackage + ".apk");
			// Extras tell DownloadService what to fetch, where to write it and which ad it belongs
			// to; the receiver reports back.
			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("url", ad.apkLink);
			intent.putExtra("package", ad.adPackage);
			intent.putExtra("location", apk.getPath());
			intent.putExtra("guid", ad.cb);
			intent.putExtra("zone", ad.zoneID);
			intent.putExtra("isApk", "1");
			// new Handler() binds to the calling thread, here the main thread handling the click,
			// so results are handled there.
			intent.putExtra("receiver", new DownloadReceiver(new Handler(), apk));
			context.startService(intent);
			return;
		}
		String url = ad.affLink;
		if (url.equals(""))
			url = "market://details?id=" + ad.adPackage;
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(url));
		// NEW_TASK lets startActivity succeed from any Context, not only an Activity.
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(marketIntent);
	}

	/**
	 * Opens the package installer on the downloaded file once the reported progress reaches the
	 * length.
	 */
	private class DownloadReceiver extends ResultReceiver {
		private File apk;

		public DownloadReceiver(Handler handler, File apk) {
			super(handler);
			this.apk = apk;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// For a 3,072-byte file the service reports len 3; the update with progress 3 starts
			// the install, while earlier updates and other result codes are ignored.
			if (resultCode == DownloadService.UPDATE_PROGRESS && resultData.getInt("progress") == resultData.getInt("len")) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(install);
			}
		}
	}

	/**
	 * Converts dp to pixels, truncating: 280 at density 2.0 gives 560, and 12 at 1.33 gives 15.
	 */
	private int dp(int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}
}
