/*
 * Reports the PLAYSTORE market kind on every call, so HomepackDialog shows its Play Store install
 * message.
 */
package com.quabevik.homepack.lib.app;

import com.quabevik.homepackutil.android.HomepackUtil;
import com.quabevik.homepackutil.android.MarketController;

public class PlayStoreMarketController implements MarketController {
	@Override
	public HomepackUtil.MarketKind getMarketKind() {
		return HomepackUtil.MarketKind.PLAYSTORE;
	}
}
