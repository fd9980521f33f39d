package com.appnext.appnextsdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.DownloadService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
/**
 * 
 *
 * This object represent the actual App Holder.<br>
 * It is fixed to the bottom of the Screen.<br>
 * The AppnextWidget is responsible for loading and presenting the apps being fetched from the server.
 * 
 **/
public class AppnextWidget {

	/**
	 * Vertical container holding web and the zero-size WindowEventsView; its height and top margin
	 * together keep it flush with the bottom of the screen.
	 */
	private LinearLayout widgetView;
	private WebView web;
	/**
	 * Never added to a view in this class; it only follows the app link so that its redirects
	 * reach the store interception in its WebViewClient.
	 */
	private WebView sideweb;

	/**
	 * True while expanded to openedHeight; it flips only when an animation starts, so repeated
	 * maximize or minimize commands in the same state are ignored.
	 */
	private boolean isOpen = false;

	private Context context;

	private String placementID;

	private String cat = "";
	private String pbk = "";

	private String textColor = "";
	private String widgetBackground = "";

	/**
	 * Sent to the page as the timer query parameter; setTimer only accepts positive values.
	 */
	private long timer = 7000;

	private int openedHeight;
	private int closedHeight;
	private int screenHeight;
	private int screenWidth;

	private WindowEventsView windowEventsView;

	private static final int ANIMATION_LENGTH = 300;

	/**
	 * Heights in dp, turned into pixels in the constructor by convertDpToPixel.
	 */
	private static final int OPENED = 410;
	private static final int CLOSED = 90;

	/**
	 * Package of the app last chosen on the page; it is empty when the app JSON could not be
	 * parsed, and then no download service is started.
	 */
	private String pack;

	private DownloadReceiver mDownloadReceiver;

	private RelativeLayout clickMask;
	
