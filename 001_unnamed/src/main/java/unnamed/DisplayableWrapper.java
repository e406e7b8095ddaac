package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DisplayableWrapper
extends ScreenView {
    public Displayable displayable;

    public DisplayableWrapper(Displayable displayable) {
        this.displayable = displayable;
    }

    public final void paint(Graphics g) {
    }

    public final void setListener(CommandListener listener) {
        this.displayable.setCommandListener(listener);
    }

    public final void addCommand(Command cmd) {
        this.displayable.addCommand(cmd);
    }

    public final void removeCommand(Command cmd) {
        this.displayable.removeCommand(cmd);
    }
}
