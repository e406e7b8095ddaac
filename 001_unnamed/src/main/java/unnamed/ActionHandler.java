/*
 * Supplies the commands a menu screen shows for each form item, and reacts to those commands and
 * to item edits.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ActionHandler {

    void onCommand(Command cmd, FormItem2 item, Menu screen);

    Command[] getCommands(FormItem2 item, Menu screen);

    void onItemChanged(FormItem2 item);

    boolean startTimer();

}
