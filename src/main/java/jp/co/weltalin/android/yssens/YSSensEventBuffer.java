/*
 * Buffers events between callers and a background thread. startQueueThread runs a loop that polls
 * eventQueue and hands each real event to persist. After that it asks YSSensPrivate to flush when
 * there is connectivity and either the flush interval has passed or the subclass reports
 * needsToFlush; without connectivity, a full buffer is trimmed instead. Clearing
 * queueThreadShouldRun ends the loop after the current poll, and threadIsRunning shows whether the
 * loop is active.
 */
package jp.co.weltalin.android.yssens;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

abstract class YSSensEventBuffer {

    protected static final TimeUnit QUEUE_TIMEOUT_UNITS = TimeUnit.MILLISECONDS;
    
    protected Thread queueThread = null;
    protected volatile boolean queueThreadShouldRun = true;
    protected volatile boolean threadIsRunning = false;

    protected BlockingQueue<YSSensEvent> eventQueue = null;
    protected YSSensPrivate yssp = null;

    public YSSensEventBuffer() {
        eventQueue = new LinkedBlockingQueue<YSSensEvent>();
        yssp = YSSensPrivate.getInstance();
    }

    public void startQueueThread() {
        queueThread = new Thread(new Runnable() {
            // The timeout is read once when the thread is built, so a later change to the flush
            // frequency does not reach a running loop. A zero or negative value polls every 1000
            // ms; otherwise the poll waits timeout seconds, so 30 gives 30,000 ms.
            long timeout = yssp.getFlushFrequencySeconds();

            @Override
            public void run() {
                YSSensEvent event = null;
                while (queueThreadShouldRun) {
                    threadIsRunning = true;
                    try {
                        event = eventQueue.poll(
                                ((timeout < 1) ? 1000 : timeout * 1000),
                                QUEUE_TIMEOUT_UNITS);
                    } catch (Exception e) {
                        // The event of the previous pass is dropped, so it is not persisted again.
                        event = null;
                        YSSensCommon.logE(e.toString());
                    }

                    // event が null だとDBには何もしないで処理が終了(タイムアウト)
                    // eventが存在しflushが不要な条件の場合は、DBへの保存だけして処理が終了
                    // DBゃlistが満杯のときは、trim()
                    if (event == null
                            || event.type == YSSensEvent.EventType.DUMMY) {
                        // timeoutか空要求の時は何もせずループ
                        continue;
                    }
                    // Flush checks run only after a real event. A timed-out poll or a DUMMY event
                    // just loops, so a DUMMY event can wake the thread to recheck
                    // queueThreadShouldRun.
                    persist(event);

                    // NWがつながっている時にtimeoutした時は フラッシュ
                    if (yssp.hasConnectivity()) {
                        if (flushTimedOut(timeout)) {
                            yssp.flush();
                        }
                    }

                    if (needsToFlush()) {
                        // NWがつながっていればflush、なければtrim
                        if (yssp.hasConnectivity()) {
                            yssp.flush();
                        } else {
                            trim();
                        }
                    }

                }// end while
                threadIsRunning = false;
            }
        });
        queueThread.start();
    }

    private boolean flushTimedOut(long flushTimeout) {
        // now is in seconds and is compared directly with the stored last flush time. With the
        // last flush at 100, now at 130 and a timeout of 30, the difference of 30 meets the limit
        // and a flush is due.
        long now = System.currentTimeMillis() / 1000;
        long lastFlushTime = YSSensPrivate.getInstance().getLastFlushTime();
        if ((now - lastFlushTime) >= flushTimeout) {
            return true;
        } else {
            return false;
        }
    }
    
    public abstract void addEvent(YSSensEvent event);
    public abstract void drain();
    public abstract void cleanup();
    public abstract void persist(YSSensEvent event);
    public abstract boolean needsToFlush();
    public abstract void trim();
    public abstract void prepareToFlush(JSONArray payload, int maxFlushSize);
}
