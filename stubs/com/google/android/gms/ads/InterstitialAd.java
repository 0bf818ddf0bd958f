// Stand-in for the ad service's interstitial, which is not served with the members the app calls: it never has an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private AdListener listener;

	public InterstitialAd(Context context) {}

	/**
	 * The id is dropped, while the real interstitial keeps it to request ads for that unit.
	 */
	public void setAdUnitId(String adUnitId) {}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Logs the request and reports that no ad was filled. */
	public void loadAd(AdRequest request) {
		Log.i("InterstitialAd", "loadAd: no ad");
		// The failure reaches the listener synchronously, before loadAd returns, whereas the real
		// interstitial reports load results later.
		if (listener != null) listener.onAdFailedToLoad(3);
	}

	/** Whether an ad is loaded: never. */
	public boolean a() {
		return false;
	}

	/** Shows the loaded ad; there is none. */
	public void b() {}
}
