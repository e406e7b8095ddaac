/*
 * Shows five two-choice settings read from the global config in EmailAccounts and writes them back
 * on save. The constructor loads the values and builds the form and its commands. refresh
 * re-checks the groups from the cached values and shows the form. On save, onCommand stores the
 * choices, flushes the config and notifies the host, while cancel only notifies the host.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SettingsForm implements ActionHandler {
    private MailController host;
    private int listOrder = 0;
    private boolean confirmDelete = false;
    private boolean showPreviews = false;
    private boolean askConnect = true;
    private boolean confirmExit = false;
    private FormItem listOrderField;
    private FormItem confirmDeleteField;
    private FormItem previewField;
    private FormItem askConnectField;
    private FormItem confirmExitField;
    private Menu formScreen;
    /**
     * These are static, so each new SettingsForm replaces the commands and target that every
     * existing instance compares against.
     */
    private static Command saveCommand;
    private static Command cancelCommand;
    private static Object target;

    public SettingsForm(MailController host, Object targetObject, boolean noHeader, String title) {
        this.target = targetObject;
        this.host = host;
        this.formScreen = new Menu(this);
        // Unless noHeader is set, the form is reset and gets a static image header before the
        // title banner.
        if (!noHeader) {
            this.formScreen.reset();
            this.formScreen.addItem(FormItem.newStaticImage(this.formScreen, 1115136, "", false));
        }
        this.formScreen.setCentered(false);
        // Must run before the choice groups below, since the preview and connect groups are
        // checked from the loaded booleans.
        loadSettings();
        FormItem titleField = FormItem.newBanner(this.formScreen, title, 1);
        this.formScreen.addItem(titleField);
        int[] choiceFlags = new int[]{1117250, 1117251};
        this.listOrderField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(10), 1,
                new String[]{Lang.getString(12), Lang.getString(13)}, choiceFlags);
        // Settings 1, 2 and 9 use the stored value directly as the checked index.
        this.listOrderField.setChecked(EmailAccounts.getGlobalInt((short) 1), true);
        this.confirmDeleteField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(112), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        this.confirmDeleteField.setChecked(EmailAccounts.getGlobalInt((short) 2), true);
        this.previewField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(107), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        // Settings 3 and 8 are inverted: a stored 1 sets the boolean true and checks index 0.
        this.previewField.setChecked(!this.showPreviews ? 1 : 0, true);
        this.askConnectField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(106), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        this.askConnectField.setChecked(!this.askConnect ? 1 : 0, true);
        this.confirmExitField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(11), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        this.confirmExitField.setChecked(EmailAccounts.getGlobalInt((short) 9), true);
        this.formScreen.addItem(this.listOrderField);
        this.formScreen.addItem(this.confirmDeleteField);
        this.formScreen.addItem(this.previewField);
        this.formScreen.addItem(this.askConnectField);
        this.formScreen.addItem(this.confirmExitField);
        // Save is an OK-type command added to the form; cancel, a BACK-type command, is attached
        // only as the default command.
        this.saveCommand = new Command(Lang.getString(209), 4, 1);
        this.cancelCommand = new Command(Lang.getString(197), 2, 1);
        this.formScreen.addCommand(this.saveCommand);
        this.formScreen.setDefaultCommand(this.cancelCommand);
    }

    /**
     * Uses the cached values from the last load or save, not the stored config; confirmDelete true
     * maps to index 0, matching a stored 0 for setting 2.
     */
    public final void refresh() {
        this.listOrderField.setChecked(this.listOrder, true);
        this.confirmDeleteField.setChecked(!this.confirmDelete ? 1 : 0, true);
        this.previewField.setChecked(!this.showPreviews ? 1 : 0, true);
        this.askConnectField.setChecked(!this.askConnect ? 1 : 0, true);
        this.confirmExitField.setChecked(!this.confirmExit ? 1 : 0, true);
        MidletBase.instance.handleScreen(this.formScreen);
    }

    /**
     * Settings 2 and 9 count as on when stored 0, settings 3 and 8 when stored 1.
     */
    private void loadSettings() {
        this.listOrder = EmailAccounts.getGlobalInt((short) 1);
        this.confirmDelete = EmailAccounts.getGlobalInt((short) 2) == 0;
        this.showPreviews = EmailAccounts.getGlobalInt((short) 3) == 1;
        this.askConnect = EmailAccounts.getGlobalInt((short) 8) == 1;
        this.confirmExit = EmailAccounts.getGlobalInt((short) 9) == 0;
    }

    public final void onCommand(Command cmd, FormItem2 item, Menu screen) {
        // Indices for settings 2 and 9 are stored as chosen, while 3 and 8 are stored inverted, so
        // each round trip matches the load mapping: choosing index 0 for previews stores 1, which
        // reloads as index 0.
        if (cmd == this.saveCommand) {
            this.listOrder = this.listOrderField.firstCheckedIndex();
            EmailAccounts.setGlobalInt((short) 1, (short) this.listOrder);
            this.confirmDelete = this.confirmDeleteField.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 2, (short) this.confirmDeleteField.firstCheckedIndex());
            this.showPreviews = this.previewField.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 3, this.showPreviews ? 1 : 0);
            this.askConnect = this.askConnectField.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 8, this.askConnect ? 1 : 0);
            this.confirmExit = this.confirmExitField.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 9, (short) this.confirmExitField.firstCheckedIndex());
            // Flushes the five writes, then passes target to the host, the same call cancel makes
            // without saving.
            EmailAccounts.flushGlobalConfig();
            this.host.onCommandEvent(this.target);
        } else if (cmd == this.cancelCommand) {
            this.host.onCommandEvent(this.target);
        }
    }

    /**
     * No item-specific commands, no reaction to item changes, and no timer.
     */
    public final Command[] getCommands(FormItem2 item, Menu screen) {
        return new Command[0];
    }

    public final void onItemChanged(FormItem2 item) {
    }

    public final boolean startTimer() {
        return false;
    }
}
