/*
 * Single shared object that saves an HTTP cookie store to the private "appnextCap" preferences and
 * rebuilds it later. saveHeaders writes each cookie's name, value and expiry under an index plus a
 * total count, and getCookieStore reads them back into a new store.
 */
package com.appnext.appnextsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class Cap {

	private static Context context;
	private static Cap instance;

	/**
	 * Every call replaces the shared context, even when the instance already exists.
	 */
	public static Cap getInstance(Context context) {
		Cap.context = context;
		if (instance == null) {
			instance = new Cap();
		}
		return instance;
	}

	private Cap() {
	}

	
	public BasicCookieStore getCookieStore(){
		BasicCookieStore mBasicCookieStore = new BasicCookieStore();
 		SharedPreferences prefs = context.getSharedPreferences("appnextCap", Context.MODE_PRIVATE);
 		
 		// With nothing saved the count is 0 and an empty store is returned.
 		int size = prefs.getInt("cookiesCount", 0);
		for(int i=0;i<size;i++){
			try{
			     BasicClientCookie mBasicClientCookie = new BasicClientCookie(prefs.getString("name"+i, "") , prefs.getString("value"+i, ""));
			     // A missing date becomes 0, which is the epoch, so that cookie is already
			     // expired.
			     mBasicClientCookie.setExpiryDate(new Date(prefs.getLong("date"+i, 0)));
		         // Every restored cookie gets the configuration server's host and path "/", so
		         // AdsManager sends it back there.
		         mBasicClientCookie.setDomain("config.example");
		         mBasicClientCookie.setPath("/");
		      mBasicCookieStore.addCookie(mBasicClientCookie);
			}catch(Exception e){
				Log.v("", "");
			}
		}	
		return mBasicCookieStore;
	}
	
	public void saveHeaders(BasicCookieStore mBasicCookieStore) {
		SharedPreferences.Editor editor = context.getSharedPreferences("appnextCap", Context.MODE_PRIVATE).edit();
		// Clearing first stops entries from an earlier, longer list from lingering past the new
		// count.
		editor.clear();
		List<Cookie> mCookies= mBasicCookieStore.getCookies();
	    editor.putInt("cookiesCount", mCookies.size());
		for(int i=0;i<mCookies.size();i++){
			try{
				// A cookie with no expiry date throws here before its name and value are written,
				// yet it stays in the count, so restoring it gives empty name and value with
				// expiry 0.
				editor.putLong("date"+i, mCookies.get(i).getExpiryDate().getTime());
				editor.putString("name"+i,  mCookies.get(i).getName()); 
				editor.putString("value"+i,  mCookies.get(i).getValue());
			}catch(Exception e){
				Log.v("", "");
			}
		}
		
		
	    // commit writes synchronously on the calling thread.
	    editor.commit();

	}
}
