/*
 * Drives a three-state account screen: state 0 lists the configured accounts, state 1 lists the
 * rows from EmailAccounts.getAllProviders, and state 2 lists the rows from
 * EmailAccounts.getVisibleProviders. switchState stores the new state, reloads that state's row
 * arrays from EmailAccounts under LOCK, and rebuilds the matching Menu and its commands through
 * buildScreens and buildCommands. It then calls refresh, which rebuilds once more when the dirty
 * flag is set, or otherwise hands the current menu to MidletBase. Account and provider items carry
 * their index as a label string, which getCommands and onCommand parse into selectedId (state 0)
 * or selectedEntry (states 1 and 2) before dispatching to the handler for that state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Handles the account list screen and the account type lists.
 */
public final class MessageListScreen implements ActionHandler, TextListener {

  /**
   * Always returns false.
   */
  public final boolean startTimer() { return false; }
  
  /**
   * The menu shown for the current state. switchState sets it to null while rebuilding, and
   * refresh treats null as "not active", so it neither registers a listener nor shows anything.
   */
  private Menu currentMenu;
  /**
   * Set when the account-limit page is opened. handleCommand routes any command from this menu
   * straight to refresh.
   */
  private Menu limitDialog;
  private Menu accountsMenu;
  private Menu typesMenu;
  private Menu otherTypesMenu;
  /**
   * Provider id parsed from the label of the item chosen in state 1 or 2. handleStateOne and
   * handleStateTwo read it.
   */
  public int selectedEntry;
  /**
   * The trailing add-account row in state 0. getCommands compares the focused item against it to
   * withhold the per-account commands.
   */
  private FormItem addAccountItem;
  private FormItem moreItem;
  /** A lock for atomic operations on this object */
  private static Object LOCK = new Object();
  
  /**
   * One row per account from EmailAccounts.getAccount. Column 3 is parsed as the provider type, 4
   * is the display name and 11 is parsed as the unread count; deleteAccount reads columns 0, 2, 5,
   * 8, 10, 13 and 17.
   */
  private String[][] accounts;
  /**
   * Provider rows. Column 2 is parsed as the icon type and column 8 becomes the item label, which
   * is also used for the provider name lookup.
   */
  private String[][] accountTypes;
  /**
   * Rows for state 2. Column 0 is shown as text and column 8 becomes the item label.
   */
  private String[][] otherTypes;
  
  /** Currently selected account id in Messages screen */
  public int selectedId = -1;
  private MailController owner;
  /**
   * Holds -1 until the constructor's first switchState call, and 0, 1 or 2 afterwards. It selects
   * the branch in buildScreens, buildCommands, getCommands and onCommand.
   */
  private short state;
  /**
   * Set by markDirty, onText, and refresh when it registers as a listener. The next refresh clears
   * it and rebuilds the current state.
   */
  private boolean dirty;
  /**
   * True only between showing the delete confirmation and handling its yes or no. This makes each
   * answer act at most once.
   */
  public boolean confirmPending = false;
  
  /**
   * Static, so only the first instance constructed can open directly on the provider list. Every
   * later instance starts in state 0.
   */
  private static boolean initFlag = true;
  /**
   * Each Command field is created by buildCommands (the confirmation ones by handleCommand), and
   * the handlers tell them apart by object identity. cmdSelect is replaced every time a state is
   * built.
   */
  public Command cmdAddAccount;
  public Command cmdEdit;
  public Command cmdDelete;
  public Command cmdConfirmYes;
  public Command cmdNewAccount;
  public Command cmdSettings;
  public Command cmdAbout;
  public Command cmdSelect;
  public Command cmdConfirmNo;
  public Command cmdSearch;
  public Command cmdSetDefault;

  /**
   * Loads both provider lists before choosing a state. switchState then loads the account rows,
   * builds the menu and calls refresh.
   */
  public MessageListScreen(Object[] args, MailController owner) {
    this.owner = owner;
    this.dirty = false;
    Menu.setDefaultKind((short)0);
    EmailAccounts.selectProvider(-1, true);
    this.state = -1;
    this.loadRows(1);
    this.loadRows(2);
    Menu.setShowScroll(false);
    // Example: on first launch with 0 accounts, the screen opens on the provider list (state 1).
    // With 2 accounts, or on any later instance, it opens on the account list (state 0).
    if (MessageListScreen.initFlag && EmailAccounts.getAccountCount() <= 0) {
      switchState((short) 1);
    } else {
      switchState((short) 0);
    }
    MessageListScreen.initFlag = false;
  }

