package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MidletBase;
import unnamed.ScreenManager;
import unnamed.SplashCanvas;

/**
 * Startup is split across two threads. The constructor shows the splash and runs
 * SplashCanvas.start once, and startApp blocks until that has happened.
 */
public class MobileClient extends MIDlet {
    public static final Object initLock;
    public static boolean initialized;

    static {
        new Object();
        initLock = new Object();
        initialized = false;
    }

    public MobileClient() {
        MidletBase.midlet = this;
        ScreenManager.setMidlet(this);
        SplashCanvas splash = new SplashCanvas(Display.getDisplay(this));
        splash.showScreen();
        SplashCanvas.thread = new Thread(splash);
        SplashCanvas.thread.setPriority(Thread.MAX_PRIORITY);
        SplashCanvas.thread.start();
        try {
            // The constructor itself blocks for the whole splash duration before it initialises.
            Thread.sleep(SplashCanvas.getDuration());
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The initialized flag is read and written only under initLock. The notify wakes a
        // startApp that is already waiting here.
        synchronized (initLock) {
            if (!initialized) {
                SplashCanvas.start(Display.getDisplay(this), this);
                initialized = true;
            }
            initLock.notify();
        }
    }

    public void startApp() throws MIDletStateChangeException {
        synchronized (initLock) {
            // Wait for the constructor's notify if initialisation has not run yet.
            if (!initialized) {
                try {
                    initLock.wait();
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
            }
        }
        if (!MidletBase.instance.start()) {
            MidletBase.instance.resumeApp();
        }
    }

    public void pauseApp() {
        MidletBase.instance.pauseApp();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        MidletBase.instance.destroyApp();
    }
}
