/*
 * Public entry point of the sensor SDK: a lazily created singleton that checks whether the shared
 * static YSSensPrivate has been started and then forwards each call to it. start() must run first
 * with a non-null Context, and until it has, each forwarding method logs a usage error and returns
 * false or does nothing. The log methods come in pairs: the overload without a space ID requires
 * an app-wide space ID, converts it to a long and delegates to the explicit overload. The explicit
 * overload fills the page parameters and calls logCommon with an event type.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.util.Log;

import java.util.Observer;
import java.util.Properties;

/**
 * YSmartSensorの強い結合クラス
 */
public class YSmartSensor {
	public static final Boolean ADVIEW_TESTING = false;
	public static final String KEY_KEYS = "keys"; // keysパラメータ
	public static final String KEY_LINKDATA = "linkData";
	public static final String KEY_LINKS = "links";
	public static final String KEY_MOD = "mod"; // modパラメータ
	public static final String KEY_NAME = "name"; // nameパラメータ
	public static final String KEY_PARAMS = "params";
	public static final String KEY_POS = "pos"; // posパラメータ
	public static final String KEY_SEC = "sec"; // secパラメータ
	/**
	 * Holds the same string as KEY_SEC, so both names refer to one parameter key.
	 */
	public static final String KEY_SECTION = "sec"; // secパラメータ
	public static final String KEY_SECTION_LINK = "slk"; // slkパラメータ
	public static final String KEY_SECTION_LINK_PARAM = "_p";
	/**
	 * Holds the same string as KEY_SECTION_LINK.
	 */
	public static final String KEY_SLK = "slk"; // slkパラメータ
	public static final String KEY_SPACEID = "spaceId"; // spaceIdパラメータ
	public static final String SDK_RELEASE_VER = "2.1.1";
	/**
	 * These are the names of entries in the Properties passed to start(), which hands the whole
	 * object to YSSensPrivate.start without reading it here.
	 */
	public static final String CONFIG_KEY_APP_NAME = "CONFIG_KEY_APP_NAME";
	public static final String CONFIG_KEY_APP_VERSION = "CONFIG_KEY_APP_VERSION";
	public static final String CONFIG_KEY_APP_SPACEID = "CONFIG_KEY_APP_SPACEID";
	public static final String CONFIG_KEY_CONSOLE_LOG = "CONFIG_KEY_CONSOLE_LOG";
	public static final String CONFIG_KEY_YQL_SERVER_PRODUCTION = "CONFIG_KEY_YQL_SERVER_PRODUCTION";
	public static final String CONFIG_KEY_YQL_DEBUG = "CONFIG_KEY_YQL_DEBUG";
	public static final String CONFIG_KEY_LOG_REPORT = "CONFIG_KEY_LOG_REPORT";
	public static final String CONFIG_KEY_FLUSH_FREQUENCY_SECONDS = "CONFIG_KEY_FLUSH_FREQUENCY_SECONDS";
	public static final String CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS = "CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS";
	public static final String CONFIG_KEY_SECURE_TRANSPORT = "CONFIG_KEY_SECURE_TRANSPORT";
	public static final String CONFIG_KEY_COMPRESSION = "CONFIG_KEY_COMPRESSION";
	public static final String CONFIG_VALUE_YQL_SERVER_PRODUCTION="production";
	public static final String CONFIG_VALUE_YQL_SERVER_DEVELOPMENT="development";
	public static final String CONFIG_VALUE_YQL_SERVER_STAGING="staging";
	
	/**
	 * Only getInstance() assigns this, under the class lock.
	 */
	protected static YSmartSensor _instance = null; // シングルトンパターンを適用
	/**
	 * Stays null until start() is first called, so isStarted() must check for null before asking
	 * it anything.
	 */
	private static volatile YSSensPrivate yssp = null;

	/**
	 * Protected rather than private, so subclasses can be built, while callers normally go through
	 * getInstance().
	 */
	protected YSmartSensor() {
	}
	
    /**
     * Returns true for both null and a zero-length string, e.g. null → true, "" → true, "a" →
     * false.
     */
    static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

