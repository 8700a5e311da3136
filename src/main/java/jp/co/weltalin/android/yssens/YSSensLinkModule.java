/*
 * Parameter container for a link module, built from a JSON string by fromJSON.
 */
package jp.co.weltalin.android.yssens;

/**
 * リンクモジュール（m: セクション名、ylk: そのパラメータ、l: リンクの一覧）を保持するコンテナ
 */
class YSSensLinkModule extends YSSensParamContainer {

    static YSSensLinkModule fromJSON(final String s) {
        return new YSSensLinkModule().putJSON(s);
    }
}
