package com.quabevik.homepackutil.android;

/**
 * Tells which store the launcher is installed from.
 */
public interface MarketController {
	/**
	 * HomepackDialog shows the T store message only for TSTORE.
	 */
	HomepackUtil.MarketKind getMarketKind();
}
