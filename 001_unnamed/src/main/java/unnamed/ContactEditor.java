/*
 * Lets the user give a known e-mail address to a device contact, remove a contact's first address,
 * or add a new contact, through the PIM contact API. run() fills a static cache of name, e-mail
 * and phone rows from the contact lists that support e-mail. open() must be called before any
 * command arrives, because it creates the save and clear commands and shows the list screen built
 * from the cache. Save and clear look up the PIM contact whose name, e-mail and phone match the
 * chosen row exactly, write the change to it and patch the cached row. The edit screen creates a
 * new contact, and each save, clear or submit shows a message page for 2.5 seconds before moving
 * on.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Each Menu this class builds is given this object as its handler, and onCommand matches the
 * commands it receives by identity against the fields below.
 */
public final class ContactEditor implements ActionHandler, Runnable {

    /**
     * Form modes are compared by reference in submitForm and getCommands, so form.mode must hold
     * these exact instances; an equal new Integer would not match.
     */
    private static final Integer EDIT_FORM = new Integer(1);
    private static final Integer LIST_FORM = new Integer(2);
    /**
     * Cache shared by all editors and filled by loadContacts. A row's position is the label of its
     * list item, so applyListCommand reads rows back by that index, and a changed row must be
     * replaced at the same position.
     */
    private static Vector entries = new Vector();
    /**
     * Screen the result page returns to when it is dismissed; it is replaced when the edit screen
     * goes back without a parent.
     */
    private Menu currentForm;
    private ScreenBuilder parent;
    /**
     * Passed to MidletBase dispatchEvent when there is no parent to return to; element 0 may hold
     * the ScreenBuilder parent.
     */
    private Object[] arguments;
    /**
     * Address written into the chosen contact by save, and prefilled into a new contact's e-mail
     * field.
     */
    private String initialEmail;
    /**
     * Save and clear are created in open, cancel in fillListForm, and submit and add in
     * openEditForm, so each stays null until the screen that sets it has been built.
     */
    private Command saveCommand;
    private Command clearCommand;
    private Command submitCommand;
    private Command cancelCommand;
    private Command addCommand;
    /**
     * Result page shown by applyListCommand, kept so the empty command can send the user back to
     * currentForm.
     */
    private Menu pendingForm;

    /**
     * Last values from the edit screen. They survive a failed submit so the fields can be
     * refilled. phone has no input field and stays empty after a first opening.
     */
    private String name;
    private String email;
    private String phone;
    private boolean hasError;

    /**
     * Records the caller context and shows the list screen. arguments must hold at least one
     * element; when element 0 is not a ScreenBuilder the previous parent is kept. New save and
     * clear commands are made on each call, so commands from an earlier open no longer match in
     * onCommand.
     */
    public final void open(String emailHint, Object[] arguments)
    {
        if(arguments[0] instanceof ScreenBuilder)
        {
            this.parent = (ScreenBuilder)(arguments[0]);
        }

        this.arguments = arguments;
        this.initialEmail = emailHint;
        Menu form = new Menu(this);
        this.saveCommand = new Command(Lang.getString(141), Command.SCREEN, 1);
        this.clearCommand = new Command(Lang.getString(221), Command.SCREEN, 1);
        fillListForm(form);

        MidletBase.instance.handleScreen(form);
        this.currentForm = form;
    }

