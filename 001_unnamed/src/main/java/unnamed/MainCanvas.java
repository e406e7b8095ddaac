/*
 * Routes the platform's canvas callbacks to whichever ScreenView is held in screen. paint draws
 * it, key events and showNotify reset the MidletBase idle timer and pass the event on, and with a
 * null screen every callback does nothing except that reset. setScreen swaps the screen and, when
 * the new one has a positive throttleMs, starts a Timer that runs an UpdateTask every throttleMs
 * milliseconds. restartTimer builds that timer again for the current screen.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas that forwards painting and key events to the current screen.
// A screen with a positive throttleMs gets a timer that refreshes it periodically.
public final class MainCanvas extends Canvas {
	private boolean skipPaint;
	public ScreenView screen;
	public Timer timer;
	/**
	 * Static, so it is shared by every instance; it holds the tasks that setScreen scheduled, so
	 * the next setScreen can call clearTarget on them before swapping screens.
	 */
	private static Vector pendingTasks;	
	
	public MainCanvas() {		
		super.setFullScreenMode(true);					
	}
	
	public final void paint(final Graphics g) {		
		if (null != screen && !skipPaint) {
			// Any Throwable from the screen is swallowed here, so a failing paint never propagates
			// out of the platform paint call.
			try { screen.paint(g); } catch (final Throwable e) { }
			finally { skipPaint = false; }	
		}
	}	

	public final void keyPressed(final int keyCode) {
		MidletBase.resetIdleTimer();
		if (null != screen) screen.onKeyDown(keyCode);
		
		if (null == screen) {
			System.gc();		
		}
	}

	public final void keyReleased(final int keyCode) {
		MidletBase.resetIdleTimer();
	}

	public final void keyRepeated(final int keyCode) {
		MidletBase.resetIdleTimer();
		if (null != screen) screen.onKeyUp(keyCode);
	}

	public final void sizeChanged(final int w, final int h) {
	}

	public final void showNotify() {
		MidletBase.resetIdleTimer();
		if (null != screen) screen.onShow();
		repaint();
	}
			
	public final synchronized void setScreen(final ScreenView newScreen) {
		if (timer != null) {
			timer.cancel();
			timer = null;		
		}
		
		if (null != pendingTasks) {
			for (int i = 0; i < pendingTasks.size(); i++) {
				UpdateTask task = (UpdateTask) pendingTasks.elementAt(i);				
				task.clearTarget();
			}
			pendingTasks.removeAllElements();
		}
		else {
			pendingTasks = new Vector();
		}
			
		screen = newScreen;
		
		if (screen != null && screen.throttleMs > 0) {
			timer = new Timer();
			UpdateTask task = new UpdateTask(this, this.screen);		
			pendingTasks.addElement(task);
			timer.schedule(task, screen.throttleMs, screen.throttleMs);
		}
	}
	
	public final void restartTimer(boolean forceKill) {
		// With forceKill false, a running timer is kept and the method only starts one when none
		// exists.
		if (forceKill && timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (timer == null && screen != null && screen.throttleMs > 0) {
			timer = new Timer();
			timer.schedule(new UpdateTask(this, this.screen), screen.throttleMs, screen.throttleMs);
		}
	}
	
}
