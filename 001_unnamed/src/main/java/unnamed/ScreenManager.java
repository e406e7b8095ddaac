/*
 * Owns the one MainCanvas and the Display for the MIDlet given to setMidlet, creating both lazily
 * in init. show either hands a DisplayableWrapper's displayable to the display or attaches a
 * ScreenView to the canvas and shows that; getScreen returns what show last received. destroy
 * drops the display and readiness, so the next init builds a fresh canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

final public class ScreenManager {

    private static boolean ready = false;
    private static MIDlet midlet;
    private static MainCanvas view;
    private static Display display;
    private static ScreenView current;
    private static Displayable requested;

    public static void show(ScreenView view) {
        // Nothing happens when init fails. The canvas is cleared of its screen before a new one is
        // set, so the old screen is detached even when the same view is shown again.
        if (init()) {
            ScreenManager.current = view;
            if (view == null) {
                setCurrent((Displayable) null);
            } else if (view instanceof DisplayableWrapper) {
                ScreenManager.view.setScreen(null);
                setCurrent(((DisplayableWrapper) view).displayable);
            } else {
                ScreenManager.view.setScreen(null);
                ScreenManager.view.setScreen(view);
                setCurrent(ScreenManager.view);
                ScreenManager.view.repaint();
            }
        }
    }

    public static void restartTimer(boolean forceKill) {
        if (view != null)
            view.restartTimer(forceKill);
    }

    public static void serviceRepaints() {
        if (view != null)
            view.serviceRepaints();
    }

    public static ScreenView getScreen() {
        return current;
    }

    public static void setMidlet(MIDlet instance) {
        midlet = instance;
    }

    /**
     * Returns -1 when the canvas cannot be created.
     */
    public static int getCanvasWidth() {
        if (init())
            return view.getWidth();
        return -1;
    }

    public static int getCanvasHeight() {
        if (init())
            return view.getHeight();
        return -1;
    }

    public static Canvas getCanvas() {
        if (init())
            return view;
        return null;
    }

    public static void clearScreen() {
        current = null;
        if (view != null)
            view.setScreen(null);
    }

    // Sets d once the events queued before have run, if it is still the last one asked for and not current:
    // the emulator shows a screen from its event queue, and a screen shown twice loses its focus.
    private static void setCurrent(final Displayable d) {
        requested = d;
        display.callSerially(new Runnable() {
            public void run() {
                if (requested == d) {
                    requested = null;
                    if (display != null && display.getCurrent() != d)
                        MidletBase.instance.setCurrent(d);
                }
            }
        });
    }

    public static void destroy() {
        clearScreen();
        display = null;
        ready = false;

        System.gc();
    }

    /**
     * setMidlet must run first: the lock is taken on midlet, and a null midlet makes synchronized
     * throw NullPointerException. The second ready check stops two threads from both building a
     * canvas.
     */
    private static boolean init() {
        if (!ready) {
            synchronized (midlet) {
                if (!ready) {
                    display = Display.getDisplay(midlet);
                    if (midlet != null && display != null) {
                        view = new MainCanvas();
                        ready = true;
                    }
                }
            }
        }
        return ready;
    }
}
