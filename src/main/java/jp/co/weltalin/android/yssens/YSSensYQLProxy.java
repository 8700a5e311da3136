/*
 * Sends batches of log rows to a remote query endpoint on background threads. sendToYQL queues a
 * task, and doSend then builds the URL from shared settings and wraps the rows with a shared set
 * of base parameters into JSON. That JSON is gzipped, encoded, put inside a query string and
 * posted as a form, with the user agent and cookies as headers. The response status and body are
 * then handed to the observer. The base parameters live in one static JSON object guarded by
 * bpLock; it is filled lazily on first use and edited through setBatchParam and unsetBatchParam.
 */
package jp.co.weltalin.android.yssens;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance is created when the class loads, and callers reach it through
 * getInstance.
 */
class YSSensYQLProxy {

    /* YQL WEB-API定義 */
    private static final String YQL_ENDPOINT    = "/v1/public/yql";     // YQLアーキテクチャのエントリーポイント
    private static final String YQL_CLIENT    = "app";     // APPクライアントを固定値とする
    /**
     * Sent as yhlVer in every URL that makeURL builds.
     */
    private static final int    JSON_PAYLOAD_VERSION = 2; // JSONペイロードのバージョン
    private static final String YQL_HOST_PROD = "log-collector.example";                           // Product
    private static final String YQL_HOST_STAGE = "beta-log-collector.example";                      // Staging
    private static final String YQL_HOST_DEVELOPMENT= "test-log-collector.example"; // Development

    /* baseprams 定義 */
    private static final String BP_PLATFORM = "5";
    private static final String BP_OSNAME = "android";
    private static final String BP_APPTYPE = "app";
    /**
     * Read once at class load and sent as _v among the base parameters.
     */
    private static final String BP_LIBVERSION = YSmartSensor.getSdkVersion();

    
    
    /**
     * Client tuning applied in createHttpClient. Both timeouts are 10 000 ms, so a stalled connect
     * or read fails the send after ten seconds, and doSend's catch handles it.
     */
    private static final int MAX_LINE_LENGTH        = 8192;
    private static final int SOCKET_BUFFER_SIZE     = 16384;
    private static final int CONNECTION_TIMEOUT_MILLIS  = 10 * 1000;
    private static final int SOCKET_TIMEOUT_MILLIS      = 10 * 1000;
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String COOKIE = "Cookie";
    private static final String URL_ENCODED = "application/x-www-form-urlencoded";
    private static final String USER_AGENT = "User-Agent";
    
    /**
     * Built at class load, so YSSensPrivate.getInstance and createHttpClient in the constructor
     * run at that time.
     */
    private static YSSensYQLProxy _instance = new YSSensYQLProxy();
    /**
     * Shared base parameters sent as bp with every batch. Null until initBatchParams first runs;
     * every put, remove and attachment to a payload holds bpLock.
     */
    private static JSONObject batchParam = null;
    private static Object bpLock = new Object();
    /**
     * Read by makeURL on each send, so a change through setYQLServer applies to URLs built after
     * it.
     */
    private static String YQL_HOST = YQL_HOST_PROD;
    

    // for YSSens Instance
    private YSSensPrivate yssp = null;
    
    // for HttpClient instance
    private DefaultHttpClient httpClient = null;
    private SchemeRegistry sRegistry = null;
 
    // for Thread and Log queue
    private LinkedBlockingQueue<Runnable> queue = null;
    private ThreadPoolExecutor threadPool = null; 
    
    public YSSensYQLProxy(){
        yssp = YSSensPrivate.getInstance();
        // Keep-alive time is 90 sec, max 4 threads
        queue = new LinkedBlockingQueue<Runnable>();
        
        // Two core threads with an unbounded queue: tasks that arrive while the core threads are
        // busy wait in the queue in submission order.
        threadPool = new ThreadPoolExecutor(2 , 4
                                            , 90 , TimeUnit.SECONDS
                                            , queue);
        
        // HttpClient instance create
        createHttpClient();
    }
    
    static YSSensYQLProxy getInstance(){
        return _instance;
    }
    