  /**
   * Rebuilds the screen when it is dirty, otherwise shows the current menu if the owner is not
   * paused.
   */
  public final void refresh() {
    Menu.setDefaultKind((short)0);
    EmailAccounts.selectProvider(-1, true);
    int active = 0;
    if ((this.currentMenu != null) && (! this.owner.paused)) {
      active = 1;
    }
    // The first active refresh after the listener was removed (onCommand removes it) re-registers
    // the listener and forces a rebuild, so the lists reflect changes made while away.
    if ((active != 0) && (! EmailAccounts.hasListener(this))) {
      EmailAccounts.addListener(this);
      this.dirty = true;
    }
    if (this.dirty) {
      // The flag is cleared before switchState runs, because switchState calls refresh again. The
      // second pass then finds dirty false and only shows the menu.
      this.dirty = false;
      
      if (this.currentMenu == this.accountsMenu) {
        // Copies the last focused account into the default index. A selectedId of -1 (for example,
        // focus on the add-account row) leaves the index unchanged.
        if (this.selectedId > -1 && EmailAccounts.getDefaultAccountIndex() != this.selectedId) {
          EmailAccounts.setDefaultAccountIndex(this.selectedId);
        }
        // With exactly one account, a valid default index also becomes the current account index.
        if (accounts != null &&
            accounts.length == 1 &&
            EmailAccounts.getDefaultAccountIndex() != -1) {
          EmailAccounts.setCurrentAccountIndex(EmailAccounts.getDefaultAccountIndex());
        }
      }
      ScreenManager.clearScreen();
      switchState(this.state);
      return;
    }
    // Not dirty: the already built menu is shown again without rebuilding.
    if (active != 0) {
      MidletBase.instance.handleScreen(this.currentMenu);
    }
  }
  /**
   * Only sets the flag. The rebuild happens on the next refresh.
   */
  public final void markDirty() {
    this.dirty = true;
  }
  
  /**
   * Rebuilding happens under LOCK, but the final refresh runs after the lock is released.
   */
  private void switchState(short newState) {
    synchronized(LOCK) {

      this.state = newState;
      // Read list of rows for this state from EmailAccounts.
      // Switch screens.
      if (this.state == 0) {
        // Account rows are reloaded on every entry to state 0. Provider rows are loaded only while
        // their array is null, so they stay cached after the first load.
        this.loadRows(0);
      } else if (this.state == 1 &&
          this.accountTypes == null) {
        this.loadRows(1);
      } else if (this.state == 2 &&
          this.otherTypes == null) {
        this.loadRows(2);
      }
    
      // The old menu's commands and items are cleared before it is dropped. The gc call follows
      // once the reference is set to null.
      if (this.currentMenu != null) {
        ScreenManager.clearScreen();
        this.currentMenu.clearCommands(false);
        this.currentMenu.removeAllItems();
      }
      this.currentMenu = null;
      System.gc();
      this.buildScreens();
      // buildScreens has just created the menu for this state. This only selects which one becomes
      // current.
      switch (newState) {
        case 0 : this.currentMenu = this.accountsMenu;
          break;
        case 1 : this.currentMenu = this.typesMenu;
          break;
        case 2 : this.currentMenu = this.otherTypesMenu;
          break;
      }
    }
    this.refresh();
  }
  
