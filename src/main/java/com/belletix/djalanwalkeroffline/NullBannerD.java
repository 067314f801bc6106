package com.belletix.djalanwalkeroffline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner helper of type NONE. It is never available, and load and show always return
 * false.
 */
public final class NullBannerD extends BannerHelperBase
{
	// -----------------------------------------------------------------------
	// Ad Functions:
	// -----------------------------------------------------------------------

	@Override protected final int getNetworkType(){ return AdType.NONE; }
	@Override protected final boolean isAvailable(){ return false; }
	@Override protected final boolean show(Activity activity, View view){ return false; }
	@Override public final boolean load(Activity activity, ViewGroup viewCont, int adState){ return false; }
}
