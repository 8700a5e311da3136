/*
 * Keeps the SDK's shared analytics state in one lazily created instance. start() fills the config
 * fields from a Properties map, creates the SQLite-backed event buffer and the observer, and then
 * logs an automatic event. logCommon adds connectivity, network-type and orientation flags to each
 * event's page params and queues the event into the buffer. flush pulls a batch from the buffer
 * and passes it to the YQL proxy while the network is up. The getters give the resolved config to
 * the rest of the package. Nothing that touches eventBuffer, yssObserver or appContext works until
 * start has run.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observer;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/*package*/ class YSSensPrivate {
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	protected static YSSensPrivate _instance = null; // YSSensPrivate インスタンス
	/**
	 * Volatile so that isStarted, which takes no lock, sees the flag once start finishes on
	 * another thread.
	 */
	private volatile boolean startCalled = false;
    // 外部接続オブジェクト
    private YSSensYQLProxy yqlProxy = null;
    private YSSensObserver yssObserver = null;
    // 各種コンフィグパラメータ
    private String CONFIG_APP_NAME = "";
    private String CONFIG_APP_VERSION = "";
    private String CONFIG_APP_SPACEID = "";
    /**
     * Default interval in seconds. setConfigYQLFlushFrequency replaces it only with a value in the
     * MIN..MAX range (0..40 inclusive).
     */
    private long CONFIG_FLUSH_FREQUENCY_SECONDS = 20; // 自動フラッシュ間隔
    private long CONFIG_FLUSH_FREQUENCY_SECONDS_MIN = 0;
    private long CONFIG_FLUSH_FREQUENCY_SECONDS_MAX = 40;
    /**
     * Passed unchecked to the buffer constructor, which clamps it to 5..256.
     */
    private Integer CONFIG_MAX_DATABASE_BUFFER_ROWS = 256;
    /**
     * Passed to prepareToFlush on every flush.
     */
    private Integer CONFIG_MAX_PAYLOAD_SIZE = 10240;
    /**
     * setConfigCompression keeps only 1 or 9. Every other input, 0 included, becomes -1.
     */
    private Integer CONFIG_COMPRESSION = -1; // 圧縮レベル(-1:設定なし、0:gzip圧縮なし、1/9:gzip圧縮)
    /**
     * Stays true unless the config key is present with a value other than "1".
     */
    private boolean CONFIG_SECURE_TRANSPORT = true;
    private String CONFIG_YQL_SERVER_PRODUCTION = "production";
    private boolean CONFIG_YQL_DEBUG = false;
    // 内部処理用パラメータ
    private boolean CONFIG_CONSOLE_LOG = false;
    private boolean CONFIG_LOG_REPORT = false;
    // flush
    private long lastFlushTimeSeconds = 0L;

    // 汎用オブジェクト
    protected Context appContext = null;
    private YSSensEventBuffer eventBuffer = null;


    // コンストラクタはprotected
    // シングルトンパターンのため
    protected YSSensPrivate() {}

    /**
     * Synchronized on the class, so two first callers cannot each build an instance.
     */
    static synchronized YSSensPrivate getInstance() {
        if (_instance == null) {
            _instance = new YSSensPrivate();
        }
        return _instance;
    }

    /*package*/ synchronized boolean start(Context activity, Properties config) {
        this.appContext = activity.getApplicationContext();
        yqlProxy = YSSensYQLProxy.getInstance();
        setSDKConfigs(config);
        this.eventBuffer = new YSSensSQLiteEventBuffer(CONFIG_MAX_DATABASE_BUFFER_ROWS);
        this.yssObserver = new YSSensObserver();
        startCalled = true;
        // The auto event is logged only after the buffer, the observer and the flag are in place.
        YSSensAutoEvent autoEvent = new YSSensAutoEvent();
        autoEvent.logAutoEvent();
        return true;
    }

    /*package*/ boolean isStarted() {
    	return this.startCalled;
    }
    /*package*/ boolean setBatchParam(String key, String value) {
    return yqlProxy.setBatchParam(key, value);
    }

    /*package*/ boolean unsetBatchParam(String key) {
    return yqlProxy.unsetBatchParam(key);
    }

    /*package*/ boolean logCommon(YSSensEvent.EventType etype, long spaceid, YSSensPageParams pp, YSSensLinkData ld, YSSensClickInfo ci) {
        if (pp ==  null) {
            pp = new YSSensPageParams();
        }
        boolean isConnected = hasConnectivity();
        pp._put("_o", isConnected?"0":"1");
        //connectivity
        if (isConnected) {
            String net = getConnectivityType();
            // getConnectivityType checks the network again and returns an empty string if it
            // dropped meanwhile, so the check avoids writing an empty _ct.
            if ( !(net.equals("")) ) {
                pp._put("_ct", net);
            }
        }
        pp._put("_do", getDisplayLandscape());
        pp._put("_bg", "0");
        YSSensEvent e = new YSSensEvent();
        e.initData(etype, spaceid, pp, ld, ci);
        this.eventBuffer.addEvent(e);
        YSSensCommon.logD("新規ログ登録 : " + e.toJSONObject().toString());
        return true;
    }

    /*package*/ synchronized boolean flush() {
        boolean retFlush = true;
        if (!hasConnectivity()) {
            // YQLに送れないのでリターン
            retFlush = false;
        } else {
            JSONArray jsonArr = new JSONArray();
            this.eventBuffer.prepareToFlush(jsonArr, CONFIG_MAX_PAYLOAD_SIZE);
            if (checkJSONArrayLength(jsonArr)) {
                yqlProxy.sendToYQL(jsonArr);
                // Updated only for a non-empty batch, so an empty flush leaves the previous time.
                this.lastFlushTimeSeconds = System.currentTimeMillis()/1000;
            }
        }
        return retFlush;
    }

    /*package*/ boolean checkJSONArrayLength(JSONArray jsonArray){
        if ((jsonArray.length() != 0)) {
            return true;
        }
        return false;
    }

    /*package*/ boolean isCommonSpaceIDSet() {
        if (YSSensCommon.isNotEmpty(getAppSpaceID())) {
            return true;
        }
        return false;
    }
    //callBackparams
    protected void notifyObserver(JSONObject callBackParam) {
        // yssObserver is null until start has run.
        this.yssObserver.postStats(callBackParam);
    }
    /*package*/ void addObserver(Observer o) {
        this.yssObserver.addObserver(o);
    }

    /*package*/ long getLastFlushTime() {
        return this.lastFlushTimeSeconds;
    }

    /*package*/ protected String getDisplayLandscape() {
    	// Portrait maps to "0" and landscape to "1". Any other value, such as undefined, keeps the
    	// "9" default.
    	Integer orientation = this.appContext.getResources().getConfiguration().orientation;
        String ret = "9";
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
        	ret = "0";
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
        	ret = "1";
            break;
        }
        return ret;
    }

    /*package*/ long getFlushFrequencySeconds() {
        return CONFIG_FLUSH_FREQUENCY_SECONDS;
    }
    /*package*/ Integer getCompressionLevel() {
        return CONFIG_COMPRESSION;
    }
    /*package*/ String getCompression() {
        // Returns "0" only for level 0. Since the setter never stores 0, the stored values -1, 1
        // and 9 all yield "1".
        return (CONFIG_COMPRESSION==0?"0":"1");
    }
    /*package*/ String getYQLDebug() {
        return (CONFIG_YQL_DEBUG?"true":"false");
    }
    /*package*/ boolean getUseHttps() {
        return CONFIG_SECURE_TRANSPORT;
    }
    /*package*/ boolean getConsoleLogging() {
        return CONFIG_CONSOLE_LOG;
    }
    /*package*/ boolean getLogReport() {
    	return CONFIG_LOG_REPORT;
    }
    /*package*/ String getYqlServer() {
        return CONFIG_YQL_SERVER_PRODUCTION;
    }
    /*package*/ String getAppName(){
    	return CONFIG_APP_NAME;
    }
    /*package*/ String getAppVersion(){
    	return CONFIG_APP_VERSION;
    }
    /*package*/ String getAppSpaceID(){
    	return CONFIG_APP_SPACEID;
    }
    /* SDK設定 */
    private void setSDKConfigs(Properties config){
        // With a null config, no setter runs. The app name and version stay empty, the other
        // defaults stay, and the proxy is never given a server. The buffer-rows key is read here,
        // before start builds the buffer.
        if (config != null) {
        	setConfigMaxDatabaseBuffer(config.get("CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS"));
        	setConfigYQLFlushFrequency(config.get("CONFIG_KEY_FLUSH_FREQUENCY_SECONDS"));
            setConfigConsoleLog(config.get("CONFIG_KEY_CONSOLE_LOG"));
            setConfigAppName(config.get("CONFIG_KEY_APP_NAME"));
            setConfigAppVersion(config.get("CONFIG_KEY_APP_VERSION"));
            setConfigAppSpaceID(config.get("CONFIG_KEY_APP_SPACEID"));
            setConfigCompression(config.get("CONFIG_KEY_COMPRESSION"));
            setConfigYQLServer(config.get("CONFIG_KEY_YQL_SERVER_PRODUCTION"));
            setConfigSecureTransport(config.get("CONFIG_KEY_SECURE_TRANSPORT"));
            setConfigYQLDebug(config.get("CONFIG_KEY_YQL_DEBUG"));
            setConfigLogReport(config.get("CONFIG_KEY_LOG_REPORT"));
        }
    }
    /* 各種設定に align したメソッド名で有効なコンフィグの値を戻す */
    private boolean setConfigConsoleLog(Object logObj){
        // Only "1" turns the flag on, and nothing turns it off. A later start without the key
        // keeps it true. Debug and log-report behave the same way.
        if ( (logObj != null) && (logObj.toString().equals("1")) ) {
            CONFIG_CONSOLE_LOG = true;
        }
        return CONFIG_CONSOLE_LOG;
    }
    private String setConfigAppName(Object app_nameObj){
    	if(app_nameObj != null) {
    		CONFIG_APP_NAME = app_nameObj.toString();
    	} else{
    		// Without the key, the package name of the application context is used.
    		CONFIG_APP_NAME = this.appContext.getPackageName();
    	}
    	return CONFIG_APP_NAME;
    }
    private String setConfigAppVersion(Object app_verObj){
    	if(app_verObj != null) {
            CONFIG_APP_VERSION = app_verObj.toString();
    	} else{
    		try {
    			// versionCode as a decimal string; for example, 12 becomes "12". If the lookup
    			// fails, the previous value is kept.
    			PackageInfo packageInfo = this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0);
    			CONFIG_APP_VERSION = Integer.toString(packageInfo.versionCode);
    	    } catch (PackageManager.NameNotFoundException e) {
                // 基本的にコレは発生しない
                // 抑制の意味を込めてログに出し 値はそのままにしておく
                YSSensCommon.logD("パッケージバージョンのデフォルト値取得に失敗しました");
                e.printStackTrace();
            }
    	}
    	return CONFIG_APP_VERSION;
    }
    private String setConfigAppSpaceID(Object spaceidObj){
    	if(spaceidObj != null) {
    		CONFIG_APP_SPACEID = spaceidObj.toString();
    	}
    	return CONFIG_APP_SPACEID;
    }
    private Integer setConfigCompression(Object compObj){
        if( compObj != null) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, and that exception
            // escapes start. An input of "5" ends as -1.
            Integer comp = Integer.valueOf(compObj.toString());
            if (comp == 9) {
                CONFIG_COMPRESSION = 9;
            } else if (comp == 1) {
                CONFIG_COMPRESSION = 1;
            } else {
                CONFIG_COMPRESSION = -1;
            }
        } else {
            CONFIG_COMPRESSION = -1;
        }
        return CONFIG_COMPRESSION;
    }

    private String setConfigYQLServer(Object yqlServerObj){
        if ( yqlServerObj != null) {
            CONFIG_YQL_SERVER_PRODUCTION = yqlServerObj.toString();
        }
        // The proxy is told the server on every start, even without the key, using the default or
        // the previous value.
        yqlProxy.setYQLServer(CONFIG_YQL_SERVER_PRODUCTION);
        return CONFIG_YQL_SERVER_PRODUCTION;
    }

    private long setConfigYQLFlushFrequency(Object flushFreqObj){
        if ( flushFreqObj != null) {
            // Long.valueOf throws on non-numeric text. "30" is accepted, while "60" is outside
            // 0..40, so the field keeps its current value (20 by default).
            long flushFreq = Long.valueOf( flushFreqObj.toString() );
            if ( CONFIG_FLUSH_FREQUENCY_SECONDS_MIN <= flushFreq && flushFreq <= CONFIG_FLUSH_FREQUENCY_SECONDS_MAX ) {
                CONFIG_FLUSH_FREQUENCY_SECONDS = flushFreq;
            }
        }
        return CONFIG_FLUSH_FREQUENCY_SECONDS;
    }

    private long setConfigMaxDatabaseBuffer(Object maxRowsObj){
        if ( maxRowsObj != null) {
            // No range check here. "1000" is stored as 1000, but the buffer clamps it to 256.
            CONFIG_MAX_DATABASE_BUFFER_ROWS = Integer.valueOf(maxRowsObj.toString());
        }
        return CONFIG_MAX_DATABASE_BUFFER_ROWS;
    }

    private boolean setConfigSecureTransport(Object secureObj){
        // Unlike the other flags, this one is recomputed on each call. Absent gives true, "1"
        // gives true, and "0" or any other text gives false.
        if ( (secureObj != null) && !(secureObj.toString().equals("1")) ) {
            CONFIG_SECURE_TRANSPORT = false;
        } else {
            CONFIG_SECURE_TRANSPORT = true;
        }
        return CONFIG_SECURE_TRANSPORT;
    }

    private boolean setConfigYQLDebug(Object yqldebugObj){
        if ( (yqldebugObj != null) && (yqldebugObj.toString().equals("1")) ) {
            CONFIG_YQL_DEBUG = true;
        }
        return CONFIG_YQL_DEBUG;
    }
    
    private boolean setConfigLogReport(Object logReport){
        if ( (logReport != null) && (logReport.toString().equals("1")) ) {
            CONFIG_LOG_REPORT = true;
        }
        return CONFIG_LOG_REPORT;
    }


    /*
     * アクティブなネットワークに接続しているかを返す
     * ACCESS_NETWORK_STATE が許可されていない場合は false
     */
    /*package*/protected boolean hasConnectivity() {
        boolean hasConnectivity = false;
        if (this.appContext != null) {
        	PackageManager pm = this.appContext.getPackageManager();
            // Without this permission, the network is reported as unavailable instead of a
            // SecurityException being thrown.
            if ( PackageManager.PERMISSION_DENIED == pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, this.appContext.getPackageName())){
                YSSensCommon.logE("ACCESS_NETWORK_STATE が許可されていません");
            } else {
	            ConnectivityManager connectivityManager = (ConnectivityManager) this.appContext
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	            if (connectivityManager != null) {
	                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	                if (info != null && info.isConnected()) {
	                    hasConnectivity = true;
	                }
	            }
            }
        }
        return hasConnectivity;
    }

    /*
     * 接続できる場合、アクティブなネットワークの種別名を返す
     * 接続できない場合は空文字列
     */
    private String getConnectivityType() {
        // getTypeName yields names such as "WIFI" or "MOBILE". The permission check repeats the
        // one inside hasConnectivity.
        String connectStr = "";
        // The network can drop between this check and the lookup below, so info is checked again.
        if (this.appContext != null && hasConnectivity()) {
        	PackageManager pm = this.appContext.getPackageManager();
            if ( PackageManager.PERMISSION_DENIED == pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, this.appContext.getPackageName())){
                YSSensCommon.logE("ACCESS_NETWORK_STATE が許可されていません");
            } else {
	            ConnectivityManager connectivityManager = (ConnectivityManager) this.appContext
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);
	            if (connectivityManager != null) {
	                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	                if (info != null) {
	                    connectStr = info.getTypeName();
	                }
	            }
            }
        }
        return connectStr;
    }
}