  /**
   * Fills the row array for type 0, 1 or 2, under LOCK.
   */
  private void loadRows(int type) {
    synchronized(LOCK) {
      
      int count = -1;
      String[][] rows = null;
      switch (type) {
        
        case 0 :
          count = EmailAccounts.getAccountCount();
          this.accounts = new String[count][];
          rows = this.accounts;
          break;
        case 1 :
          count = EmailAccounts.getProviderCount();
          this.accountTypes = new String[count][];
          rows = this.accountTypes;
          break;
        case 2 :
          // Example: 12 providers give 12 - 9 + 1 = 4, and 5 providers give -3, which is clamped
          // to 0. For types 1 and 2 the sized array is replaced below by the array EmailAccounts
          // returns, so only type 0 keeps this count.
          count = EmailAccounts.getProviderCount() - 9 + 1;
          if (count < 0) {
            count = 0;
          }
          this.otherTypes = new String[count][];
          rows = this.otherTypes;
          break;
      }
      if (count < 0) {
        count = 0;
      }
      switch (type) {
        
        case 0 :
          // Each account row is fetched by its index, 0 to count-1.
          for (int index = 0; index < count; index++) {
            rows[index] = EmailAccounts.getAccount(index);
          }
          break;
        case 1 :
          this.accountTypes = EmailAccounts.getAllProviders();
          break;
        case 2 :
          this.otherTypes = EmailAccounts.getVisibleProviders();
          break;
      }
    }
  }
  
  /**
   * Drops the menu for the given state id. Ids other than 0, 1 and 2 are ignored. handleCommand
   * calls it before leaving for the folder or edit screen.
   */
  private void releaseScreen(int screenId) {
    synchronized(LOCK) {

      switch (screenId) {
        
        case 0 :
          if (this.accountsMenu != null) {
            this.accountsMenu.clearCommands(false);
            this.accountsMenu.removeAllItems();
          }
          this.accountsMenu = null;
          break;
        case 1 :
          if (this.typesMenu != null) {
            this.typesMenu.clearCommands(false);
            this.typesMenu.removeAllItems();
          }
          this.typesMenu = null;
          break;
        case 2 :
          if (this.otherTypesMenu != null) {
            this.otherTypesMenu.clearCommands(false);
            this.otherTypesMenu.removeAllItems();
          }
          this.otherTypesMenu = null;
          break;
      }
    }
  }
  
