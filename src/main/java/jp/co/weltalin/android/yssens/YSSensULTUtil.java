/*
 * Supplies the short key strings for ULT event logs, linkage data and base parameters, checks keys
 * that callers supply, and reads app and device facts as strings. Each getter takes the
 * application context from the YSSensPrivate singleton and returns the blank string while that
 * context is null, so the getters give real values only after the context has been set. The device
 * identifier is built from the Wi-Fi MAC address, or else the build serial, and then hashed.
 * Screen resolution order also depends on getDisplayLandscape of the same singleton.
 */
package jp.co.weltalin.android.yssens;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 *  ULTロガーキー名管理クラス
 */
final class YSSensULTUtil {
    // ******************************************
    // イベントログ用
    // ******************************************
    protected static final String KEYNAME_ULT_LOGTYPE = "t";
    protected static final String KEYNAME_ULT_SPACEID = "s";
    /**
     * KEYNAME_BP_TIMESTAMP below uses the same "_ts" string, so event-log and base-parameter
     * timestamps are written under one key.
     */
    protected static final String KEYNAME_ULT_TIMESTAMP = "_ts";
    protected static final String KEYNAME_TIMESTAMP_MS = "_ms";
    /**
     * Holds the same "_ms" value as KEYNAME_TIMESTAMP_MS, so either name produces the same key.
     */
    protected static final String KEYNAME_ULT_TIMESTAMP_MSEC = "_ms";
    /**
     * "_p" is the only key starting with an underscore that isValidUltKey accepts.
     */
    protected static final String KEYNAME_ULT_VIEW_CLICK_MATCH = "_p";

    protected static final String KEYNAME_ULT_LOG_VIEW = "lv";
    protected static final String KEYNAME_ULT_SECTION_LINK = "slk";
    /**
     * The V2 constants sit beside the older keys as separate names, and the shown code does not
     * choose between them.
     */
    protected static final String KEYNAME_ULT_SECTION_LINK_V2 = "l";
    protected static final String KEYNAME_ULT_SECTION_LINK_POSITION = "pos";

    protected static final String KEYNAME_ULT_SECTION = "sec";
    protected static final String KEYNAME_ULT_SECTION_V2 = "m";
    protected static final String KEYNAME_ULT_SECTION_V2_PARAM = "ylk";

    protected static final String KEYNAME_ULT_LOG_CLICK = "ci";
    protected static final String KEYNAME_ULT_PAGEPARAM = "pp";

    // ******************************************
    // 連携情報用
    // ******************************************
    protected static final String KEYNAME_ULT_LINKDATA_LINKS = "links";
    protected static final String KEYNAME_ULT_LINKDATA_MOD = "mod";


    // 基本パラメータ用

    protected final static String KEYNAME_BP_TIMESTAMP = "_ts";
    protected final static String KEYNAME_BP_APPID = "aid";
    protected final static String KEYNAME_BP_APPTYPE = "apptype";
    protected final static String KEYNAME_BP_LIBVERSION = "_v";
    protected final static String KEYNAME_BP_APPVERSION = "appv";
    protected final static String KEYNAME_BP_APPBUILDVER = "_av";
    protected final static String KEYNAME_BP_APPNAME = "_an";
    protected final static String KEYNAME_BP_SCREENNAME = "_sn";
    protected final static String KEYNAME_BP_BACKGROUND = "_bg";
    protected final static String KEYNAME_BP_OFFLINE = "_o";
    protected final static String KEYNAME_BP_PLATFORM = "_pl";
    protected final static String KEYNAME_BP_CONNECTIONTYPE = "_ct";
    protected final static String KEYNAME_BP_TIMEZONE = "_tzoff";
    protected final static String KEYNAME_BP_LANGUAGE = "_lo";
    protected final static String KEYNAME_BP_COUNTRY = "_dc";
    protected final static String KEYNAME_BP_DEVICEIDENTIFIER = "_di"; // Macアドレス(取得できなければシリアル)をsha1化した情報
    protected final static String KEYNAME_BP_DEVICEMAKER = "_dm";
    protected final static String KEYNAME_BP_DEVICEMODEL = "_dl";
    protected final static String KEYNAME_BP_OSNAME = "_os";
    protected final static String KEYNAME_BP_OSVERSION = "_osv";
    protected final static String KEYNAME_BP_DEVICEVERSION = "_dv";
    protected final static String KEYNAME_BP_NETWORKTYPE = "_nt";
    protected final static String KEYNAME_BP_MCC = "_mcc";
    protected final static String KEYNAME_BP_MNC = "_mnc";
    protected final static String KEYNAME_BP_DEVICEORIENTATION = "_do";
    protected final static String KEYNAME_BP_EVENTTYPE = "_E";
    protected final static String KEYNAME_BP_SCREENSIZE = "_sr";

