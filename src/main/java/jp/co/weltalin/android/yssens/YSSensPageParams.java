/*
 * Parameter container for page parameters, filled from a JSON string by fromJSON.
 */
package jp.co.weltalin.android.yssens;

/**
 * ページパラメータを保持するコンテナ
 */
class YSSensPageParams extends YSSensParamContainer {

    static YSSensPageParams fromJSON(final String s) {
        return new YSSensPageParams().putJSON(s);
    }
}
