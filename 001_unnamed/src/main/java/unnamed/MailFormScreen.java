/*
 * Builds and runs an LCDUI Form for composing a mail message, on top of the MessageComposer base
 * that holds the field references, mode, subject and shared commands. buildScreen lays out the
 * form according to the mode and the selected provider. It appends only some of the text fields;
 * the rest are created detached and later inserted or removed by setFieldVisible. Numeric ids (1
 * subject, 2 to, 3 body, 4 extra, 5 cc, 6 bcc) pick fields in the get, set, show and focus
 * methods. trySend keeps each add/clear command pair in step with the fields on the form, and
 * every command from the form or its items goes to onCommand.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener and ItemCommandListener so that both screen-level and item-level
 * commands land here, and TextListener so overlay notifications arrive in onText.
 */
public final class MailFormScreen extends MessageComposer implements CommandListener, ItemCommandListener, TextListener {
    /**
     * Running priority for commands made by createCommand and createEndCommand; each call takes
     * the current value and advances it, so those commands get distinct, increasing priorities.
     */
    private int commandCount = 0;
    /**
     * Provider icon as loaded; kept unmodified so onText can restore it or draw a new overlay on a
     * fresh copy.
     */
    private Image overlayImage;
    private ImageItem overlayItem;
    /**
     * Wrapper around the form that holds the screen-level commands; null until buildScreen runs
     * and again after clear.
     */
    private DisplayableWrapper commands;

    public MailFormScreen(Object[] params, Mailbox mailbox, String messageId, short mode, String subject, Object sourceMessage, MailController mailController, boolean hasCopyOption) throws RuntimeException {
        super(params, mailbox, messageId, mode, subject, sourceMessage, mailController, hasCopyOption);
        // Brings the add/clear command pairs in line with the field layout once the base
        // constructor has run.
        trySend();
    }

    public final void ensureScreen() {
        if (super.screen == null) {
            // Created with a null title; an existing form is kept, so repeated calls never replace
            // a populated one.
            super.screen = new Form((String) null);
        }
    }

    public final void clear() {
        this.commands = null;
        this.overlayImage = null;
        this.overlayItem = null;
        // Dropping the form here means the next ensureScreen builds a fresh one.
        super.screen = null;
        super.clear();
    }

