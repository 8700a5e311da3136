/*
 * Forwards each view and click beacon to one YSSensBeaconerImple built from the context, site ID
 * and space ID.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;

/**
 * アプリから使うビーコン送信クラス。処理は YSSensBeaconerImple が行う。
 */
public class YSSensBeaconer {

    private final YSSensBeaconerImple imple;

    public YSSensBeaconer(Context context, String siteID, String spaceID) {
        imple = new YSSensBeaconerImple(context, siteID, spaceID);
    }

    public void doViewBeacon(String eventName, YSSensList linkData) {
        imple.doViewBeacon(eventName, linkData);
    }

    public void doClickBeacon(String eventName, String sec, String slk, String pos) {
        // The click call always passes null for the implementation's fifth argument.
        imple.doClickBeacon(eventName, sec, slk, pos, null);
    }
}
