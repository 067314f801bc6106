/*
 * Requests, shows and tracks one AdMob interstitial at a time, pausing app audio while it is on
 * screen and resuming it afterwards. load builds a fresh InterstitialAd with the request from
 * buildAdRequest, and its listener drops the ad on failure or close, so show and isLoaded succeed
 * only after a load completes. show stores the activity in the inherited adContext and
 * broadcastManager, starts listening and asks AudioService to pause. onAdClosed then uses
 * pausedAudioItem and audioServiceExists to resume playback and clears that shared state.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase
{
	private String adUnitId;
	InterstitialAd interstitialAd;

	/**
	 * Adds each id to the builder in list order; a null builder or an empty list returns the
	 * builder as given.
	 */
	private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> listOfIds)
	{
		if( (builder == null) || (listOfIds.isEmpty()) )
		{
			return builder;
		}

		for(int i=0; i < listOfIds.size(); i++)
		{
			builder.addTestDevice(listOfIds.get(i));
		}

		return builder;
	}

	private static AdRequest buildAdRequest()
	{
		AdRequest.Builder builder = new AdRequest.Builder();

		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		builder = addTestDevices( builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5",
			"5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB",
			"EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF",
			"2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70",
			"E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28") );

		final String TEST_DEVICES = "";
		if( !TEST_DEVICES.isEmpty() )
		{
			// Splits on commas and strips whitespace around them, so "a , b" gives "a" and "b".
			List<String> testDevices = Arrays.asList(TEST_DEVICES.split("\\s*,\\s*"));

			builder = addTestDevices(builder, testDevices);
		}

		// Without personalized-ads consent, the AdMob adapter gets the extra npa=1, which asks for
		// non-personalized ads.
		if(!ConsentHelper.hasPersonalizedAdsConsent())
		{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		return builder.build();
	}

	@Override protected final int getNetworkType(){ return AdType.ADMOB; }
	@Override protected final boolean isAvailable(){ return true; }
	@Override protected final void reset(){ if(interstitialAd != null){interstitialAd = null;} }

	/** @param adUnitId -  The ID of the AdMob ad unit where ads will be shown. */
	public AdMobInterstitial(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	// -----------------------------------------------------------------------
	// Interstitial Functions:
	// -----------------------------------------------------------------------

	@Override protected final boolean load(Activity activity)
	{
		if(activity != null)
		{
			// Each call makes a new instance that replaces any earlier ad, built on the
			// application context rather than the activity.
			interstitialAd = new InterstitialAd(activity.getApplicationContext());
			interstitialAd.setAdUnitId(adUnitId);

			if(!interstitialAd.isLoaded())
			{
				final AdRequest adRequest = buildAdRequest();
				interstitialAd.setAdListener(new AdListener()
				{
					@Override public final void onAdLoaded()
					{
					}

					@Override public final void onAdFailedToLoad(int errorCode)
					{
						// Dropping the reference makes isLoaded and show return false until the
						// next load.
						interstitialAd = null;
						notifyLoadFailed();
					}

					@Override public final void onAdOpened()
					{
					}

					@Override public final void onAdClosed()
					{
						interstitialAd = null;

						// Resume audio that was paused while the ad was shown.
						Context context = adContext;
						// audioServiceExists is true only when show reached AudioService, so
						// resuming is skipped otherwise.
						if((context != null) && audioServiceExists)
						{
							stopListening();
							// An item paused for the ad is restarted and then forgotten; with
							// none, the pending pause flag is cleared instead.
							if(pausedAudioItem != null)
							{
								Intent playIfPaused = new Intent("com.belletix.djalanwalkeroffline.audio.action.PLAY_IF_PAUSED",
									null, context, AudioService.class);
								playIfPaused.putExtra("com.belletix.djalanwalkeroffline.extra.AUDIO_ITEM", pausedAudioItem);
								context.startService(playIfPaused);
								pausedAudioItem = null;
							}
							else
							{
								pausePending = false;
							}
						}
						adContext = null;

						notifyAdClosed();
					}
				});
				interstitialAd.loadAd(adRequest);
			}

			return true;
		}

		return false;
	}

	@Override protected final boolean show(Activity activity)
	{
		if((interstitialAd != null) && (interstitialAd.isLoaded()))
		{
			// Listening starts before the pause request is sent, so the PAUSED broadcast from
			// AudioService can be received.
			broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
			adContext = activity;
			startListening();

			// startService(ACTION_PAUSE_IF_PLAYING):
			pausePending = true;
			Intent pauseIfPlaying = new Intent("com.belletix.djalanwalkeroffline.audio.action.PAUSE_IF_PLAYING",
				null, activity, AudioService.class);
			// startService returns null when no matching service is found, which marks the audio
			// service as absent.
			audioServiceExists = (activity.startService(pauseIfPlaying) != null);

			if(!audioServiceExists)
			{
				Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");

				// Reset state flags.
				adContext = null;
				pausePending = false;
				stopListening();
			}

			// The ad is shown whether or not audio could be paused.
			interstitialAd.show();
			return true;
		}

		return false;
	}

	@Override protected final boolean isLoaded()
	{
		return (( interstitialAd != null) && ( interstitialAd.isLoaded() ));
	}

	@Override protected final void destroy()
	{
		if(interstitialAd != null)
		{
			interstitialAd = null;
		}
	}
}
