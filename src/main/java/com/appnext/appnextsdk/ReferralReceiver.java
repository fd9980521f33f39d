/*
 * Handles the install referral broadcast. When this receiver resolves first, it passes the intent
 * to the app's other enabled, exported receivers. It then decodes and splits the referrer query,
 * persists the raw string and the known campaign keys, keeps utm_content in memory as the click id
 * and calls AppnextTrack.ftrack. Any exception restarts tracking through AppnextTrack.track from
 * stored data and is posted with its stack trace by PostErr.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Receives the install referral, forwards it to the app's other exported receivers
 * and stores the referral params.
 */
public final class ReferralReceiver extends BroadcastReceiver {
	
	/**
	 * Set at the start of onReceive and read by getPackage when building an error report.
	 */
	Context context;
	
	/**
	 * Sends six short-named form fields with a default client. Encoding and network failures are
	 * swallowed, so a report is attempted once and never retried.
	 */
	private class PostErr extends AsyncTask<Void, Void, Void> {

		String error,data,stacktrace,packageName,device,adsid;
		public PostErr(String error, String data, String stacktrace, String packageName, String device, String adsid) {
			this.error =error;
			this.data=data;
			this.stacktrace=stacktrace;
			this.packageName=packageName;
			this.device=device;
			this.adsid=adsid;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("http://admin.tracker.example/AdminService.asmx/ery");

		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("e", error));
		    nameValuePairs.add(new BasicNameValuePair("r", data));
		    nameValuePairs.add(new BasicNameValuePair("y", stacktrace));
		    nameValuePairs.add(new BasicNameValuePair("g", packageName));
		    nameValuePairs.add(new BasicNameValuePair("p", device));
		    nameValuePairs.add(new BasicNameValuePair("d", adsid));
		    try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
			}
		    try {
				httpclient.execute(httppost);
			} catch (Exception e) {
			}
			
			return null;
		}
		
	}
	
	/**
	 * Static, so it lasts only for the process; AppnextTrack.get_guid prefers it and otherwise
	 * reads the persisted utm_content.
	 */
	public static String guid = "";
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		try {
			context = ctx;

			try {
				List<ResolveInfo> receivers = null;
				try {
					receivers = ctx.getPackageManager().queryBroadcastReceivers(intent, 0);
				} catch (Exception excp) {

				}
				if (receivers.size() > 0) {
					// Forwarding happens only when this class is the first resolved receiver.
					// Entries from other packages, disabled or unexported ones, and this class
					// itself are skipped.
					if (receivers.get(0).activityInfo.name.equals(this.getClass().getName()))
					for (ResolveInfo ri : receivers) {
						ActivityInfo ai = ri.activityInfo;
						if (ai.enabled && ai.exported && ai.packageName.equals(ctx.getPackageName()))
						{
							String name = ai.name;
							if (ai.name.equals(this.getClass().getName()))
								continue;
							try {
								BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(name).newInstance();
								intent.setClassName(ctx, name);
								receiver.onReceive(ctx, intent);
								
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				} 
			} catch (Exception excp) {
				
			}
			// Touch the extras so that a malformed bundle fails here
			try {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (extras.containsKey(null)) {
						
					}
				}
			} catch (Exception excp) {
				return;
			}
			Map<String, String> referralParams = new HashMap<String, String>();
			
			// Parse the intent
			String referrer = intent.getStringExtra("referrer");
			// A missing or empty referrer ends handling before anything is stored or tracking
			// starts.
			if (referrer==null || referrer.length()==0) {
				return;
			}
			try {
				referrer = URLDecoder.decode(referrer, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
			
			SharedPreferences storage = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = storage.edit();
			// Stores the original, still encoded string, which ServerNotify sends in its js field.
			editor.putString("ref", intent.getStringExtra("referrer"));
			editor.commit();
			String[] params = referrer.split("&");
			
			for (String param : params) {
				// A piece without an equals sign is skipped, and with more than one only the text
				// up to the second is kept: a=b=c stores a as b. A repeated key keeps its last
				// value.
				String[] pair = param.split("=");
				if (pair.length < 2)
					continue;
				referralParams.put(pair[0], pair[1]);
			}
			// For example utm_source=x&utm_content=abc sets guid to abc; a referrer without
			// utm_content leaves guid unchanged.
			if (referralParams.get("utm_content")!= null)
				guid = referralParams.get("utm_content");
			// Persist the parsed data in SharedPreferences
			ReferralReceiver.storeReferralParams(ctx, referralParams);
			// Called directly rather than through track, so the sent flag is not consulted;
			// storeReferralParams has just reset it anyway.
			AppnextTrack.ftrack(ctx);
		} catch (Exception excp) {
			// Report the failure together with its stack trace
			AppnextTrack.track(ctx);
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			excp.printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();
			String data = "";
			try {
				data = intent.getDataString();
			} catch (Exception e) {
			}
			String adsid = "";
			try {
				// A lookup failure leaves the id empty so the report is still sent.
				adsid = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
			} catch (Exception e) {
				adsid = "";
			}
			new PostErr("referral crash", data, stacktrace, getPackage(), getDevice(), adsid).execute();
		}
	}
	
	
	
	/**
	 * Only these keys are persisted by storeReferralParams and read back by
	 * retrieveReferralParams; any other referrer key is parsed but dropped.
	 */
	private static final String[] EXPECTED_PARAMETERS = {
	    "utm_source",
	    "utm_medium",
	    "utm_term",
	    "utm_content",
	    "utm_campaign"
	};
	private static final String PREFS_FILE_NAME = "appnext";
	
	/**
	 * Stores campaign referral data
	 * 
	 * @param context the application context
	 * @param params the referral data to store
	 */
	public static void storeReferralParams(Context context, Map<String, String> params) {
	    SharedPreferences storage = 
	        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = storage.edit();
	    
	    for (String key : EXPECTED_PARAMETERS) {
	        String value = params.get(key);
	        if (value != null) {
	            editor.putString(key, value);
	        }
	    }
	    
	    // Resetting the flag makes AppnextTrack.track report again for this referral; keys absent
	    // from params keep their earlier stored values.
	    editor.putBoolean("appnextSent", false);
	    editor.commit();
	}
	
	/**
	 * Retrieves the referral data previously stored (an empty map if no data is found)
	 * 
	 * @param context the application context
	 * @return a Map with the stored referral data (it should be empty if it doesnt find any data)
	 */
	public static Map<String, String> retrieveReferralParams(Context context) {
	    // Keys never stored are left out rather than mapped to null.
	    HashMap<String, String> params = new HashMap<String , String>();
	    SharedPreferences storage = 
	        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	    
	    for (String key : EXPECTED_PARAMETERS) {
	        String value = storage.getString(key, null);
	        if (value != null) {
	            params.put(key, value);
	        }
	    }
	    
	    return params;
	}

	private String getDevice() {
		try {
			return URLEncoder.encode("android " + android.os.Build.VERSION.SDK_INT + " " +
				android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "android";
	}
	
	/**
	 * Reads the context field set in onReceive; any failure gives an empty string.
	 */
	private String getPackage() {
		try {
			return context.getPackageName();
		} catch (Exception e) {
			return "";
		}
	}
}