    /**
     * Builds the list screen: a title, a header row that opens the edit screen when picked, then
     * one row per cached entry. Rows reflect entries as they are at build time, so showing later
     * changes needs a new form.
     */
    private void fillListForm(Menu form)
    {
        form.setCentered(false);
        form.mode = LIST_FORM;

        FormItem2 item = null;
        // Title
        form.addItem(FormItem.newSegment(form, Lang.getString(57), false, true));

        // Column header
        item = FormItem.newRichText(form, new String[]{Lang.getString(124)}, new int[]{ -1 }, new int[]{ 0 }, true, false, (short) 4);
        // This label marks the header row; applyListCommand and getCommands test for it instead of
        // parsing an index.
        item.label = Lang.getString(123);
        form.addItem(item);

        // Booklist
        for(int i=0;i<entries.size();i++)
        {
            ContactEntry entry = (ContactEntry)entries.elementAt(i);
            item = FormItem.newRichText(form, new String[]{formatEntry(entry.name, entry.email, entry.phone)}, new int[]{ -1 }, new int[]{ 0 }, true, false, (short) 4);
            // The index as text links the row back to entries; three entries get the labels 0, 1
            // and 2.
            item.label = String.valueOf(i);
            form.addItem(item);
        }

        this.cancelCommand = Menu.cmdCancel;

        form.setDefaultCommand(this.cancelCommand);
    }

    /**
     * Shows name and e-mail fields for a new contact. With firstOpening true, the stored name,
     * email and phone are reset and only the e-mail field is prefilled, with emailHint. With
     * false, the fields show the values kept by the last submitForm.
     */
    private void openEditForm(String emailHint, Object[] arguments, boolean firstOpening)
    {
        if(arguments[0] instanceof ScreenBuilder)
        {
            this.parent = (ScreenBuilder)(arguments[0]);
        }

        this.arguments = arguments;
        this.initialEmail = emailHint;

        Menu form = new Menu(this);
        form.mode = EDIT_FORM;
        form.clearImage();
        form.setCentered(false);

        TextItem title = FormItem.newSegment(form, Lang.getString(123), false, true);
        // -1 parses as a number but matches neither field id, so submitForm skips the title if it
        // reaches it.
        title.label = "-1";
        form.addItem(title);

        this.submitCommand = form.addTextCommand(Lang.getString(209));
        form.addCommand(this.submitCommand);
        // Back is the default command here; onCommand returns to the parent or, without one,
        // rebuilds the list screen.
        this.addCommand = Menu.cmdBack;
        form.setDefaultCommand(this.addCommand);


        FormItem2 item = null;

        String name = null;
        String email = null;

        // Start with empty fields on first opening, otherwise keep the previous input
        if(firstOpening == true)
        {
            name = "";
            // The e-mail field shows the hint, while the stored email stays empty until submit
            // reads the field.
            email = emailHint;
            this.phone = "";
            this.email = "";
            this.name = "";
        } else
        {
            name = this.name;
            email = this.email;
        }

        item = FormItem.newInputField(form, "Name: ", name, 8388608, 50);
        // The field id as text; submitForm parses it back to route the typed value to name or
        // email.
        item.label = String.valueOf(Contact.NAME);
        form.addItem(item);

        item = FormItem.newInputField(form, "Email: ", email, 8388610, 50);
        item.label = String.valueOf(Contact.EMAIL);
        form.addItem(item);

        MidletBase.instance.handleScreen(form);

        this.currentForm = form;
    }

