/*
 * Base for full-screen views drawn on ScreenManager's shared canvas. Repaint requests reach the
 * canvas only while this view is the current screen. The view size is the canvas size, or the box
 * set by setBounds when useCustomSize is true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenView {
    public int screenWidth = 0;
    public int throttleMs;
    public int tickInterval = -1;
    public long lastTick = -1L;
    public boolean useCustomSize = false;
    public int offsetX = 30;
    public int offsetY = 45;
    public int customWidth = 116;
    public int customHeight = 146;

    {
        // Width is read once when the view is built, while the canvas height is queried on each
        // call.
        this.screenWidth = ScreenManager.getCanvas().getWidth();
    }

    public abstract void paint(Graphics graphics);

    public void onKeyDown(int keyCode) {
    }

    public void onKeyUp(int keyCode) {
    }

    public final void repaintIfCurrent() {
        if (this == ScreenManager.getScreen()) {
            ScreenManager.getCanvas().repaint();
        }
    }

    public final void serviceRepaintsIfCurrent() {
        if (this == ScreenManager.getScreen()) {
            ScreenManager.getCanvas().serviceRepaints();
        }
    }

    public int getViewWidth() {
        return this.useCustomSize ? this.customWidth : this.screenWidth;
    }

    public int getViewHeight() {
        return this.useCustomSize ? this.customHeight : ScreenManager.getCanvas().getHeight();
    }

    /**
     * Keeps the shortest requested interval: with throttleMs 500, a request of 200 sets 200 and
     * restarts the timer, while 800 is ignored; 0 or less accepts any request.
     */
    public final void scheduleUpdate(int ms) {
        if (this.throttleMs <= 0 || this.throttleMs > ms) {
            this.throttleMs = ms;
            ScreenManager.restartTimer(true);
        }
    }

    public void onShow() {
    }

    public final void setBounds(int offsetX, int offsetY, int customWidth, int customHeight) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.customWidth = customWidth;
        this.customHeight = customHeight;
    }
}