    public final void buildScreen(String text, String[] account) {
        // MIDP NON_PREDICTIVE constraint, used for the address-style fields.
        int nonPredictive = 524288;
        // The account's limit becomes the body field's maximum size.
        super.maxLength = EmailAccounts.getMaxTextLength(account);
        ensureScreen();
        this.overlayImage = EmailAccounts.getProviderIcon(account, ScreenManager.getCanvasWidth());
        // Layout 3 centres the icon, which is appended first and so sits above every text field.
        this.overlayItem = new ImageItem("", this.overlayImage, 3, "");
        ((Form) super.screen).append(this.overlayItem);
        super.listener.setOverlayListener(this);
        this.commands = new DisplayableWrapper((Form) super.screen);
        this.commands.setListener(this);
        // Three layouts: provider 1 in mode 1 or 5 shows a read-only subject; modes 2 and 6 show a
        // read-only subject built from the subject and recipients; every other case shows an
        // editable to field. In the first two the to field is created but left off the form.
        if (EmailAccounts.getSelectedProviderIdValue() == 1 && (super.mode == 1 || super.mode == 5)) {
            // 131072 is MIDP's UNEDITABLE flag, and the maximum size equals the text length so the
            // field holds exactly the subject.
            this.subjectField = new TextField(Lang.getString(137), super.subject, super.subject.length(), 131072);
            this.toField = new TextField("", "", 300, nonPredictive);
            ((TextField) this.toField).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            ((Form) super.screen).append((TextField) this.subjectField);
        } else if (super.mode != 2 && super.mode != 6) {
            this.toField = new TextField(Lang.getString(137), "", 300, nonPredictive);
            ((Form) super.screen).append((TextField) this.toField);
        } else {
            String str2 = super.subject;
            String[][] recipients = getRecipients();
            if (recipients[0].length > 0) {
                // Non-empty recipient lists are appended after commas, so a subject plus two
                // non-empty lists yields subject,first list,second list.
                str2 = str2 + "," + MailTextHelper.joinStrings(recipients[0], ',', false);
            }
            if (recipients[1].length > 0) {
                str2 = str2 + "," + MailTextHelper.joinStrings(recipients[1], ',', false);
            }
            if (MailTextHelper.isBlank(str2)) {
                // A TextField's maximum size must be positive, so a blank result becomes one
                // space; an empty subject with no recipients gives length 1 rather than 0.
                str2 = " ";
            }
            this.subjectField = new TextField(Lang.getString(137), str2, str2.length(), 131072);
            ((Form) super.screen).append((TextField) this.subjectField);
            this.toField = new TextField("", "", 300, nonPredictive);
        }
        // MIDP INITIAL_CAPS_SENTENCE modifier for the two free-text fields.
        int initialCaps = 2097152;
        this.bodyField = new TextField(Lang.getString(111), "", super.maxLength, initialCaps);
        this.extraField = new TextField(Lang.getString(115), "", 1000, initialCaps);
        ((Form) super.screen).append((TextField) this.bodyField);
        ((Form) super.screen).append((TextField) this.extraField);
        // Cc and bcc start detached; setFieldVisible inserts them above the body on request.
        this.ccField = new TextField(Lang.getString(109), "", 300, nonPredictive);
        this.bccField = new TextField(Lang.getString(108), "", 300, nonPredictive);
        // Optional text goes last, as a hyperlink-style item below the fields.
        if (!MailTextHelper.isBlank(text)) {
            ((Form) super.screen).append(new StringItem("", text, Item.HYPERLINK));
        }
        if (this.subjectField != null) {
            // Same condition as the first layout branch: the read-only subject shown there gets no
            // address command.
            boolean z2 = (super.mode == 1 || super.mode == 5) && EmailAccounts.getSelectedProviderIdValue() == 1;
            if (!z2) {
                ((Item) this.subjectField).setItemCommandListener(this);
                ((Item) this.subjectField).addCommand(super.addressCommand);
            }
        }
        // Send is always on the screen menu; the per-field commands below appear only while their
        // item has focus.
        this.commands.addCommand(super.sendCommand);
        if (this.toField != null) {
            ((Item) this.toField).setItemCommandListener(this);
            ((Item) this.toField).addCommand(super.editToCommand);
        }
        if (this.ccField != null) {
            ((Item) this.ccField).setItemCommandListener(this);
            ((Item) this.ccField).addCommand(super.editCcCommand);
        }
        if (this.bccField != null) {
            ((Item) this.bccField).setItemCommandListener(this);
            ((Item) this.bccField).addCommand(super.editBccCommand);
        }
        if (this.bodyField != null) {
            ((Item) this.bodyField).setItemCommandListener(this);
            ((Item) this.bodyField).addCommand(super.addFromCommand);
        }
        if (this.extraField != null) {
            ((Item) this.extraField).setItemCommandListener(this);
            ((Item) this.extraField).addCommand(super.addReplyCommand);
        }
        boolean showAttach = true;
        // in modes 0..3 the attach command is offered only when the source message has a last draft
        if (super.mode >= 0 && super.mode <= 3) {
            // In these modes sourceMessage must be a MailWorker, otherwise the cast fails.
            showAttach = ((MailWorker) super.sourceMessage).lastDraft != null;
        }
        if (showAttach) {
            this.commands.addCommand(super.attachCommand);
        }
        // Exactly the layouts that left the to field off the form, so at build time this always
        // chooses the add command.
        if (super.mode == 2 || super.mode == 6 || ((super.mode == 1 || super.mode == 5) && EmailAccounts.getSelectedProviderIdValue() == 1)) {
            if (isFieldShown(2)) {
                this.commands.addCommand(super.clearToCommand);
            } else {
                this.commands.addCommand(super.addToCommand);
            }
        }
        // Cc and bcc are both still detached here, so add cc is what build time chooses.
        if (isFieldShown(5) || isFieldShown(6)) {
            this.commands.addCommand(super.clearCcCommand);
        } else {
            this.commands.addCommand(super.addCcCommand);
        }
        Item focusItem;
        // Modes 1, 2, 5 and 6 start on the extra field and the rest on the to field; focusField
        // uses the same split for modes 0 to 7.
        if (super.mode != 2 && super.mode != 6 && super.mode != 1 && super.mode != 5) {
            focusItem = (Item) this.toField;
        } else {
            focusItem = (Item) this.extraField;
        }
        if (super.hasCopyOption) {
            // Choice type 2 is MULTIPLE, giving a single checkbox that starts unchecked.
            this.saveCopyCheckbox = new ChoiceGroup((String) null, 2, new String[]{Lang.getString(172)}, (Image[]) null);
            ((ChoiceGroup) this.saveCopyCheckbox).setSelectedIndex(0, false);
            ((Form) super.screen).append((ChoiceGroup) this.saveCopyCheckbox);
        }
        // Focus is requested only after every item has been appended.
        Display.getDisplay(MidletBase.midlet).setCurrentItem(focusItem);
    }

