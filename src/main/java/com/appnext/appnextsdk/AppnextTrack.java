/*
 * Reports an app install to a tracking service and sends post-install actions. track checks a
 * persisted sent flag and defers to ftrack, which needs a click id before it starts a main-thread
 * handler chain. In that chain trackingRunnable posts a NotifyRunnable, which starts a
 * ServerNotify POST and reposts trackingRunnable five seconds later. A POST that completes without
 * an exception persists the flag, removes the pending round and clears the shared context.
 * postInstall sends its action as a separate GET.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Tracks the app install and notifies the admin service.
 * 
 * track: starts the periodic install notification unless it was already sent.
 * postInstall: reports a post-install action for the tracked click id.
 */
@SuppressLint("NewApi")
public final class AppnextTrack {

	
	static Handler handler;
	/**
	 * Shared by ftrack, ServerNotify and PostInstall. It is cleared once the install notification
	 * succeeds, and ServerNotify treats null as the signal to stop the chain.
	 */
	private static Context context;
	
	/*
	 * Starts tracking unless a successful notification was already sent.
	 * 
	 */
	public synchronized static void track(Context context) {
		SharedPreferences storage = context.getSharedPreferences("appnext", Context.MODE_PRIVATE);
	    // The flag is written true only after a successful notification, and
	    // ReferralReceiver.storeReferralParams resets it to false, so a new referral allows
	    // another report.
	    boolean successfulTrack = storage.getBoolean("appnextSent", false);
	    if (successfulTrack) {
	    	return;
	    }
	    
	    ftrack(context);
		
	}
	
	/*
	 * Stores the context and starts the periodic server notification once a click id is known
	 */
	protected synchronized static void ftrack(Context ctx) {
		context = ctx;
		// Without a click id there is nothing to report; a later referral broadcast calls ftrack
		// again once the id is known.
		if (get_guid(context).equals(""))
			return;
	    
	    (new Thread(new Runnable() {
	    	  public void run() {
	    	    // a potentially time consuming task
	    		getAdsID(context);
	    	  }
	    	})).start();
	    
		// one handler and one round chain, however often this is called
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		handler.removeCallbacks(trackingRunnable);
		handler.post(trackingRunnable);
	}
	
	static Runnable trackingRunnable = new Runnable() {
		
		@Override
		public void run() {
			handler.post(new NotifyRunnable());
		}
	};
	
	/**
     * Reports a post-install action for the tracked click id.
     * @param context Application Context.
     * @param action The action to report.
     */
	public static void postInstall(Context context, String action) {
		Log.v("track", action);
		track(context);
		
		
	    if (context == null || action == null) {
	        Log.v("AppnextTrack", "postInstall: context and action cannot be null");
	        return;
	    }
	    
	    // Set before the task is created because PostInstall copies the static context in its
	    // field initializer.
	    AppnextTrack.context = context;
	    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets this
	    // GET run alongside ServerNotify.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	(new AppnextTrack().new PostInstall()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
	    } else {
	    	(new AppnextTrack().new PostInstall()).execute(action);
	    }
	}
	
	
	
	
	
	/**
	 * Prefers the id ReferralReceiver holds in memory, then the persisted utm_content, else an
	 * empty string.
	 */
	private static String get_guid(Context context) {
		if (ReferralReceiver.guid != null && !ReferralReceiver.guid.equals(""))
			return ReferralReceiver.guid;
		
		SharedPreferences storage = context.getSharedPreferences("appnext", Context.MODE_PRIVATE);
		return storage.getString("utm_content", "");
	}
	
	class ServerNotify extends AsyncTask<Void, Void, String> {

		private String url;
		
		public ServerNotify(String url) {
			this.url = url;
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			// A null context means a success already cleared it, so this in-flight round stops the
			// chain without sending.
			if (context == null) {
				handler.removeCallbacks(trackingRunnable);
				return "";
			}

			// A null result marks success and an empty string failure; any exception counts as
			// failure and the next round retries.
			try {
				String adsid = getAdsID(context);
				
				HttpParams pr = new BasicHttpParams();
				pr.setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			    HttpClient httpclient = new DefaultHttpClient(pr);
			
			    HttpPost httppost = new HttpPost("https://admin.tracker.example/AdminService.asmx/sit");
			    
			    

			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("email", ""));
			    nameValuePairs.add(new BasicNameValuePair("did", adsid));
			    nameValuePairs.add(new BasicNameValuePair("dtype", getDevice()));
			    nameValuePairs.add(new BasicNameValuePair("pak", context.getPackageName()));
			    // Combines the tag with the raw, undecoded referrer that ReferralReceiver stored
			    // under ref, for example v4, a space, then the referrer string.
			    nameValuePairs.add(new BasicNameValuePair("js", url+ " " + context.getSharedPreferences("appnext", Context.MODE_PRIVATE).getString("ref", "")));
			    nameValuePairs.add(new BasicNameValuePair("guid", get_guid(context)));
				
			    
			    try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    httpclient.execute(httppost);
				    return null;
					
				} catch (Exception e) {
					return "";
				}
			    
			} catch (Exception excp) {
				return "";
				
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The catch also absorbs a context already cleared by an earlier successful round.
			if (result == null) {
				try {
					SharedPreferences storage = context.getSharedPreferences("appnext", Context.MODE_PRIVATE);
					
					SharedPreferences.Editor editor = storage.edit();
					editor.putBoolean("appnextSent", true);
					editor.commit();
					handler.removeCallbacks(trackingRunnable);
					context = null;
				} catch (Exception excp) {
				}
			}
		}
		
	}
	/**
	 * Returns a URL-encoded description: SDK 19, manufacturer X and model Y 2 give
	 * android+19+X+Y+2.
	 */
	private static String getDevice() {
		try {
			return URLEncoder.encode("android " + android.os.Build.VERSION.SDK_INT + " " +
				android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "android";
	}
	
	/**
	 * Tries AppnextGpsHelper first and AdvertisingIdClient only on an empty result; that call
	 * blocks, and any failure yields a fixed marker string.
	 */
	private static String getAdsID(Context context) {
		String adsID = AppnextGpsHelper.getAdvertisingId(context);
		if (adsID.equals("")) {
			try {
				adsID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				adsID = "GooglePlayConnectionFailed";
			}
		}
		return adsID;
	}
	
	private class PostInstall extends AsyncTask<String, Void, Void> {

		// its own reference: this task and install tracking clear no context that the other uses
		private Context context = AppnextTrack.context;

		@Override
		protected Void doInBackground(String... arg0) {
			try {
				// Both parts are URL-encoded into the query; an action that fails to encode is
				// sent empty, and any other failure drops the request silently.
				String guid = URLEncoder.encode(get_guid(context), "UTF-8");
				String action = "";
				try {
					action = URLEncoder.encode(arg0[0], "UTF-8");
				} catch (Exception excp) {
					action = "";
				}
				
				HttpParams pr = new BasicHttpParams();
				pr.setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			    HttpClient httpclient = new DefaultHttpClient(pr);
			    String url = "http://admin.tracker.example/PostInstall.aspx?clickid=" + guid + "&action=" + action;
				HttpGet httpGet = new HttpGet(url);
				httpclient.execute(httpGet);
				
				
				
			} catch (Exception excp) {

			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// the shared one stays while install tracking, which uses it, is not sent yet
			if (context.getSharedPreferences("appnext", Context.MODE_PRIVATE).getBoolean("appnextSent", false))
				AppnextTrack.context = null;
			context = null;
		}
		
	}
}