	/**
	 * YSmartSensorクラスのインスタンスを取得
	 * 
	 * @return YSmartSensorクラスのインスタンス
	 */
	public synchronized static YSmartSensor getInstance() {
		// Because the method is synchronized, two threads calling at once cannot both see null and
		// create two instances.
		if (_instance == null) {
			_instance = new YSmartSensor();
		}
		return _instance;
	}

	/**
	 * SDK利用の開始。YSmartSensorを使う場合は必ず最初に呼び出す。
	 * アプリ起動時1回だけ行う。
	 * 
	 * @param activity
	 *            YSmartSensorのコンテキスト (null不可)
	 * @param config
	 *            コンフィグ用のパラメータ
	 *            <ul>
	 *            <li>CONFIG_KEY_APP_NAME: アプリの名前</li>
	 *            <li>CONFIG_KEY_APP_VERSION: アプリのバージョン</li>
	 *            <li>CONFIG_KEY_APP_SPACEID: アプリで共通のSpaceID。
	 *            無い場合は毎回のAPI呼び出しにSpaceID指定が必要.</li>
	 *            <li>CONFIG_KEY_LOG_REPORT</li>
	 *            <li>CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS</li>
	 *            <li>CONFIG_KEY_FLUSH_FREQUENCY_SECONDS</li>
	 *            <li>CONFIG_KEY_SECURE_TRANSPORT</li>
	 *            <li>CONFIG_KEY_COMPRESSION</li>
	 *            </ul>
	 * @return 開始処理を行った場合true、それ以外の場合false
	 */
	public boolean start(Context activity, Properties config) {
		boolean result = false;
		// The shared object is fetched even when activity later turns out to be null, so
		// isStarted() reads its state from then on instead of seeing null.
		if (yssp == null) {
			yssp = YSSensPrivate.getInstance();
		}
		// A second call after a successful start takes the else branch, logs an ORDER error and
		// returns false. A call with a null Context never calls yssp.start.
		if (!yssp.isStarted()) {
			// YSmartSensorの初期処理。重複呼び出し不可
			if (activity == null) {
				logActivityEmpty();
			} else {
				// start開始
				yssp.start(activity, config);
				// True means yssp.start was invoked; its own outcome is not checked here.
				result = true;
			}
		} else {
			String logMessage = "YSmartSensor.start() はアプリから1度だけ実行して下さい。";
			YSSensCommon.logE(YSSensCommon.logType.USAGE, YSSensCommon.logContext.ORDER, logMessage);
		}
		return result;
	}

	/**
	 * キャッシュに貯められたユーザ行動イベントを送信する。
	 * 
	 * @return 送信処理の結果
	 */
	boolean flush() {
		YSSensCommon.logD("YSmartSensorのメソッド flush() が呼ばれました。");
		boolean result;
		// Before start(), flush returns false without touching yssp, which may still be null.
		if (!isStarted()) {
			logNotStarted("flush()");
			result = false;
		} else {
			result = yssp.flush();
		}
		return result;
	}

	/**
	 * start()の処理状態調べます。
	 */
	public boolean isStarted() {
		// False both before start() was ever called and while the shared object reports it has not
		// started.
		return yssp == null ? false : yssp.isStarted();
	}

	/**
	 * バッチパラメータを設定する (値はstringに限定)。
	 * 
	 * @param key
	 *            パラメータキー
	 * @param value
	 *            パラメータの値
	 * @return バッチパラメータが正常に設定された場合にtrue、それ以外の場合にfalse
	 */
	public boolean setBatchParam(String key, String value) {
		YSSensCommon.logD("YSmartSensorのメソッド setBatchParam() が呼ばれました");
		boolean result;
		if (!isStarted()) {
			logNotStarted("setBatchParam()");
			result = false;
		} else {
			// The result is whatever the shared object reports for storing the pair.
			result = yssp.setBatchParam(key, value);
		}
		return result;
	}

