package unnamed;

import javax.microedition.lcdui.Command;

public final class SettingsForm implements ActionHandler {
    private MailController host;
    private int volume = 0;
    private boolean lightOn = false;
    private boolean vibrate = false;
    private boolean soundOn = true;
    private boolean deleteOld = false;
    private FormItem fieldAt;
    private FormItem sizeField;
    private FormItem previewField;
    private FormItem pinField;
    private FormItem autoStart;
    private Menu formScreen;
    private static Command saveCommand;
    private static Command cancelCommand;
    private static Object target;

    public SettingsForm(MailController host, Object targetObject, boolean noHeader, String title) {
        this.target = targetObject;
        this.host = host;
        this.formScreen = new Menu(this);
        if (!noHeader) {
            this.formScreen.reset();
            this.formScreen.addItem(FormItem.newStaticImage(this.formScreen, 1115136, "", false));
        }
        this.formScreen.setCentered(false);
        loadSettings();
        FormItem titleField = FormItem.newTextView(this.formScreen, title, 1);
        this.formScreen.addItem(titleField);
        int[] choiceFlags = new int[]{1117250, 1117251};
        this.fieldAt = FormItem.newChoiceGroup(this.formScreen, Lang.getString(10), 1,
                new String[]{Lang.getString(12), Lang.getString(13)}, choiceFlags);
        this.fieldAt.setChecked(EmailAccounts.getGlobalInt((short) 1), true);
        this.sizeField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(112), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        this.sizeField.setChecked(EmailAccounts.getGlobalInt((short) 2), true);
        this.previewField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(107), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        this.previewField.setChecked(!this.vibrate ? 1 : 0, true);
        this.pinField = FormItem.newChoiceGroup(this.formScreen, Lang.getString(106), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        this.pinField.setChecked(!this.soundOn ? 1 : 0, true);
        this.autoStart = FormItem.newChoiceGroup(this.formScreen, Lang.getString(11), 1,
                new String[]{Lang.getString(214), Lang.getString(206)}, choiceFlags);
        this.autoStart.setChecked(EmailAccounts.getGlobalInt((short) 9), true);
        this.formScreen.addItem(this.fieldAt);
        this.formScreen.addItem(this.sizeField);
        this.formScreen.addItem(this.previewField);
        this.formScreen.addItem(this.pinField);
        this.formScreen.addItem(this.autoStart);
        this.saveCommand = new Command(Lang.getString(209), 4, 1);
        this.cancelCommand = new Command(Lang.getString(197), 2, 1);
        this.formScreen.addCommand(this.saveCommand);
        this.formScreen.setDefaultCommand(this.cancelCommand);
    }

    public final void refresh() {
        this.fieldAt.setChecked(this.volume, true);
        this.sizeField.setChecked(!this.lightOn ? 1 : 0, true);
        this.previewField.setChecked(!this.vibrate ? 1 : 0, true);
        this.pinField.setChecked(!this.soundOn ? 1 : 0, true);
        this.autoStart.setChecked(!this.deleteOld ? 1 : 0, true);
        MidletBase.instance.handleScreen(this.formScreen);
    }

    private void loadSettings() {
        this.volume = EmailAccounts.getGlobalInt((short) 1);
        this.lightOn = EmailAccounts.getGlobalInt((short) 2) == 0;
        this.vibrate = EmailAccounts.getGlobalInt((short) 3) == 1;
        this.soundOn = EmailAccounts.getGlobalInt((short) 8) == 1;
        this.deleteOld = EmailAccounts.getGlobalInt((short) 9) == 0;
    }

    public final void onCommand(Command cmd, FormItem2 item, Menu screen) {
        if (cmd == this.saveCommand) {
            this.volume = this.fieldAt.firstCheckedIndex();
            EmailAccounts.setGlobalInt((short) 1, (short) this.volume);
            this.lightOn = this.sizeField.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 2, (short) this.sizeField.firstCheckedIndex());
            this.vibrate = this.previewField.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 3, this.vibrate ? 1 : 0);
            this.soundOn = this.pinField.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 8, this.soundOn ? 1 : 0);
            this.deleteOld = this.autoStart.firstCheckedIndex() == 0;
            EmailAccounts.setGlobalInt((short) 9, (short) this.autoStart.firstCheckedIndex());
            EmailAccounts.flushGlobalConfig();
            this.host.onCommandEvent(this.target);
        } else if (cmd == this.cancelCommand) {
            this.host.onCommandEvent(this.target);
        }
    }

    public final Command[] getCommands(FormItem2 item, Menu screen) {
        return new Command[0];
    }

    public final void onItemChanged(FormItem2 item) {
    }

    public final boolean startTimer() {
        return false;
    }
}
