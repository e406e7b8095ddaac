package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class CommandForm
implements CommandListener,
ActionHandler {
    private CommandSink callback;
    private short index;
    private Form form;
    private TextField input;
    private String[] values;
    private int position;
    private static Command okCommand;
    private static Command cancelCommand;

    private CommandForm(CommandSink callback, String[] quickTexts, int commandType) {
        this.callback = callback;
        this.position = commandType;
        this.values = quickTexts;
        this.form = new Form("");
        if (this.values == null) {
            this.input = new TextField(Strings.getString(129), "", 50, 0);
        } else {
            this.input = new TextField(Strings.getString(129), this.values[this.position], 50, 0);
        }
        this.form.append(this.input);
        okCommand = new Command(Strings.getString(209), 4, 1);
        cancelCommand = new Command(Strings.getString(197), 2, 1);
        this.form.addCommand(okCommand);
        this.form.addCommand(cancelCommand);
        this.form.setCommandListener(this);
    }

    public CommandForm(CommandSink callback, String[] quickTexts, int commandType, short requestCode) {
        this(callback, quickTexts, commandType);
        this.index = requestCode;
    }

    public final void show() {
        try {
            this.callback.display.setCurrent(this.form);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (this.values == null) {
                if (this.position < 10) {
                    Utils.addQuickText(this.input.getString());
                    this.callback.dismiss(null);
                } else {
                    Alert2 alert = AlertFactory.openPage(1114674, Strings.getString(179), this, null);
                    AppContext.instance.showAlert(alert);
                }
            } else {
                this.values[this.position] = this.input.getString();
                Utils.setQuickTexts(this.values);
                this.callback.dismiss(null);
            }
        } else if (command == cancelCommand) {
            this.callback.dismiss(null);
        }
    }

    public final void onCommand(Command cmd, Screen screen, Alert2 alert) {
        if (cmd == Alert2.cmdNext) {
            this.callback.dismiss(null);
        }
    }

    public final Command[] getCommands(Screen screen, Alert2 alert) {
        return new Command[0];
    }

    public final void onItemChanged(Screen screen) {
    }

    public final boolean startTimer() {
        return false;
    }
}
