/*
 * Holds the int codes of the ad networks, NONE as 0 and ADMOB as 1; the class cannot be
 * instantiated.
 */
package com.belletix.djalanwalkeroffline;

/**
 * Ad network types, as the helpers report them from getNetworkType() and as the ad settings in
 * res/values/ads.xml name them.
 */
public final class AdType
{
	public static final int NONE = 0;
	public static final int ADMOB = 1;

	private AdType(){ }
}
