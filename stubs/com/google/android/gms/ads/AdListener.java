// Stand-in for the ad service's listener, which is not served with the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void a() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void b() {}

	public void c() {}

	public void d() {}
}