    /**
     * publicなULTキーチェック
     * 
     * @param key
     *            チェック対象のキー文字列
     * @return boolean 結果 true OK false NG
     */

    public static boolean isValidUltKey(String key) {

        // Null is tested before equals, so a null key is rejected here instead of throwing.
        if (key == null || key.equals("")) {
            final String logMessage = "ULTキーとしてnullまたは空文字は設定できません。";
            YSSensCommon.logE(YSSensCommon.logType.USAGE, YSSensCommon.logContext.PRMCONTEXT, logMessage);
            return false;
        }
        // Only the exact string "_p" is exempt; for example "_p" passes, while "_px" and "_x" both
        // fail here.
        if (key.startsWith("_") == true && !key.equals("_p")) {
            final String logMessage = "ULTキーとしてアンダーバー「_」で始まる文字列（" + key + "）は設定できません。";
            YSSensCommon.logE(YSSensCommon.logType.USAGE, YSSensCommon.logContext.PRMCONTEXT, logMessage);
            return false;
        }

        // Eight characters is the largest length allowed: "abcdefgh" passes, "abcdefghi" (9)
        // fails. A long key starting with "_" is already rejected by the check above, so only that
        // first message is logged.
        if (key.length() > 8) {
            final String logMessage = "ULTキーとして8文字より大きい文字列（" + key + "）は設定できません。";
            YSSensCommon.logE(YSSensCommon.logType.USAGE, YSSensCommon.logContext.PRMCONTEXT, logMessage);
            return false;
        }

        return true;
    }

    /**
     * Returns the versionName of the running package, or the blank string when there is no context
     * or the package lookup fails.
     */
    final static String getAppVersion() {
        String v = ""; // 未取得はブランク
        if (YSSensPrivate.getInstance().appContext == null) {
        } else {
            try {
                final PackageManager pm = YSSensPrivate.getInstance().appContext.getPackageManager();
                // Flags 0 requests only the basic package info, which is enough to read
                // versionName.
                final PackageInfo pi = pm.getPackageInfo(YSSensPrivate.getInstance().appContext.getPackageName(), 0);
                v = pi.versionName;
            } catch (final PackageManager.NameNotFoundException e) {

                // The failure is logged and the blank default is kept, so callers never see the
                // exception.
                YSSensCommon.logD("パッケージビルドバージョン取得に失敗しました");
                e.printStackTrace();
            }
        }
        return v;
    }

