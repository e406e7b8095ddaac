/*
 * Base for form items: holds layout settings, links to the previous and next items, grid position
 * and left and right neighbours, and a countdown. setDelay marks the item timed, and resetDeadline
 * sets the deadline to the current time plus delayMs. Subclasses must paint, take focus and report
 * their sizes; the key, command and show/hide hooks default to doing nothing or returning false or
 * null.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class FormItem2 {
    public short kind;
    public String label;
    public boolean selectable = true;
    public boolean enabled = true;
    public short alignment = 0;
    public short spacing = 1;
    public boolean fullWidth = true;
    public boolean selected = false;
    public boolean lineBreak = false;
    public boolean timedOut = false;
    public int delayMs = 1000;
    public long deadline = -1L;
    public Menu parentScreen;
    public FormItem2 previous;
    public FormItem2 next;
    public int row;
    public int column;
    public FormItem2 leftNeighbor = null;
    public FormItem2 rightNeighbor = null;

    /**
     * Example: setDelay(500) at clock 10000 sets the deadline to 10500; deadline stays -1 until
     * the first call.
     */
    public final void setDelay(int delayMs) {
        this.timedOut = true;
        this.delayMs = delayMs;
        resetDeadline();
    }

    public final void resetDeadline() {
        this.deadline = System.currentTimeMillis() + this.delayMs;
    }

    public abstract void paint(Graphics graphics, boolean focused, boolean active);

    public abstract void setFocused(boolean focused);

    public boolean handleKeyPress(int keyCode) {
        return false;
    }

    public boolean handleKeyRelease(int keyCode) {
        return false;
    }

    public Command[] getCommands() {
        return null;
    }

    public Command getDefaultCommand() {
        return null;
    }

    public boolean handleCommand(Command c) {
        return false;
    }

    public abstract int getPreferredWidth();

    public abstract int getPreferredHeight();

    public abstract int getContentHeight();

    public void onShow() {
    }

    public void onHide() {
    }
}
