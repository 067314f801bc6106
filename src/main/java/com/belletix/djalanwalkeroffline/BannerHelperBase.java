/*
 * Defines what each per-network banner helper provides: its network type, an availability check,
 * and load and show steps that put a banner view inside the screen's ad container.
 */
package com.belletix.djalanwalkeroffline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers: one subclass per ad network, which loads its banner into the screen's
 * ad layout.
 */
public abstract class BannerHelperBase
{
	/** @return the helper's network, one of the {@link AdType} constants. */
	protected abstract int getNetworkType();
	protected abstract boolean isAvailable();
	protected abstract boolean show(Activity activity, View view);

	/** Loads a banner into viewCont; false when none is loaded. */
	public abstract boolean load(Activity activity, ViewGroup viewCont, int adState);
}