    @Deprecated
    final static String getUUID() {
        // Nothing is read, so this always returns the blank string.
        String v = ""; // 未取得はブランク

        return v;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    final static String getDeviceIdentifier() {
        String v = ""; // 未取得はブランク

        // MACアドレス(取得できなければシリアル)をSHA-1に変換する
        String devid = "";
        if (YSSensPrivate.getInstance().appContext == null) {

        } else {
            String macaddress = "";
            // The WifiManager is fetched first but used only after the permission check passes.
            final WifiManager wm = (WifiManager) YSSensPrivate.getInstance().appContext.getSystemService(Context.WIFI_SERVICE);

            final PackageManager pm = YSSensPrivate.getInstance().appContext.getPackageManager();
            // Without ACCESS_WIFI_STATE the MAC address is not read and macaddress stays blank,
            // which leads to the serial fallback below.
            final Integer perm = pm.checkPermission(permission.ACCESS_WIFI_STATE, YSSensPrivate.getInstance().appContext.getPackageName());
            if (perm == PackageManager.PERMISSION_GRANTED) {
                macaddress = wm.getConnectionInfo().getMacAddress();
            } else {

                YSSensCommon.logD("ACCESS_WIFI_STATE が許可されていないため、MACアドレスが取得できませんでした");
            }

            if (YSSensCommon.isNotEmpty(macaddress)) {
                // devid starts blank, so appending here makes it equal to the MAC address.
                devid += macaddress;
            }

            // Any blank MAC, whether from a missing permission or an empty reply, falls back to
            // the build serial.
            if (YSSensCommon.isNotEmpty(macaddress) == false) {
                devid = getBuildSerial();
            }
            // Any empty serial is normalized to the blank string before hashing.
            if (YSSensCommon.isNotEmpty(devid) == false) {
                devid = "";
            }
            // The hash is always applied once a context exists, so callers get a hashed value
            // instead of the raw MAC or serial.
            v = YSSensCommon.sha1(devid);
        }

        return v;
    }

    @SuppressLint("NewApi")
    private static String getBuildSerial() {

        // Below GINGERBREAD the serial is not looked up and "unknown" is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            try {
                Build b = new Build();
                // SERIAL is read by reflection as a public field, and any lookup or access failure
                // is caught below and falls back to "unknown".
                final Field f = b.getClass().getField("SERIAL");
                return (String) f.get(b);
            } catch (Exception e) {

                e.printStackTrace();
            }

        }
        return "unknown";
    }

    @Deprecated
    final static String getCarrier() {
        String v = ""; // 未取得はブランク
        if (YSSensPrivate.getInstance().appContext == null) {

        } else {
            final TelephonyManager tm = (TelephonyManager) YSSensPrivate.getInstance().appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Uses the network operator name, mapping null to the blank string.
            v = tm.getNetworkOperatorName();
            if (v == null) {
                v = "";
            }
        }
        return v;
    }

    final static String getNetworkType() {
        String v = ""; // 未取得はブランク
        if (YSSensPrivate.getInstance().appContext == null) {

        } else {
            final TelephonyManager tm = (TelephonyManager) YSSensPrivate.getInstance().appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Maps the telephony phone type to a label; any type not listed, such as no phone
            // radio, gives "UNKNOWN".
            final int tmphone = tm.getPhoneType();
            if (tmphone == TelephonyManager.PHONE_TYPE_CDMA) {
                v = "CDMA";
            } else if (tmphone == TelephonyManager.PHONE_TYPE_GSM) {
                v = "GSM";
            } else if (tmphone == TelephonyManager.PHONE_TYPE_SIP) {
                v = "SIP";
            } else {
                v = "UNKNOWN";
            }
        }

        return v;
    }

    final static String getScreenResolution() {
        String v = ""; // 未取得はブランク
        if (YSSensPrivate.getInstance().appContext == null) {

        } else {
            final WindowManager wm = (WindowManager) YSSensPrivate.getInstance().appContext.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            final DisplayMetrics displayMetrics = new DisplayMetrics();

            // Fills the metrics object with the default display size in pixels.
            disp.getMetrics(displayMetrics);
            final StringBuilder sr = new StringBuilder();

            // When getDisplayLandscape returns "0" the order is width then height, otherwise
            // height then width; with widthPixels 1080 and heightPixels 1920 this gives
            // "1080x1920" or "1920x1080".
            if (YSSensPrivate.getInstance().getDisplayLandscape().equals("0")) {
                sr.append(Integer.toString(displayMetrics.widthPixels));
                sr.append('x');
                sr.append(Integer.toString(displayMetrics.heightPixels));

            } else {
                sr.append(Integer.toString(displayMetrics.heightPixels));
                sr.append('x');
                sr.append(Integer.toString(displayMetrics.widthPixels));

            }
            v = sr.toString();
        }

        return v;
    }

    final static String getMNC() {
        String v = ""; // 未取得はブランク

        if (YSSensPrivate.getInstance().appContext != null) {
            final TelephonyManager tm = (TelephonyManager) YSSensPrivate.getInstance().appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator returns the MCC followed by the MNC, and this method keeps everything
            // after the first three characters.
            final String mccmnc = tm.getSimOperator();
            if (mccmnc.equals("")) {
                v = "";
            } else {

                // Values shorter than five characters stay blank; for example "12345" gives "45".
                if (mccmnc.length() >= 5) {
                    v = mccmnc.substring(3);
                }
            }
        }
        return v;
    }

    final static String getMCC() {
        String v = ""; // 未取得はブランク

        if (YSSensPrivate.getInstance().appContext != null) {
            final TelephonyManager tm = (TelephonyManager) YSSensPrivate.getInstance().appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Reads the same combined code as getMNC and keeps only its first three characters.
            final String mccmnc = tm.getSimOperator();
            if (mccmnc.equals("")) {
                v = "";
            } else {

                // The same five-character minimum applies, so "12345" gives "123" and a shorter
                // value stays blank.
                if (mccmnc.length() >= 5) {
                    v = mccmnc.substring(0, 3);
                }
            }
        }
        return v;
    }

}
