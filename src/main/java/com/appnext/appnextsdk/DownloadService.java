/*
 * IntentService that downloads an APK to a caller-given path, sends progress to a ResultReceiver,
 * then watches for that package to be installed. Intents are handled one at a time on a worker
 * thread; ADD_PACK intents skip the download and only register a package. Registered entries live
 * in packs, which checkPackRunnable scans every 10 s on the main looper; when a watched package
 * appears it sends START_APP with its guid, zone and isApk and opens the app. Bound clients reach
 * the same instance through LocalBinder to call addPack directly.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("WorldReadableFiles")
public class DownloadService extends IntentService {
	
	/**
	 * Result codes for ResultReceiver.send; ADD_PACK and UPDATE_PACK are instead values of the
	 * "added_info" extra.
	 */
	public static final int UPDATE_PROGRESS = 8344;
	public static final int INIT_PROGRESS = 8345;
	public static final int START_APP = 8346;
	public static final int ERR = 8347;
	public static final int ADD_PACK = 8348;
	public static final int UPDATE_PACK = 8349;
	/**
	 * Read on the main thread by checkPackRunnable while the worker thread adds to it, hence a
	 * copy-on-write list; created on first registration.
	 */
	private List<Pack> packs;
	private Handler mHandler;
	
	
	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Registration without a download stores an empty zone.
		if(intent.getIntExtra("added_info", 0) == ADD_PACK){
			//add the package to the collection, start the runnable that watch the package
			addPack(intent.getStringExtra("package"),intent.getStringExtra("guid"), intent.getParcelableExtra("receiver"), intent.getStringExtra("isApk"), "");
			return;
		}
		String urlToDownload = intent.getStringExtra("url");
		
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		int len = 70;
		Bundle initData1 = new Bundle();
		initData1.putInt("len", len);
        // The receiver extra is required: it is used before the try block, so a missing one throws
        // here. This first INIT_PROGRESS carries a fixed len of 70 and is sent before connecting.
        receiver.send(INIT_PROGRESS, initData1);
		try {
			URL url = new URL(urlToDownload);
		    URLConnection connection = url.openConnection();
		    connection.connect();
		    // this will be useful so that you can show a typical 0-100% progress bar
		    int fileLength = connection.getContentLength();
		    
		    Bundle initData = new Bundle();
			// getContentLength gives -1 when unknown, which integer division turns into 0; a
			// 3,500,000-byte file gives 3417.
			initData.putInt("len", fileLength/1024);
	        receiver.send(INIT_PROGRESS, initData);
	        
		    // download the file
		    InputStream input = new BufferedInputStream(url.openStream());
		    
		    // Creates or empties a private file named after the package plus ".apk"; the
		    // downloaded bytes go to the "location" path instead.
		    FileOutputStream fos = this.openFileOutput(intent.getStringExtra("package") + ".apk", Context.MODE_WORLD_READABLE);         
		    fos.write("".getBytes());
		    fos.close();
		    
		    OutputStream output = new FileOutputStream(intent.getStringExtra("location"));

		    byte data[] = new byte[1024];
		    long total = 0;
		    int count;
		    while ((count = input.read(data)) != -1) {
		        total += count;
		        // publishing the progress....
		        Bundle resultData = new Bundle();
		        // Progress in whole kilobytes: after five full reads total is 5120 bytes, so 5 is
		        // sent.
		        resultData.putInt("progress" ,(int) (total/1024));
		        resultData.putInt("len", fileLength/1024);
		        receiver.send(UPDATE_PROGRESS, resultData);
		        output.write(data, 0, count);
		    }
		    output.flush();
		    output.close();
		    input.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure sends ERR with an empty bundle and stops the service without registering
			// the package.
			Bundle initData = new Bundle();
	        receiver.send(ERR, initData);
			this.stopSelf();
			return;
		}
		if(intent.getIntExtra("added_info", 0) == UPDATE_PACK){
			// An update only marks an existing entry as an APK; other downloads register a new
			// entry with the zone.
			updatePack(intent.getStringExtra("package"));
		}else{
			//add the package to the collection, start the runnable that watch the package
			addPack(intent.getStringExtra("package"),intent.getStringExtra("guid"), receiver, intent.getStringExtra("isApk"), intent.getStringExtra("zone"));
		}
		
	
	}
	
	/**
	 * Sets isApk to "1" on the first matching entry and does nothing when the package was never
	 * registered.
	 */
	private void updatePack(String pk){
		if(packs == null){
			return;
		}
		for(Pack p : packs){
			if(pk.equals(p.pack)){
				p.isApk = "1";
				return;
			}
		}
	}
	
	/**
	 * this function adds an installed application that was downloaded by an ad and now need watching on it
	 * @param appPackage - the application package that need watch
	 * @param guid - the guid of the ad, sent back when the downloaded application is opened
	 * @param receiver - the receiver of the download service
	 */
	public void addPack(String appPackage, String guid, ResultReceiver receiver, String isapk, String zone){
		//if the package exists, this mean that we are already watching this package, exit.
		if(isExist(appPackage)){
			return;
		}
		// Duplicate packages already returned above, so each package has at most one entry.
		if (packs == null){
			packs = new CopyOnWriteArrayList<Pack>();
		}
		Pack p = new Pack();
		p.guid = guid;
		p.pack = appPackage;
		p.receiver = receiver;
		p.isApk = isapk;
		p.zone = zone;
		packs.add(p);
		// Polling starts once, when the first entry is added; the runnable then reposts itself.
		if(mHandler == null){
			// the main looper, as the worker's quits once the service stops
			mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(checkPackRunnable, 10000);
		}
		Log.v("AppnextSDK", "Package added: " + p.pack);
	}
	
	/**
	 * Linear comparison of package names against every entry.
	 */
	private boolean isExist(String pk){
		if(packs == null){
			return false;
		}
		for(Pack p : packs){
			if(pk.equals(p.pack)){
				return true;
			}
		}
		return false;
	}
	
	private boolean isPackageExists(String targetPackage){
	    PackageManager pm=getPackageManager();
	    try {
			pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	    return true;
	}
	
	/**
	 * packs is non-null here because the runnable is only posted after addPack creates it. The
	 * started flag makes each entry report and launch once, though it stays in the list.
	 */
	private Runnable checkPackRunnable = new Runnable() {
		
		@Override
		public void run() {
			for(Pack p : packs){
				if(!p.started && isPackageExists(p.pack)){
					p.started = true;
					Bundle initData = new Bundle();
					initData.putString("guid", p.guid);
					initData.putString("zone", p.zone);
					initData.putString("isApk", p.isApk);
			        p.receiver.send(START_APP, initData);
			        PackageManager pm = getPackageManager();
					Intent launchIntent = pm.getLaunchIntentForPackage(p.pack);
					if(launchIntent != null){
						startActivity(launchIntent);
					}
				}
			}
			// Reposts itself every 10 s whether or not anything matched.
			mHandler.postDelayed(checkPackRunnable, 10000);
		}
	};
	
	/**
	 * One watched package, with the receiver and ad data echoed back in START_APP.
	 */
	private class Pack{
		String pack;
		String guid;
		boolean started = false;
		ResultReceiver receiver;
		String isApk;
		String zone;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns the LocalBinder; onHandleIntent runs only for intents sent with
		// startService.
		return mBinder;
	}
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Hands same-process clients this service instance.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
            // Return this instance of DownloadService so clients can call public methods
            return DownloadService.this;
        }
    }
}
