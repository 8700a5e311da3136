/*
 * Stand-in for the ad network's client: it serves no ad. requestFreshAd() logs the request it was
 * given, and getBcookie() has no ad network cookie to give.
 */
package jp.co.weltalin.android.ads;

import android.content.Context;
import android.util.Log;

public class AdViewForInstance {

    private static final String TAG = "AdViewForInstance";

    private final String appliId;
    private final String position;
    private final boolean testMode;
    private String spaceId;

    public AdViewForInstance(Context context, String appliId, String position) {
        this(context, appliId, position, false);
    }

    public AdViewForInstance(Context context, String appliId, String position, boolean testMode) {
        this.appliId = appliId;
        this.position = position;
        this.testMode = testMode;
    }

    public AdViewForInstance spaceid(String spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public void requestFreshAd() {
        Log.i(TAG, "requestFreshAd appliId=" + appliId + " position=" + position + " spaceId=" + spaceId + " testMode=" + testMode);
    }

    public String getBcookie() {
        return null;
    }
}
