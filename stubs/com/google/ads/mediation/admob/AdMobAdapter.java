// Stand-in for the Google Mobile Ads SDK (play-services-ads 17.x), which is not rebuilt here:
// only the class that AdMobInterstitial names for its network extras.
package com.google.ads.mediation.admob;

/**
 * Empty here, while the SDK's AdMobAdapter implements the AdMob mediation adapter.
 */
public final class AdMobAdapter
{
}