  private void buildScreens() {
    synchronized(LOCK) {

      // A Menu is constructed and discarded while Menu.cmdMenu is still null. The instance itself
      // is not stored.
      if (Menu.cmdMenu == null) {
        new Menu(this);
      }
      switch (this.state) {

        // Builds the account list: a header image, then either a single segment when there are no
        // accounts or one rich-text row per account, then the add-account row, then the commands.
        case 0 :
          
          if (this.accountsMenu != null) {
            this.accountsMenu.clearCommands(false);
            this.accountsMenu.removeAllItems();
            this.accountsMenu = null;
          }
          this.accountsMenu = new Menu(this);
          this.accountsMenu.reset();
          this.accountsMenu.setCentered(false);
          this.accountsMenu.imageId = 1115392;
          this.accountsMenu.addItem(FormItem.newStaticImage(this.accountsMenu,
              1119232, "", false));
          if (accounts != null) {

            int size = accounts.length;
            if (size <= 0) {

              this.accountsMenu.addItem(FormItem.newSegment(this.accountsMenu,
                  Lang.getString(121), false, false));
            } else {

              FormItem defaultItem = null;
              int currentId = EmailAccounts.getDefaultAccountIndex();
              for (int index = 0; index < accounts.length; ++index) {

                // A non-numeric value in column 3 or 11 throws NumberFormatException out of
                // buildScreens.
                int type = Integer.parseInt(this.accounts[index][3]);
                int unread = Integer.parseInt(this.accounts[index][11]);

                String headerLine = this.accounts[index][4];
                int origin;
                // The default account is marked with a star
                if ((origin = EmailAccounts.getCurrentAccountIndex()) == index) {
                  headerLine += "*";
                }
                String unreadLine = null;
                String[] rows = null;
                int[] icons = null;
                int[] aligns = null;
                // Example: 3 unread gives the rows {name, "(3)"} with two icons and four align
                // values; 0 unread gives one row, one icon and two align values. That is two align
                // entries per text row.
                if (unread > 0) {

                  unreadLine = "(" + unread + ")";
                  rows = new String[] { headerLine, unreadLine };
                  icons = new int[] { MailTextHelper.encodeIconKey(1050112, type),
                      EmailAccounts.getProviderIconKey(type) };
                  aligns = new int[] { 2, 1, 2, 0 };
                } else {

                  rows = new String[] { headerLine };
                  icons = new int[] { MailTextHelper.encodeIconKey(1050112, type) };
                  aligns = new int[] { 2, 0 };
                }
                FormItem item = FormItem.newRichText(this.accountsMenu, rows, icons, aligns, false, false,
                    (short)4);
              
                item.iconGap = 6;
                ((FormItem2) item).label = Integer.toString(index);
                // The label stores the row index as text. getCommands and onCommand parse it back
                // into selectedId.
                this.accountsMenu.addItem(item);

                if (currentId == index) {
                  defaultItem = item;
                }
              }
              // Focus goes to the row matching the default account index, if one was built.
              if (defaultItem != null) {
                this.accountsMenu.setFocus(defaultItem);
              }
            }
          }
          // This row gets no label, so focusing it makes getCommands set selectedId to -1.
          this.addAccountItem = FormItem.newRichText(this.accountsMenu, new String[] { Lang.getString(145) },
              new int[] { 1117440 },
              new int[] { 2, 0 }, false, false,
              (short)4);
          this.accountsMenu.addItem(this.addAccountItem);
          this.buildCommands();
          break;

        // Builds the provider list: a header image, an intro text when there are providers, and
        // one indexed row per provider, labelled with column 8.
        case 1 :
          
          if (this.typesMenu != null) {
            this.typesMenu.clearCommands(false);
            this.typesMenu.removeAllItems();
            this.typesMenu = null;
          }
          this.typesMenu = new Menu(this);
          this.typesMenu.reset();
          this.typesMenu.setCentered(false);
          this.typesMenu.imageId = 1115392;
          this.typesMenu.addItem(FormItem.newStaticImage(this.typesMenu,
              1119232, "", false));
          if (this.accountTypes != null) {
            int size = this.accountTypes.length;
            if (size > 0) {
              this.typesMenu.addItems(FormItem.parseText(this.typesMenu,
                  Lang.getString(132), false, true, EmailAccounts.state, false, false), true);
            }
            for (int index = 0; index < size; ++index) {
              int type = Integer.parseInt(this.accountTypes[index][2]);
              String mailboxName = EmailAccounts.getProviderNameFor(this.accountTypes[index][8]);
              FormItem item = FormItem.newRichTextIndexed(this.typesMenu,
                  new String[] { mailboxName },
                  new int[] { MailTextHelper.encodeIconKey(1050112, type) },
                  new int[] { 2, 0 }, false, false,
                  (short)4, EmailAccounts.state);
              ((FormItem2) item).label = this.accountTypes[index][8];
              this.typesMenu.addItem(item);
            }
          }
          this.buildCommands();
          break;

        // Builds the second provider list. Each row shows column 0 as plain rich text and is
        // labelled with column 8.
        case 2 :
          
          if (this.otherTypesMenu != null) {
            this.otherTypesMenu.clearCommands(false);
            this.otherTypesMenu.removeAllItems();
            this.otherTypesMenu = null;
          }
          this.otherTypesMenu = new Menu(this);
          this.otherTypesMenu.reset();
          this.otherTypesMenu.setCentered(false);
          this.otherTypesMenu.imageId = 1115392;
          this.otherTypesMenu.addItem(FormItem.newStaticImage(this.otherTypesMenu,
              1115136, "", false));
          if (this.otherTypes != null) {
            int size = this.otherTypes.length;
            if (size > 0) {
              this.otherTypesMenu.addItems(FormItem.parseText(this.otherTypesMenu,
                  Lang.getString(102), false, true, -1, false, false), true);
            }
            for (int index = 0; index < size; ++index) {
              int type = Integer.parseInt(this.otherTypes[index][2]);
              FormItem item = FormItem.newSingleRichText(this.otherTypesMenu, this.otherTypes[index][0]);
              ((FormItem2) item).label = this.otherTypes[index][8];
              this.otherTypesMenu.addItem(item);
            }
          }
          this.buildCommands();
          break;
      }
    }
  }

  /**
   * Data Entry field changed callback
   *
   * @param text New text of the field
   */
  public final void onText(String text) {
    // Only marks the screen dirty; nothing is rebuilt until refresh runs.
    this.markDirty();
  }
  