    public final Command createCommand(String str) {
        // Type 8 is Command.ITEM; the priority comes from the running counter.
        Command command = new Command(str, 8, this.commandCount);
        this.commandCount++;
        return command;
    }

    public final Command createCommandWithSlot(String str, int i) {
        // The caller picks the priority and the counter is left alone, so these may share a
        // priority with other commands.
        return new Command(str, 8, i);
    }

    public final Command createEndCommand(String str, int i) {
        // The caller picks the command type; the priority still comes from the counter.
        Command command = new Command(str, i, this.commandCount);
        this.commandCount++;
        return command;
    }

    public final Command createNumberedCommand(String str, int i) {
        return createCommandWithSlot(str, i);
    }

    /**
     * Needs the wrapper that buildScreen creates; returns the same command so calls can be
     * chained.
     */
    public final Command addScreenCommand(Command command) {
        this.commands.addCommand(command);
        return command;
    }

    /**
     * Returns null for any id outside 1 to 6; like the other field methods it also resets the idle
     * timer.
     */
    public final String getFieldText(int i) {
        MidletBase.resetIdleTimer();
        String str = null;
        switch (i) {
            case 1:
                str = ((TextField) this.subjectField).getString();
                break;
            case 2:
                str = ((TextField) this.toField).getString();
                break;
            case 3:
                str = ((TextField) this.bodyField).getString();
                break;
            case 4:
                str = ((TextField) this.extraField).getString();
                break;
            case 5:
                str = ((TextField) this.ccField).getString();
                break;
            case 6:
                str = ((TextField) this.bccField).getString();
                break;
        }
        return str;
    }

    /**
     * This screen always composes plain text.
     */
    public final boolean isHtmlMode() {
        return false;
    }

    /**
     * Valid only when the screen was built with hasCopyOption, since the checkbox exists only
     * then.
     */
    public final boolean isSaveCopyChecked() {
        return ((ChoiceGroup) this.saveCopyCheckbox).isSelected(0);
    }

    /**
     * Unknown ids are ignored.
     */
    public final void setFieldText(int i, String str) {
        MidletBase.resetIdleTimer();
        switch (i) {
            case 1:
                ((TextField) this.subjectField).setString(str);
                return;
            case 2:
                ((TextField) this.toField).setString(str);
                return;
            case 3:
                ((TextField) this.bodyField).setString(str);
                return;
            case 4:
                ((TextField) this.extraField).setString(str);
                return;
            case 5:
                ((TextField) this.ccField).setString(str);
                return;
            case 6:
                ((TextField) this.bccField).setString(str);
                return;
            default:
                return;
        }
    }

