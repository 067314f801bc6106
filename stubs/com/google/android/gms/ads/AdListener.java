// Stand-in for the Google Mobile Ads SDK (play-services-ads 17.x), which is not rebuilt here:
// only the callbacks AdMobInterstitial overrides.
package com.google.android.gms.ads;

/**
 * Keeps four of the SDK's empty callbacks; onAdLeftApplication and onAdClicked are absent.
 */
public abstract class AdListener
{
	public void onAdLoaded(){ }
	public void onAdFailedToLoad(int errorCode){ }
	public void onAdOpened(){ }
	public void onAdClosed(){ }
}
