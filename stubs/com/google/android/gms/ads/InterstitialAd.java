// Stand-in for the Google Mobile Ads SDK (play-services-ads 17.x), which is not rebuilt here:
// only the calls AdMobInterstitial makes. It serves a blank ad at once (onAdLoaded), show() opens it
// (onAdOpened), and dismiss() closes it as a user's dismissal would (onAdClosed).
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The constructor and setAdUnitId ignore their arguments. loadAd calls onAdLoaded at once on the
 * caller's thread and can never fail, while the SDK loads in the background and may report
 * onAdFailedToLoad. show opens the ad only while one is loaded, and dismiss exists only here, to
 * stand in for the user closing the ad.
 */
public final class InterstitialAd
{
	private AdListener listener = new AdListener(){ };
	private boolean loaded;
	private boolean showing;

	public InterstitialAd(Context context){ }

	public void setAdUnitId(String adUnitId){ }
	public void setAdListener(AdListener adListener){ listener = adListener; }
	public boolean isLoaded(){ return loaded; }

	public void loadAd(AdRequest request)
	{
		loaded = true;
		listener.onAdLoaded();
	}

	/** An ad is shown once: afterwards isLoaded() is false. */
	public void show()
	{
		if(loaded)
		{
			loaded = false;
			showing = true;
			listener.onAdOpened();
		}
	}

	/** Not in the SDK: closes the shown ad as the user's dismissal would. */
	public void dismiss()
	{
		if(showing)
		{
			showing = false;
			listener.onAdClosed();
		}
	}
}