    /**
     * YQL へのデータ送信処理
     * 送信処理はキューに対して追加する
     * @param rows
     * @return
     */
    boolean sendToYQL(final JSONArray rows){
        /* スレッドプールを実行 */
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                YSSensCommon.logD("ログ送信処理をキューに追加します");
                // Runs on a pool thread, so sendToYQL returns before the request is even built;
                // doSend only logs failures and never reports them to the caller.
                doSend(rows);
            }
        });
        
        // True whenever the task is accepted; a rejected task makes execute throw instead of
        // returning.
        return true;
    }

    /**
     * YQL へのデータ送信処理
     * @param rows
     */
    private void doSend(JSONArray rows){
        // Only tags the start and end log lines of this send so the two can be paired.
        String tmptimestamp = Long.toString(System.currentTimeMillis());
        YSSensCommon.logD("ログ送信処理実行開始 " + tmptimestamp);
        
        // Built for each send, so host, https and debug settings changed since the last send take
        // effect here.
        String url = makeURL();
        YSSensCommon.logD("送信先URL: " + url);
        HttpPost httppost = new HttpPost(url);
        // Form encoding is needed because the body carries the whole query as the single field q.
        httppost.setHeader(CONTENT_TYPE, URL_ENCODED);

        String userAgent = YSSensCommon.getUserAgent();
        if( userAgent != null ){
        	httppost.setHeader(USER_AGENT, userAgent);
        }
        
        // 送信ログの作成
        String query = createYQLQuery(rows);
        YSSensCommon.logD("送信ログ数: " + Integer.toString(rows.length()));
        YSSensCommon.logD("送信ログクエリ: " + query);

        // Cookieがあれば、HttpHeader-Cookieで送信する
        ArrayList<String> cookieHeader = new ArrayList<String>();
        // Each cookie becomes name=value, and the pairs are joined with ';' into one header, e.g.
        // {a=1, b=2} gives a=1;b=2 in HashMap order. No header is set when the map is empty.
        HashMap<String, String> cookies = YSSensCommon.getCookie();
        for( Map.Entry<String, String> cookie : cookies.entrySet()){
        	String c = cookie.getKey()+"="+cookie.getValue();
        	cookieHeader.add(c);
        }
        if( cookieHeader.size() > 0 ){
            httppost.setHeader(COOKIE, YSSensCommon.join(cookieHeader, ';'));
        }
        
        String logHeader = "";
        // Builds a header dump for debug logging, with the cookie value masked so it never reaches
        // the log.
        for(Header h : httppost.getAllHeaders()){
            // Cookie の値はログに出さない
            if( COOKIE.equalsIgnoreCase(h.getName()) ){
                logHeader += COOKIE + ": ***\n";
                continue;
            }
            logHeader += h.toString() + "\n";
        }
        YSSensCommon.logD("送信ヘッダ: " + logHeader);
        
        try{
            // コールバック用パラメータ
            JSONObject callBackParam = new JSONObject();
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("q", query));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Blocks this pool thread for up to the connect and socket timeouts set in
            // createHttpClient.
            HttpResponse response = httpClient.execute(httppost);
            Integer responseStatus = response.getStatusLine().getStatusCode();
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");

            // A non-200 status is only logged, and the observer below is still notified with it,
            // so listeners must check status themselves.
            if( responseStatus != HttpStatus.SC_OK ){
                YSSensCommon.logE("YQLへデータは送信しましたが、レスポンスが200以外です");
            }

            YSSensCommon.logD("HTTPレスポンスステータス : " + Integer.toString(responseStatus));
            YSSensCommon.logD("HTTPレスポンス内容 : " + result);
            callBackParam.put("status",Integer.toString(responseStatus));
            callBackParam.put("response",result);

            // データ送信成功した場合、コールバックを実行する
            YSSensCommon.logD("ログを送信したのでコールバックを行います");
            // Runs on the pool thread, so observers are called off the main thread, with status
            // given as a string.
            yssp.notifyObserver(callBackParam);
        } catch (Exception e) {
            // Any failure here, including timeouts, skips the callback; the rows are neither
            // retried nor kept by this class.
            e.printStackTrace();
            YSSensCommon.logE("YQLへのデータ送信に失敗しました");
        }
        
        YSSensCommon.logD("ログ送信処理実行終了 " + tmptimestamp );
    }
    
    /**
     * Puts the rows under r and the shared base parameters under bp, then compresses the JSON text
     * and quotes it into a query. If the JSON cannot be built it returns an empty string, and
     * doSend still posts that.
     */
    private String createYQLQuery(JSONArray rows){
        JSONObject jsonObj = new JSONObject();
        // Two threads can both pass this check; initBatchParams checks again under the lock, so
        // keys added by setBatchParam in between stay.
        if(batchParam == null){
            initBatchParams();
        }
        try {
            jsonObj.put("r",rows);
            synchronized(bpLock){
                // Held under bpLock so attaching the object does not overlap a put or remove from
                // setBatchParam or unsetBatchParam.
                jsonObj.put("bp", batchParam);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        // If compression fails, compress returns the plain JSON text, and that text goes into the
        // query instead.
        String payload = compress(jsonObj.toString());

        // @formatter:off
        return  "SELECT * FROM s WHERE "
                    + "a = '" + payload + "'";
        // @formatter:on
    }

    /**
     * Gzips the UTF-8 bytes at the level from getCompressionLevel and encodes the result with
     * YSSensCommon.encode. On any exception it logs the error and returns the input unchanged.
     */
    private String compress(String original) {
        String payload;
        try{
            byte[] inputByte = original.getBytes("UTF-8");
            YSSensCommon.logD("ログ圧縮レベル: "+Integer.toString(yssp.getCompressionLevel()));

            // GZIPによる圧縮
            ByteArrayOutputStream baos = new ByteArrayOutputStream(inputByte.length);
            GZIPOutputStream gzipos =
                    new GZIPOutputStream(baos){
                        {
                            // def is the Deflater inherited from DeflaterOutputStream. Setting its
                            // level in this initializer applies it before any byte is written.
                            def.setLevel(yssp.getCompressionLevel());
                        }
                    };
            gzipos.write(inputByte);
            // Closing writes the remaining deflate data and the gzip trailer; reading the buffer
            // before this would give an incomplete stream.
            gzipos.close();
            baos.close();
            payload = YSSensCommon.encode(baos.toByteArray());
            
            YSSensCommon.logD("圧縮前送信内容: "+original);
            YSSensCommon.logD("圧縮後送信内容: "+payload);

        }catch(Exception e ){
            YSSensCommon.logE("ログの圧縮に失敗しました");
            payload = original;
            e.printStackTrace();
        }
        return payload;
    }    
    
    
    private String makeURL() {
    	// @formatter:off
        StringBuilder uriBuilder = new StringBuilder(256);
        
        if( yssp.getUseHttps() ){
            uriBuilder.append("https://");
        }else{
            uriBuilder.append("http://");
        }
        
        uriBuilder.append(YQL_HOST);
        uriBuilder.append(YQL_ENDPOINT);
        uriBuilder.append("?format=json");
        uriBuilder.append("&debug=");
        uriBuilder.append(yssp.getYQLDebug());
        uriBuilder.append("&diagnostics=");
        uriBuilder.append(yssp.getYQLDebug());
        uriBuilder.append("&yhlCompressed=1");
        uriBuilder.append("&yhlURLEncoded=0");
        uriBuilder.append("&yhlClient=");
        uriBuilder.append(YQL_CLIENT);
        uriBuilder.append("&yhlVer=");
        uriBuilder.append(JSON_PAYLOAD_VERSION);
        
        
        return uriBuilder.toString();
        // @formatter:on
    }    
    
  
    /**
     * JSON BP 作成
     */
    private synchronized void initBatchParams(){
        // Checked again inside the lock so only the first caller fills the object; later callers
        // return without touching keys added since.
        synchronized (bpLock) {
            if (batchParam != null) {
                return;
            }
            // Assigned before filling, so if a put throws, the partly filled object stays and is
            // never rebuilt, and sends go on with the keys put so far.
            batchParam = new JSONObject();
            try {
                // BASE-PARAM 作成
                batchParam.put("_tzoff", YSSensCommon.getTimezone());
                batchParam.put("_pl", BP_PLATFORM);
                batchParam.put("_v" , BP_LIBVERSION);
                batchParam.put("apptype", BP_APPTYPE);
                batchParam.put("_os" , BP_OSNAME);
                batchParam.put("_osv", Build.VERSION.RELEASE);
                batchParam.put("_an", yssp.getAppName());
                batchParam.put("_av", yssp.getAppVersion());
                batchParam.put("aid", yssp.appContext.getPackageName());
                batchParam.put("appv", YSSensULTUtil.getAppVersion());
                batchParam.put("_dm", Build.MANUFACTURER);
                batchParam.put("_dl", Build.MODEL);
                batchParam.put("_dv", Build.DEVICE);
                // 任意バッチパラメータセット
                batchParam.put("_sr",YSSensULTUtil.getScreenResolution());
                batchParam.put("_mnc",YSSensULTUtil.getMNC());
                batchParam.put("_mcc",YSSensULTUtil.getMCC());
                batchParam.put("_nt", YSSensULTUtil.getNetworkType());
                batchParam.put("_lo", Locale.getDefault().getLanguage());
                batchParam.put("_dc", Locale.getDefault().getCountry());
            } catch (JSONException e) {
                e.printStackTrace();
                YSSensCommon.logE("batch params 作成失敗（ログの送信処理は継続されます）");
            }
        }
    }

    /**
     * 任意バッチパラメータ追加処理
     * @param key
     * @param value
     * @return
     */
    boolean setBatchParam (String key , String value){
        // Adds or overwrites one key, and returns false for an empty key or value or a key that
        // isValidUltKey rejects. The base parameters are created first so the put has an object to
        // go into, and a custom key can replace a base one with the same name.
        boolean result = false;
        
        if(     YSSensCommon.isNotEmpty(key) && 
                YSSensCommon.isNotEmpty(value) && YSSensULTUtil.isValidUltKey(key)){

            if(batchParam == null)
                initBatchParams();
            
            try {
                synchronized (bpLock) {
                    batchParam.put(key, value);
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                YSSensCommon.logE("batch params 作成失敗（ログの送信処理は継続されます）");
            }
        }
        
        return result;
    }
    
    /**
     * 任意バッチパラメータを削除する
     * @param key
     * @return 削除に成功した場合にはtrue, 失敗した場合にはfalseを返します。
     */
    boolean unsetBatchParam (String key){
        boolean result = false;

        // Does nothing before the base parameters exist. It returns true only when the key was
        // present and has been removed.
        if(batchParam != null && 
                YSSensCommon.isNotEmpty(key) && 
                        YSSensULTUtil.isValidUltKey(key)){
            synchronized (bpLock) {
                Object oldValue = batchParam.remove(key);
                result = (oldValue == null) ? false : true;
            }
        }

        return result;
    }
    
    /**
     * YQL のサーバー指定メソッド
     * @param host production or staging or development、またはホスト名　(未指定か、空文字の場合productionで接続)
     */
    void setYQLServer(String host){
    	// Three names map to fixed hosts, and any other non-empty text is used as the host name as
    	// given; null or empty resets to production. The match is case-sensitive, so 'staging'
    	// picks the staging host while 'Staging' is used literally.
    	if(YSSensCommon.isNotEmpty(host)){
    		if( host.equals("production") )
    			YQL_HOST = YQL_HOST_PROD;
    		else if ( host.equals("staging") )
    			YQL_HOST = YQL_HOST_STAGE;
    		else if ( host.equals("development") )
    			YQL_HOST = YQL_HOST_DEVELOPMENT;
    		else{
    			YQL_HOST = host;
    		}
    	}else{
    		YQL_HOST = YQL_HOST_PROD;
    	}
    }
    
    /**
     * Builds one client, with a thread-safe connection manager, that all pool threads share. https
     * uses strict host name checking.
     */
    private void createHttpClient(){
        // Set HTTP parameters
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
        // Caps each line read from a response, such as a header line, at 8192 characters.
        params.setIntParameter("http.connection.max-line-length", MAX_LINE_LENGTH);
        // With expect-continue off, the body is sent together with the headers instead of waiting
        // for a 100 Continue reply.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        
        // Set SchemeRegistry
        sRegistry = new SchemeRegistry();
        sRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        sRegistry.register(new Scheme("https", socketFactory,  443));
        
        ThreadSafeClientConnManager clientConn = new ThreadSafeClientConnManager(params, sRegistry);
        
        // Set HttpClient
        httpClient = new DefaultHttpClient(clientConn, params);
    }
    

}
