/*
 * Sends view and click analytics beacons through the YSmartSensor SDK for a theme's top screen and
 * its download dialog. setInitialSetting must run first: it starts the sensor once per process
 * with fixed batch parameters, and it creates the beaconer that every beacon method uses. Until
 * then mBeaconer is null. Each view beacon reports a link module, and the matching click beacon
 * reports the same module name, link name and position, so a click can be paired with its view.
 */
package com.quabevik.homepack.lib.yjssens;

import android.app.Activity;

import java.util.Properties;

import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensLinkModuleCreator;
import jp.co.weltalin.android.yssens.YSSensList;
import jp.co.weltalin.android.yssens.YSSensMap;
import jp.co.weltalin.android.yssens.YSmartSensor;

public class SSensHelper {
	private static final String REPLACE_PKG_NAME = "jp.co.weltalin.android.buzzhome.theme.";
	private static final SSensHelper INSTANCE = new SSensHelper();

	private static final String TOP_APPLY_BTN = "apply_btn";
	private static final String TOP_APPLY_DIALOG = "dl_dialog";
	private static final String BUZZHOME_INST = "inst";
	private static final String BUZZHOME_NOT_INST = "not_inst";
	private static final String DL_BTN = "dl_btn";
	private static final String SSENS_BPARAM_SERVICE = "service";
	private static final String SSENS_VALUE_SERVICE = "buzzhome_theme";
	private static final String SSENS_BPARAM_PAGETYPE = "pagetype";
	private static final String SSENS_VALUE_PAGETYPE_TOP = "top";
	private static final String SSENS_BPARAM_OPTTYPE = "opttype";
	private static final String SSENS_VALUE_OPTTYPE = "smartphone";
	private static final String SSENS_BPARAM_CONTTYPE = "conttype";

	/**
	 * Position sent with every link; each module here carries a single link, so it is always the
	 * first.
	 */
	private static final String POS = "0";

	/**
	 * Created by setInitialSetting and replaced on each later call.
	 */
	private YSSensBeaconer mBeaconer;

	private boolean mTestMode = false;
	private String mSpaceId = "";

	private SSensHelper() {
	}

	public static SSensHelper getInstance() {
		return INSTANCE;
	}
	
	public void setInitialSetting(Activity activity, String spaceId, boolean testMode) {
		this.mTestMode = testMode;
		this.mSpaceId = spaceId;
		
		/** 起動設定 */
		if (!YSmartSensor.getInstance().isStarted()) {
			// Runs only when the sensor has not started yet. Later calls update the stored space
			// id and test mode but leave the running sensor's properties and batch params as they
			// were.
			Properties p = new Properties();
			p.setProperty("CONFIG_KEY_APP_SPACEID", mSpaceId);
			// In test mode, startup also turns on console logging and log reporting.
			if(mTestMode){
				p.setProperty("CONFIG_KEY_CONSOLE_LOG", "1");
				p.setProperty("CONFIG_KEY_LOG_REPORT", "1");
			}
			YSmartSensor yssens = YSmartSensor.getInstance();
			yssens.start(activity, p);
			yssens.setBatchParam(SSENS_BPARAM_SERVICE, SSENS_VALUE_SERVICE);
			yssens.setBatchParam(SSENS_BPARAM_PAGETYPE, SSENS_VALUE_PAGETYPE_TOP);
			yssens.setBatchParam(SSENS_BPARAM_OPTTYPE, SSENS_VALUE_OPTTYPE);					
			// Strips the theme package prefix to tag the content type, e.g.
			// "jp.co.weltalin.android.buzzhome.theme.foo" gives "foo"; any other package name is sent
			// unchanged.
			String conttype = activity.getPackageName().replace(
					REPLACE_PKG_NAME, "");
			yssens.setBatchParam(SSENS_BPARAM_CONTTYPE, conttype);
		}
		// Made on every call, even when the sensor was already running, so beacons use the most
		// recent space id.
		mBeaconer = new YSSensBeaconer(activity, "", mSpaceId);		
	}


	/**
	 * SSensトップ画面 View
	 */
	public void doViewBeaconTop(Activity activity, boolean isBuzzhome) {
		YSSensLinkModuleCreator moduleCreator = new YSSensLinkModuleCreator(
				TOP_APPLY_BTN);
		// Module apply_btn gets one link named inst or not_inst, chosen by isBuzzhome.
		if (isBuzzhome) {
			moduleCreator.addLinks(BUZZHOME_INST, POS);
		} else {
			moduleCreator.addLinks(BUZZHOME_NOT_INST, POS);
		}
		YSSensMap linkModule = moduleCreator.get();
		YSSensList linkData = new YSSensList();
		linkData.add(linkModule);
		mBeaconer.doViewBeacon("", linkData);

	}

	/**
	 * SSensトップ画面 Click
	 */
	public void doClickBeaconTop(boolean isBuzzhome) {
		// Uses the same module, link names and position as doViewBeaconTop, so the click matches
		// the view it belongs to.
		if (isBuzzhome) {
			mBeaconer.doClickBeacon("", TOP_APPLY_BTN, BUZZHOME_INST, POS);
		} else {
			mBeaconer.doClickBeacon("", TOP_APPLY_BTN, BUZZHOME_NOT_INST, POS);
		}
	}

	/**
	 * SSensダイアログ View
	 */
	public void doViewBeaconDlDialog(Activity activity) {
		// The dialog module dl_dialog has a single dl_btn link, which doClickBeaconDlDialog
		// reports on click.
		YSSensLinkModuleCreator moduleCreator = new YSSensLinkModuleCreator(
				TOP_APPLY_DIALOG);
		moduleCreator.addLinks(DL_BTN, POS);
		YSSensMap linkModule = moduleCreator.get();
		YSSensList linkData = new YSSensList();
		linkData.add(linkModule);
		mBeaconer.doViewBeacon("", linkData);
	}

	/**
	 * SSensダイアログ Click
	 */
	public void doClickBeaconDlDialog() {
		mBeaconer.doClickBeacon("", TOP_APPLY_DIALOG, DL_BTN, POS);
	}
}
