/*
 * Hands a one-shot signal from one thread to another; await consumes it, so each signal ends at
 * most one wait.
 */
package garnovex.core.util;

/**
 * Lets one thread wait until another signals. A signal given before the wait is not lost.
 */
public final class StateWaiter {
    private boolean signalled;

    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    /**
     * Waits up to ms milliseconds for a signal; true when one came.
     */
    public synchronized boolean await(long ms) {
        try {
            if (!signalled) {
                // At least 1 ms, because wait(0) would block with no time limit.
                wait(Math.max(ms, 1L));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean result = signalled;
        signalled = false;
        return result;
    }
}
