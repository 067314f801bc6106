/*
 * Keeps one interstitial helper in a static field shared by all screens. The first loadAd builds
 * an AdMob or no-op helper from the configured type and starts it loading, and a later call shows
 * it once loaded. reset() or the helper's own done callback clears the field, so the cycle begins
 * again.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;

/**
 * The screens' ad entry point. It creates the banner and interstitial helpers for the networks that
 * res/values/ads.xml names and drives them.
 */
public final class ConsentHelper
{
	/** The interstitial helper; null until loadAd creates one, and again once its ad is done. */
	static InterstitialHelperBase interstitial;

	private ConsentHelper(){ }

	/** The app asks no consent, so ads are non-personalized. */
	public static boolean hasPersonalizedAdsConsent()
	{
		return false;
	}

	/**
	 * Loads the banner into adLayout. The first call loads an interstitial; a later call shows it once
	 * it has loaded.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
		Resources res = activity.getResources();
		if(res.getInteger(R.integer.banner_ad_type) == AdType.NONE)
		{
			new NullBannerAd().load(activity, adLayout, 0);
		}

		if(interstitial == null)
		{
			// Any configured type other than ADMOB gets the no-op helper.
			interstitial = (res.getInteger(R.integer.interstitial_ad_type) == AdType.ADMOB)
				? new AdMobInterstitial(res.getString(R.string.admob_interstitial_unit_id)) : new NoOpInterstitialA();
			interstitial.load(activity);
		}
		else if(interstitial.isLoaded())
		{
			interstitial.show(activity);
		}
	}

	/** Drops the interstitial, so the next loadAd loads a fresh one. */
	public static void reset()
	{
		if(interstitial != null)
		{
			interstitial.reset();
			interstitial = null;
		}
	}

	/** Called by the helper when its ad failed to load or was closed: the next loadAd loads anew. */
	static void onInterstitialDone(InterstitialHelperBase helper)
	{
		// The identity check ignores a callback from a helper that reset() has already replaced,
		// so a late callback cannot clear the newer helper.
		if(helper == interstitial)
		{
			interstitial = null;
		}
	}
}
