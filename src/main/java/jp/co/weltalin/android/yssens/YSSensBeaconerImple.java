/*
 * Builds analytics beacons for views, clicks, events, app start, page in and out, link visibility
 * and scroll position, and hands them to the shared YSmartSensor instance through logView,
 * logClick and logEvent. Every constructor runs setup, which keeps the application context, reads
 * the calling package as referrer, generates a 12-character session id and starts the sensor if it
 * is not running. Per-instance state ties the calls together: displayedLinks gives each link a
 * 1-based position within its section, and viewLinks tracks the links now in view. Two string
 * buffers collect link view times and scroll positions until an append would pass 300 characters
 * or doPageOutBeacon flushes them. Every send path adds the session id under A_sid and drops the
 * beacon when the space id is below 1.
 */
package jp.co.weltalin.android.yssens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;

import org.apache.http.conn.util.InetAddressUtils;

class YSSensBeaconerImple
{
    static final String PAGEPARAM_KEY_VIEWTIME = "viewtime";
    /**
     * Upper bound, in characters, for one buffered viewtime or scrnpos value; the buffering
     * methods send what they hold before an append would go past it.
     */
    static final int PAGEPARAM_VALUE_MAX_LENGTH = 300;
    static final String PAGEPARAM_KEY_SCREENPOS = "scrnpos";
    static final String PAGEPARAM_KEY_SID = "A_sid";

    /**
     * These keys are removed from caller-supplied parameters before sending, so the caller's
     * values cannot replace the position, session id, viewtime or scrnpos values this class builds
     * itself.
     */
    private static final String[] RESERVED_WORDS = { "ltarget", "_p", PAGEPARAM_KEY_VIEWTIME, PAGEPARAM_KEY_SCREENPOS, PAGEPARAM_KEY_SID };

    static final String EVENTNAME_START_APP = "start";
    static final String EVENTNAME_PAGE_VIEWTIME = "p_viewtime";
    static final String EVENTNAME_LINK_VIEWTIME = "l_viewtime";
    static final String EVENTNAME_SCROLLPOS = "scrnpos";

    static final String DATA_PAGE_IN_PREFIX = "#";
    static final String DATA_PAGE_OUT_PREFIX = "~";
    static final String DATA_VIEWABLE_IN_PREFIX = "#";
    static final String DATA_VIEWABLE_OUT_PREFIX = "~";
    /**
     * A viewable entry is section, position, in/out prefix and time: sec "top", position 2, "#"
     * and "1234.567" give "+top:2#1234.567".
     */
    static final String DATA_VIEWABLE_FORMAT = "+%s:%s%s%s";
    /**
     * Scroll entries are built as time, x, y and orientation: "#1234.567@0:480~1" is a scroll to
     * (0, 480) in landscape.
     */
    static final String DATA_SCROLL_TIME_PREFIX = "#";
    static final String DATA_SCROLL_X_PREFIX = "@";
    static final String DATA_SCROLL_Y_PREFIX = ":";
    static final String DATA_SCROLL_ORIENTATION_PREFIX = "~";

    static final String KEY_POSITION = "_p";
    static final String KEY_REFERRER = "_R";
    
    // リンクの表示情報
    private class Link{
        /**
         * Section, link name and position; together they identify a link in viewLinks and, with
         * sec blanked, inside a displayedLinks list.
         */
        public String sec = "";
        public String slk = "";
        public String pos = "";
        
        public Link(){
        }
        
        public Link(String sec, String slk, String pos){
            this();
            this.sec = sec;
            this.slk = slk;
            this.pos = pos;
        }
        
        /**
         * Two links are equal when each of sec, slk and pos is either null on both sides or an
         * equal string on both sides.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Link other = (Link) obj;
            if (sec == null && other.sec != null)
                return false;
            else if (slk == null && other.slk != null)
                return false;
            else if (pos == null && other.pos != null)
                return false;
            else if (other.sec == null && sec != null)
                return false;
            else if (other.slk == null && slk != null)
                return false;
            else if (other.pos == null && pos != null)
                return false;
            else if (sec != null && other.sec != null
                    && ! sec.equals(other.sec))
                return false;
            else if (slk != null && other.slk != null
                    && ! slk.equals(other.slk))
                return false;
            else if (pos != null && other.pos != null
                    && ! pos.equals(other.pos))
                return false;
            return true;
        }
        
        /**
         * Concatenates the three fields, so links that are equal under equals always hash alike; a
         * null field becomes the text "null" here.
         */
        @Override
        public int hashCode() {
            return (sec + slk + pos).hashCode();
        }
    }
    
    @SuppressLint("unused")
    private YSSensPublishListener mPublishListener = null;
    private Context    mContext = null;
    private String     mSiteID = null;
    /**
     * Stays 0 until a numeric space id is set; every send method refuses values below 1.
     */
    private long        mSpaceId = 0;
    /**
     * Session id added to every beacon as A_sid; genAsid replaces it during setup and
     * resetSession.
     */
    private String    mSid = null;
    /**
     * Holds the map given to beaconer until doViewBeacon(String) sends and clears it.
     */
    private YSSensMap    mBeaconDataMap = null;
    
