/*
 * Builds and runs an account sign-in form in one of two layouts. Kind 1 has an address and a
 * password; kind 0 adds user and secondary server fields. Both layouts are seeded from the
 * provider row in EmailAccounts. onCommand handles the picker and message pages itself and passes
 * the other commands to handleCommand. handleCommand saves its arguments so finish can replay
 * them, splits a typed address into name and domain, validates, and calls commitChanges.
 * commitChanges may show a one-time warning or a duplicate-server page before it calls the
 * navigator's saveDraft. goBack returns to the form, first reopening the domain picker while a
 * picker-type account still has no domain.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class AccountEditor implements ActionHandler {
    private Object owner;
    private MailController navigator;
    /**
     * 0 for the layout with user and secondary fields, 1 for the address-and-password layout; only
     * the private constructor assigns it.
     */
    private short kind = -1;
    private int recordId;
    private int type;
    /**
     * Taken from provider row columns 10 and 11; both stay 0 when the provider has no row.
     */
    private int maxLength;
    private int flagBits;
    /**
     * True while the current picker list ends with emptyLabel; hasCleared records that the user
     * chose it, which stops goBack from reopening the picker for a blank domain.
     */
    public boolean hasEmptyOption = false;
    public boolean hasCleared = false;
    public static final String emptyLabel = Lang.getString(176);
    public Menu form;
    public FormItem primaryField;
    public FormItem userField;
    public FormItem passwordField;
    public ImageItem2 extras;
    /**
     * Last stored password, address name and domain; handleCommand reloads them from the record
     * and compares the form against them to detect changes.
     */
    private String passwordValue;
    private String nameValue;
    private String detailValue;
    public FormItem secondaryField;
    private FormItem securityCheck;
    private boolean secureFlag;
    /**
     * Once true, the one-time security warning is not shown again; the constructor sets it up
     * front when promptAllowed is false.
     */
    private boolean promptShown = false;
    private boolean localOnly;
    private boolean confirmed;
    private String domain;
    private FormItem saveCheck;
    private boolean autoSave;
    public Command okCommand;
    public Command cancelCommand;
    public Command deleteCommand = null;
    public Command retryCommand = null;
    public Command loginCommand = null;
    public Command helpCommand;
    /**
     * Set once saveDraft has been called; goBack resets it and clears the 0x80000 flag on the
     * password field.
     */
    public boolean submitted = false;
    /**
     * Field that goBack focuses after a validation message, then clears.
     */
    public FormItem pendingFocus;
    /**
     * Command, item and screen of the last handleCommand call, kept so finish(true) can replay it.
     */
    private Object[] savedArgs = null;
    public Menu pickerForm;
    public Menu warningForm;
    public Menu retryForm;

    /**
     * Builds the kind 1 layout: hostValue fills the password slot, and the user name and secondary
     * value start empty.
     */
    public AccountEditor(int type, Image image, String primaryValue, String hostValue, String extra, String domainValue, boolean secure, boolean localOnly, boolean confirmed, boolean extraFlag, int recordId, Object owner, Object[] args, MailController navigator, boolean promptAllowed, boolean autoSave) {
        this((short) 1, type, "", primaryValue, hostValue, domainValue, "", secure, localOnly, confirmed, recordId, owner, args, navigator, promptAllowed, autoSave);
    }

    /**
     * Builds the kind 0 layout with the user name and secondary value as given.
     */
    public AccountEditor(int type, Image image, String userName, String primaryValue, String hostValue, String extra, String domainValue, String secondaryValue, boolean secure, boolean localOnly, boolean confirmed, boolean extraFlag, int recordId, Object owner, Object[] args, MailController navigator, boolean promptAllowed, boolean autoSave) {
        this((short) 0, type, userName, primaryValue, hostValue, domainValue, secondaryValue, secure, localOnly, confirmed, recordId, owner, args, navigator, promptAllowed, autoSave);
    }

    private AccountEditor(short kind, int type, String userName, String primaryValue, String password, String domainValue, String secondaryValue, boolean secure, boolean localOnly, boolean confirmed, int recordId, Object owner, Object[] args, MailController navigator, boolean promptAllowed, boolean autoSave) {
        this.navigator = navigator;
        this.owner = owner;
        this.kind = kind;
        this.recordId = recordId;
        this.type = type;
        this.localOnly = localOnly;
        this.confirmed = confirmed;
        this.domain = domainValue;
        if (!promptAllowed) {
            this.promptShown = true;
        }
        String[] row;
        if (EmailAccounts.isProviderEnabled(type)) {
            Menu.setDefaultKind((short) 2);
            Menu.setTitleText(EmailAccounts.getProviderNameFor("" + type));
        } else {
            Menu.setDefaultKind((short) 0);
        }
        // Columns 10 and 11 must hold decimal integers or parseInt throws NumberFormatException.
        if ((row = EmailAccounts.copyProviderRow(this.type)) != null) {
            this.maxLength = Integer.parseInt(row[10]);
            this.flagBits = Integer.parseInt(row[11]);
        }
        this.form = new Menu(this);
        if (EmailAccounts.isProviderEnabled(type)) {
            Menu.setDefaultKind((short) 2);
        } else {
            Menu.setDefaultKind((short) 0);
        }
        this.form.clearImage();
        this.form.setCentered(false);
        this.helpCommand = this.form.addSecondaryCommand(Lang.getString(203));
        if (kind == 1) {
            this.okCommand = this.form.addSecondaryCommand(Lang.getText(Lang.wideTableG));
        } else {
            this.form.addItem(FormItem.newBanner(this.form, Lang.getString(147), 1));
            this.okCommand = this.form.addSecondaryCommand(Lang.getString(209));
        }
        if (EmailAccounts.isProviderEnabled(type)) {
            Menu.setDefaultKind((short) 2);
        }
        String cancelLabel;
        if (this.kind == 0) {
            cancelLabel = Lang.getString(197);
        } else {
            cancelLabel = Lang.getString(195);
        }
        this.cancelCommand = this.form.addBackCommand(cancelLabel);
        this.form.setDefaultCommand(this.cancelCommand);
        // Blank inputs are normalized to empty strings before they seed the fields and the change
        // comparison in handleCommand.
        this.nameValue = MailTextHelper.isBlank(primaryValue) ? "" : primaryValue;
        this.detailValue = MailTextHelper.isBlank(domainValue) ? "" : domainValue;
        int primaryEditable = 1;
        // The address field is editable only for kind 1 when not localOnly; primaryEditable then
        // decides the initial focus below.
        if (kind != 1 || localOnly) {
            this.primaryField = FormItem.newField(this.form, Lang.getText(Lang.tableS), this.nameValue, 33554433, this.maxLength, false);
            if (!MailTextHelper.isBlank(this.domain)) {
                this.primaryField.suffix = this.domain;
            }
            primaryEditable = 0;
        } else {
            this.primaryField = FormItem.newField(this.form, Lang.getText(Lang.tableS), this.nameValue, 1, this.maxLength, true);
            if (!MailTextHelper.isBlank(this.domain)) {
                this.primaryField.suffix = this.domain;
            }
        }
        this.passwordValue = MailTextHelper.isBlank(password) ? "" : password;
        boolean typeTwo = this.type == 2;
        // Example: when provider field 13 is not "1", the flags become 65536 | 0x80000 = 589824;
        // otherwise they stay 65536.
        int passwordFlags = 65536;
        if (!"1".equals(EmailAccounts.getProviderField(type, (short) 13))) {
            passwordFlags |= 0x80000;
        }
        int hostLayout = typeTwo ? -2 : 1117696;
        this.passwordField = FormItem.newImageField(this.form, Lang.getString(104), hostLayout, this.passwordValue, passwordFlags, this.flagBits);
        // For kind 0 the 524288 (0x80000) bit is set whatever provider field 13 holds.
        if (kind != 1) {
            this.passwordField.setFlag(524288, true);
        }
        if (this.kind == 0) {
            this.userField = FormItem.newInputField(this.form, Lang.getString(103), MailTextHelper.isBlank(userName) ? "" : userName, 0, this.maxLength);
            this.secondaryField = FormItem.newInputField(this.form, Lang.getString(105), MailTextHelper.isBlank(secondaryValue) ? "" : secondaryValue, 2, this.maxLength);
        }
        "1".equals(EmailAccounts.getProviderField(type, (short) 7));
        int[] checkFlags = new int[]{1117248, 1117249};
        this.securityCheck = FormItem.newChoiceGroup(this.form, null, 2, new String[]{Lang.getText(Lang.tableJ)}, checkFlags);
        this.saveCheck = FormItem.newChoiceGroup(this.form, null, 2, new String[]{Lang.getString(158)}, checkFlags);
        // Items are added in display order: user and secondary first for kind 0, then address,
        // password and the two check boxes, with extras appended last.
        if (this.kind == 0) {
            this.form.addItem(this.userField);
            this.form.addItem(this.secondaryField);
        }
        this.form.addItem(this.primaryField);
        this.form.addItem(this.passwordField);
        if (this.securityCheck != null) {
            this.form.addItem(this.securityCheck);
        }
        this.form.addItem(this.saveCheck);
        // Provider field 8 must parse as an integer; when it is 1, a kind 1 editor starts with the
        // security box unchecked whatever secure was passed.
        if (Integer.parseInt(EmailAccounts.getProviderField(type, (short) 8)) == 1 && kind == 1) {
            secure = false;
        }
        this.secureFlag = secure;
        this.autoSave = autoSave;
        if (this.securityCheck != null) {
            this.securityCheck.setChecked(0, this.secureFlag);
        }
        this.saveCheck.setChecked(0, autoSave);
        // Focus goes to the user field for kind 0, else to the address field if it is editable,
        // else to the password field.
        if (this.kind == 0) {
            this.form.setFocus(this.userField);
        } else if (primaryEditable != 0) {
            this.form.setFocus(this.primaryField);
        } else {
            this.form.setFocus(this.passwordField);
        }
        this.extras = ImageItem2.create(this.form);
        this.form.addItem(this.extras);
    }

    /**
     * Only kind 1 is checked, and a blank address is reported before a blank password. The failing
     * field is kept in pendingFocus so goBack can focus it. The message page is pushed with the
     * navigator as its handler, and the method returns false.
     */
    private boolean validateInput() {
        String message = null;
        if (this.kind != 0) {
            if (MailTextHelper.isBlank(this.primaryField.getText())) {
                this.pendingFocus = this.primaryField;
                message = Lang.getText(Lang.tableL);
            } else if (MailTextHelper.isBlank(this.passwordField.getText())) {
                this.pendingFocus = this.passwordField;
                message = Lang.getString(91);
            }
        }
        if (message != null) {
            Menu screen = ScreenBuilder.openPage(1114674, message, this.navigator, null);
            this.navigator.pushScreen(screen);
            return false;
        }
        return true;
    }

    /**
     * Replays the last handleCommand call when proceed is true, otherwise returns to the form;
     * proceed true before any handleCommand call finds savedArgs null.
     */
    public final void finish(boolean proceed) {
        if (proceed) {
            handleCommand((Command) this.savedArgs[0], (FormItem2) this.savedArgs[1], (Menu) this.savedArgs[2]);
        } else {
            goBack();
        }
    }

    private String currentAddress() {
        return primaryField.getText()
                + (MailTextHelper.isBlank(domain) ? "" : domain);
    }

    /**
     * Saving the arguments first lets finish(true) repeat this exact command later.
     */
    private void handleCommand(Command command, FormItem2 item, Menu menu) {
        this.savedArgs = new Object[3];
        this.savedArgs[0] = command;
        this.savedArgs[1] = item;
        this.savedArgs[2] = menu;
        String[] account = null;
        // For an existing record the comparison baseline is reloaded from storage: column 5 as the
        // name, column 17 as the domain, and the stored password.
        if (this.recordId != -1) {
            account = EmailAccounts.getAccount(this.recordId);
            this.nameValue = account[5];
            this.passwordValue = EmailAccounts.getAccountPassword(account);
            this.detailValue = account[17];
        }
        boolean editable = this.kind == 1 && !this.localOnly;
        if (editable && this.type != 2) {
            String domainText;
            if (MailTextHelper.isBlank(this.domain) && (domainText = this.primaryField.getText().trim()) != null && domainText.length() > 0) {
                int atIndex;
                if ((atIndex = domainText.lastIndexOf('@')) != -1) {
                    this.domain = domainText.substring(atIndex, domainText.length());
                    // Only types 1 and 4 show the derived domain as a suffix at this point.
                    if (!MailTextHelper.isBlank(this.domain) && (this.type == 1 || this.type == 4)) {
                        this.primaryField.suffix = this.domain;
                    }
                }
            }
            String nameText;
            if ((nameText = this.primaryField.getText().trim()) != null && nameText.length() > 0) {
                int atIndex;
                if ((atIndex = nameText.indexOf('@')) >= 0) {
                    this.primaryField.setText(nameText.substring(0, atIndex));
                }
            }
        }
        String current = currentAddress();
        String detail = detailValue;
        // changed compares the normalized address with the stored name plus domain, so retyping
        // the same full address counts as unchanged.
        boolean changed = !current.equals(nameValue + (MailTextHelper.isBlank(detail) ? "" : detail));
        String nameBefore = nameValue;
        boolean passwordChanged = !passwordField.getText().equals(passwordValue);
        // OK on the form and OK on the warning page take the same path; after the warning,
        // promptShown is already true, so commitChanges goes on to save.
        if (command == okCommand || (menu == warningForm && command == Menu.cmdOk)) {
            if (validateInput()) {
                nameValue = primaryField.getText();
                detailValue = domain;
                passwordValue = passwordField.getText();
                // For an existing record with a new address, bit value 2 of account column 14 is
                // cleared, e.g. 7 becomes 5; a non-numeric column reads as 0.
                if (changed && recordId != -1) {
                    int newFlags = EmailAccounts.parseIntOr(account[14], 0) & ~2;
                    EmailAccounts.setAccountField(recordId, 14, String.valueOf(newFlags), true);
                    MailTextHelper.isBlank(nameBefore);
                }
                commitChanges(changed, passwordChanged);
            }
        } else if (command == cancelCommand) {
            // Local-only confirmed editors dispatch a packed null string; others clear both field
            // timers, empty the form and dispatch a sync event.
            if (localOnly && confirmed) {
                MidletBase.instance.dispatchEvent(MidletBase.packString(null));
            } else {
                ((FormItem2) primaryField).timedOut = false;
                ((FormItem2) passwordField).timedOut = false;
                form.removeAllItems();
                MidletBase.instance.dispatchEvent(MidletBase.packSync());
            }
        } else if (command == deleteCommand) {
            // Only these types reach the domain picker from this command.
            if (type == 1 || type == 4 || type == 9 || type == 10 || type == 11) {
                showPicker();
            }
        } else if (command == retryCommand) {
            // The retry screen carries an Object[] in its mode, with Booleans at indexes 0 and 2
            // used as the changed and password-changed arguments.
            Object[] params = (Object[]) menu.mode;
            commitChanges(((Boolean) params[0]).booleanValue(), ((Boolean) params[2]).booleanValue());
        } else if (command == loginCommand) {
            goBack();
        } else if (command == helpCommand) {
            Thread.yield();
            form.moveFocus(true);
        }
    }

    /**
     * The first branch covers a kind 1 form where the address is unchanged, the password is
     * unchanged or security is off, and the security box still matches secureFlag; it saves
     * without the user and secondary fields. Every other case takes the second branch, which adds
     * the duplicate-server check for kind 0 and updates the default account before saving. Both
     * branches first show the warning page once when security is checked and provider field 7 is
     * "1".
     */
    private void commitChanges(boolean changed, boolean passwordChanged) {
        if (kind != 0 && !changed && (!passwordChanged || !secureFlag) && secureFlag == (securityCheck != null ? securityCheck.isChecked(0) : false)) {
            if (!promptShown && securityCheck.isChecked(0) && "1".equals(EmailAccounts.getProviderField(type, (short) 7))) {
                promptShown = true;
                warningForm = ScreenBuilder.openPage(1114674, Lang.getText(Lang.tableK), this, null);
                MidletBase.instance.handleScreen(warningForm);
            } else {
                boolean saveChecked = saveCheck.isChecked(0);
                // Spaces are removed from the address text before it is saved.
                String text = MailTextHelper.removeChar(' ', primaryField.getText());
                navigator.saveDraft(recordId, null, null, text, domain, passwordField.getText(), securityCheck != null ? securityCheck.isChecked(0) : false, owner, type, saveChecked, true);
                submitted = true;
            }
            return;
        }
        if (!promptShown && securityCheck.isChecked(0) && "1".equals(EmailAccounts.getProviderField(type, (short) 7))) {
            promptShown = true;
            warningForm = ScreenBuilder.openPage(1114674, Lang.getText(Lang.tableK), this, null);
            MidletBase.instance.handleScreen(warningForm);
        } else {
            // A kind 0 server already used by another record opens the retry page instead of
            // saving; its OK returns to the form focused on the user field.
            if (kind == 0 && EmailAccounts.isDuplicateServer(userField.getText(), type, recordId)) {
                retryForm = ScreenBuilder.openPage(1114674, Lang.getString(81), this, null);
                MidletBase.instance.handleScreen(retryForm);
            } else {
                boolean saveChecked = saveCheck.isChecked(0);
                int defaultIndex;
                // Unless the default account's column 18 is "1", its column 19 is set to "all" or
                // "off" to follow the save box.
                String[] account = EmailAccounts.getAccount(defaultIndex = EmailAccounts.getDefaultAccountIndex());
                boolean outgoing = false;
                if (account != null) {
                    outgoing = "1".equals(account[18]);
                }
                if (!outgoing) {
                    if (saveChecked) {
                        EmailAccounts.setAccountField(defaultIndex, 19, "all", true);
                    } else {
                        EmailAccounts.setAccountField(defaultIndex, 19, "off", true);
                    }
                }
                String text = MailTextHelper.removeChar(' ', primaryField.getText());
                navigator.saveDraft(recordId, kind == 0 ? userField.getText() : null, kind == 0 ? secondaryField.getText() : null, text, domain, passwordField.getText(), securityCheck != null ? securityCheck.isChecked(0) : false, owner, type, saveChecked, true);
                submitted = true;
            }
        }
    }

    /**
     * Reopens the picker while a picker-type account has no domain and the empty entry has not
     * been chosen. Otherwise it restores pendingFocus, undoes the submitted state and shows the
     * form again.
     */
    public final void goBack() {
        if ((type == 1 || type == 4 || type == 7 || type == 9 || type == 10 || type == 11)
                && MailTextHelper.isBlank(domain) && !hasCleared) {
            showPicker();
        } else {
            if (form != null && pendingFocus != null) {
                form.setFocus(pendingFocus);
                pendingFocus = null;
            }
            if (submitted) {
                submitted = false;
                passwordField.setFlag(0x80000, false);
            }
            MidletBase.instance.handleScreen(form);
        }
    }

    /**
     * Lists the domains for the account type and passes the record's stored column 17 as the
     * prefix. Types 1 and 4 copy their array and append emptyLabel at the end, e.g. three domains
     * give four items with emptyLabel at index 3. Types 7, 9, 10 and 11 copy theirs without it,
     * and any other type uses the type 1 array itself. The picker is pushed through
     * MailController.instance2 and answered in onCommand.
     */
    private void showPicker() {
        String prefix = "";
        String[] items;
        if (recordId != -1) {
            prefix = EmailAccounts.getAccountField(recordId, 17);
        }
        items = null;
        if (type == 4) {
            items = new String[EmailAccounts.sbcglobalDomains.length + 1];
            System.arraycopy(EmailAccounts.sbcglobalDomains, 0, items, 0, EmailAccounts.sbcglobalDomains.length);
            items[items.length - 1] = AccountEditor.emptyLabel;
            this.hasEmptyOption = true;
        } else if (type == 7) {
            items = new String[EmailAccounts.rogersDomains.length];
            System.arraycopy(EmailAccounts.rogersDomains, 0, items, 0, EmailAccounts.rogersDomains.length);
            this.hasEmptyOption = false;
        } else if (type == 10) {
            items = new String[EmailAccounts.attbiDomains.length];
            System.arraycopy(EmailAccounts.attbiDomains, 0, items, 0, EmailAccounts.attbiDomains.length);
            this.hasEmptyOption = false;
        } else if (type == 9) {
            items = new String[EmailAccounts.earthlinkDomains.length];
            System.arraycopy(EmailAccounts.earthlinkDomains, 0, items, 0, EmailAccounts.earthlinkDomains.length);
            this.hasEmptyOption = false;
        } else if (type == 11) {
            items = new String[EmailAccounts.netzeroDomains.length];
            System.arraycopy(EmailAccounts.netzeroDomains, 0, items, 0, EmailAccounts.netzeroDomains.length);
            this.hasEmptyOption = false;
        } else if (type == 1) {
            items = new String[EmailAccounts.hotmailDomains.length + 1];
            System.arraycopy(EmailAccounts.hotmailDomains, 0, items, 0, EmailAccounts.hotmailDomains.length);
            items[items.length - 1] = AccountEditor.emptyLabel;
            this.hasEmptyOption = true;
        } else {
            items = EmailAccounts.hotmailDomains;
        }
        this.pickerForm = ScreenBuilder.buildSelectionMenu(Lang.getString(131), items, prefix, this);
        MailController.instance2.pushScreen(this.pickerForm);
    }

    // ActionHandler interface
    public final void onCommand(Command cmd, FormItem2 item, Menu screen) {
        // Select takes the focused entry's text as the domain. Choosing emptyLabel from a list
        // that offers it clears the domain once and sets hasCleared, so the following goBack shows
        // the form instead of reopening the picker.
        if (screen == pickerForm) {
            if (cmd == Menu.cmdSelect) {
                this.domain = ((FormItem) screen.focusItem).getText();
                if (hasEmptyOption && !hasCleared && this.domain.compareTo(AccountEditor.emptyLabel) == 0) {
                    this.domain = "";
                    hasCleared = true;
                }
                if (primaryField != null && !MailTextHelper.isBlank(domain)
                        && (type == 1 || type == 4 || type == 7 || type == 9 || type == 10 || type == 11)) {
                    primaryField.suffix = domain;
                }
                navigator.restoreLastState();
                goBack();
            } else if (cmd == Menu.cmdBack) {
                MidletBase.instance.dispatchEvent(MidletBase.packSync());
            }
        } else if (cmd == Menu.cmdOk && screen != warningForm) {
            if (screen == retryForm) {
                form.setFocus(userField);
            }
            goBack();
        } else {
            handleCommand(cmd, item, screen);
        }
    }

    /**
     * Every item created here, including extras and the save box, offers only the OK command;
     * anything else, such as the banner, gets none.
     */
    public final Command[] getCommands(FormItem2 item, Menu screen) {
        boolean fieldMatch = item == this.primaryField || item == this.userField || item == this.secondaryField
                || item == this.passwordField || item == this.securityCheck;
        boolean extrasMatch = fieldMatch || item == this.extras;
        boolean anyMatch = extrasMatch || item == this.saveCheck;
        Command[] commands;
        if (anyMatch) {
            commands = new Command[]{this.okCommand};
        } else {
            commands = new Command[0];
        }
        return commands;
    }

    /**
     * Keeps save checked only with security checked: checking save also checks security, and
     * unchecking security unchecks save. Either path shows the warning page once when provider
     * field 7 is "1". Example: with both boxes unchecked, checking save leaves both checked.
     */
    public final void onItemChanged(FormItem2 item) {
        if (item == securityCheck) {
            if (!promptShown && securityCheck.isChecked(0) && "1".equals(EmailAccounts.getProviderField(type, (short) 7))) {
                promptShown = true;
                Menu screen = ScreenBuilder.openPage(1114674, Lang.getText(Lang.tableK), this, null);
                MidletBase.instance.handleScreen(screen);
            }
        }
        if (item == saveCheck) {
            if (saveCheck.isChecked(0) && !securityCheck.isChecked(0)) {
                securityCheck.setChecked(0, true);
                if (!promptShown && "1".equals(EmailAccounts.getProviderField(type, (short) 7))) {
                    promptShown = true;
                    Menu screen = ScreenBuilder.openPage(1114674, Lang.getText(Lang.tableK), this, null);
                    MidletBase.instance.handleScreen(screen);
                }
            }
        }
        if (item == securityCheck) {
            if (!securityCheck.isChecked(0) && saveCheck.isChecked(0)) {
                saveCheck.setChecked(0, false);
            }
        }
    }

    /**
     * Always false: this editor asks for no timer.
     */
    public final boolean startTimer() {
        return false;
    }
}
