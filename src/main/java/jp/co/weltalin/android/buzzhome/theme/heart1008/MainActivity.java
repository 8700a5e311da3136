package jp.co.weltalin.android.buzzhome.theme.heart1008;

import android.os.Bundle;

import com.quabevik.homepack.lib.app.HomepackLibActivity;
import com.quabevik.homepack.lib.yjssens.AdSdkHelper;

public class MainActivity extends HomepackLibActivity {

	/**
	 * These IDs are placeholders that must be replaced with real values before ads can be served.
	 * The space ID is also the analytics SDK's space ID, which it reads with Long.parseLong, so it
	 * must be a decimal number.
	 */
	public static final String AD_APPLI_ID = "YOUR_AD_APPLI_ID"; 
	public static final String AD_SPACE_ID = "1000000001";

	public static final boolean TEST_MODE = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The SDK is initialized before the superclass onCreate, so the ad helper is configured
		// before the inherited setup runs.
		AdSdkHelper.getInstance().initialize(TEST_MODE, AD_APPLI_ID, AD_SPACE_ID);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClickedApply() {
		super.onClickedApply();
	}
	
}