    /**
     * Scroll buffers keyed by genScrnPosHashKey, either "_global_" or "pageKey:value", each mapped
     * to its concatenated scroll entries.
     */
    private HashMap<String, String> scrnPosHash = new HashMap<String, String>();
    /**
     * Per section, links in the order they were first seen; a link's 1-based index in its list is
     * its _p position.
     */
    private HashMap<String, ArrayList<Link>> displayedLinks = new HashMap<String, ArrayList<Link>>();
    /**
     * Links currently reported as in view, so repeated in-view or out-view calls send something
     * only when the state changes.
     */
    private HashSet<Link> viewLinks = new HashSet<Link>();
    /**
     * Calling package of the Activity passed to setup, used by doStartBeacon when no package name
     * is given.
     */
    private String mReferrer = "";
    /**
     * Buffer of viewable entries waiting to be sent together as one l_viewtime event.
     */
    private String mLinkViewTime = "";
    
    private YSmartSensor yss;
    private YSSensPrivate    yssp;
    
    /**
     * With no context, genAsid cannot read the package name, so the session id falls back to a
     * millisecond timestamp.
     */
    public YSSensBeaconerImple() {
        this.setup(null, "", "");
    }
    
    public YSSensBeaconerImple(Context context, String siteID){
        this.setup(context, siteID, "");
    }
    
    public YSSensBeaconerImple(Context context, String siteID, String spaceID){
        this.setup(context, siteID, spaceID);
    }

    // ---------------------------------------------------------------------------------------------

    // Getter and Setter
    /**
     * @return the siteID
     */
    private String getSiteID() {
        return mSiteID;
    }

    /**
     * @param siteID
     *            the siteID to set
     */
    private void setSiteID(String siteID) {
        this.mSiteID = siteID;
    }

    /**
     * @return the BeaconDataMap
     */
    private YSSensMap getBeaconDataMap() {
        return mBeaconDataMap;
    }

    /**
     * @param beaconDataMap
     *            the BeaconDataMap to set
     */
    private void setBeaconDataMap(YSSensMap beaconDataMap) {
        this.mBeaconDataMap = beaconDataMap;
    }

    /**
     * @return the context
     */
    private Context getContext() {
        return mContext;
    }

    /**
     * @param context
     *            the context to set
     */
    private void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * @return the spaceId
     */
    private long getSpaceId() {
        return mSpaceId;
    }

    /**
     * @param spaceID  the spaceID to set
     */
    private void setSpaceId(String spaceID) {
        // A null or empty id is only logged and leaves the previous value; a non-numeric one makes
        // parseLong throw NumberFormatException to the caller.
        if(YSmartSensor.isEmpty(spaceID)){
            YSSensCommon.logE("SpaceID is empty.");
        }else{
            this.mSpaceId = Long.parseLong(spaceID);
        }
    }

    /**
     * @return the sid
     */
    private String getSid() {
        return mSid;
    }
 
    /**
     * @param sid
     *            the sid to set
     */
    private void setSid(String sid) {
        this.mSid = sid;
    }
    
    /**
     * Without a page key every scroll goes to one shared "_global_" buffer; otherwise key and
     * value are joined with a colon, so "top" and "3" give "top:3", which doScrollBeaconFlush
     * splits back apart.
     */
    private String genScrnPosHashKey(String pageKey, String value){
        String key;
        if(pageKey == null){
            key = "_global_";
        }else{
            key = pageKey + ":" + value; 
        }
        return key;
    }
    private String getScrnPosHashValue(String key){
        return scrnPosHash.get(key);
    }
    private void setScrnPosHashValue(String key, String scrnpos){
        scrnPosHash.put(key, scrnpos);
    }
    private void removeScrnPosHashValue(String key){
        scrnPosHash.remove(key);
    }
    private String getLinkViewTime(){
        return mLinkViewTime;
    }
    private void setLinkViewTime(String linkViewTime){
        mLinkViewTime = linkViewTime;
    }
    
    
    /**
     * Sends a start event from a temporary instance built with the app space id from
     * YSSensPrivate, so that instance generates its own session id.
     */
    public static void doStartBeacon(Context activity, String packageName, HashMap<String, String> data){
        YSSensBeaconerImple yssb = new YSSensBeaconerImple(activity, "", YSSensPrivate.getInstance().getAppSpaceID());
        yssb.doStartBeacon(packageName, data);
    }
    
    /**
     * Clearing displayedLinks restarts positions at 1, and clearing viewLinks lets links be
     * reported in view again; unsent scroll entries are discarded, not flushed.
     */
    public void resetSession(){
        this.setSid(null);
        this.scrnPosHash.clear();
        displayedLinks.clear();
        viewLinks.clear();
        genAsid();
    }
    
