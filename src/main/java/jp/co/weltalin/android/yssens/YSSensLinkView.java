package jp.co.weltalin.android.yssens;

import java.util.Iterator;

import org.json.JSONObject;

@Deprecated
class YSSensLinkView extends YSSensParamContainer {
    private static final long serialVersionUID = 2777203411599680721L;

    public YSSensLinkView() {
    }

    public static YSSensLinkView fromJSON(final String s) {
        YSSensLinkView lv = new YSSensLinkView();
        try {
            JSONObject o = new JSONObject(s);
            String key = "";
            for (Iterator<String> iterator = o.keys(); iterator.hasNext();) {
                key = iterator.next();
                lv.put(key, o.get(key));
            }
        }
        catch (Exception ex) {}
        return lv;
    }

    /**
     * Null arguments are skipped; this always returns true.
     */
    public boolean set(String sec, String slk, String pos) {
        if (sec != null)
            this.putInternal("sec", sec);
        if (slk != null)
            this.putInternal("slk", slk);
        if (pos != null)
            this.putInternal("pos", pos);
        return true;
    }

    public boolean set(String sec, String slk, String pos, String _p) {
        if (sec != null) {
            this.putInternal("sec", sec);
        }
        if (slk != null) {
            this.putInternal("slk", slk);
        }
        if (pos != null) {
            this.putInternal("pos", pos);
        }
        if (_p != null) {
            this.putInternal("_p", _p);
        }
        return true;
    }
}
