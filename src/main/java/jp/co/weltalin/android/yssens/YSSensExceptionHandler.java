/*
 * Logs an unexpected error and its stack trace, then passes the exception on to the handler that
 * was the default when this instance was made, if there was one.
 */
package jp.co.weltalin.android.yssens;

/**
 * YSmartSensor SDK内部で、予期せぬ例外が発生した時にlogに記録する
 *
 */
class YSSensExceptionHandler implements Thread.UncaughtExceptionHandler {

    protected Thread.UncaughtExceptionHandler defaultHandler = null;//デフォルトのuncaughtExceptionHandlerを保持

    public YSSensExceptionHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //とりあえずlogに出力
        YSSensCommon.logE("予期せぬエラーが発生しました");
        ex.printStackTrace();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
    
}
