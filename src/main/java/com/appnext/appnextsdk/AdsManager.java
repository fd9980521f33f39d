/*
 * Fetches one ad at a time from a remote configuration endpoint, checks it, preloads its thumbnail
 * and holds it until a caller uses it. cacheAd starts a GetPopupInfo background task that builds
 * the request from the placement ID, advertising ID and device string, parses the JSON reply into
 * an Ad and stores it in currentAd. Its onPostExecute then either reports through the AdsInterface
 * callback or fetches again. isReady, getCurrentAd and clear share that single slot, so no new
 * fetch starts until clear empties it. Thumbnails are kept in an in-memory map keyed by URL, and
 * request cookies come from the store that Cap provides.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AdsManager {
	
	
	/**
	 * Created on the first getInstance call, so the context passed then is kept and contexts
	 * passed later are ignored.
	 */
	private static AdsManager instance;
	private static final boolean DEBUG = false;
	
	/**
	 * Sends firsttime=1 only on the first request this instance makes; the background task clears
	 * it before building the URL.
	 */
	private boolean firstTime = true;
	/**
	 * Last placement ID given to cacheAd, reused when onPostExecute fetches again.
	 */
	private String appID = null;
	private Context context;
	private Cap capping;
	private BasicCookieStore basicCookieStore;
	private BasicHttpContext mHttpContext;
	private Ad currentAd;
	/**
	 * retryHandler is non-null only during the 3 s window opened by onPostExecute, and retry says
	 * whether a new window may be opened; together they bound the refetching.
	 */
	private Handler retryHandler = null;
	private boolean retry = true;
	private AdsInterface adsCallback;
	private GetPopupInfo getInfo = null;
	/**
	 * Bitmaps keyed by their URL; nothing here removes entries, so they live as long as this
	 * instance.
	 */
	private HashMap<String, Bitmap> images;
	/**
	 * Cached advertising ID; the value "GooglePlayConnectionFailed" marks a failed lookup so the
	 * next call tries again.
	 */
	private String adsID = null;
	private boolean canSaveAdsID = false;
	
	public static AdsManager getInstance(Context context){
		if(instance == null){
			instance = new AdsManager(context);
		}
		
		return instance;
	}
	
	private AdsManager(Context ctx){
		context = ctx;
		images = new HashMap<String, Bitmap>();
		capping = Cap.getInstance(context);
		basicCookieStore = capping.getCookieStore();
		mHttpContext = new BasicHttpContext();
		// Attaching the store to this context makes every execute call that passes mHttpContext
		// send and keep cookies in the Cap-provided store.
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, basicCookieStore);
	}


	/**
	 * The placement ID is stored even when an ad is already held. Any earlier task is cancelled
	 * first, so only the newest fetch writes currentAd.
	 */
	public void cacheAd(String placementID){
		appID = placementID;
		if(currentAd != null){
			return;
		}
		if(getInfo != null){
			getInfo.cancel(true);
			getInfo = null;
		}
		getInfo = new GetPopupInfo();
		// On API 11 and later execute() runs tasks one after another, so the thread pool executor
		// is chosen to run this fetch at once.
		if (Build.VERSION.SDK_INT >= 11) {
			getInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			getInfo.execute();
		}
	}
	
	public boolean isReady(){
		if(currentAd != null){
			return true;
		}
		return false;
	}
	
	void clear(){
		currentAd = null;
	}
	
	Ad getCurrentAd(){
		return currentAd;
	}
	
	/**
	 * Tries AppnextGpsHelper first and falls back to AdvertisingIdClient only when it returns an
	 * empty string; a failed fallback stores the failure marker. canSaveAdsID is the inverse of
	 * the limit-ad-tracking flag. These calls block, which is why only doInBackground calls this.
	 */
	private String getAdsID(){
		if(adsID == null || adsID.equals("GooglePlayConnectionFailed")){
			adsID = AppnextGpsHelper.getAdvertisingId(context);
			canSaveAdsID = !AppnextGpsHelper.isLimitAdTrackingEnabled(context);
			if(adsID.equals("")){
				try{
					adsID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
					canSaveAdsID = !AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
				}catch(Exception ex){
					ex.printStackTrace();
					adsID = "GooglePlayConnectionFailed";
				}
			}
		}
		return adsID;
	}
	
	/**
	 * Ends the retry window three seconds after it opens, so later failures report an error
	 * instead of fetching again.
	 */
	private Runnable stopRetry = new Runnable() {
		
		@Override
		public void run() {
			retryHandler = null;
		}
	};
	
	/*************************************
	 * 
	 * Library asyncTasks
	 * 
	 *************************************/
	
	private class GetPopupInfo extends AsyncTask<Void, Void, String> {

		
		@Override
		protected String doInBackground(Void... params) {
			try{
			HttpParams httpParameters = new BasicHttpParams();
			
			/** Set the timeout in milliseconds until a connection is established.
		        The default value is zero, that means the timeout is not used. 
			 */
			int timeoutConnection = 4000;
			httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
			/** Set the default socket timeout (SO_TIMEOUT) in milliseconds 
		         * which is the timeout for waiting for data.
		         */
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			
			String firsttime = "&firsttime=0";
			if(firstTime){
				firstTime = false;
				firsttime = "&firsttime=1";
			}
			HttpPost httppost;
			try{
				// HttpPost throws when the URL is malformed, for instance a placement ID
				// containing a space; null then makes onPostExecute return silently.
				httppost = new HttpPost("https://config.example/configuration.aspx?id=" + appID + "&adsid=" + getAdsID() + "&device=" + getDevice() + firsttime + "&canSave=" + canSaveAdsID);
			}catch(Exception e){
				Log.e("appnext SDK", "problem with the placementID");
				return null;
			}
			HttpResponse response;
			String responseString;
			try{
				response = httpclient.execute(httppost, mHttpContext);
				// Cookies are saved after every reply, whatever its status code, since the status
				// is never checked.
				capping.saveHeaders(basicCookieStore);
				responseString = EntityUtils.toString(response.getEntity());
			}catch(Exception e){
				return "error";
			}
			
			if(responseString == null){
				return "error";
			}
			
			try{
			// A reply whose only content is an empty cb object means no ad and is reported as an
			// error.
			if(responseString.equals("{\"rnd\": {\"cb\":\"\"},}")){
				return "error";
			}
			if(responseString.equals("")){
				return "error";
			}
			// getString and getBoolean throw JSONException when a key is missing, so any absent
			// required field ends in "error"; optional fields below have their own try blocks and
			// defaults.
			Ad ad = new Ad();
			JSONObject obj = new JSONObject(responseString);
			
			/*************************************
			 * 
			 * Extract all the information from the JSON and save it in the Ad object.
			 * in case of error, return "error".
			 * 
			 *************************************/
			ad.adDesc = obj.getJSONArray("ads").getJSONObject(0).getString("blurb");
			ad.imageURL = obj.getJSONArray("ads").getJSONObject(0).getString("thumbnail_url");
			if(ad.imageURL.startsWith("//")){
				ad.imageURL = "https:" + ad.imageURL;
			}
			ad.AdTitle2 = obj.getJSONArray("ads").getJSONObject(0).getString("title");
			ad.AdTitle1 = obj.getJSONObject("text").getString("caption");
			ad.getItNow = obj.getJSONObject("text").getString("play");
			ad.campaignID = obj.getJSONArray("ads").getJSONObject(0).getString("campaign");
			ad.bannerID = obj.getJSONArray("ads").getJSONObject(0).getString("id");
			ad.adPackage = obj.getJSONArray("ads").getJSONObject(0).getString("androPck");
			ad.adActivity = obj.getJSONArray("ads").getJSONObject(0).getString("androAct");
			ad.shouldTerminate = obj.getBoolean("shouldTerminate");
				// If either pubapp key is missing the exception is swallowed and both fields keep
				// whatever value Ad gives them.
				try{
					ad.bpub = obj.getJSONArray("ads").getJSONObject(0).getString("pubapp");
					ad.epub = obj.getString("pubapp");
				}catch(Exception e){
					
				}
			try{
			ad.affLink = obj.getJSONArray("ads").getJSONObject(0).getString("affLink");
			}catch(Exception e){
				ad.affLink = "";
			}
			try{
				ad.affLink1 = obj.getJSONArray("ads").getJSONObject(0).getString("affLink1");
			}catch(Exception e){
				ad.affLink1 = "";
			}
			try{
				ad.apkLink = obj.getJSONArray("ads").getJSONObject(0).getString("androApk");
			}catch(Exception e){
				ad.apkLink = "";
			}
			ad.zoneID = obj.getString("zoneid");
			ad.cb = obj.getJSONObject("rnd").getString("cb");
			try{
				ad.shouldOpenWebView = obj.getJSONObject("text").getBoolean("webview");
			}catch(Exception e){
				ad.shouldOpenWebView = false;
			}
			// Empty required fields give "json error", which onPostExecute treats as worth
			// fetching again, unlike "error".
			if(ad.adDesc.equals("") || ad.imageURL.equals("") || ad.AdTitle1.equals("") || ad.AdTitle2.equals("") || ad.getItNow.equals("") || ad.campaignID.equals("") || ad.bannerID.equals("") || ad.adPackage.equals("") || ad.bpub.equals("") || ad.epub.equals("")){
				return "json error";
			}

			// Ads for apps already installed are skipped, reported as "package exist" so another
			// ad is requested.
			if (isPackageExists(ad.adPackage)){
				return "package exist";
			}
			
			boolean isNonPlayAppAllowed = false;
			try {
				// If the setting cannot be found, sideloading counts as not allowed.
				isNonPlayAppAllowed = Settings.Secure.getInt(context.getContentResolver(),
						Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
			} catch (Settings.SettingNotFoundException e) {
			}

			// An ad with only an APK link needs sideloading allowed and DownloadService resolvable
			// in this app; otherwise it is handled like an installed package.
			if(!ad.apkLink.equals("") && ad.affLink.equals("")){
				if(!isNonPlayAppAllowed || !isServiceAvailable()){
					return "package exist";
				}
			}

			// asyncLoad is called on this background thread, before the blocking image download
			// starts.
			if(adsCallback != null){
				adsCallback.asyncLoad(ad.imageURL);
			}
			// Runs on this worker thread and caches the bitmap; a failed download returns null,
			// yet the ad is still stored.
			download(ad.imageURL);
			currentAd = ad;
			
			return "";
			}catch(JSONException e){
				
			}
			return "error";
			}catch(Exception e){return "error";}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
			if(result == null){
				return;
			}
			if(result.equals("package exist") || result.equals("json error")){
				if(retryHandler == null){
					if(retry){
						retry = false;
						retryHandler = new Handler();
						retryHandler.postDelayed(stopRetry, 3000);
						cacheAd(appID);
						return;
					}
					retry = true;
					if(adsCallback != null){
						adsCallback.ErrorLoadingAd();
					}
					return;
				}
				cacheAd(appID);
			}else{
				// Only the empty-string success resets retry, so a later failure may open a new
				// window.
				if(!result.equals("error")){
					retry = true;
					if(adsCallback != null){
						adsCallback.AdLoaded();
					}
				}else{
					if(adsCallback != null){
						adsCallback.ErrorLoadingAd();
					}
				}
			}
			}catch(Exception e){}
		}
	}
	
	
	/*************************************
	 * 
	 * Private Methods
	 * 
	 *************************************/
	
	private String getDevice() {
		try {
			// For example SDK 19 on maker "Acme", model "X1" gives "android+19+Acme+X1", since
			// URLEncoder turns spaces into "+"; "android" is the fallback.
			return  URLEncoder.encode("android " + android.os.Build.VERSION.SDK_INT + " " + Build.MANUFACTURER+" "+Build.MODEL,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return  "android";
	}
	
	private boolean isPackageExists(String targetPackage){
	    PackageManager pm=context.getPackageManager();
	    try {
			// NameNotFoundException means the package is not installed.
			pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	    return true;
	}
	
	private boolean isServiceAvailable() {
		final PackageManager packageManager = context.getPackageManager();
		// An explicit intent to DownloadService resolves only if the host app's manifest declares
		// that service.
		final Intent intent = new Intent(context, DownloadService.class);
		List<ResolveInfo> resolveInfo =
		packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo.size() > 0) {
		return true;
		}
		return false;
		}
	
	/*************************************
	 * 
	 * Library Interface
	 * 
	 *************************************/
	
	interface AdsInterface {
		/**
		 * Called from the background task, unlike the other two methods, which run on the main
		 * thread through onPostExecute.
		 */
		public void asyncLoad(String imageUrl);
		public void AdLoaded();
		public void ErrorLoadingAd();
	};
	
	/**
	 * Keeps one listener; a later call replaces the earlier one.
	 */
	void setCallback(AdsInterface callback){
		adsCallback = callback;
	}
	
	
	/*************************************
	 * 
	 * Library imagecache
	 * 
	 *************************************/
	
	
	Bitmap download(String url){
		// Cached URLs return without network access. Otherwise this blocks for up to 10 s to
		// connect and 15 s per read, so it must run off the main thread.
		if(images.containsKey(url)){
			return images.get(url);
		}
		Bitmap bm = null;
		HttpParams httpParameters = new BasicHttpParams();
		
		/** Set the timeout in milliseconds until a connection is established.
	        The default value is zero, that means the timeout is not used. 
		 */
		int timeoutConnection = 10000;
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		/** Set the default socket timeout (SO_TIMEOUT) in milliseconds 
	         * which is the timeout for waiting for data.
	         */
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        final HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet getRequest = null;

        try {
            getRequest = new HttpGet(url.trim());
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Non-200 replies return null without caching, so a later call tries the URL again.
            if (statusCode != HttpStatus.SC_OK) { 
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent(); 
                    bm = BitmapFactory.decodeStream(new ImageDownloader.FlushedInputStream(inputStream));
                } finally {
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    // Consuming the entity lets the client release its connection.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            if (getRequest != null) {
                getRequest.abort();
            }
        } catch (IllegalStateException e) {
            if (getRequest != null) {
                getRequest.abort();
            }
        } catch (Exception e) {
            if (getRequest != null) {
                getRequest.abort();
            }
        }
        // Only decoded bitmaps are cached; a null result is never stored.
        if(bm != null){
        	images.put(url, bm);
        }
        return bm;
	}
	
	boolean containImage(String url){
		return images.containsKey(url);
	}
}
