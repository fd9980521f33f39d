package com.appnext.appnextsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.DownloadService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppnextWidgetTest {

	static final String PAGE = "https://admin.widget-host.example/tools/SDKwidget/index.html?cnt=10&id=P1";

	/**
	 * setup() runs the activity through create, start and resume, so its window and decor view
	 * exist before the widget attaches its views.
	 */
	private ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
	private Activity activity = controller.get();
	private ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();

	/**
	 * Returns the last direct child of the root of that type, so the newest view the widget added
	 * wins; null when there is none. It does not search nested children.
	 */
	private <T extends View> T last(Class<T> type) {
		T found = null;
		for (int i = 0; i < root.getChildCount(); i++)
			if (type.isInstance(root.getChildAt(i)))
				found = type.cast(root.getChildAt(i));
		return found;
	}

	/**
	 * Converts dp to pixels from the screen density; at 320 dpi, dp(90) is 90 * 320 / 160 = 180.
	 */
	private int dp(int dp) {
		return (int) (dp * activity.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	@Test
	public void widgetLoadsItsPageAndFollowsItsCommands() throws Exception {
		AppnextWidget widget = new AppnextWidget(activity, "P1");
		widget.setCategories("Action Games");
		widget.setPostback("pb");
		widget.setTimer(5000);
		widget.setBackgroundColor("ff0000");
		widget.setTextColor("#00ff00");
		widget.load();

		LinearLayout bar = last(LinearLayout.class);
		WebView web = (WebView) bar.getChildAt(0);
		// Settings go into the query in a fixed order after the placement's base URL; the space in
		// the category becomes '+', and the '#' is dropped from the text colour.
		assertEquals(PAGE + "&cat=Action+Games&pbk=pb&timer=5000&W_bg=ff0000&W_text=00ff00", shadowOf(web).getLastLoadedUrl());
		assertEquals(dp(90), bar.getLayoutParams().height);

		WebViewClient page = shadowOf(web).getWebViewClient();
		// The page stays invisible until it sends the ready command.
		assertEquals(View.INVISIBLE, web.getVisibility());
		page.shouldOverrideUrlLoading(web, "appnext://ready");
		assertEquals(View.VISIBLE, web.getVisibility());
		page.shouldOverrideUrlLoading(web, "appnext://maximize_screen");
		// Idling the main looper for a second lets the work posted by the command run, because the
		// bar's height is checked only after that work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(dp(410), bar.getLayoutParams().height);
		page.shouldOverrideUrlLoading(web, "appnext://minimize_screen");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(dp(90), bar.getLayoutParams().height);

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.a";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		// Of the packages listed after pid:, only the installed one is reported back to the page
		// through a javascript: URL.
		page.shouldOverrideUrlLoading(web, "appnext://pid:com.example.a,com.example.b");
		assertEquals("javascript:(function() { installedApps('com.example.a'); })()", shadowOf(web).getLastLoadedUrl());

		String store = "https://play.google.com/store/apps/details?id=com.example.w";
		// The app command carries JSON; it covers the screen with a mask that has a text view and
		// a 25-frame loader, and every frame must hold a decoded bitmap.
		page.shouldOverrideUrlLoading(web, "appnext://app:{\"androidPackage\":\"com.example.w\",\"urlApp\":\"" + store + "\"}");
		RelativeLayout mask = last(RelativeLayout.class);
		assertEquals("Opening Play Store...", ((TextView) mask.findViewById(8387)).getText().toString());
		AnimationDrawable loader = (AnimationDrawable) ((ImageView) mask.findViewById(8385)).getDrawable();
		assertEquals(25, loader.getNumberOfFrames());
		for (int i = 0; i < 25; i++)
			assertNotNull(((BitmapDrawable) loader.getFrame(i)).getBitmap());

		// The side WebView is a private field, so reflection is the only way to reach the URL it
		// was given.
		Field sidewebField = AppnextWidget.class.getDeclaredField("sideweb");
		sidewebField.setAccessible(true);
		WebView sideweb = (WebView) sidewebField.get(widget);
		assertEquals(store, shadowOf(sideweb).getLastLoadedUrl());
		// When the side view reaches the store URL, the widget starts a market: intent with the
		// same package id, starts DownloadService with ADD_PACK for that package and removes the
		// mask.
		shadowOf(sideweb).getWebViewClient().shouldOverrideUrlLoading(sideweb, store);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.w"), market.getData());
		Intent watch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), watch.getComponent().getClassName());
		assertEquals(DownloadService.ADD_PACK, watch.getIntExtra("added_info", 0));
		assertEquals("com.example.w", watch.getStringExtra("package"));
		assertNull(mask.getParent());

		// The widget holds one service binding while the activity lives, and destroying the
		// activity must release it.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		controller.destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void badSettingsKeepTheOldValues() {
		AppnextWidget widget = new AppnextWidget(activity, "P1");
		widget.setBackgroundColor("ff0000");
		widget.setBackgroundColor("nocolour");
		widget.setTimer(0);
		widget.load();
		WebView web = (WebView) last(LinearLayout.class).getChildAt(0);
		// Settings that were never set go out as empty values; a timer of 0 is rejected and leaves
		// 7000, and an invalid colour leaves the earlier ff0000.
		assertEquals(PAGE + "&cat=&pbk=&timer=7000&W_bg=ff0000&W_text=", shadowOf(web).getLastLoadedUrl());
	}
}
