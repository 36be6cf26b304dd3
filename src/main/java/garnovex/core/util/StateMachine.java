/*
 * Runs a hierarchy of int-coded states: dispatch offers an event to the current state's onEvent
 * and then up the parent chain, and transitionTo sends exit events up to the common ancestor and
 * enter events back down. All of it is meant for one MessageThread, which also runs the timeout,
 * tick and alarm runnables that feed back into dispatch. The transitions counter is shared by
 * nested calls and lets a transition see that a handler began another one.
 */
package garnovex.core.util;

/**
 * A hierarchical state machine run on a MessageThread. A state's parent is the state with its
 * lowest non-zero byte cleared (0x20111100 -> 0x20110000 -> 0x20000000 -> 0, the root). Results
 * of onEvent: 0 not taken, 1 taken, 2 park the message, 3 taken, 4 refused.
 */
public abstract class StateMachine {
    public static final int EVENT_ENTER = 2130706673;
    public static final int EVENT_EXIT = 2130706674;
    public static final int EVENT_TIMEOUT = 2130706675;
    public static final int EVENT_TICK = 2130706676;
    public static final int EVENT_ALARM = 2130706677;
    private static final Logger LOG = Logger.get("StateMachine");

    public int param;
    private final MessageThread thread;
    private final String name;
    private int state;
    private int transitions;
    private boolean tickScheduled;
    private boolean alarmScheduled;
    private final Runnable timeout = () -> dispatch(EVENT_TIMEOUT);
    private final Runnable tick = () -> {
        // Cleared before dispatching, so a handler that calls scheduleTick again leaves the flag
        // true.
        tickScheduled = false;
        dispatch(EVENT_TICK);
    };
    private final Runnable alarm = () -> {
        alarmScheduled = false;
        dispatch(EVENT_ALARM);
    };

    protected StateMachine(MessageThread thread, String name) {
        this.thread = thread;
        this.name = name;
    }

    protected abstract int onEvent(int state, int event, int arg, Object obj);

    public static int parentOf(int state) {
        // Clears the lowest non-zero byte, so 0x01000100 becomes 0x01000000; 0 has no such byte
        // and stays 0.
        for (int shift = 0; shift < 32; shift += 8) {
            if ((state >>> shift & 0xff) != 0) {
                return state & ~(0xff << shift);
            }
        }
        return 0;
    }

    /**
     * Offers the event to the current state, then to each parent, until one takes it.
     */
    public int dispatch(int event) {
        return dispatch(event, 0, null);
    }

    public int dispatch(int event, int arg, Object obj) {
        int current = state;
        while (true) {
            int result = onEvent(current, event, arg, obj);
            // The root 0 also gets the event, because the check comes after its onEvent; its
            // result, zero or not, is returned.
            if (result != 0 || current == 0) {
                return result;
            }
            current = parentOf(current);
        }
    }

    public void post(int event, int arg, Object obj) {
        thread.postDelayed(() -> dispatch(event, arg, obj), 0L);
    }

    public boolean isInState(int target) {
        // Counts the state itself and every ancestor, so isInState(0) is true from any state.
        for (int current = state; ; current = parentOf(current)) {
            if (current == target) {
                return true;
            }
            if (current == 0) {
                return false;
            }
        }
    }

    public void transitionTo(int target) {
        transitionTo(target, 0, null);
    }

    public void transitionTo(int target, int arg) {
        transitionTo(target, arg, null);
    }

    /**
     * Exits the current state and its parents below the common ancestor, then enters from below
     * that ancestor down to the target. A transition made inside an enter or exit wins, and this
     * one stops there.
     */
    public void transitionTo(int target, int arg, Object obj) {
        // Any transitionTo made by an exit or enter handler bumps the counter. A changed count
        // after a handler returns means this transition was overtaken.
        int id = ++transitions;
        if (LOG.isTraceEnabled()) {
            LOG.trace("%s: 0x%08X -> 0x%08X", name, state, target);
        }
        int current = state;
        while (current != 0 && !isAncestor(current, target)) {
            // state becomes the parent before the exit event, so the handler, and any transition
            // it starts, already sees the parent. A target equal to the current state is not its
            // own proper ancestor, so that state is exited and then entered again.
            state = parentOf(current);
            onEvent(current, EVENT_EXIT, arg, obj);
            if (id != transitions) {
                return;
            }
            current = state;
        }
        // From 0x20111100 to 0x20120000, the loop above exits 0x20111100 and 0x20110000 and stops
        // at 0x20000000; path then holds only 0x20120000. Four slots suffice, one per byte.
        int depth = 0;
        int[] path = new int[4];
        for (int step = target; step != current; step = parentOf(step)) {
            path[depth++] = step;
        }
        while (depth > 0) {
            state = path[--depth];
            onEvent(state, EVENT_ENTER, arg, obj);
            if (id != transitions) {
                return;
            }
        }
    }

    // True when ancestor is a proper ancestor of target (the root is one of every other state).
    private static boolean isAncestor(int ancestor, int target) {
        for (int step = target; step != 0; ) {
            step = parentOf(step);
            if (step == ancestor) {
                return true;
            }
        }
        return false;
    }

    public void startTimeout(long ms) {
        // Removing first restarts the countdown, so only the latest startTimeout fires.
        thread.removeCallbacks(timeout);
        thread.postDelayed(timeout, ms);
    }

    public void stopTimeout() {
        thread.removeCallbacks(timeout);
    }

    public void scheduleTick(long ms) {
        thread.removeCallbacks(tick);
        tickScheduled = thread.postDelayed(tick, ms);
    }

    public void cancelTick() {
        thread.removeCallbacks(tick);
        tickScheduled = false;
    }

    public boolean isTickScheduled() {
        return tickScheduled;
    }

    public void scheduleAlarm(long ms) {
        thread.removeCallbacks(alarm);
        alarmScheduled = thread.postDelayed(alarm, ms);
    }

    public void cancelAlarm() {
        thread.removeCallbacks(alarm);
        alarmScheduled = false;
    }

    public boolean isAlarmScheduled() {
        return alarmScheduled;
    }
}