  /** Build list of commands for menues per current state */
  private void buildCommands() {
    
    // Must run after buildScreens has created the menu for this state, since each branch adds
    // commands to that menu.
    switch (this.state) {
      
      case 0:
        this.cmdSetDefault = this.accountsMenu.addSecondaryCommand(Lang.getString(194));
        this.cmdSelect = this.accountsMenu.addLongCommand(Lang.getString(210), Lang.getString(171));
        this.cmdAddAccount = this.accountsMenu.addLongCommand(Lang.getString(210), Lang.getString(145));
        this.cmdNewAccount = this.accountsMenu.addSecondaryCommand(Lang.getString(144));
        this.cmdEdit = this.accountsMenu.addSecondaryCommand(Lang.getString(147));
        this.cmdDelete = this.accountsMenu.addSecondaryCommand(Lang.getString(146));
        this.cmdSettings = this.accountsMenu.addSecondaryCommand(Lang.getString(271));
        this.cmdAbout = this.accountsMenu.addSecondaryCommand(Lang.getString(143));
        this.accountsMenu.addCommand(Menu.cmdExit);
        break;
      case 1:
        this.cmdSelect = this.typesMenu.addSecondaryCommand(Lang.getString(210));
        // With no accounts, Exit replaces Back on the provider list.
        if (EmailAccounts.getAccountCount() > 0) {
          this.typesMenu.addCommand(Menu.cmdBack);
        } else {
          this.typesMenu.addCommand(Menu.cmdExit);
        }
        // cmdSearch uses the same label text as cmdSelect; the handlers separate them by object
        // identity.
        this.cmdSearch = this.typesMenu.addSecondaryCommand(Lang.getString(210));
        break;
      case 2:
        this.cmdSelect = this.otherTypesMenu.addSecondaryCommand(Lang.getString(210));
        this.otherTypesMenu.addCommand(Menu.cmdBack);
        break;
    }
  }
  
