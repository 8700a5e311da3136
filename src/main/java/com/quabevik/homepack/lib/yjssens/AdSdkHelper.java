/*
 * Keeps the ad app id, ad space id and test flag in one process-wide instance, starting from
 * placeholder values until initialize overwrites them. requestFreshAd does not read these fields:
 * it takes every value as an argument, so callers pass in the getter results themselves.
 */
package com.quabevik.homepack.lib.yjssens;

import android.app.Activity;

import jp.co.weltalin.android.ads.AdViewForInstance;

public class AdSdkHelper {

	private static final AdSdkHelper INSTANCE = new AdSdkHelper();

	public static AdSdkHelper getInstance() {
		return INSTANCE;
	}

	public boolean mTestMode = true;
	public String mAdAppliId = "YOUR_AD_APPLI_ID";
	public String mAdSpaceId = "YOUR_AD_SPACE_ID";
	
	public static final String AD_POSITION_PV = "pv"; 
	
	private AdSdkHelper() {
	
	}
	
	public void initialize(boolean testMode, String adAppliId, String adSpaceId) {
		this.mTestMode = testMode;
		this.mAdAppliId = adAppliId;
		this.mAdSpaceId = adSpaceId;
	}
	
	public boolean getTestModeData() {
		return mTestMode;
	}

	public String getAdAppliId() {
		return mAdAppliId;
	}

	public String getAdSpaceId() {
		return mAdSpaceId;
	}

	/**
	 * Builds a new AdViewForInstance on each call, sets its space id, requests one ad and keeps no
	 * reference to it.
	 */
	public void requestFreshAd(Activity activity, String appliId, String position, boolean testMode, String spaceId ) {
		AdViewForInstance ad = new AdViewForInstance(activity, appliId, position, testMode)
		.spaceid(spaceId);
		ad.requestFreshAd();
	}
}
