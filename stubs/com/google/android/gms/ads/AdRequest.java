// Stand-in for the ad service's request, which is not served with the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		/** Builds the request. */
		public AdRequest a() {
			return new AdRequest();
		}
	}
}