	/**
	 * setBatchParamで設定したバッチパラメータを外す。
	 * 
	 * @param key
	 *            パラメータキー
	 * @return 外した場合true、外さなかった場合false
	 */
	public boolean unsetBatchParam(String key) {
		YSSensCommon.logD("YSmartSensorのメソッド unsetBatchParam() が呼ばれました");
		boolean result;
		if (!isStarted()) {
			logNotStarted("unsetBatchParam()");
			result = false;
		} else {
			result = yssp.unsetBatchParam(key);
		}
		return result;
	}

	/**
	 * Viewログ送信 (アプリ共通のSpaceIDを使用)
	 * 
	 * @param name
	 *            ページ名 (null不可)
	 * @param pageParams
	 *            ユーザ行動イベントパラメータ
	 * @param linkData
	 *            リンクデータ
	 * @return 成功した場合true、それ以外の場合false
	 */
	boolean logView(String name, YSSensPageParams pageParams,
			YSSensLinkData linkData) {
		boolean result = false;
		YSSensCommon.logD("YSmartSensorのメソッド logView() が呼ばれました");
		if (!isStarted()) {
			logNotStarted("logView()");
		} else if (!yssp.isCommonSpaceIDSet()) {
			logNoSpaceID("logView()");
		} else {
			// Long.valueOf turns the app's space ID into the long the explicit overload takes.
			long spaceid = Long.valueOf(yssp.getAppSpaceID());
			result = logView(name, spaceid, pageParams, linkData);
		}
		return result;
	}

	/**
	 * Viewログ送信
	 * 
	 * @param name
	 *            ページ名 (null不可)
	 * @param spaceid
	 *            spaceid.
	 * @param pageParams
	 *            ユーザ行動イベントパラメータ
	 * @param linkData
	 *            リンクデータ
	 * @return 成功した場合true、それ以外の場合false
	 */
	boolean logView(String name, long spaceid, YSSensPageParams pageParams,
			YSSensLinkData linkData) {
		boolean result = false;
		YSSensCommon.logD("YSmartSensorのメソッド logView() が呼ばれました");
		if (!isStarted()) {
			logNotStarted("logView()");
		} else if (name == null) {
			logMustParamEmpty("logView()", "String name");
		} else {
			// A null pageParams is replaced so that _put has a target; a non-null one belongs to
			// the caller and is changed in place.
			if (pageParams == null) {
				pageParams = new YSSensPageParams();
			}
			// An empty name passes the null check but adds no _sn entry, e.g. "top" sends _sn=top
			// while "" sends no page name.
			if (!name.equals("")) {
				pageParams._put("_sn", name);
			}
			// View events carry linkData and never click info.
			result = yssp.logCommon(YSSensEvent.EventType.LINKVIEWS, spaceid, pageParams,
					linkData, null);
		}
		return result;
	}

	/**
	 * Clickログ送信 (アプリ共通のSpaceIDを使用)
	 * 
	 * @param pageParams
	 *            ユーザ行動イベントパラメータ
	 * @param clickInfo
	 *            クリック情報
	 * @return 成功した場合true、それ以外の場合false
	 */
	boolean logClick(YSSensPageParams pageParams, YSSensClickInfo clickInfo) {
		boolean result = false;
		YSSensCommon.logD("YSmartSensorのメソッド logClick() が呼ばれました");
		if (!isStarted()) {
			logNotStarted("logClick()");
		} else if (!yssp.isCommonSpaceIDSet()) {
			logNoSpaceID("logClick()");
		} else {
			long spaceid = Long.valueOf(yssp.getAppSpaceID());
			result = logClick(spaceid, pageParams, clickInfo);
		}
		return result;
	}

	/**
	 * Clickログ送信
	 * 
	 * @param spaceid
	 *            SPACEID
	 * @param pageParams
	 *            ユーザ行動イベントパラメータ
	 * @param clickInfo
	 *            クリック情報
	 * @return 成功した場合true、それ以外の場合false
	 */
	boolean logClick(long spaceid, YSSensPageParams pageParams,
			YSSensClickInfo clickInfo) {
		boolean result;
		YSSensCommon.logD("YSmartSensorのメソッド logClick() が呼ばれました");
		if (!isStarted()) {
			logNotStarted("logClick()");
			result = false;
		} else {
			// Unlike logView, pageParams is not checked for null here and is passed on as given,
			// with link data always null.
			result = yssp.logCommon(YSSensEvent.EventType.CLICK, spaceid, pageParams, null,
					clickInfo);
		}
		return result;
	}