	/**
	 * Construct a new Widget
	 * 
	 * @param ctx
	 *            the current context in some way extends Activity
	 * @param placementid
	 *            The internal id of the placement
	 * 
	 */
	public AppnextWidget(Context ctx, String placementid) {

		this.context = ctx;
		this.placementID = placementid;

		/* Dimensions Init */
		openedHeight = convertDpToPixel(OPENED);
		// At densityDpi 480 this gives 410 * 3 = 1230 px opened and 90 * 3 = 270 px closed.
		closedHeight = convertDpToPixel(CLOSED);

		/* Dimensions End */

		/* View Init */

		widgetView = new LinearLayout(context);
		widgetView.setOrientation(LinearLayout.VERTICAL);

		web = new WebView(context);
		widgetView.addView(web);
		web.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		// Zero height with weight 1 makes the WebView fill whatever height the container has, so
		// it grows and shrinks with the animation.
		web.getLayoutParams().height = 0;
		((LinearLayout.LayoutParams) web.getLayoutParams()).weight = 1;

		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null)
					return false;
				if (url.startsWith("appnext")) {
					String command = url.substring("appnext://".length());
					if (command.equals("maximize_screen")) {
						if (!isOpen) {
							Animation animation = new ExpandAnimation(closedHeight, openedHeight);
							animation.setDuration(ANIMATION_LENGTH);
							animation.setInterpolator(new AccelerateInterpolator());
							widgetView.startAnimation(animation);
							isOpen = !isOpen;
						}
					} else if (command.equals("minimize_screen")) {
						if (isOpen) {
							Animation animation = new ExpandAnimation(openedHeight, closedHeight);
							animation.setDuration(ANIMATION_LENGTH);
							animation.setInterpolator(new AccelerateInterpolator());
							widgetView.startAnimation(animation);
							isOpen = !isOpen;
						}
					} else if (command.startsWith("pid:")) {
						String packs = command.substring("pid:".length());
						// Keeps only installed packages, e.g. "a,b,c" with only b installed
						// becomes "b,", then the trailing comma is trimmed to "b"; with none
						// installed the result stays empty.
						String[] pkgArray = packs.split(",");
						packs = "";
						for (String pkg : pkgArray) {
							if (isPackageExists(pkg)) {
								packs += pkg + ",";
							}
						}
						if (packs.length() > 0) {
							packs = packs.substring(0, packs.length() - 1);
						}
						// Answers the page by calling its installedApps function with the filtered
						// list; an empty list is passed as an empty string.
						String js = "javascript:(function() { installedApps('" + packs + "'); })()";
						view.loadUrl(js);
						return true;
					} else if (command.startsWith("ready")) {
						// The page signals it has rendered; load() hides the WebView each time, so
						// it stays invisible until this command.
						web.setVisibility(View.VISIBLE);
					} else if (command.startsWith("app:")) {
						command = command.substring("app:".length());
						try {
							// Expects JSON with androidPackage and urlApp; a missing key throws
							// JSONException and clears pack, but the mask is still shown
							// afterwards.
							JSONObject obj = new JSONObject(command);
							pack = obj.getString("androidPackage");

							sideweb.loadUrl(obj.getString("urlApp"));
						} catch (JSONException e) {
							pack = "";
						}
						showClickmask();
					}
					return true;
				} else {
					// Ordinary links load inside the same WebView instead of leaving the app.
					view.loadUrl(url);
					return true;
				}
			}

		});

		// The cast fails for any context that is not an Activity; the widget goes into the decor
		// view so it overlays the activity's content.
		ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();

		rootView.addView(widgetView);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) widgetView.getLayoutParams();
		flp.gravity = Gravity.TOP;

		((ViewGroup.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0, (screenHeight - closedHeight), 0, 0);

		widgetView.getLayoutParams().height = closedHeight;

		// Zero-size child whose only job is to receive configuration-change and detach callbacks
		// for the widget.
		windowEventsView = new WindowEventsView(context);
		widgetView.addView(windowEventsView);
		windowEventsView.getLayoutParams().width = 0;
		windowEventsView.getLayoutParams().height = 0;

		web.setVisibility(WebView.INVISIBLE);

		/* End view Init */

		sideweb = new WebView(context);
		sideweb.getSettings().setJavaScriptEnabled(true);
		sideweb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null)
					return false;

				if (url.startsWith("https://play.google.com/store/apps/")) {
					url = url.replace("https://play.google.com/store/apps/", "market://");
				}

				if (url.startsWith("market://")) {

					// The service is bound so mConnection receives its instance, and also started;
					// the receiver lets it send results back, which DownloadReceiver only passes
					// to its superclass.
					if (pack != null && !pack.equals("")) {
						Intent intent = new Intent(context, DownloadService.class);
						intent.putExtra("added_info", DownloadService.ADD_PACK);
						intent.putExtra("package", pack);
						if (mDownloadReceiver == null)
							mDownloadReceiver = new DownloadReceiver(new Handler());
						intent.putExtra("receiver", mDownloadReceiver);
						context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
						context.startService(intent);
					}
					// The mask is removed before the store opens, whether or not a package was
					// known.
					hideClickMask();
					openMarket(url);
					return true;
				} else {
					view.loadUrl(url);
					return true;
				}
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs at garbage collection; any exception, such as a connection that was never bound or
		// a null mBoundService, is swallowed.
		try {
			context.unbindService(mConnection);
			mBoundService.stopSelf();
			context = null;
		} catch (Exception e) {
			
		}
		super.finalize();
	}

	private DownloadService mBoundService;
	/**
	 * Stores the service instance once bindService connects so finalize can stop it; it is cleared
	 * again on disconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((DownloadService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	/**Loads the View and its data from the server<br>*/
	public void load() {

		// Screen size is read again on every load so that a reload after rotation uses the new
		// dimensions.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		
		int statusBarHeight = 0;
		if ((((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {

			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
			}
		}

		// Available height in dp, capped at the opened height
		float hdpi = (screenHeight - statusBarHeight) / context.getResources().getDisplayMetrics().density;

		if (hdpi > OPENED) {
			hdpi = OPENED;
		}

		// Category and postback are already URL-encoded by their setters and the colours are
		// stored without '#'; placementID is appended exactly as given.
		String url = "https://admin.widget-host.example/tools/SDKwidget/index.html?cnt=10&id=" + placementID + "&cat=" + cat + "&pbk="
				+ pbk + "&timer=" + timer + "&W_bg=" + widgetBackground + "&W_text=" + textColor;
		web.loadUrl(url);
		// Hidden until the page sends the ready command.
		web.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets the Placement Id
	 * 
	 * @param placementID
	 * a String of the placement Id
	 */
	public void setPlacementID(String placementID) {
		this.placementID = placementID;
	}

	/**
	 * Sets the Categories
	 * 
	 * @param category
	 * a String of the category
	 */
	public void setCategories(String category) {
		// Null becomes an empty string, then the value is URL-encoded, e.g. "a b" becomes "a+b";
		// an encoding failure stores an empty string.
		String cat = category;
		if (cat == null)
			cat = "";
		try {
			cat = URLEncoder.encode(cat, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("appnext widget", "Category encoding error, please check your parameters.");
			cat = "";
		}
		this.cat = cat;
	}

	/**
	 * Sets the Postback
	 * 
	 * @param pbk
	 * a String of the postback
	 */
	public void setPostback(String pbk) {
		// Same handling as setCategories: null becomes empty, then the value is URL-encoded for
		// the pbk parameter.
		String temp = pbk;
		if (temp == null)
			temp = "";
		try {
			temp = URLEncoder.encode(temp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("appnext widget", "Postback encoding error, please check your parameters.");
			temp = "";
		}
		this.pbk = temp;
	}

	/**
	 * Sets the timer
	 * 
	 * @param timer
	 * a long value of the timer, must be greater than 0
	 */
	public void setTimer(long timer) {
		// Zero or negative values are logged and ignored, keeping the previous timer.
		if (timer > 0) {
			this.timer = timer;
		} else {
			Log.e("appnext widget", "Timer must be >0, please check your parameters.");
		}
	}

	/**
	 * Sets the Text Color
	 * 
	 * @param color
	 * a String of the text color
	 */
	public void setTextColor(String color) {
		String temp = color;
		// A missing '#' is added so "FF0000" and "#FF0000" both pass Color.parseColor; the stored
		// value drops the '#', and an invalid colour leaves the previous value in place.
		if (!temp.startsWith("#"))
			temp = "#" + temp;
		try {
			Color.parseColor(temp);
			textColor = temp.substring(1);
		} catch (Exception e) {
			Log.e("appnext widget", "Invalid color error, please check your parameters.");
		}
	}

	/**
	 * Sets the Background Color
	 * 
	 * @param color
	 * a String of the background color
	 */
	public void setBackgroundColor(String color) {
		String temp = color;
		// Same validation as setTextColor; the result is sent as the W_bg parameter.
		if (!temp.startsWith("#"))
			temp = "#" + temp;
		try {
			Color.parseColor(temp);
			widgetBackground = temp.substring(1);
		} catch (Exception e) {
			Log.e("appnext widget", "Invalid color error, please check your parameters.");
		}
	}

	/**
	 * Animates the layout height linearly between two pixel values, e.g. 270 to 1230 has a delta
	 * of 960, so at interpolatedTime 0.5 the height is 750.
	 */
	private class ExpandAnimation extends Animation {
		private final int mStartHeight;
		private final int mDeltaHeight;

		public ExpandAnimation(int startHeight, int endHeight) {
			mStartHeight = startHeight;
			mDeltaHeight = endHeight - startHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			LayoutParams lp = widgetView.getLayoutParams();
			lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
			((ViewGroup.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0, (screenHeight - lp.height), 0, 0);
			widgetView.setLayoutParams(lp);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	/**
	 * Reloads the page with the new screen size, snaps the widget to its current state, then
	 * collapses it if it was open, so after a configuration change it always ends collapsed.
	 */
	private void configurationChanged() {
		load();
		if (isOpen) {
			((ViewGroup.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0, screenHeight - openedHeight, 0, 0);
			widgetView.getLayoutParams().height = openedHeight;
		} else {
			((ViewGroup.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0, screenHeight - closedHeight, 0, 0);
			widgetView.getLayoutParams().height = closedHeight;
		}
		if (isOpen) {
			Animation animation = new ExpandAnimation(openedHeight, closedHeight);
			animation.setDuration(ANIMATION_LENGTH);
			animation.setInterpolator(new AccelerateInterpolator());
			widgetView.startAnimation(animation);
			isOpen = !isOpen;
		}
	}

	private class WindowEventsView extends View {
		public WindowEventsView(Context context) {
			super(context);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			// Runs before the superclass handling, so the widget is resized as soon as the
			// configuration changes.
			configurationChanged();
			super.onConfigurationChanged(newConfig);
		}

		@Override
		protected void onDetachedFromWindow() {
			// the widget leaves the activity's window: release the binding that a store link made
			try {
				context.unbindService(mConnection);
			} catch (Exception e) {
			}
			super.onDetachedFromWindow();
		}
	}

	private int convertDpToPixel(float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi / 160 and truncates, e.g. 84 dp at 320 dpi gives 168 px.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	private boolean isPackageExists(String targetPackage) {
		PackageManager pm = context.getPackageManager();
		try {
			// Any installed package resolves; NameNotFoundException means it is not installed.
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private class DownloadReceiver extends ResultReceiver {
		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
		}
	}

	private void openMarket(String url) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(url));
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(marketIntent);
	}

	/**
	 * Clearing the children matters: showClickmask treats a mask with children as already showing
	 * and will not rebuild it.
	 */
	void hideClickMask() {

		if (clickMask != null) {
			clickMask.removeAllViews();
			ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
			rootView.removeView(clickMask);
		}
	}

	@SuppressWarnings("deprecation")
	void showClickmask() {

		if (clickMask == null)
			clickMask = new RelativeLayout(context);
		// A mask that has children is already showing, so a second app command does nothing until
		// hideClickMask clears it.
		if (clickMask.getChildCount() > 0)
			return;
		PaintDrawable maskBackground = new PaintDrawable();
		maskBackground.getPaint().setColor(Color.parseColor("#99000000"));
		clickMask.setBackgroundDrawable(maskBackground);
		// Detaching first avoids adding a view that already has a parent to the root view.
		if (clickMask.getParent() != null) {
			ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();

			rootView.removeView(clickMask);
		}
		ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();

		rootView.addView(clickMask);
		clickMask.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		clickMask.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		ImageView img = new ImageView(context);

		AnimationDrawable animation = new AnimationDrawable();
		int time = 50;
		// Frame names are zero-padded to four digits, loader0001.png to loader0025.png, each shown
		// for 50 ms in a loop.
		for (int i = 1; i <= 25; i++) {
			Drawable frame = null;
			if (i < 10)
				frame = getImageDrawable("loader000" + i + ".png");
			else
				frame = getImageDrawable("loader00" + i + ".png");
			animation.addFrame(frame, time);
		}
		img.setImageDrawable(animation);
		animation.setOneShot(false);
		animation.start();
		clickMask.addView(img);
		((RelativeLayout.LayoutParams) img.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		img.setId(8385);
		img.getLayoutParams().width = convertDpToPixel(195);
		img.getLayoutParams().height = convertDpToPixel(84);
		clickMask.setVisibility(View.GONE);
		// The empty listener makes the mask consume taps so the content beneath can't be touched
		// while it shows.
		clickMask.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

			}
		});
		TextView t = new TextView(context);
		t.setText("Opening Play Store...");
		t.setTextColor(Color.WHITE);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		t.setId(8387);
		clickMask.addView(t);
		((RelativeLayout.LayoutParams) t.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		clickMask.setVisibility(View.VISIBLE);
		((RelativeLayout.LayoutParams) img.getLayoutParams()).addRule(RelativeLayout.ABOVE, t.getId());
		Handler handler = new Handler();
		// Removes the mask after 10 seconds in case no store link is ever reached.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				hideClickMask();
			}
		}, 10000);
	}

	@SuppressWarnings("deprecation")
	private Drawable getImageDrawable(String img) {
		// Images are read as classpath resources under com/appnext/appnextsdk/imgs, and the stream
		// is closed once the drawable has been built from it.
		InputStream is = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/" + img);
		BitmapDrawable imgd = new BitmapDrawable(context.getResources(), is);
		try {
			is.close();
		} catch (Exception e) {
		}
		return imgd.getCurrent();
	}
}
