/*
 * Stores the link view fields sec, slk, pos and, optionally, _p as parameters. Each set call
 * writes only the non-null arguments, so earlier values survive for null ones, and it always
 * returns true. fromJSON fills a new instance from a JSON object string through putJSON.
 */
package jp.co.weltalin.android.yssens;

@Deprecated
class YSSensLinkView extends YSSensParamContainer {
    private static final long serialVersionUID = 2777203411599680721L;

    public YSSensLinkView() {
    }

    public static YSSensLinkView fromJSON(final String s) {
        return new YSSensLinkView().putJSON(s);
    }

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