	/**
	 * アプリイベントログを送信する。 <br>
	 * 
	 * @param name
	 *            null不可の文字列。
	 * @return 成功した場合true、それ以外の場合false
	 */
	boolean logEvent(String name, YSSensPageParams pageParams) {
		boolean result = false;
		YSSensCommon.logD("YSmartSensorのメソッド logEvent() が呼ばれました");
		if (!isStarted()) {
			logNotStarted("logEvent()");
		} else if (!yssp.isCommonSpaceIDSet()) {
			logNoSpaceID("logEvent()");
		} else {
			long spaceid = Long.valueOf(yssp.getAppSpaceID());
			result = logEvent(name, spaceid, pageParams);
		}
		return result;
	}

	/**
	 * アプリイベントログを送信する。 <br>
	 * 
	 * @param name
	 *            null不可の文字列。
	 * @param spaceid
	 *            SPACEID
	 * @return 成功した場合true、それ以外の場合false
	 */
	boolean logEvent(String name, long spaceid, YSSensPageParams pageParams) {
		boolean result = false;
		YSSensCommon.logD("YSmartSensorのメソッド logEvent() が呼ばれました");
		if (!isStarted()) {
			logNotStarted("logEvent()");
		} else if (name == null) {
			logMustParamEmpty("logEvent()", "String name");
		} else {
			if (pageParams == null) {
				pageParams = new YSSensPageParams();
			}
			// _E is set even when name is empty, unlike _sn in logView.
			pageParams._put("_E", name);
			result = yssp.logCommon(YSSensEvent.EventType.EVENT, spaceid, pageParams,
					null, null);
		}
		return result;
	}

	/**
	 * オブザーバを登録する
	 * @param o Observer
	 */
	public void addObserver(Observer o) {
		// An observer added before start() is not registered at all, so callers must add it again
		// after starting.
		if (!isStarted()) {
			logNotStarted("addObserver()");
		} else {
			yssp.addObserver(o);
		}
	}

	/*-----------------------------------------------------------------------------------------------------------------------------------------------*
	 * private methods
	 *-----------------------------------------------------------------------------------------------*/

	private void logNotStarted(String method) {
		// Writes directly to Android's log under the tag YSmartSensor, prefixed with the USAGE
		// type and ORDER context.
		Log.e("YSmartSensor", YSSensCommon.logType.USAGE + " " + YSSensCommon.logContext.ORDER
				+ " YSmartSensor.start() を実行してからメソッド " + method
				+ " を呼んで下さい。");
	}

	private void logActivityEmpty() {
		// Two error lines are written: one for the missing argument and one saying no logs will be
		// collected or sent.
		Log.e("YSmartSensor", YSSensCommon.logType.USAGE + " "
				+ YSSensCommon.logContext.MSTPARAM + " メソッド start() のパラメータ "
				+ "Context activity" + " は指定必須です。");
		Log.e("YSmartSensor", "start() メソッドが"
				+ "完了しなかったため、全てのログが取得・送信されません。");
	}

	/**
	 * Reported with the CONFIG context because the missing space ID comes from the start()
	 * configuration.
	 */
	private void logNoSpaceID(String method) {
		YSSensCommon.logE(YSSensCommon.logType.USAGE,
				YSSensCommon.logContext.CONFIG,
				"アプリ共通のSpaceIDを設定しなかった場合、SpaceIDを引数で指定しない "
						+ method + " は実行できません。");
	}

	/**
	 * Used when a required argument such as the event or page name is null.
	 */
	private void logMustParamEmpty(String method, String param) {
		YSSensCommon.logE(YSSensCommon.logType.USAGE, YSSensCommon.logContext.MSTPARAM, "メソッド "
				+ method + " のパラメータ " + param + " は指定必須です");
	}

	/**
	 * Static and not gated on start(), so the version can be read at any time.
	 */
	public static String getSdkVersion() {
		return SDK_RELEASE_VER;
	}
}