    /**
     * Runs save or clear on the row in focus; the header row opens the edit screen instead.
     * Otherwise the row's index finds the cached entry, and findContact finds the PIM contact with
     * the same three values. The change is written there and mirrored into entries, so a later
     * lookup still matches the stored contact. A message page then shows for 2.5 seconds, and the
     * next screen is chosen from MidletBase saved state.
     */
    private void applyListCommand(Command command, FormItem2 widget)
    {
        // handle list commands
        int index = -1;
        Contact contact = null;
        ContactEntry entry = null;

        String msgTitle = "";

        boolean isSuccess = false;
        if(widget instanceof FormItem)
        {
            FormItem2 item = (FormItem)widget;
            if(item.label.equals(Lang.getString(123)))
            {
                this.openEditForm(this.initialEmail, this.arguments, true);
                return;
            }

            try
            {
                // A label that is not a number leaves index at -1 and leads to the failure
                // message.
                index = Integer.parseInt(item.label);
            } catch(Exception e)
            {
            }
            if(index > -1)
            {
                entry = (ContactEntry)entries.elementAt(index);
                if(entry != null)
                {
                    contact = findContact(entry.name, entry.email, entry.phone);
                    if(contact != null)
                    {
                        isSuccess = true;
                    }
                }
            }

            if(!isSuccess)
            {
                // The failure message depends on the command: string 139 for save, 220 for clear.
                msgTitle = ((command == this.saveCommand)?Lang.getString(139):Lang.getString(220));
            }
        }


        // Replace the email of entry
        boolean isChangeSuccess = false;
        if(isSuccess && command == this.saveCommand)
        {
            // There is nothing to write when the row already holds this address, but the save
            // still counts as a success.
            if(entry.email.equals(this.initialEmail))
            {
                isChangeSuccess = true;
            } else
            {
                // setEmail also closes the list that findContact left open for this contact.
                isChangeSuccess = setEmail(contact, this.initialEmail);
            }

            if(!isChangeSuccess)
            {
                msgTitle = Lang.getString(139);
            } else
            {
                // update list entry
                ContactEntry newEntry = new ContactEntry(entry.name, this.initialEmail, entry.phone);
                entries.setElementAt(newEntry, index);
                msgTitle = Lang.getString(140);
            }
        } else if(isSuccess && command == this.clearCommand)
        {
            // Only the first e-mail value is removed, and the cached row then shows an empty
            // address.
            isChangeSuccess = clearEmail(contact);

            if(!isChangeSuccess)
            {
                msgTitle = Lang.getString(220);
            } else
            {
                ContactEntry newEntry = new ContactEntry(entry.name, "", entry.phone);
                entries.setElementAt(newEntry, index);
                msgTitle = Lang.getString(222);
            }
        }

        Menu overlay = ScreenBuilder.openScrollablePage(1114672, msgTitle, this, null);
        this.pendingForm = overlay;
        ScreenManager.show(overlay);
        // Forces the page to paint before this thread blocks in sleep, so the message is visible
        // during the pause.
        ScreenManager.serviceRepaints();

        try
        {
            Thread.sleep(2500);
        } catch(Exception e)
        {
        }

        // Element 0 of the saved state must be a Short. Only the two codes below move to another
        // screen, and the 4097 branch needs a non-null parent.
        Object[] state = MidletBase.instance.savedState;
        Short stateCommand = (Short)state[0];
        if(stateCommand.shortValue() == 4102)
        {
            MidletBase.instance.dispatchEvent(this.arguments);
        } else if(stateCommand.shortValue() == 4097)
        {
            this.parent.showRecipientList(this.parent.data);
        }
    }

    /**
     * Checks and saves the edit screen. Items are read backwards from the last one, and each
     * numeric label picks the target field; a blank name or e-mail sets hasError. A valid triple
     * not yet cached is written with createContact and appended to entries. A duplicate is neither
     * written nor added, yet still reports success. After the message and a 2.5 second pause,
     * success leaves the editor and failure reopens the edit screen with the typed values.
     */
    private void submitForm(Menu form)
    {
        if(form.mode == EDIT_FORM)
        {
            hasError = false;
            String msg = null;

            String value = null;
            int id = 0;

            FormItem2 current = form.lastItem;
            while(current != null)
            {
                if(current instanceof FormItem)
                {
                    FormItem item = (FormItem)current;
                    try
                    {
                        value = item.getText();
                        // A label that does not parse throws NumberFormatException, which is
                        // caught so that item is skipped.
                        id = Integer.parseInt(((FormItem2) item).label);
                        switch(id)
                        {
                            case Contact.EMAIL:
                                this.email = value;
                                if(MailTextHelper.isBlank(value))
                                {
                                    hasError = true;
                                }
                                break;

                            case Contact.NAME:
                                this.name = value;
                                if(MailTextHelper.isBlank(value))
                                {
                                    hasError = true;
                                }
                                break;
                        }
                    } catch(NumberFormatException e)
                    {
                    }
                }

                current = current.previous;
            }

            if(hasError == false)
            {
                // save
                try
                {
                    msg = Lang.getString(126);
                    // phone is whatever openEditForm last set, which is empty after a first
                    // opening, because the screen has no phone field.
                    ContactEntry newEntry = new ContactEntry(this.name, this.email, this.phone);
                    if(containsEntry(newEntry) == false)
                    {
                        createContact(this.name, this.email, this.phone);
                        // The row is appended only after createContact returns, so a PIMException
                        // leaves the cache unchanged.
                        entries.addElement(newEntry);
                    }
                } catch(PIMException e)
                {
                    hasError = true;
                    msg = Lang.getString(127);
                }
            } else
            {
                msg = Lang.getString(125);
            }

            Menu overlay = ScreenBuilder.openScrollablePage(1114672, msg, this, null);

            ScreenManager.show(overlay);
            ScreenManager.serviceRepaints();

            try
            {
                Thread.sleep(2500);
            } catch(Exception e)
            {
            }

            if(hasError == false)
            {
                if(this.parent != null)
                {
                    this.parent.showRecipientList(this.parent.data);
                } else
                {
                    MidletBase.instance.dispatchEvent(this.arguments);
                }
            } else
            {
                // firstOpening false keeps the name and e-mail just typed.
                openEditForm(this.initialEmail, this.arguments, false);
            }
        }
    }