    /**
     * Strips reserved keys from viewData's "keys" map in place, converts "linkData" through
     * readLinkData and sends a view; a "keys" value that is not a YSSensMap is ignored and an
     * empty map is used instead.
     */
    public void doViewBeacon(String eventName, YSSensMap viewData) {
        if(yssp.getLogReport()){
            showLogReport("View", YSSensLogReport.createMessageView(viewData));
        }
        YSSensMap keys = new YSSensMap();
        if(viewData == null){
            viewData = new YSSensMap();
        }
        Object keysObject = viewData.get("keys");
        if(keysObject instanceof YSSensMap){
            keys = (YSSensMap)keysObject;
            // 予約語をチェックして消す。
            for(String reserveWord: RESERVED_WORDS){
                if(keys.containsKey(reserveWord)){
                    YSSensCommon.logD(reserveWord + " is reserved word.");
                    keys.remove(reserveWord);
                }
            }
        }
        Object linkDataObject = viewData.get("linkData");
        // readLinkData returns null on malformed input, which sendViewBeacon turns into an empty
        // list, so the view is still sent but without links.
        YSSensList linkData = readLinkData(linkDataObject);
        sendViewBeacon(eventName, keys, linkData);
    }
    
    /**
     * Sends a view with links only and no page keys.
     */
    public void doViewBeacon(String eventName, YSSensList linkData){
        YSSensMap viewData = new YSSensMap();
        viewData.put("linkData", linkData);
        doViewBeacon(eventName, viewData);
    }
    
    /**
     * Copies the page params into a YSSensMap so the keys pass through the same reserved-word
     * filter as the map-based call.
     */
    @Deprecated
    public void doViewBeacon(String eventName, YSSensList linkData, YSSensPageParams pageParams) {
        if(pageParams == null){
            pageParams = new YSSensPageParams();
        }
        
        // keys 用に YSSensMap に入れ直す
        YSSensMap pageParamsMap = new YSSensMap();
        Iterator<Entry<String, Object>> itr = pageParams.entrySet().iterator();
        while(itr.hasNext()){
            Entry<String, Object> pair = itr.next();
            pageParamsMap.put(pair.getKey(), pair.getValue());
        }
        
        YSSensMap viewData = new YSSensMap();
        viewData.put("linkData", linkData);
        viewData.put("keys", pageParamsMap);
        doViewBeacon(eventName, viewData);
    }

    /**
     * Same conversion for a plain string map; a null map sends an empty set of keys.
     */
    public void doViewBeacon(String eventName, YSSensList linkData, HashMap<String, String> data) {
        if(data == null){
            data = new HashMap<String, String>();
        }
        
        // keys 用に YSSensMap に入れ直す
        YSSensMap pageParamsMap = new YSSensMap();
        Iterator<Entry<String, String>> itr = data.entrySet().iterator();
        while(itr.hasNext()){
            Entry<String, String> pair = itr.next();
            pageParamsMap.put(pair.getKey(), pair.getValue());
        }
        
        YSSensMap viewData = new YSSensMap();
        viewData.put("linkData", linkData);
        viewData.put("keys", pageParamsMap);
        doViewBeacon(eventName, viewData);
    }

    /**
     * A null sec or slk drops the click with an error, and a null pos becomes "". Reserved keys
     * are removed from the caller's own data map, and _p comes from assign_p, which adds the link
     * to its section's list if it is new.
     */
    public void doClickBeacon(String eventName, String sec, String slk, String pos, HashMap<String, String> data) {
            if (sec == null) {
                YSSensCommon.logE("SmartSensorError: Please check sec.");
                return;
            }
            if (slk == null) {
                YSSensCommon.logE("SmartSensorError: Please check slk.");
                return;
            }
            if (pos == null) {
                pos = "";
            }
            // 予約語をチェックして消す。
            if(data != null){
                for (String reserveWord : RESERVED_WORDS) {
                    if (data.containsKey(reserveWord)) {
                        YSSensCommon.logD(reserveWord + " is reserved word.");
                        data.remove(reserveWord);
                    }
                }
            }
            HashMap<String, String> clickInfo = new HashMap<String, String>();
            clickInfo.put("sec", sec);
            clickInfo.put("slk", slk);
            clickInfo.put("pos", pos);
            clickInfo.put(KEY_POSITION, String.valueOf(assign_p(sec, slk, pos)));
            if(yssp.getLogReport()){
                showLogReport("Click", YSSensLogReport.createMessageClick(sec, slk, pos, data));
            }
            sendClickBeacon(data, clickInfo);
    }

    public void setPublishListener(YSSensPublishListener listener) {
    }

    /**
     * Marks page entry with a viewtime of "#" plus the current time, for example "#1234.567".
     */
    public void doPageInBeacon() {
        String now = currentFormattedTimeMillis();
        HashMap<String, String> pageParam = new HashMap<String, String>();
        pageParam.put(PAGEPARAM_KEY_VIEWTIME, DATA_PAGE_IN_PREFIX + now);
        sendEventBeacon(EVENTNAME_PAGE_VIEWTIME, pageParam);
    }

    /**
     * Order matters here. Every link still in view is reported out first, which appends to the
     * viewable buffer. The scroll and viewable buffers are flushed next, and only then is the "~"
     * page-out time sent, so the closing entries precede it.
     */
    public void doPageOutBeacon() {
        if (viewLinks.size() > 0){
            // The list is copied out of viewLinks before doOutViewsBeacon removes entries from
            // that set, so the set is not changed while it is being iterated.
            ArrayList<HashMap<String, String>> links = new ArrayList<HashMap<String, String>>();
            for (Link link : viewLinks) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("sec", link.sec);
                map.put("slk", link.slk);
                map.put("pos", link.pos);
                links.add(map);
            }
            doOutViewsBeacon(links);
        }
        doScrollBeaconFlush();
        doViewableBeaconFlush();    // リンクの表示
        String now = currentFormattedTimeMillis();
        HashMap<String, String> pageParam = new HashMap<String, String>();
        pageParam.put(PAGEPARAM_KEY_VIEWTIME, DATA_PAGE_OUT_PREFIX + now);
        sendEventBeacon(EVENTNAME_PAGE_VIEWTIME, pageParam);
        
