/*
 * Checks AppnextMoreGames' edge icon: its layout gravity on each side, the frames of its
 * animation, and that tapping the right icon shows the Appnext bubble for P1 and hides the icon
 * until the bubble's X is tapped.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppnextMoreGamesTest extends WithStub {

	/**
	 * Reads the bitmap of frame i; the cast holds only for bitmap frames.
	 */
	private static Bitmap frame(AppnextMoreGames icon, int i) {
		return ((BitmapDrawable) icon.animation.getFrame(i)).getBitmap();
	}

	@Test
	public void iconAnimatesAtItsEdgeAndATapShowsTheBubble() throws Exception {
		serveAd("P1", "com.example.game", "http://aff.example/go", "");
		Activity activity = activity();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		Appnext appnext = new Appnext(activity);
		AppnextMoreGames right = new AppnextMoreGames(activity);
		// Only the right icon gets an Appnext and a placement; the left one is checked just for
		// layout and frames.
		right.setAppext(appnext, "P1");
		right.initRight();
		AppnextMoreGames left = new AppnextMoreGames(activity);
		left.initLeft();

		assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) right.getLayoutParams()).gravity);
		assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) left.getLayoutParams()).gravity);
		assertEquals(17, right.animation.getNumberOfFrames());
		for (AppnextMoreGames side : new AppnextMoreGames[] { right, left })
			for (int i = 0; i < 9; i++) {
				assertEquals(160, frame(side, i).getWidth());
				if (i > 0)
					assertNotSame(frame(side, i - 1), frame(side, i));
			}

		View icon = right.getChildAt(0);
		icon.performClick();
		// Three children: both icons and the bubble.
		await(() -> content.getChildCount() == 3);
		assertEquals(View.INVISIBLE, icon.getVisibility());
		AppnextTest.text(content, "X").performClick();
		// Closing leaves the two icons and brings the tapped one back.
		assertEquals(2, content.getChildCount());
		assertEquals(View.VISIBLE, icon.getVisibility());
	}
}
