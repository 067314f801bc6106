/*
 * Interstitial helper of network type NONE that does nothing: it reports itself unavailable and
 * never loaded, load and show return false without touching the activity, and destroy has no state
 * to release.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Activity;

public final class NoOpInterstitialA extends InterstitialHelperBase
{
	// -----------------------------------------------------------------------
	// Interstitial Functions:
	// -----------------------------------------------------------------------

	@Override protected final int getNetworkType(){ return AdType.NONE; }
	@Override protected final boolean isAvailable(){ return false; }
	@Override protected final boolean isLoaded(){ return false; }
	@Override protected final boolean load(Activity activity){ return false; }
	@Override protected final boolean show(Activity activity){ return false; }
	@Override protected final void destroy(){ }
}
