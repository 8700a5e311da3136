/*
 * Static helpers for the SDK: logging that prints only when the YSSensPrivate singleton's console
 * flag is on, a UTC offset string, SHA-1 hashing with Base64 output, joining a collection into a
 * string, and input checks. Two static caches are filled lazily. readAdSDK fills the B cookie from
 * the ad SDK, and getCookie and getBcookie call it while that cache is null. getUserAgent fills
 * the agent once on the main thread.
 */
package jp.co.weltalin.android.yssens;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.weltalin.android.ads.AdViewForInstance;

/**
 * 共通メソッドを提供する静的クラス。
 *
 */
class YSSensCommon {
    //ログ表記
	static final String LOGGING_TAG = "YSmartSensor";
	
	// キャッシュ
	private static String mBCOOKIE = null;
	/**
	 * Lazy caches, together with mBCOOKIE above. Each is written only in readAdSDK or getUserAgent
	 * and is never reset, so it stays null until a lookup succeeds and a failed lookup is tried
	 * again on the next call.
	 */
	private static String mUSERAGENT = null;
	
	/**
	 * debugログの出力
	 * コンソール出力フラグに応じて出力する
	 * 
	 * @param log 出力内容
	 */
	static void logD(String log) {
        // ログ出力フラグの確認
        if (YSSensPrivate.getInstance().getConsoleLogging()) {
            Log.d(LOGGING_TAG, log);
        }
	}
	
	/**
	 * debugログの出力<br>
	 * コンソール出力フラグに応じて出力する
	 * @param type
	 * @param context
	 * @param log
	 */
	static void logD(logType type, logContext context, String log) {
        if (YSSensPrivate.getInstance().getConsoleLogging()) {
            // The message is built only inside the flag check, so nothing is concatenated when
            // console logging is off. It reads as the type label, a space, the context label, a
            // space, then the text.
            StringBuilder msg = new StringBuilder();
            msg.append(type.toString()).append(' ');
            msg.append(context.toString()).append(' ');
            msg.append(log);
            Log.d(LOGGING_TAG, msg.toString());
        }
	}
	
	/**
	 * Warningログの出力
	 * 
	 * コンソール出力フラグに応じて出力する
	 * @param log
	 */
	static void logW(String log) {
        if (YSSensPrivate.getInstance().getConsoleLogging()) {
            Log.w(LOGGING_TAG, log);
        }
	}
	
    /**
     * エラーログの出力
     * コンソール出力フラグに応じて出力する
     * @param log
     */
    static void logE(String log) {
        if (YSSensPrivate.getInstance().getConsoleLogging()) {
            Log.e(LOGGING_TAG, log);
        }
    }
    
    /**
     * エラーログの出力
     * コンソール出力フラグに応じて出力する
     * @param log
     */
    static void logE(logType type, logContext context, String log) {
        if (YSSensPrivate.getInstance().getConsoleLogging()) {
            StringBuilder msg = new StringBuilder();
            msg.append(type.toString()).append(' ');
            msg.append(context.toString()).append(' ');
            msg.append(log);
            Log.e(LOGGING_TAG, msg.toString());
        }
    }
    
	/**
	 * タイムゾーンの文字列を生成する。
	 * 
	 * @return タイムゾーンの文字列
	 */
    static String getTimezone() {
        Date d = new Date();
        // getOffset gives milliseconds for the current instant, daylight saving included. Dividing
        // by 36000 yields hundredths of an hour, which are rounded and divided by 100. For
        // example, +9:00 is 32,400,000 ms, which becomes 900 and then "9.00"; +5:30 becomes 550
        // and "5.50"; -3:30 gives "-3.50".
        double timeZoneOffset = (double)TimeZone.getDefault().getOffset(d.getTime()) / 36000;
        timeZoneOffset = Math.round(timeZoneOffset) / 100.0;
        // Formatted in Locale.US, so the decimal separator is a dot whatever the device's locale.
        return String.format(Locale.US, "%.2f", timeZoneOffset);
    }
    
	/**
	 * SHA-1に変換して文字列を生成する。
	 * 
	 * @param origin
	 * @return sha1文字列
	 */
	static String sha1(final String origin) {
        String sha1 = "";
        if (isNotEmpty(origin)) {
            try{
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                // Null or empty input skips hashing and returns the empty string, as does a
                // missing SHA-1 provider. getBytes() uses the platform default charset, so the
                // hash of non-ASCII text depends on that charset.
                digest.update(origin.getBytes());
                byte[] sha1Digest = digest.digest();
                sha1 = encode(sha1Digest);
            }catch(NoSuchAlgorithmException e){
                logE("デバイスID作成に失敗しました");
                e.printStackTrace();
                sha1 = "";
            }            
        }
        
        return sha1;
	}
	
	/**
	 * Base64エンコード
	 * @param input
	 * @return input to encodedBase64
	 */
	static String encode(final byte[] input) {
	    // Null input yields the empty string; otherwise the flag NO_WRAP is passed through to
	    // YSSensBase64.encode.
	    return (input == null) ? "" : YSSensBase64.encode(input, Base64.NO_WRAP);
	}
	