  /**
   * Command callback.
   *
   * @param command Command that was invoked
   * @param menu Current menu on which command was invoked
   */
  private void handleCommand(Command command, Menu menu) {
    
    // Any command from the account-limit page just returns to the current screen.
    if (menu == this.limitDialog) {
      this.refresh();
      return;
    }
    
    if (command == Menu.cmdExit) {
      // The last focused account becomes the default index before the owner's screen is shown.
      EmailAccounts.setDefaultAccountIndex(this.selectedId);
      
      this.owner.showScreen(true, false, false);
      
    } else if (command == this.cmdAbout) {


      MailTextHelper.invalidateCache();
      MidletBase.instance.dispatchEvent(MidletBase.
          packTagged((short)4115, MidletBase.packSync()));
      
    } else if (command == this.cmdSettings) {
      
      MailTextHelper.invalidateCache();
      this.owner.markLastState();
      SettingsForm settingsForm =
          new SettingsForm(this.owner, null, false,
          Lang.getString(271));
      settingsForm.refresh();
      
    } else if (command == this.cmdAddAccount ||
        command == this.cmdNewAccount) {
      
      // At most 5 accounts can be set up
      if (EmailAccounts.getAccountCount() >= 5) {

        // The page is stored in limitDialog, so the next command on it is caught by the first
        // check in this method.
        this.limitDialog = ScreenBuilder.openPage(
            1114674,
            Lang.getString(78,
            new String[] { String.valueOf(5) }), this, null);
        MidletBase.instance.handleScreen(this.limitDialog);
        return;
      }
      MailTextHelper.invalidateCache();
      this.switchState((short)1);
      
    } else if (command == this.cmdSelect) {

      // The account menu is released before the folder for selectedId opens.
      this.releaseScreen(this.state);
      this.owner.openFolderByIndex(this.selectedId, null);
      
    } else if (command == this.cmdSetDefault) {
      
      // Set-default writes the current account index (the one marked with the star) and persists
      // it.
      EmailAccounts.setCurrentAccountIndex(this.selectedId);
      EmailAccounts.flushGlobalConfig();
      this.refresh();
      
    } else if (command == this.cmdEdit) {
      
      // Edit releases the menu, makes the focused account the default index and opens with
      // provider id -1.
      this.releaseScreen(this.state);
      
      EmailAccounts.setDefaultAccountIndex(this.selectedId);
      EmailAccounts.flushGlobalConfig();
      this.owner.openFolderFromIndex(-1, (Object) null);
      
    } else if (command == this.cmdDelete) {

      MailTextHelper.invalidateCache();
      
      // Fresh yes and no commands are created on every delete, so only the latest dialog's
      // commands match below. Column 4 of the selected row names the account in the prompt.
      this.confirmPending = true;
      String text = null;
      text = this.accounts[this.selectedId][4];
      this.cmdConfirmYes = new Command(Lang.getString(207),
          Command.SCREEN, 1);
      this.cmdConfirmNo = new Command(Lang.getString(195),
          Command.SCREEN, 1);
      Menu dialog =
          ScreenBuilder.createDialog(
          Lang.getString(45, new String[] { text }),
          this.cmdConfirmYes, this.cmdConfirmNo, this,
          1114673, false, false, false);

      this.owner.pushScreen(dialog);
      
    } else if (command == this.cmdConfirmYes) {
      
      // Yes deletes the selected account, but only once per dialog.
      if (this.confirmPending) {
        this.confirmPending = false;
        deleteAccount(this.selectedId);
      }
    } else if (command == this.cmdConfirmNo) {
      
      if (this.confirmPending) {

        this.confirmPending = false;
        // No passes -1, which only dispatches the sync event.
        deleteAccount(-1);
      }
    }
    
  }
  /**
   * Removes account id and then either dispatches a sync event or asks the owner to delete the
   * registration.
   */
  private void deleteAccount(int id) {
    if (id != -1) {
      // The lock status is read before removeAccount runs.
      boolean locked = EmailAccounts.isAccountLocked(id);
      EmailAccounts.removeAccount(id);
      // Row data comes from the cached accounts array, which still holds the removed account. A
      // blank column 10 needs only a sync event.
      if (MailTextHelper.isBlank(accounts[selectedId][10])) {
        MidletBase.instance.dispatchEvent(MidletBase.packSync());
      }
      else {
        String userName = accounts[selectedId][5];
        String domain = accounts[selectedId][17];
        if (domain != null && !domain.equals("")) {
          // Example: user name "user" and domain "@host" become "user@host". A null or empty
          // domain leaves the name unchanged.
          userName += domain;
        }
        owner.deleteRegistration(accounts[selectedId][10],
            accounts[selectedId][2],
            accounts[selectedId][8],
            Integer.parseInt(accounts[selectedId][0]),
            locked,
            userName,
            accounts[selectedId][13]);
      }
    }
    else {
      MidletBase.instance.dispatchEvent(MidletBase.packSync());
    }
  }

  // Handle command action for State 1 (account type list)
  private void handleStateOne(Command command) {
    if (command == Menu.cmdBack) {
      this.switchState((short)0);
    }
    else if (command == this.cmdSearch) {
      MailTextHelper.invalidateCache();
      this.switchState((short)2);
    }
    else if (command == Menu.cmdExit) {
      this.owner.showScreen(true, false, false);
    }
    else if (command == this.cmdSelect) {
      MailTextHelper.invalidateCache();
      int id = this.selectedEntry;
      // The default account index is cleared before opening a provider. The menu kind and title
      // are then set based on isProviderEnabled.
      EmailAccounts.setDefaultAccountIndex(-1);
      if (EmailAccounts.isProviderEnabled(id)) {
        Menu.setDefaultKind((short)2);
        Menu.setTitleText(EmailAccounts.getProviderNameFor("" + id));
      }
      else {
        Menu.setDefaultKind((short)0);
      }


      int sortIndex = EmailAccounts.getProviderSortIndex(id);
      EmailAccounts.selectProvider(sortIndex, false);
      // isFeatureAllowed decides between requesting a URL open for the provider and opening the
      // folder flow with its id.
      if (EmailAccounts.isFeatureAllowed(id, false)) {
        this.owner.requestUrlOpen(id, false);
      }
      else {
        this.owner.openFolderFromIndex(id, (Object) null);
      }
    }
  }

