package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Single-field form for one quick text. With values null it adds a new entry. Otherwise it edits
 * values[position] in place and saves the whole array back.
 */
public final class CommandForm
implements CommandListener,
ActionHandler {
    private MailController callback;
    private short requestCode;
    private Form form;
    private TextField input;
    private String[] values;
    private int position;
    private static Command okCommand;
    private static Command cancelCommand;

    private CommandForm(MailController callback, String[] quickTexts, int position) {
        this.callback = callback;
        this.position = position;
        this.values = quickTexts;
        this.form = new Form("");
        if (this.values == null) {
            this.input = new TextField(Lang.getString(129), "", 50, 0);
        } else {
            // When values is given, position must be a valid index into it.
            this.input = new TextField(Lang.getString(129), this.values[this.position], 50, 0);
        }
        this.form.append(this.input);
        // These commands are static and every new form replaces them. commandAction matches them
        // by reference.
        okCommand = new Command(Lang.getString(209), 4, 1);
        cancelCommand = new Command(Lang.getString(197), 2, 1);
        this.form.addCommand(okCommand);
        this.form.addCommand(cancelCommand);
        this.form.setCommandListener(this);
    }

    public CommandForm(MailController callback, String[] quickTexts, int position, short requestCode) {
        this(callback, quickTexts, position);
        this.requestCode = requestCode;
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
                // Adding is refused once position reaches 10. An alert page opens with this object
                // as its handler, and its OK returns through onCommand.
                if (this.position < 10) {
                    EmailAccounts.addQuickText(this.input.getString());
                    this.callback.startFetchFromDisplayable(null);
                } else {
                    Menu alert = ScreenBuilder.openPage(1114674, Lang.getString(179), this, null);
                    MidletBase.instance.handleScreen(alert);
                }
            } else {
                this.values[this.position] = this.input.getString();
                EmailAccounts.setQuickTexts(this.values);
                this.callback.startFetchFromDisplayable(null);
            }
        } else if (command == cancelCommand) {
            this.callback.startFetchFromDisplayable(null);
        }
    }

    /**
     * Handles OK on the alert page opened when the quick-text limit is reached.
     */
    public final void onCommand(Command cmd, FormItem2 item, Menu menu) {
        if (cmd == Menu.cmdOk) {
            this.callback.startFetchFromDisplayable(null);
        }
    }

    public final Command[] getCommands(FormItem2 item, Menu menu) {
        return new Command[0];
    }

    public final void onItemChanged(FormItem2 item) {
    }

    public final boolean startTimer() {
        return false;
    }
}
