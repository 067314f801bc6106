/*
 * Shares the audio hand-off of interstitial ads among the network helpers. A subclass registers
 * pausedReceiver through startListening before asking AudioService to pause. The receiver stores
 * the reported item and clears pausePending. Both notify methods hand control back to
 * ConsentHelper, which drops its reference so the next loadAd starts over.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial helpers: one subclass per ad network. While a subclass shows its ad it
 * asks AudioService to pause, and the base listens for the service's paused broadcast to learn which
 * item to resume when the ad closes.
 */
public abstract class InterstitialHelperBase
{
	/** The activity showing the ad, while it is shown. */
	Context adContext;
	/** Whether show() reached AudioService. */
	boolean audioServiceExists;
	/** Set while the pause asked of AudioService has not been reported yet. */
	boolean pausePending;
	/** The item AudioService reported paused, to be resumed when the ad closes. */
	AudioItem pausedAudioItem;
	/**
	 * Must be set before startListening or stopListening, since both use it.
	 */
	LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver pausedReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// A broadcast without the extra stores null, leaving nothing to resume.
			pausedAudioItem = intent.getParcelableExtra("com.belletix.djalanwalkeroffline.extra.AUDIO_ITEM");
			pausePending = false;
		}
	};

	/** Listens on broadcastManager for AudioService's paused broadcast. */
	protected void startListening()
	{
		IntentFilter filter = new IntentFilter("com.belletix.djalanwalkeroffline.broadcast.PAUSED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(pausedReceiver, filter);
	}

	protected void stopListening()
	{
		// Pairs with startListening on the same broadcastManager instance.
		broadcastManager.unregisterReceiver(pausedReceiver);
	}

	/** Tells the owner (ConsentHelper) that the ad failed to load. */
	protected void notifyLoadFailed()
	{
		// Load failure and close lead to the same step: ConsentHelper clears its reference only if
		// this helper is still the current one.
		ConsentHelper.onInterstitialDone(this);
	}

	/** Tells the owner (ConsentHelper) that the ad was closed. */
	protected void notifyAdClosed()
	{
		ConsentHelper.onInterstitialDone(this);
	}

	/** @return the helper's network, one of the {@link AdType} constants. */
	protected abstract int getNetworkType();
	protected abstract boolean isAvailable();
	protected abstract boolean isLoaded();
	/** Starts loading an ad; false when none can be loaded. */
	protected abstract boolean load(Activity activity);
	/** Shows the loaded ad; false when none is loaded. */
	protected abstract boolean show(Activity activity);
	protected abstract void destroy();

	/** Drops the helper's ad. Nothing to drop here. */
	protected void reset(){ }
}
