package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppContext;
import unnamed.SplashScreen;
import unnamed.Startup;

public class MobileClient extends MIDlet {
    public static final Object initLock;
    public static boolean initialized;

    static {
        new Object();
        initLock = new Object();
        initialized = false;
    }

    public MobileClient() {
        AppContext.midlet = this;
        Startup.setMidlet(this);
        SplashScreen splash = new SplashScreen(Display.getDisplay(this));
        splash.showScreen();
        SplashScreen.thread = new Thread(splash);
        SplashScreen.thread.setPriority(10);
        SplashScreen.thread.start();
        try {
            Thread.sleep(SplashScreen.getDuration());
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (initLock) {
            if (!initialized) {
                SplashScreen.start(Display.getDisplay(this), this);
                initialized = true;
            }
            initLock.notify();
        }
    }

    public void startApp() throws MIDletStateChangeException {
        synchronized (initLock) {
            if (!initialized) {
                try {
                    initLock.wait();
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
            }
        }
        if (!AppContext.instance.isStarted()) {
            AppContext.instance.resumeApp();
        }
    }

    public void pauseApp() {
        AppContext.instance.pauseApp();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        AppContext.instance.destroyApp();
    }
}