    /**
     * Only ids 2, 5 and 6 can be toggled; body and extra stay fixed. Each branch checks the
     * current state first, so showing a shown field or hiding a hidden one does nothing.
     */
    public final void setFieldVisible(int i, boolean z) {
        MidletBase.resetIdleTimer();
        switch (i) {
            case 2:
                // The to field goes just above cc when cc is shown, otherwise just above the body.
                if (z && !isFieldShown(2)) {
                    if (isFieldShown(5)) {
                        ((Form) super.screen).insert(indexOfItem((Item) this.ccField), (Item) this.toField);
                        return;
                    } else {
                        ((Form) super.screen).insert(indexOfItem((Item) this.bodyField), (Item) this.toField);
                        return;
                    }
                } else if (!z && isFieldShown(2)) {
                    ((Form) super.screen).delete(indexOfItem((Item) this.toField));
                    return;
                } else {
                    return;
                }
            case 3:
            case 4:
            default:
                return;
            case 5:
                // Inserting at the body's index pushes the body down, so showing cc and then bcc
                // gives cc, bcc, body.
                if (z && !isFieldShown(5)) {
                    ((Form) super.screen).insert(indexOfItem((Item) this.bodyField), (Item) this.ccField);
                    return;
                } else if (!z && isFieldShown(5)) {
                    ((Form) super.screen).delete(indexOfItem((Item) this.ccField));
                    return;
                } else {
                    return;
                }
            case 6:
                if (z && !isFieldShown(6)) {
                    ((Form) super.screen).insert(indexOfItem((Item) this.bodyField), (Item) this.bccField);
                    return;
                } else if (!z && isFieldShown(6)) {
                    ((Form) super.screen).delete(indexOfItem((Item) this.bccField));
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Scans the whole form without stopping early and compares items with equals; an id with no
     * matching branch returns false.
     */
    public final boolean isFieldShown(int i) {
        MidletBase.resetIdleTimer();
        boolean z = false;
        int i2 = 0;
        while (i2 < ((Form) super.screen).size()) {
            if (i == 1 && ((Form) super.screen).get(i2).equals(this.subjectField)) {
                z = true;
            } else if (i == 2 && ((Form) super.screen).get(i2).equals(this.toField)) {
                z = true;
            } else if (i == 5 && ((Form) super.screen).get(i2).equals(this.ccField)) {
                z = true;
            } else if (i == 6 && ((Form) super.screen).get(i2).equals(this.bccField)) {
                z = true;
            } else if (i == 3 && ((Form) super.screen).get(i2).equals(this.bodyField)) {
                z = true;
            } else if (i == 4 && ((Form) super.screen).get(i2).equals(this.extraField)) {
                z = true;
            }
            i2++;
        }
        return z;
    }

    /**
     * Starts from the mode's default item, so an id outside 1 to 6 still focuses something.
     */
    public final void focusField(int fieldId) {
        MidletBase.resetIdleTimer();
        Item item = (super.mode == 0 || super.mode == 4 || super.mode == 3 || super.mode == 7) ? (Item) this.toField : (Item) this.extraField;
        switch (fieldId) {
            case 1:
                item = (Item) this.subjectField;
                break;
            case 2:
                item = (Item) this.toField;
                break;
            case 3:
                item = (Item) this.bodyField;
                break;
            case 4:
                item = (Item) this.extraField;
                break;
            case 5:
                item = (Item) this.ccField;
                break;
            case 6:
                item = (Item) this.bccField;
                break;
        }
        Display.getDisplay(MidletBase.midlet).setCurrentItem(item);
    }

    /**
     * Returns the last matching index, or -1 when the item is not on the form.
     */
    private int indexOfItem(Item item) {
        int index = -1;
        for (int i = 0; i < ((Form) super.screen).size(); i++) {
            if (item.equals(((Form) super.screen).get(i))) {
                index = i;
            }
        }
        return index;
    }

    /**
     * trySend runs before the screen is handed over so the menu matches the current fields; the
     * final focus call overrides any focus trySend set.
     */
    public final void showScreen() {
        MidletBase.suspendIdle();
        trySend();
        MidletBase.instance.handleScreen(this.commands);
        focusField(currentFieldIndex());
    }

    /**
     * Both listeners drop the source and forward only the command, so onCommand cannot tell which
     * item fired it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        MidletBase.resetIdleTimer();
        onCommand(command, null, null);
    }

    public final void commandAction(Command command, Item item) {
        MidletBase.resetIdleTimer();
        onCommand(command, null, null);
    }

    /**
     * The to pair is managed only in the layouts where the to field may be detached. Showing a
     * field swaps its add command for the clear one and focuses it; the cc check runs last, so
     * when both to and cc are shown focus ends on cc.
     */
    private void trySend() {
        if (super.mode == 2 || super.mode == 6 || ((super.mode == 1 || super.mode == 5) && EmailAccounts.getSelectedProviderIdValue() == 1)) {
            if (isFieldShown(2)) {
                this.commands.removeCommand(super.addToCommand);
                this.commands.addCommand(super.clearToCommand);
                focusField(2);
            } else {
                this.commands.addCommand(super.addToCommand);
                this.commands.removeCommand(super.clearToCommand);
            }
        }
        if (isFieldShown(5) || isFieldShown(6)) {
            this.commands.addCommand(super.clearCcCommand);
            this.commands.removeCommand(super.addCcCommand);
            focusField(5);
            return;
        }
        this.commands.addCommand(super.addCcCommand);
        this.commands.removeCommand(super.clearCcCommand);
    }

    /**
     * The strings are compared by reference, so only the same constant instances trigger the
     * overlay changes.
     */
    public final void onText(String text) {
        if (text == "NEWMAIL_ADD_OVERLAY" && super.listener.headerItem != null) {
            FormItem formItem = super.listener.headerItem;
            // Draws on a fresh mutable image the size of the icon, leaving overlayImage intact for
            // removal.
            Image createImage = Image.createImage(this.overlayImage.getWidth(), this.overlayImage.getHeight());
            Graphics graphics = createImage.getGraphics();
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(this.overlayImage, 0, 0, 20);
            // Shifts the origin by the header item's row plus 4 horizontally and its column minus
            // 1 vertically before the item paints itself over the icon.
            graphics.translate(((FormItem2) formItem).row + 4, ((FormItem2) formItem).column - 1);
            formItem.paintContent(graphics, false);
            this.overlayItem.setImage(createImage);
        } else if (text == "NEWMAIL_REMOVE_OVERLAY") {
            // Restores the unmodified icon.
            this.overlayItem.setImage(this.overlayImage);
        }
    }
}
