/*
 * Sends the start beacon with the app context held by the YSSensPrivate instance.
 */
package jp.co.weltalin.android.yssens;

/**
 * SDK が自動で送るイベント
 */
class YSSensAutoEvent {

    /**
     * アプリ起動イベントを送る。start() の中から呼ばれる。
     */
    void logAutoEvent() {
        YSSensBeaconerImple.doStartBeacon(YSSensPrivate.getInstance().appContext, null, null);
    }
}