    /**
     * Overwrites the contact's first e-mail, or adds one when it has none, then commits. The
     * contact's list is closed afterwards in either case, so the caller must pass a contact whose
     * list is still open, as findContact returns it. Any exception gives false.
     */
    private static boolean setEmail(Contact contact, String newEmail)
    {
        try
        {
            if(hasField(contact, Contact.EMAIL))
            {
                int countEmail = contact.countValues(Contact.EMAIL);
                if(countEmail > 0)
                {
                    contact.setString(Contact.EMAIL, 0, Contact.ATTR_NONE, newEmail);
                } else
                {
                    contact.addString(Contact.EMAIL, Contact.ATTR_NONE, newEmail);
                }

                contact.commit();
            }
            contact.getPIMList().close();
        } catch(Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Removes only the first e-mail value, and commits only when there was one. The list is closed
     * afterwards, as in setEmail, and any exception gives false.
     */
    private static boolean clearEmail(Contact contact)
    {
        try
        {
            if(hasField(contact, Contact.EMAIL))
            {
                int countEmail = contact.countValues(Contact.EMAIL);
                if(countEmail > 0)
                {
                    contact.removeValue(Contact.EMAIL, 0);
                    contact.commit();
                }
            }
            contact.getPIMList().close();
        } catch(Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Routes commands by identity. The empty command returns from the result page to currentForm.
     * Save and clear act on the focused row, and submit saves the edit screen. Cancel and back
     * both return to the parent's recipient list. Without a parent, cancel dispatches the stored
     * arguments and back rebuilds the list screen from the current entries.
     */
    public final void onCommand(Command command, FormItem2 widget, Menu form)
    {
        if(command == Menu.cmdEmpty)
        {
            // Handle action from the result page
            if(this.currentForm != null && this.pendingForm != null)
            {
                this.pendingForm.setTimeout(0);
                ScreenManager.show(this.currentForm);
            }
        } else if(command == this.saveCommand || command == this.clearCommand)
        {
            applyListCommand(command, widget);
        } else if(command == this.submitCommand)
        {
            submitForm(form);
        } else if(command == this.cancelCommand)
        {
            if(this.parent != null)
            {
                this.parent.showRecipientList(this.parent.data);
            } else
            {
                MidletBase.instance.dispatchEvent(this.arguments);
            }
        } else if(command == this.addCommand)
        {
            if(this.parent != null)
            {
                this.parent.showRecipientList(this.parent.data);
            } else
            {
                // replace the current form
                Menu newForm = new Menu(this);
                fillListForm(newForm);
                ScreenManager.show(newForm);
                this.currentForm = newForm;
            }
        }
    }

    /**
     * Offers save on every list row, and clear only when a row other than the header has focus.
     * The header gives {save}, row 0 gives {save, clear}, and edit screens get an empty array
     * because submit is added to the form directly.
     */
    public final Command[] getCommands(FormItem2 widget, Menu form)
    {
        Vector commands = new Vector();
        Command[] res = null;

        if(form.mode == LIST_FORM)
        {
            commands.addElement(this.saveCommand);
            if(widget != null && !Lang.getString(123).equals(widget.label))
            {
                commands.addElement(this.clearCommand);
            }
        }
        res = new Command[commands.size()];
        commands.copyInto(res);

        return res;
    }

    public final synchronized boolean startTimer()
    {
        return true;
    }

    public final void onItemChanged(FormItem2 item)
    {
    }

    /*
     Loading Contacts
     */
    private static void loadContacts()
    {
        // Appends one row per contact from each contact list that supports e-mail, opening each
        // list read-only and closing it afterwards. Contacts without an address get an empty
        // e-mail, and rows equal in all three fields are added once. Any exception replaces
        // entries with an empty Vector, which drops rows from earlier lists too.
        PIM storage = PIM.getInstance();
        PIMList list = null;
        try
        {
            String[] listNames = storage.listPIMLists(PIM.CONTACT_LIST);

            for(int i = 0, len = listNames.length; i < len; i++)
            {
                list = (ContactList)(storage.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]));

                if(list != null)
                {
                    // Get the supported contacts fields
                    Vector fields = new Vector();
                    // Field ids are boxed so Vector.contains can test for EMAIL with equals.
                    int[] f = list.getSupportedFields();
                    for(int k = 0; k < f.length; k++)
                    {
                        fields.addElement(new Integer(f[k]));
                    }

                    // Skip lists without e-mail support
                    if(fields.contains(new Integer(Contact.EMAIL)) == false)
                    {
                        list.close();
                        continue;
                    }

                    Contact contact = null;
                    String strEmail = null;
                    String strName = null;
                    String strPhone = null;

                    Enumeration contacts = list.items();

                    while(contacts.hasMoreElements())
                    {
                        contact = (Contact)contacts.nextElement();

                        strName = getName(contact);
                        strEmail = getEmail(contact);
                        strPhone = getPhone(contact);

                        ContactEntry newEntry = new ContactEntry(strName, strEmail, strPhone);
                        if(containsEntry(newEntry) == false)
                        {
                            entries.addElement(newEntry);
                        }
                    }
                    list.close();
                }
            }
        } catch(Exception e)
        {
            entries = new Vector();
        }
    }

    /*
     Unique contact email list accessor.
     */
    public static Vector getUniqueEmails()
    {
        // Collects the non-blank addresses from the cached rows in load order, each once; rows
        // with addresses a, b and a give [a, b].
        Vector list = new Vector();
        ContactEntry entry = null;
        for(int i = 0; i < entries.size(); i++)
        {
            entry = (ContactEntry)entries.elementAt(i);
            if(MailTextHelper.isBlank(entry.email) == false && list.contains(entry.email) == false)
            {
                list.addElement(entry.email);
            }
        }

        return list;
    }

    /*
     Contact information loader helpers
     */
    private static String getEmail(PIMItem item)
    {
        // Returns the first e-mail value, or an empty string when the list lacks the field, the
        // contact has none or the read fails.
        String prefmail = "";
        if(hasField(item, Contact.EMAIL) && item.countValues(Contact.EMAIL) > 0)
        {
            try
            {
                prefmail = item.getString(Contact.EMAIL, 0);
            } catch(Exception e)
            {
            }
        }

        return prefmail;
    }

    private static String getName(PIMItem item)
    {

        // Builds a display name. A STRING name is used as is. A STRING_ARRAY name joins its
        // non-null parts, with a space only before a next part that is non-null and non-empty, so
        // {A, "", B} becomes "A B" and {A, null} becomes "A". A blank result falls back to the
        // first FORMATTED_NAME. On an error, the name built so far is kept.
        String result = "";
        String name[] = null;
        try
        {
            if(hasField(item, Contact.NAME) && item.countValues(Contact.NAME) > 0)
            {
                // Determinate if the NAME element is a string or a string array
                if(item.getPIMList().getFieldDataType(Contact.NAME) == PIMItem.STRING)
                {
                    try
                    {
                        result = item.getString(Contact.NAME, 0);
                    } catch(Exception e)
                    {
                    }
                } else if(item.getPIMList().getFieldDataType(Contact.NAME) == PIMItem.STRING_ARRAY)
                {
                    name = null;
                    try
                    {
                        name = item.getStringArray(Contact.NAME, 0);
                    } catch(Exception e)
                    {
                    }
                    for(int i = 0; name != null && i < name.length; i++)
                    {
                        if(name[i] != null)
                        {
                            result = result + name[i];
                        }
                        if(i < name.length - 1 && name[i + 1] != null && "".equals(name[i + 1]) == false)
                        {
                            result = result + ' ';
                        }
                    }
                }
            }

            if(MailTextHelper.isBlank(result) && hasField(item, Contact.FORMATTED_NAME) && item.countValues(Contact.FORMATTED_NAME) > 0)
            {
                result = item.getString(Contact.FORMATTED_NAME, 0);
            }
        } catch(Exception e)
        {
        }

        return result;
    }

    private static String getPhone(PIMItem item)
    {
        // Returns the first telephone value, or an empty string when the field is unsupported,
        // absent or unreadable.
        String result = "";
        if(hasField(item, Contact.TEL) && item.countValues(Contact.TEL) > 0)
        {
            try
            {
                result = item.getString(Contact.TEL, 0);
            } catch(Exception e)
            {
            }
        }

        return result;
    }

    private static boolean hasField(PIMItem item, int field)
    {
        // Asks the item's own list whether it supports the field; any exception counts as
        // unsupported.
        boolean result = false;

        try
        {
            result = item.getPIMList().isSupportedField(field);
        } catch(Exception e)
        {
            return false;
        }
        return result;
    }

    private static Contact findContact(String name, String email, String phone)
    {
        // Searches every contact list, opened read-write, for the first contact whose name, e-mail
        // and phone, read with the same helpers that built the cache, equal the arguments. Lists
        // without a match are closed. The matching contact's list is left open for setEmail or
        // clearEmail to write through and close. Returns null when nothing matches or a
        // PIMException occurs.
        PIMList list = null;

        String[] listNames;
        try
        {
            listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
            for(int i = 0, len = listNames.length; i < len; i++)
            {
                list = (ContactList)(PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listNames[i]));
                if(list != null)
                {
                    Contact contact = null;
                    String strName = null;
                    String strEmail = null;
                    String strPhone = null;

                    Enumeration contacts = list.items();
                    while(contacts.hasMoreElements())
                    {
                        contact = (Contact)contacts.nextElement();
                        strName = getName(contact);
                        strEmail = getEmail(contact);
                        strPhone = getPhone(contact);

                        if(strName.equals(name) && strEmail.equals(email) && strPhone.equals(phone))
                        {
                            return contact;
                        }
                    }
                    list.close();
                }
            }
        } catch(PIMException ex)
        {
        }

        return null;
    }

    private static boolean containsEntry(ContactEntry entry)
    {
        // Linear search for a row equal in name, e-mail and phone; cached rows with any null field
        // never match.
        ContactEntry target = null;
        boolean isComplete = false;
        boolean isFound = false;

        for(int i = 0; i < entries.size(); i++)
        {
            target = (ContactEntry)entries.elementAt(i);
            isComplete = (target.name != null && target.email != null && target.phone != null);
            isFound = (isComplete && target.name.equals(entry.name)
                    && target.email.equals(entry.email)
                    && target.phone.equals(entry.phone));
            if(isFound)
            {
                return true;
            }
        }

        return false;
    }

    private static String formatEntry(String name, String email, String phone)
    {
        // Null parts become empty, so (Ann, null, 55) gives "Ann <> 55", and extractEmail can read
        // the address back from between the brackets.
        if(name == null)
        {
            name = "";
        }

        if(email == null)
        {
            email = "";
        }

        if(phone == null)
        {
            phone = "";
        }

        return name + " " + "<" + email + ">" + " " + phone;
    }

    public static String extractEmail(String value)
    {
        // Returns the text between the first '<' and the first '>', the whole value when either is
        // missing, or an empty string for null. "Ann <box> 55" gives "box". The first '>' is
        // expected to come after the first '<'.
        if(value == null)
        {
            return "";
        }

        String lt = "<";
        String gt = ">";
        int i = value.indexOf(lt);
        int j = value.indexOf(gt);
        if(i != -1 && j != -1)
        {
            return value.substring(i + lt.length(), j);
        }

        return value;
    }

    private static Contact createContact(String name, String email, String phone) throws PIMException
    {
        // Writes a new contact into the default contact list, opened write-only. E-mail is
        // required, and NAME is preferred over FORMATTED_NAME. When a required field is
        // unsupported, a PIMException is thrown before commit, so nothing is saved, and finally
        // closes the list on both paths.
        ContactList list = null;
        Contact contact;

        try
        {
            PIM storage = PIM.getInstance();
            list = (ContactList)storage.openPIMList(PIM.CONTACT_LIST,
                    PIM.WRITE_ONLY);

            // Attempt to create new contact item
            contact = list.createContact();

            // Checked first, so a list without e-mail support fails before any name is added.
            if(list.isSupportedField(Contact.EMAIL))
            {
                contact.addString(Contact.EMAIL, Contact.ATTR_NONE, email);
            } else
            {
                // If the list doesn't support any of the fields that we 
                // attempted to set we should throw an exception
                throw new PIMException("Contact.EMAIL is not supported");
            }

            if(list.isSupportedField(Contact.NAME))
            {

                if(contact.getPIMList().getFieldDataType(Contact.NAME) == PIMItem.STRING)
                {
                    contact.addString(Contact.NAME, Contact.ATTR_NONE, name);
                } else if(contact.getPIMList().getFieldDataType(Contact.NAME) == PIMItem.STRING_ARRAY)
                {
                    // A structured name puts the whole input into element 0 and leaves the rest
                    // empty; a size of 3 gives {name, "", ""}.
                    String[] nameParts = new String[list.stringArraySize(Contact.NAME)];
                    for(int i = 0; i < nameParts.length; i++)
                    {
                        if(i == 0)
                        {
                            nameParts[i] = name;
                        } else
                        {
                            nameParts[i] = "";
                        }
                    }
                    contact.addStringArray(Contact.NAME, Contact.ATTR_NONE,
                            nameParts);
                }
            } else if(list.isSupportedField(Contact.FORMATTED_NAME))
            {
                contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name);
            } else
            {
                // If the list doesn't support any of the fields that we 
                // attempted to set we should throw an exception
                throw new PIMException("Contact.NAME or Contact.FORMATTED_NAME is not supported");
            }

            if(list.isSupportedField(Contact.TEL))
            {
                // A blank phone is stored as an empty string.
                if(MailTextHelper.isBlank(phone))
                {
                    phone = "";
                }
                contact.addString(Contact.TEL, Contact.ATTR_NONE, phone);
            }

            // Save the contact to the contact list
            contact.commit();
        } catch(PIMException pe)
        {
            // Rethrown so submitForm shows the save failure; finally still closes the list.
            throw pe;
        } finally
        {
            if(list != null)
            {
                list.close();
            }
        }
        return contact;
    }

    public final void run()
    {
        try
        {
            // Fills the shared rows. As a Runnable, this can be started on its own thread so the
            // PIM reads do not block the caller.
            loadContacts();
        } catch(Exception e)
        {
        }
    }
}
