/*
 * Ties the MIDlet lifecycle to a subclass's abstract callbacks and runs two low-priority threads
 * through the same run method. start calls onStart only the first time, then starts a worker
 * thread that sleeps briefly and calls onStop, and a timer thread that calls checkIdle and onTick
 * once a second until stopTimer clears it. resumeApp redelivers saved or pending arguments through
 * dispatchEvent, and the pack methods build the Object arrays dispatchEvent receives: a Short code
 * first, then the arguments. Idle tracking is static and shared: resetIdleTimer, setInactive and
 * suspendIdle change the clock and flags that checkIdle reads on the timer thread.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

abstract public class MidletBase implements Runnable {
    private static boolean started = false;
    public boolean restoring;
    public Display display;
    public static MIDlet midlet;
    public static MidletBase instance;
    public static Scheduler resourceManager;

    private static Thread thread;
    private static Thread timerThread;
    public Object[] savedState;

    private static long backlightDelay;
    private static long idleLimit;
    private static long lastActivityTime;
    private static boolean idleFired;
    private static boolean suspended = false;
    private static boolean idleExpired = false;
    private static boolean inactive = false;

    private Object[] pendingArgs;

    public abstract int onStart();

    public abstract int onDestroy() throws MIDletStateChangeException;

    public abstract int onPause();

    public abstract int onStop();

    public MidletBase() {
        restoring = false;
        savedState = null;
    }

    /**
     * Returns true only on the first call; later calls skip onStart and the worker thread but
     * still call startTimer, which does nothing while a timer thread exists, and reset the idle
     * clock.
     */
    final public synchronized boolean start() {
        boolean first = false;
        if (!started) {
            first = true;
        }

        if (first) {
            onStart();
        }
        startThread(first);

        return first;
    }

    private void startThread(boolean first) {
        if (first) {
            started = true;
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        startTimer();
        resetIdleTimer();
    }

    final public synchronized void pauseApp() {
        if (Menu.isCharPickerShowing()) {
            Menu.clearCharPicker();
        }
        instance.onPause();
        midlet.notifyPaused();
    }

    final public synchronized void resumeApp() {
        if (resourceManager == null) {
            resourceManager = new Scheduler();
        }
        // The scheduler is created here if nothing has set it yet, and its ticker is resumed on
        // every call; restoring is true only while the event below is being dispatched.
        resourceManager.ticker.resume();
        restoring = true;
        // With no saved state a sync request is dispatched; otherwise pendingArgs takes precedence
        // over savedState and is cleared afterwards, so it is delivered at most once.
        if (instance.savedState == null) {
            instance.dispatchEvent(packSync());
        } else {
            dispatchEvent(pendingArgs == null ? instance.savedState : pendingArgs);
        }
        restoring = false;
        pendingArgs = null;
    }

    final public void destroyApp() {
        try {
            stopTimer();
            if (thread != null) {
                thread = null;
            }
            if (instance != null) {
                instance.onDestroy();
            }
            if (resourceManager != null) {
                resourceManager.refresh();
            }
            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet.notifyDestroyed();
            }
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            Thread current;
            // Both threads run this method and are told apart by identity: the timer thread stays
            // in timerLoop until stopTimer nulls timerThread, then returns here because it is not
            // the worker thread.
            if ((current = Thread.currentThread()) == timerThread) {
                timerLoop();
            }
            if (current != thread) {
                return;
            }
            // The worker thread calls onStop after a 1 ms sleep and then clears its own reference;
            // exceptions from either step are swallowed.
            Thread.sleep(1L);
            instance.onStop();
            thread = null;
        } catch (Exception ex) {
        }
    }

    public abstract int dispatchEvent(Object[] args);

    public abstract void showMessage(String s);

    public abstract void handleScreen(ScreenView screen);

    public void setCurrent(Displayable disp) {
        if (display != null) {
            display.setCurrent(disp);
        }
    }

    /**
     * Each pack method returns an array whose element 0 is a Short request code, the layout that
     * ScreenController.isRequest and getParams read back from savedState.
     */
    public static Object[] packBatch(Object[] obj) {
        return (new Object[]{
            new Short((short) 4114), obj
        });
    }

    public static Object[] packStringRequest(String str, boolean flag) {
        return (new Object[]{
            new Short((short) 4096), str, new Boolean(flag)
        });
    }

    public static Object[] packString(String str) {
        return packStringRequest(str, false);
    }

    /**
     * Elements are code, key, flag, args and a trailing false, so the argument array sits at index
     * 3.
     */
    public static Object[] packFullRequest(short cmd, String key, Object[] args, boolean flag) {
        return (new Object[]{
            new Short(cmd), key, new Boolean(flag), args, new Boolean(false)
        });
    }

    public static Object[] packIntRequest(int value) {
        return (new Object[]{
            new Short((short) 4105), new Integer(value)
        });
    }

    public static Object[] packCommand(short cmd, Object[] args) {
        return (new Object[]{
            new Short((short) 4102), new Short(cmd), args
        });
    }

    public static Object[] packNamedData(Object[] data, String key) {
        return (new Object[]{
            new Short((short) 4120), key, data
        });
    }

    public static Object[] packTagged(short tag, Object[] args) {
        return new Object[]{
            new Short(tag), args
        };
    }

    public static Object[] packQuery() {
        return new Object[]{
            new Short((short) 4106)
        };
    }

    public static Object[] packSync() {
        return new Object[]{
            new Short((short) 4112)
        };
    }

    public static Object[] packRaw(short id, Object[] args) {
        return (new Object[]{
            new Short(id), args
        });
    }

    public static Object[] packPair(Object[] a, Object[] b) {
        return (new Object[]{
            new Short((short) 4107), a, b
        });
    }

    public static Object[] packRefresh() {
        return (new Object[]{
            new Short((short) 4109)
        });
    }

    public void requestUrl(String url, int r) {
        try {
            openUrl(url);
        } catch (Exception ex) {
        }
    }

    public static void openUrl(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    public static void resetIdleTimer() {
        // While inactive the activity clock is frozen, so resets do not move lastActivityTime;
        // setInactive(false) is what leaves that state.
        if (!inactive) {
            lastActivityTime = System.currentTimeMillis();
            idleFired = false;
        }
    }

    public abstract void onIdleChanged(boolean idle);

    public abstract long getIdleLimit();

    private static void initIdleLimit() {
        // A negative limit is clamped to 0, and checkIdle treats 0 as idle tracking switched off.
        idleLimit = instance.getIdleLimit();
        if (idleLimit < 0L) {
            idleLimit = 0L;
        }
        idleFired = false;
    }

    final private void startTimer() {
        if (timerThread == null) {
            initIdleLimit();
            timerThread = new Thread(this);
            timerThread.setPriority(Thread.MIN_PRIORITY);
            timerThread.start();
        }
    }

    final public void stopTimer() {
        if (timerThread != null) {
            timerThread = null;
            // Nulling timerThread ends timerLoop at its next check, and notify wakes the
            // one-second wait on this object so that happens at once rather than up to a second
            // later.
            synchronized (this) {
                notify();
            }
        }
    }

    public static void setBacklight(boolean backlightOn) {
        Display display;
        if (backlightOn) {
            display = Display.getDisplay(midlet);
            // Turning the backlight on uses the largest int as the flash duration; turning it off
            // happens only when backlightDelay is positive.
            display.flashBacklight(0x7fffffff);
        } else if (backlightDelay > 0L) {
            System.currentTimeMillis();
            display = Display.getDisplay(midlet);
            display.flashBacklight(0);
        }
    }

    final public void timerLoop() {
        while (timerThread != null) {
            checkIdle();
            onTick();
            synchronized (this) {
                try {
                    wait(1000L);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void setIdleExpired(boolean value) {
        idleExpired = value;
    }

    public static boolean isIdleExpired() {
        return idleExpired;
    }

    final public void resumeIdle() {
        suspended = false;
        resetIdleTimer();
    }

    public static void suspendIdle() {
        suspended = true;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static void setInactive(boolean state) {
        // The clock restarts on every call, but idleFired is cleared only when leaving the
        // inactive state.
        lastActivityTime = System.currentTimeMillis();
        inactive = state;
        if (inactive) {
            return;
        }
        idleFired = false;
    }

    public static boolean isInactive() {
        return inactive;
    }

    final public void checkIdle() {
        if (suspended) {
            return;
        }

        if (idleLimit > 0L) {
            if (lastActivityTime > 0L) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastActivityTime;
                // Two-stage timeout: after idleLimit ms without activity onIdleChanged(true) fires
                // once; after a further 60 s onIdleChanged(false) fires, idleExpired is set and
                // lastActivityTime is parked at -1, so nothing more fires until activity resets
                // the clock. With idleLimit 30000 the idle event comes after 30 s and expiry after
                // 90 s.
                if (elapsed > idleLimit && !idleFired) {
                    inactive = true;
                    onIdleChanged(true);
                    idleFired = true;
                } else if (elapsed > idleLimit + 60000L && idleFired) {
                    // a further minute after going idle
                    inactive = false;
                    setIdleExpired(true);
                    onIdleChanged(false);
                    idleFired = false;
                    lastActivityTime = -1L;
                }
            }
        }
    }

    public void onTick() {
    }

    public abstract void handleChar(char c);

    public abstract String getTitle();

    /**
     * Removes only the first occurrence of ch and then appends ch, so the result always ends with
     * ch even if str lacked it: ("abc",'b') and ("ac",'b') both give "acb".
     */
    public static String moveCharToEnd(String str, char ch) {
        String obj = str;
        int idx = -1;
        if ((idx = str.indexOf(ch)) >= 0) {
            obj = str.substring(0, idx) + str.substring(idx + 1);
        }
        return obj + ch;
    }
}
