// Stand-in for the Google Mobile Ads SDK (play-services-ads 17.x), which is not rebuilt here:
// only the builder calls AdMobInterstitial makes. The stand-in serves the same blank ad whatever
// the request holds.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * The Builder ignores every argument and build always returns the same empty request, while the
 * SDK's request carries the test devices and network extras it was given.
 */
public final class AdRequest
{
	private AdRequest(){ }

	public static final class Builder
	{
		public Builder addTestDevice(String deviceId){ return this; }
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras){ return this; }
		public AdRequest build(){ return new AdRequest(); }
	}
}
