package jp.co.weltalin.android.yssens;

/**
 * 送信結果の通知先
 */
public interface YSSensPublishListener {
}
