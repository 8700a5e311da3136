/*
 * Keeps an ordered list of link views that toJSONArray writes as a JSON array and fromJSON
 * rebuilds from a JSON array string.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
class YSSensLinkViews extends ArrayList<YSSensLinkView> {
    private static final long serialVersionUID = -3331724953578370656L;

    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        for (int i= 0; i < this.size(); i++) {
            json.put(this.get(i).toJSONObject());
        }

        return json;
    }
    
    /**
     * JSON配列文字列からYSSensLinkViewsを生成する
     * @param s
     * @return
     */
    public static YSSensLinkViews fromJSON(final String s) {
        final YSSensLinkViews lvs = new YSSensLinkViews();
        // Errors are swallowed: bad input gives an empty list, and a failure part way keeps the
        // views parsed before it.
        try {
            JSONArray array = new JSONArray(s);
            YSSensLinkView lv = null;
            JSONObject o;
            for (int i=0; i<array.length(); i++) {
                o = array.getJSONObject(i);
                lv = YSSensLinkView.fromJSON(o.toString());
                lvs.add(lv);
            }
        }
        catch (Exception ex) {}
        return lvs;
    }
}
