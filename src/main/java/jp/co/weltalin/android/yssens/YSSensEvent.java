/*
 * Holds one tracking event. initData fills the type, the space id, the current time and any
 * non-empty page params, link data and click info. toJSONObject writes them under the short keys
 * "s", "t", "_ts", "_ms", "pp", "lv" and "ci", leaving out each optional part that is absent or
 * empty.
 */
package jp.co.weltalin.android.yssens;

import org.json.JSONException;
import org.json.JSONObject;

class YSSensEvent {
    public EventType type = null;
    public YSSensPageParams pageParams = null;
    public YSSensLinkData linkData = null;
    public YSSensClickInfo clickInfo = null;
    public String eventType = null;
    public String spaceid = null;
    public String timestampSec = null;
    public String timestampMsec = null;

    public YSSensEvent() {}

    public void initData(EventType eventType, long spaceid,
                         YSSensPageParams pageParams, YSSensLinkData linkData, YSSensClickInfo clickInfo) {
        this.type = eventType;
        // eventType must be non-null; its short code ("ev", "cl", "lv" or "dummy") is stored
        // alongside the constant.
        this.eventType = eventType.toString();
        this.spaceid = String.valueOf(spaceid);

        final long time = System.currentTimeMillis();
        // The clock is read once and split into whole seconds and the remaining milliseconds, both
        // as strings: 12,345 ms gives "12" and "345".
        this.timestampSec = String.valueOf((int) (time / 1000));
        this.timestampMsec = String.valueOf((int) (time % 1000));

        // An empty collection is treated like null, so the field keeps its previous value, which
        // is null on a new event.
        if ((pageParams != null) && (pageParams.size() > 0)) {
            this.pageParams = pageParams;
        }
        if ((linkData != null) && (linkData.size() > 0)) {
            this.linkData = linkData;
        }
        if ((clickInfo != null) && (clickInfo.size() > 0)) {
            this.clickInfo = clickInfo;
        }
    }
    
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("s", spaceid);
            jsonObj.put("t", eventType);
            jsonObj.put("_ts", timestampSec);
            jsonObj.put("_ms", timestampMsec);
            if ((pageParams != null) && (pageParams.size() > 0)) {
                jsonObj.put("pp", pageParams.toJSONObject());
            }
            if ((linkData != null) && (linkData.size() > 0)) {
                jsonObj.put("lv", linkData.toJSONArray());
            }
            if ((clickInfo != null) && (clickInfo.size() > 0)) {
                jsonObj.put("ci", clickInfo.toJSONObject());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error, the partly filled object is dropped and an empty one is returned.
            jsonObj = new JSONObject();
        }
        return jsonObj;
    }

    enum EventType {
        EVENT, CLICK, LINKVIEWS, DUMMY;
        public String toString() {
            String str = "";
            switch (this) {
            case EVENT:
                str = "ev";
                break;
            case CLICK:
                str = "cl";
                break;
            case LINKVIEWS:
                str = "lv";
                break;
            case DUMMY:
                str = "dummy";
                break;
            }
            return str;
        }
    }
}