  // Handle command action for State 2
  private void handleStateTwo(Command command) {
    // Back returns to the provider list (state 1).
    if (command == Menu.cmdBack) {
      this.switchState((short)1);
    }
    else if (command == this.cmdSelect) {
      // Same as selection in state 1, except the kind and title are always set, without the
      // isProviderEnabled check.
      MailTextHelper.invalidateCache();
      int id = this.selectedEntry;
      Menu.setDefaultKind((short)2);
      Menu.setTitleText(EmailAccounts.getProviderNameFor("" + id));
      EmailAccounts.setDefaultAccountIndex(-1);

      int sortIndex = EmailAccounts.getProviderSortIndex(id);
      EmailAccounts.selectProvider(sortIndex, false);
      if (EmailAccounts.isFeatureAllowed(id, false)) {
        this.owner.requestUrlOpen(id, false);
      }
      else {
        this.owner.openFolderFromIndex(id, (Object) null);
      }
    }
  }
  
  /**
   * Populates the commands based on the context
   *
   * @param formItem Item that the command is to be assigned
   * @param menu The menu whose command list is being populated
   *
   * @return New list of commands for the formItem
   */
  public final Command[] getCommands(FormItem2 formItem, Menu menu) {

    // Builds the command list for the focused item. In state 0 it also updates selectedId from
    // that item.
    Vector commands = new Vector();
    String label = null;
    int item = -1;
    switch (this.state) {

      case 0:
        label = null;
        item = -1;

        if (formItem != null) {
          label = formItem.label;
        }

        if (!MailTextHelper.isBlank(label)) {
          // A blank or non-numeric label leaves item at -1, so selectedId becomes -1.
          try {
            item = Integer.parseInt(label);
          }
          catch (NumberFormatException exception) {}
        }
        this.selectedId = item;
        // Account entries get the account commands.
        if (this.accounts.length > 0 &&
            formItem != this.addAccountItem) {

          commands.addElement(this.cmdSelect);

          if (EmailAccounts.getCurrentAccountIndex() != this.selectedId) {
            commands.addElement(this.cmdSetDefault);
          }
        }
        // Example: with current account 0 and focus on row "2", the list is Select, SetDefault,
        // Edit, Delete, Add, About, Settings. With focus on the add-account row, only Add, About
        // and Settings appear.
        if (this.accounts.length > 0 &&
            formItem != this.addAccountItem) {

          commands.addElement(this.cmdEdit);
          commands.addElement(this.cmdDelete);
        }
        commands.addElement(this.cmdAddAccount);
        commands.addElement(this.cmdAbout);
        commands.addElement(this.cmdSettings);
        break;

        case 1:
        if (formItem !=  this.moreItem) {
          commands.addElement(this.cmdSelect);
        }
        else {
          commands.addElement(this.cmdSearch);
        }
        break;

        case 2:
        commands.addElement(this.cmdSelect);
        break;
    }

    // The Vector is copied into an array of exactly its size.
    Command[] cmdArray = new Command[commands.size()];
    commands.copyInto(cmdArray);
    return cmdArray;
  }
  
  /**
   * Command callback.
   *
   * @param command Command that was invoked
   * @param formItem Item on which command was invoked
   * @param menu Current menu on which command was invoked
   */
  public final void onCommand(Command command, FormItem2 formItem, Menu menu) {
    
    // The listener is removed on every command, so the next active refresh re-adds it and forces a
    // rebuild.
    EmailAccounts.removeListener(this);
    String label = null;
    int item = -1;
    if (formItem != null) {
      label = formItem.label;
    }
    if (! MailTextHelper.isBlank(label)) {
      try
        {
        item = Integer.parseInt(label);
      }
      catch (NumberFormatException exception) {
      }
    }
    this.owner.resumeIdle();
    switch (this.state) {
      
      case 0:
        // A missing or unparseable label leaves the previous selection in place instead of
        // resetting it to -1.
        if (item > -1) {
          this.selectedId = item;
        }
        handleCommand(command, menu);
        break;
      case 1:
        if (item > -1) {
          this.selectedEntry = item;
        }
        handleStateOne(command);
        break;
      case 2:
        if (item > -1) {
          this.selectedEntry = item;
        }
        handleStateTwo(command);
        break;
    }
  }
  
  /**
   * Data Entry item changed callback
   *
   * @param item Field whose selection status is changed
   */
  public final void onItemChanged(FormItem2 item) {
  }
  
}
