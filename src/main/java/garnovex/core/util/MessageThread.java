/*
 * Runs one HandlerThread and routes its messages to the subclass's handleMessage, while its send
 * and post methods can be called from any thread and return false once the thread is gone. Delayed
 * tasks share one token, which lets prepareQuit and removeCallbacks cancel them without touching
 * plain messages. Calls go start, then sends and posts, then release; once onRelease clears
 * threadHandler every send returns false.
 */
package garnovex.core.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A Looper thread that handles its own messages. onInit runs on it before any message, and
 * release lets the messages already queued run before onRelease ends it.
 */
public abstract class MessageThread {
    private final Object timerToken = new Object();
    /**
     * Guards writes of threadHandler; readers copy the field into a local rather than locking.
     */
    protected final Object lock = new Object();
    /**
     * Non-null while the thread runs.
     */
    protected Handler threadHandler;

    /**
     * Starts the thread with the given Java priority. False when it can't start.
     */
    public boolean start(int priority) {
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.setPriority(priority);
        thread.start();
        // Waits until the thread has its looper; null means the thread was not alive.
        Looper looper = thread.getLooper();
        if (looper == null) {
            return false;
        }
        Handler handler = new Handler(looper, this::handleMessage);
        synchronized (lock) {
            threadHandler = handler;
        }
        // At the front, so onInit runs before anything another thread sent once threadHandler was
        // set.
        return handler.postAtFrontOfQueue(this::onInit);
    }

    protected void onInit() {
        // Runs on the thread before any message; subclasses set themselves up here.
    }

    protected abstract boolean handleMessage(Message message);

    public boolean sendMessage(int what) {
        return sendMessage(what, 0, null);
    }

    public boolean sendMessage(int what, int arg1) {
        return sendMessage(what, arg1, null);
    }

    public boolean sendMessage(int what, Object obj) {
        return sendMessage(what, 0, obj);
    }

    public boolean sendMessage(int what, int arg1, Object obj) {
        // Copied once, so onRelease clearing the field can't null it between check and send.
        Handler handler = threadHandler;
        return handler != null && handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
    }

    public boolean sendMessage(Message message) {
        Handler handler = threadHandler;
        return handler != null && handler.sendMessage(message);
    }

    public boolean postDelayed(Runnable task, long delayMs) {
        Handler handler = threadHandler;
        return handler != null && handler.postAtTime(task, timerToken, SystemClock.uptimeMillis() + delayMs);
    }

    public void removeCallbacks(Runnable task) {
        Handler handler = threadHandler;
        if (handler != null) {
            handler.removeCallbacks(task, timerToken);
        }
    }

    /**
     * Drops the tasks waiting in postDelayed, so no timer fires while the thread winds down.
     */
    public void prepareQuit() {
        Handler handler = threadHandler;
        if (handler != null) {
            // Only token-tagged tasks go; plain messages and release's task, which has no token,
            // still run.
            handler.removeCallbacksAndMessages(timerToken);
        }
    }

    /**
     * The messages already queued run first; then onRelease runs on the thread and its looper
     * ends.
     */
    public void release() {
        Handler handler = threadHandler;
        if (handler != null) {
            handler.post(() -> {
                onRelease();
                // quit, not quitSafely: anything queued after this task is dropped.
                handler.getLooper().quit();
            });
        }
    }

    protected void onRelease() {
        synchronized (lock) {
            threadHandler = null;
        }
    }
}