        // 500ミリ秒待ってからflushする
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                yss.flush();
            }
            
        }, 500);
        
    }
    
    /**
     * Each entry needs a non-empty sec and slk or it is skipped. A link already in viewLinks sends
     * nothing, so only the change to visible is recorded, with the "#" prefix and one timestamp
     * shared by the whole batch.
     */
    public void doInViewsBeacon(ArrayList<HashMap<String, String>> links) {
        if(links != null){
            String now = currentFormattedTimeMillis();
            String sec;
            String slk;
            String pos;
            for(HashMap<String, String> hashMap : links){
                sec = hashMap.get("sec");
                slk = hashMap.get("slk");
                
                if(YSmartSensor.isEmpty(sec) || YSmartSensor.isEmpty(slk)){
                    YSSensCommon.logE("Some sec(s) or slk(s) are empty. Beacon was not send.");
                    continue;
                }
                pos = hashMap.get("pos");
                if(pos == null){
                    pos = "";
                }
                Link link = new Link(sec, slk, pos);
                if(! viewLinks.contains(link)){
                    viewLinks.add(link);
                    int position = assign_p(sec, slk, pos);
                    doViewableBeacon(String.format(Locale.getDefault(), DATA_VIEWABLE_FORMAT, sec, String.valueOf(position), DATA_VIEWABLE_IN_PREFIX, now));
                }
            }
        }
    }
    
    /**
     * Mirrors doInViewsBeacon: only links present in viewLinks are removed and buffered with the
     * "~" prefix, so an out call without a matching in call is ignored.
     */
    public void doOutViewsBeacon(ArrayList<HashMap<String, String>> links) {
        if(links != null){
            String now = currentFormattedTimeMillis();
            String sec;
            String slk;
            String pos;
            for(HashMap<String, String> hashMap : links){
                sec = hashMap.get("sec");
                slk = hashMap.get("slk");
                
                if(YSmartSensor.isEmpty(sec) || YSmartSensor.isEmpty(slk)){
                    YSSensCommon.logE("Some sec(s) or slk(s) are empty. Beacon was not send.");
                    continue;
                }
                pos = hashMap.get("pos");
                if(pos == null){
                    pos = "";
                }
                Link link = new Link(sec, slk, pos);
                if(viewLinks.contains(link)){
                    viewLinks.remove(link);
                    int position = assign_p(sec, slk, pos);
                    doViewableBeacon(String.format(Locale.getDefault(), DATA_VIEWABLE_FORMAT, sec, String.valueOf(position), DATA_VIEWABLE_OUT_PREFIX, now));
                }
            }
        }
    }
    
    /**
     * Accumulates one scroll entry per call into the buffer for its page key; a null point or a
     * pageKey longer than 8 characters drops the call.
     */
    synchronized public void doScrollBeacon(Point point, String pageKey, String value) {
        if(point == null){
            YSSensCommon.logE("point is invalid. Beacon was not send.");
            return;
        }
        if(pageKey != null && pageKey.length() > 8){
            YSSensCommon.logE("pageKey is invalid. Beacon was not send.");
            return;
        }
        if(value == null){
            value = "";
        }

        // 縦or横
        int orientation = 0;
        // With no context this lookup throws; the stack trace is logged and orientation stays 0,
        // portrait.
        try{
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = 1;
            } else {
                orientation = 0;
            }
        }catch(Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            YSSensCommon.logE( sw.toString() );
        }

        String data = DATA_SCROLL_TIME_PREFIX + currentFormattedTimeMillis() + DATA_SCROLL_X_PREFIX + String.valueOf(point.x) + DATA_SCROLL_Y_PREFIX
                + String.valueOf(point.y) + DATA_SCROLL_ORIENTATION_PREFIX + orientation;
        String key = genScrnPosHashKey(pageKey, value);
        String currentScrnPos = getScrnPosHashValue(key);
        if(currentScrnPos==null){
            currentScrnPos = "";
        }
        // 上限を超える場合は先に送信する
        if(currentScrnPos.length() + data.length() > PAGEPARAM_VALUE_MAX_LENGTH){
            HashMap<String, String> pageParam = new HashMap<String, String>();
            // The page key and its value are sent as their own parameter next to scrnpos.
            if(pageKey != null){
                pageParam.put(pageKey, value);
            }
            pageParam.put(PAGEPARAM_KEY_SCREENPOS, currentScrnPos);
            sendEventBeacon(EVENTNAME_SCROLLPOS, pageParam);
            removeScrnPosHashValue(key);    // フラッシュする
            currentScrnPos = "";
        }
        currentScrnPos += data;
        setScrnPosHashValue(key, currentScrnPos);
    }
    
    /**
     * A null name is only logged; otherwise reserved keys are removed from the caller's map in
     * place before sending.
     */
    public void doEventBeacon(String eventName, HashMap<String, String> data) {
        if(eventName == null){
            YSSensCommon.logE("eventName is empty. Beacon was not sent.");
        }else{
            // 予約語をチェックして消す。
            if(data != null){
                for(String reserveWord: RESERVED_WORDS){
                    if(data.containsKey(reserveWord)){
                        YSSensCommon.logD(reserveWord + "is reserved word.");
                        data.remove(reserveWord);
                    }
                }
            }
            if(yssp.getLogReport()){
                showLogReport("Event", YSSensLogReport.createMessageEvent(eventName, data));
            }
            sendEventBeacon(eventName, data);
        }
    }

    /**
     * A null map becomes an empty one, and reserved keys are removed in place. _R is written after
     * this filtering and replaces any _R in data when a package name, or else the referrer read in
     * setup, is non-empty.
     */
    public void doStartBeacon(String packageName, HashMap<String, String> data) {
        if(data == null){
            data = new HashMap<String, String>();
        }
        
        // 予約語をチェックして消す。
        for(String reserveWord: RESERVED_WORDS){
            if(data.containsKey(reserveWord)){
                YSSensCommon.logD(reserveWord + "is reserved word.");
                data.remove(reserveWord);
            }
        }
        
        // _Rのセットはここでやる
        if(! YSmartSensor.isEmpty(packageName)){
            data.put(KEY_REFERRER, packageName);
        }else if(! YSmartSensor.isEmpty(mReferrer)){
            data.put(KEY_REFERRER, mReferrer);
        }
        
        sendEventBeacon(EVENTNAME_START_APP, data);
    }

    // ---------------------------------------------------------------------------------------------
    // Private Method(Internal Library)

    private int setup(Context context, String siteID, String spaceID) {

        // 外部からcontextを渡された場合は、コンテキストを保管
        Context aContext = null;
        // Only the application context is kept, so the instance does not hold on to the Activity;
        // the referrer is read from the Activity itself first.
        if (context != null) {
            aContext = context.getApplicationContext();
            // 参照元取得
            if (context instanceof Activity) {
                mReferrer = ((Activity)context).getCallingPackage();
            }
        }

        if (aContext != null) {
            this.setContext(aContext);
        }

        // Empty ids leave the fields at their defaults: a null site id and space id 0, and a space
        // id of 0 blocks sending.
        if (!YSmartSensor.isEmpty(siteID)) {
            this.setSiteID(siteID);
        }

        if (!YSmartSensor.isEmpty(spaceID)) {
            this.setSpaceId(spaceID);
        }

        // 暗号ASIDの生成
        genAsid();

        // genAsid above runs before these fields are assigned and reaches YSSensPrivate directly
        // where it needs it.
        this.yss = YSmartSensor.getInstance();
        this.yssp = YSSensPrivate.getInstance();

        // 未開始なら開始し、失敗した場合は -1 を返す
        int ret = 0;
        // Start is attempted only if the sensor is not already started, and a missing context
        // reaches it as null. The method returns -1 only when that start fails, and 0 otherwise.
        if (this.yss.isStarted() == false && !this.yss.start(this.getContext(), null)) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Appends one viewable entry, first sending the buffer when the total would exceed 300
     * characters: 290 held plus a 15-character entry sends the 290 and keeps the 15.
     */
    private synchronized void doViewableBeacon(String viewtime){
        String currentViewTime = getLinkViewTime();
        // 上限を超える場合は先に送信する
        if(currentViewTime.length() + viewtime.length() > PAGEPARAM_VALUE_MAX_LENGTH){
            doViewableBeaconFlush();
            currentViewTime = "";
        }
        currentViewTime += viewtime;
        setLinkViewTime(currentViewTime);
    }
    
    // 送信した場合は、viewtime を空にする
    private synchronized void doViewableBeaconFlush(){
        // An empty buffer sends nothing, so two flushes in a row send at most one event.
        String currentViewTime = getLinkViewTime();
        if(!YSmartSensor.isEmpty(currentViewTime)){
            HashMap<String, String> pageParam = new HashMap<String, String>();
            pageParam.put(PAGEPARAM_KEY_VIEWTIME, getLinkViewTime());
            sendEventBeacon(EVENTNAME_LINK_VIEWTIME, pageParam);
            currentViewTime = "";
            setLinkViewTime(currentViewTime);
        }
    }
    
    /**
     * Sends one scrnpos event per buffered key, restoring pageKey=value from the stored key except
     * for "_global_", then empties the whole map.
     */
    private synchronized void doScrollBeaconFlush(){
        Iterator<Entry<String, String>> itr = scrnPosHash.entrySet().iterator();
        String key;
        while(itr.hasNext()){
            Entry<String, String> pair = itr.next();
            key = pair.getKey();
            HashMap<String, String> pageParam = new HashMap<String, String>();
            pageParam.put(PAGEPARAM_KEY_SCREENPOS, pair.getValue());
            if(! "_global_".equals(key)){
                // Splits at the first colon only, so a value that contains colons stays whole.
                String[] pageKV = key.split(":", 2);
                if(pageKV.length == 2){
                    pageParam.put(pageKV[0], pageKV[1]);
                }
            }
            sendEventBeacon(EVENTNAME_SCROLLPOS, pageParam);
        }
        scrnPosHash.clear();
    }
    
    /**
     * Positions are per section and 1-based, in first-seen order. The lookup key blanks sec
     * because the list already belongs to one section. In section "top", (a, "") gets 1, (b, "")
     * gets 2, and (a, "") again gets 1. A new link is appended and its list stored; a repeated
     * link leaves the map unchanged.
     */
    private synchronized int assign_p(String sec, String slk, String pos){
        ArrayList<Link> secLinks = displayedLinks.get(sec);
        // 今回の value
        Link link = new Link("", slk, pos);
        if(secLinks == null){
            secLinks = new ArrayList<Link>();
        }
        // value の存在チェックとポジションの決定
        int position;
        // すでに存在する場合は、indexOf を返す
        if(secLinks.contains(link)){
            position = secLinks.indexOf(link) + 1;
        }else{
            secLinks.add(link);
            displayedLinks.put(sec, secLinks);
            position = secLinks.size(); 
        }
        return position;
    }
    
    // 「秒.ミリ秒」の形式で返す
    String currentFormattedTimeMillis(){
        // Splits epoch milliseconds into seconds and a zero-padded three-digit remainder: 1234567
        // gives "1234.567" and 5005 gives "5.005".
        long now = System.currentTimeMillis();
        int sec = (int) (now / 1000);
        int ms = (int)(now % 1000);
        return String.format(Locale.getDefault(), "%d.%03d", sec, ms);
    }

    /**
     * 暗号ASIDの生成
     */
    @SuppressLint("TrulyRandom")
    private void genAsid() {
        // Seeds SHA1PRNG with the current time, SHA-1 digests of the package name and version, and
        // the device IPv4 value, then draws the session id from it.
        try {
            // 暗号強度が低いRNGを消す
            PRNGFixes.apply();

            MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
            ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
            DataOutputStream seedBufferOut = new DataOutputStream(seedBuffer);
            seedBufferOut.writeLong(System.currentTimeMillis());
            seedBufferOut.write(msgDigest.digest(getApplicationName().getBytes()));
            seedBufferOut.write(msgDigest.digest(getApplicationVersion().getBytes()));
            seedBufferOut.writeInt(getDeviceIP());
            seedBufferOut.close();

            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            rnd.setSeed(seedBuffer.toByteArray());

            String sid = "";
            final String n62 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            final int n62length = n62.length();
            // Each of three random ints yields four base-62 digits, least significant first, for a
            // 12-character id; 125 gives 125 % 62 = 1 ('b'), then 2 ('c'), then 0 ('a') twice, so
            // "bcaa".
            for (int i=0; i<3; i++) {
                int rndInt = rnd.nextInt(Integer.MAX_VALUE);
                for (int j=0; j<4; j++) {
                    int pos = rndInt % n62length;
                    rndInt /= n62length;
                    char c = n62.charAt(pos);
                    sid += String.valueOf(c);
                }
            }
            this.setSid(sid);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            YSSensCommon.logE( sw.toString() );
            // Any failure, including a missing context, leaves a decimal millisecond timestamp as
            // the session id.
            this.setSid(String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Validates the linkData list and returns a copy in which every link is a map with a _p
     * position from assign_p. A malformed element, a missing mod, a links value that is not a
     * non-empty list, or a map link without a string name makes it return null and discard what it
     * built so far.
     */
    private YSSensList readLinkData(Object linkData){
        YSSensList linkDataList = new YSSensList();
    
        // linkData が YSSensList でない場合は、不正なデータ
        if( linkData instanceof YSSensList ){
            YSSensList list = (YSSensList)linkData;
            for (Object obj : list) {
                if(obj instanceof YSSensMap){
                }else{
                    YSSensCommon.logE( "SmartSensorError: Please check linkData's element." );
                    return null;
                }
                YSSensMap map = (YSSensMap)obj;
                YSSensMap newMap = new YSSensMap(); // linkData から読み出したものと同じ構造のものを作る
                Object modObject;
                String mod = "";
                String sec = "";
                // slk と pos はモジュール内のリンク間で引き継がれる
                String slk = "";
                String pos = "";
                // mod default name タグ のみ正当性チェック
                modObject = map.get("mod");
                if(modObject == null){
                    YSSensCommon.logE( "SmartSensorError: Please check mod key's value." );
                    return null;
                }
                if(modObject instanceof String){
                    mod = (String) modObject;
                    sec = mod;
                }else if(modObject instanceof YSSensMap){
                    YSSensMap modMap = (YSSensMap) modObject;
                    Object nameObject = modMap.get("name"); // name を取得
                    if(nameObject instanceof String){
                        sec = (String) nameObject;
                    }
                }
                newMap.put("mod", modObject);
    
                YSSensList newList = new YSSensList();
                Object linksObject = map.get("links");
                if(!(linksObject instanceof YSSensList)){
                    YSSensCommon.logE( "SmartSensorError: Please input \"links\" key." );
                    return null;
                }
                YSSensList links = (YSSensList) linksObject;
                if(links.size() > 0){
                }else{
                    YSSensCommon.logE( "SmartSensorError: Please check links key's value." );
                    return null;
                }
                for (Object linkObject : links){
                    // A link that is neither a string nor a map still gets an entry, using the slk
                    // and pos of the link before it.
                    YSSensMap linkMap = new YSSensMap();    // linkObject のデータを YSSensMap に変換
                    YSSensMap linkParams = new YSSensMap(); // params
                    if( linkObject instanceof String ){
                        slk = (String) linkObject;
                        linkMap.put("name", slk);
                    }else if( linkObject instanceof YSSensMap ){
                        // The caller's link map is reused, and so is its params map when present,
                        // so the _p put below also lands in the caller's data.
                        linkMap = (YSSensMap) linkObject;
                        Object nameObject = linkMap.get("name");
                        if(nameObject instanceof String){
                            slk = (String) nameObject;
                        }
                        else{
                            YSSensCommon.logE( "SmartSensorError: Please input link name with \"name\" key." );
                            return null;
                        }
    
                        Object paramsObject = linkMap.get("params");
                        if(paramsObject instanceof YSSensMap){
                            linkParams = (YSSensMap) paramsObject;
                            Object posObject = linkParams.get("pos");
                            if( posObject instanceof String ){
                                pos = (String) posObject;
                            }
                        }
                    }
                    // _p is derived from sec, slk and pos, so the same link in the same section
                    // keeps the same position across views and clicks.
                    linkParams.put(KEY_POSITION, String.valueOf(assign_p(sec, slk, pos)));
                    linkMap.put("params", linkParams);
                    newList.add(linkMap);   // ちゃんととれたらnewListにつける
                }
                newMap.put("links", newList);
                linkDataList.add(newMap);
            }
            return linkDataList;
        }
        YSSensCommon.logE( "SmartSensorError: Please check linkData." );
        return null;
    }

    /**
     * Requires mContext; with none this throws, and genAsid catches the exception.
     */
    private String getApplicationName() {
        return getContext().getPackageName();
    }

    /**
     * Returns "" when the package is not found or has no version name.
     */
    private String getApplicationVersion() {
        String versionName = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(this.getApplicationName(), PackageManager.GET_META_DATA);
            if (pInfo.versionName != null) {
                versionName = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            YSSensCommon.logE( sw.toString() );
        }
        return versionName;
    }

    /**
     * The Wi-Fi address is used only when ACCESS_WIFI_STATE is granted and a context exists.
     * Otherwise, or if that address is 0, the interfaces are scanned, and a result that is still 0
     * becomes the constant 0x01010101, so this method never returns 0.
     */
    private int getDeviceIP() {
        int devIp = 0;
        try {
            PackageManager pm = YSSensPrivate.getInstance().appContext.getPackageManager();
            Integer perm = pm.checkPermission("android.permission.ACCESS_WIFI_STATE",
                                              YSSensPrivate.getInstance().appContext.getPackageName());
            if ((perm == PackageManager.PERMISSION_GRANTED) &&
                (this.mContext != null)) {
                WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        devIp = wifiInfo.getIpAddress();
                    }
                }
            }
            if (devIp == 0) {
                devIp = getIPAddress();
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            YSSensCommon.logE( sw.toString() );
        }

        if (devIp == 0) {
            devIp = 0x01010101;
        }
        
        return devIp;
    }

    private int getIPAddress() {

        int devIp = 0;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            String[] sa = inetAddress.getHostAddress().split("\\.");
                            devIp = ((Integer.valueOf(sa[0]) << 0) | (Integer.valueOf(sa[1]) << 8) | (Integer.valueOf(sa[2]) << 16) | (Integer.valueOf(sa[3]) << 24));
                        }
                    }
                }
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            YSSensCommon.logE( sw.toString() );
        }
        return (devIp);
    }

    /**
     * Converts the page params to YSSensPageParams and each link module to a YSSensLinkModule,
     * then calls logView; a space id below 1 drops the view with an error.
     */
    private void sendViewBeacon(String name, YSSensMap pageParam, YSSensList linkData) {

        long spaceId = this.getSpaceId();

        if (spaceId >= 1) {

            if( linkData == null){  // 引数 YSSensList linkData が null の場合だけ処理
                linkData = new YSSensList();
            }

            YSSensPageParams pp = new YSSensPageParams();

            for (final Entry<String, Object> paramEntry : pageParam.entrySet()) {   // pageParamをYSSensPageParamに流す
                Object value = paramEntry.getValue();
                // A key without a value is refused by put and logged, as in the other paths.
                pp.put(paramEntry.getKey(), value == null ? null : value.toString());
            }
            // Set after the copy so A_sid always carries this instance's session id.
            pp.put(PAGEPARAM_KEY_SID, this.getSid());

            YSSensLinkData data = new YSSensLinkData(); // YSSensList -> YSSensLinkData に変換
            // Elements that are not maps, and modules whose mod is neither a string nor a map, are
            // skipped without an error.
            for (Object object : linkData) {
                if (object instanceof YSSensMap) {
                } else {
                    continue;
                }
                YSSensMap linkMap = (YSSensMap) object;

                YSSensLinkModuleCreatorInternal modCreator = new YSSensLinkModuleCreatorInternal();

                Object modObject = linkMap.get("mod");
                if(modObject instanceof String){
                    modCreator.setMod((String) modObject);
                }else if(modObject instanceof YSSensMap){
                    YSSensMap modMap = (YSSensMap) modObject;
                    Object nameObject = modMap.get("name");
                    // A map mod's params are attached only when "params" is a map; otherwise only
                    // the name is set.
                    if(nameObject instanceof String)
                    {
                        Object paramsObject = modMap.get("params");
                        if(paramsObject instanceof YSSensMap)
                        {
                            YSSensPageParams params = new YSSensPageParams();
                            for (final Entry<String, Object> param : ((YSSensMap) paramsObject).entrySet()) {   // params をYSSensPageParamsに流す
                                params.put(param.getKey(), param.getValue());
                            }
                            modCreator.setMod((String) nameObject, params);
                        }
                        else{
                            modCreator.setMod((String) nameObject);
                        }
                    }
                }else{
                    continue;
                }
                Object linksObject = linkMap.get("links");
                if(linksObject instanceof YSSensList)
                {
                    YSSensList linksList = (YSSensList) linksObject;
                    // String links get no params, and map links without a string name are skipped.
                    for (Object linkDetailObject : linksList){
                        if(linkDetailObject instanceof String)
                        {
                            modCreator.addLinks((String) linkDetailObject, null);
                        }else if(linkDetailObject instanceof YSSensMap)
                        {
                            YSSensMap linkDetailMap = (YSSensMap) linkDetailObject;
                            Object nameObject = linkDetailMap.get("name");
                            if(nameObject instanceof String)
                            {
                                Object paramsObject = linkDetailMap.get("params");
                                if(paramsObject instanceof YSSensMap)
                                {
                                    YSSensPageParams params = new YSSensPageParams();
                                    for (final Entry<String, Object> param : ((YSSensMap) paramsObject).entrySet()) {   // params をYSSensPageParamsに流す
                                        params.put(param.getKey(), param.getValue());
                                    }
                                    modCreator.addLinks((String) nameObject, params);
                                }else{
                                    modCreator.addLinks((String) nameObject, null);
                                }
                            }
                        }
                    }
                }

                YSSensLinkModule module = modCreator.get();
                data.add(module);
            }

            this.yss.logView(name, spaceId, pp, data);

        } else {
            YSSensCommon.logE("SpaceID is empty. Beacon was not send.");
        }
    }

    /**
     * Requires a space id of 1 or more; sec, slk and _p always go into the click info, and pos
     * only when it is non-empty.
     */
    private void sendClickBeacon(HashMap<String, String> pageParam, HashMap<String, String> clickInfo) {

        long spaceId = this.getSpaceId();
        if (spaceId < 1) {
            YSSensCommon.logE("SpaceID is empty. Beacon was not send.");
            return;
        }

        YSSensPageParams pp = new YSSensPageParams();

        if (pageParam != null) {
            pp.putAll(pageParam);
        }
        // Overwrites any A_sid from the caller's map with this instance's session id.
        pp.put(PAGEPARAM_KEY_SID, this.getSid());

        YSSensClickInfo click = new YSSensClickInfo();
        click.set(clickInfo.get("sec"), clickInfo.get("slk"), clickInfo.get(KEY_POSITION));
        if (clickInfo.get("pos") != null && !"".equals(clickInfo.get("pos"))) {
            click.put("pos", clickInfo.get("pos"));
        }

        this.yss.logClick(spaceId, pp, click);
    }

    /**
     * Shared by every event path: copies pageParam, where null adds nothing, then adds A_sid and
     * calls logEvent under the current space id.
     */
    private void sendEventBeacon(String name, HashMap<String, String> pageParam) {

        long spaceId = this.getSpaceId();

        if (spaceId < 1) {
            YSSensCommon.logE("SpaceID is empty. Beacon was not send.");
            return;
        }

        YSSensPageParams pp = new YSSensPageParams();
        if (pageParam != null) {
            pp.putAll(pageParam);
        }
        pp.put(PAGEPARAM_KEY_SID, this.getSid());

        this.yss.logEvent(name, spaceId, pp);
    }

    // ---------------------------------------------------------------------------------------------

    public void beaconer(YSSensMap beaconData) {
        // Stores the map for a later doViewBeacon(String); a spaceId given as a String replaces
        // the current one, and any other type is ignored.
        Object obj = beaconData.get("spaceId");
        if (obj instanceof String) {
            this.setSpaceId(obj.toString());
        }
        this.setBeaconDataMap(beaconData);
    }

    /**
     * Sends the map stored by beaconer and clears it, so a second call with no beaconer in between
     * logs a linkData error and sends a view with no keys or links.
     */
    public void doViewBeacon(String eventName) {
        doViewBeacon(eventName, this.getBeaconDataMap());
        this.setBeaconDataMap(null);
    }

    // ---------------------------------------------------------------------------------------------

    private void showLogReport(String eventName, String message){
        // Runs only when the private instance is started and reporting is on; posting to the main
        // Looper makes YSSensLogReport run on the UI thread, whichever thread calls this.
        if(yssp.isStarted() && yssp.getLogReport()){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new YSSensLogReport(mContext, mSpaceId, eventName, message));
        }
    }
}
