/*
 * Lets the host app react while Appnext's bubble covers its screen.
 */
package com.appnext.appnextsdk;

/**
 * Told by Appnext when its bubble appears (show) and when it goes (hide).
 */
public interface HCallback {
	void hide();
	void show();
}
