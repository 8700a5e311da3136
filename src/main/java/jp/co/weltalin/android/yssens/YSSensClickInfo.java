/*
 * Click data kept as sec, slk and _p entries of a parameter container.
 */
package jp.co.weltalin.android.yssens;

/**
 * クリック情報を保持するコンテナ
 */
class YSSensClickInfo extends YSSensParamContainer {

    /**
     * Returns what the inherited putJSON gives back after filling a fresh container from the
     * string.
     */
    static YSSensClickInfo fromJSON(final String s) {
        return new YSSensClickInfo().putJSON(s);
    }

    /**
     * Null arguments are skipped.
     */
    void set(String sec, String slk, String _p) {
        if (sec != null) {
            this.putInternal("sec", sec);
        }
        if (slk != null) {
            this.putInternal("slk", slk);
        }
        if (_p != null) {
            this.putInternal("_p", _p);
        }
    }
}
