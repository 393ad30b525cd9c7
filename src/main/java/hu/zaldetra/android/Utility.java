/*
 * Helpers shared by several screens: filling an ad banner, a connectivity check, and loading one
 * JSON content list into a static field that the picks and samples screens read.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Ad banner, connectivity and the content list shared by the picks and samples screens.
 */
public class Utility
{
	/**
	 * {"imageRoot": ..., "warpPicks": [...], "samples": [[thumb, original], ...]} from the content
	 * server, or null until it has loaded.
	 */
	public static JSONObject persistentJSONObject;

	public void loadAdMob(Activity activity)
	{
		loadAdMob(activity, true);
	}

	/**
	 * showAd says whether the screen has an adView banner to fill.
	 */
	public void loadAdMob(Activity activity, boolean showAd)
	{
		if(!showAd)
			return;
		// The screen's layout must contain an AdView with the id adView for this to load an ad.
		AdView adView = (AdView)activity.findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	public static boolean checkOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, which counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Loads persistentJSONObject from address on a background thread. A failed load leaves it as
	 * it was.
	 */
	public static Thread loadContent(final String address)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The \A delimiter matches only at the start of input, so next() returns the
					// whole response as one token; an empty response makes next() throw, which the
					// catch treats as a failed load.
					Scanner scanner = new Scanner(new URL(address).openStream(), "UTF-8").useDelimiter("\\A");
					persistentJSONObject = new JSONObject(scanner.next());
					scanner.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		// The thread is returned so a caller can join it and read the list once the thread ends.
		thread.start();
		return thread;
	}
}