    /**
     * java.util.CollectionをStringに変換する処理。
     * 
     * 例
     * c= {"a","b","c"}
     * join_delim=':'
     *   --> "a:b:c" が返ります。
     *   
     * @param c Collections
     * @param join_delim 間に挟む文字
     * @return 連結した文字列。cがnullの場合は空文字
     */
	static String join (Collection<?> c, char join_delim) {
	    if (c != null) {
            StringBuilder sb = new StringBuilder("");
            int i = 0;
            int count = c.size();
            
            for (Object o : c) {
                sb.append(o.toString());
                // The delimiter goes only between elements: with three elements it follows indices
                // 0 and 1 but not 2. An empty collection yields the empty string, and every
                // element must be non-null because toString is called on it.
                if (i + 1 < count) {
                    sb.append(join_delim);
                }
                i++;
            }
    
            return sb.toString();
	    }
	    else {
	        return "";
	    }
    }
	
	/**
	 * 現在のクッキーの値を取得し、キー-バリュー形式のHashMapにして返す。
	 * 
	 * @return クッキーのキーとバリューを保持するHashMap
	 */
    static HashMap<String, String> getCookie() {
        HashMap<String, String>cookie = new HashMap<String, String>();

        //CookieSyncManagerの初期化
        CookieSyncManager.createInstance(YSSensPrivate.getInstance().appContext);
        CookieSyncManager.getInstance().sync();
        
        //CookieManagerからクッキーを取得
        String cs = CookieManager.getInstance().getCookie("weltalin.co.jp");
        if(cs != null) {
            // Spaces are stripped, pairs are split on ";", and each pair is split on its first "="
            // only, so a value holding "=" stays whole; pieces without "=" are dropped. For "a=1;
            // B=x; c=d=e" the map gets a="1" and c="d=e", while B is skipped because the cached
            // value replaces it below.
            cs = cs.replaceAll(" ", "");
            String ca[] = cs.split(";");
            for (String c : ca) {
                String ce[] = c.split("=", 2);
                if ((ce.length == 2) && (!"B".equals(ce[0]))) {
                    cookie.put(ce[0], ce[1]);
                }
            }
        }
        // The ad SDK is consulted only while the B cache is empty. If the cache is still empty
        // afterwards, the result has no "B" entry at all.
        if (mBCOOKIE == null) {
            readAdSDK();
        }
        if (mBCOOKIE != null) {
            cookie.put("B", mBCOOKIE);
        }
        return cookie;
    }
    
    static String getBcookie() {
        if (mBCOOKIE == null) {
            readAdSDK();
        }
        return mBCOOKIE;
    }
    
    static synchronized String getUserAgent() {
        // メインスレッドでWebViewを起動
        if (mUSERAGENT == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            final Handler handler = new Handler(Looper.getMainLooper()); 
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WebView webview = new WebView(YSSensPrivate.getInstance().appContext);
                    String systemAgent = webview.getSettings().getUserAgentString();
                    webview.destroy();
                    // The result is the WebView's default agent followed by " YSmartSensor/" and
                    // the SDK version.
                    mUSERAGENT = systemAgent + " YSmartSensor/" + YSmartSensor.getSdkVersion();
                    latch.countDown();
                }
            });
            try {
                latch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logE(e.toString());
            }
        }
        return mUSERAGENT;
    }
    
    static void readAdSDK() {
        // Runs while either cache is empty, and sets mBCOOKIE from the ad view. Any exception is
        // logged at debug level and leaves the cache null.
        if (mBCOOKIE == null || mUSERAGENT == null) {
            try {
                AdViewForInstance av = new AdViewForInstance(YSSensPrivate.getInstance().appContext, "", "");
                mBCOOKIE = av.getBcookie();
            }
            catch (Exception ex) {
                logD(ex.toString());
            }
        }
    }
    
    static boolean isNotEmpty(final String value) {
        return (value != null) && (!value.equals(""));
    }
    
    static boolean isNotEmpty(long value) {
        // Long.toString never yields an empty string, so this returns true for every value, zero
        // and negatives included.
        return isNotEmpty(Long.toString(value));
    }
    
    static boolean isNumeric(final String series) {
        // series must be non-null. Accepted forms are "0", or an optional minus, a digit 1-9 and
        // any further digits, with the anchors making the match cover the whole string. So "-42"
        // passes, while "007", "-0", "+1", "1.5" and "" fail.
        if (series.equals("0")) {
            return true;
        } else {
            String pattern = "^[-]?[1-9][0-9]*$";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(series);
            return m.find();
        }
    }
    
	/**
	 * toString gives the bracketed label that the type/context overloads of logD and logE print
	 * before the message; logContext below follows the same pattern.
	 */
	enum logType {
        USAGE;
        public String toString() {
            String str = "";
            switch (this) {
            case USAGE:
                str = "[SDK利用方法エラー]";
                break;
            }
            return str;
        }
    }
	enum logContext {
        CONFIG, ORDER, MSTPARAM, PRMCONTEXT;
        public String toString() {
            String str = "";
            switch (this) {
            case CONFIG:
                str = "[初期設定]";
                break;
            case ORDER:
                str = "[メソッド実行順序]";
                break;
            case MSTPARAM:
                str = "[必須パラメータ]";
                break;
            case PRMCONTEXT:
                str = "[パラメータフォーマット]";
                break;
            }
            return str;
        }
    }
}
