/*
 * Keeps an ordered list of link modules that toJSONArray writes as a JSON array and fromJSON
 * rebuilds from one, each element going through YSSensLinkModule's own JSON methods.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class YSSensLinkData extends ArrayList<YSSensLinkModule> {
    private static final long serialVersionUID = 5066895557202010822L;

    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        for (int i= 0; i < this.size(); i++) {
            json.put(this.get(i).toJSONObject());
        }

        return json;
    }
    
    /**
     * JSON配列文字列からYSSensLinkDataを生成する
     * @param s
     * @return
     */
    public static YSSensLinkData fromJSON(final String s) {
        final YSSensLinkData lds = new YSSensLinkData();
        // Any error is swallowed. Invalid input yields an empty list, and a failure part way keeps
        // the modules already added, for example only the first one when the second array element
        // is not an object.
        try {
            JSONArray array = new JSONArray(s);
            YSSensLinkModule m = null;
            JSONObject o;
            for (int i=0; i<array.length(); i++) {
                o = array.getJSONObject(i);
                m = YSSensLinkModule.fromJSON(o.toString());
                lds.add(m);
            }
        }
        catch (Exception ex) {}
        return lds;
    }
    
}
