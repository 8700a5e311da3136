package jp.co.weltalin.android.ads;

import android.util.Log;

public final class AdLogger {
    private static final String TAG = "AdSdk";

    private AdLogger() {
    }

    /**
     * @param priority a Log level, such as Log.ERROR
     */
    public static void log(int priority, String message, Throwable throwable) {
        // The stack trace goes on the lines after the message, under the AdSdk tag.
        Log.println(priority, TAG, message + '\n' + Log.getStackTraceString(throwable));
    }
}
