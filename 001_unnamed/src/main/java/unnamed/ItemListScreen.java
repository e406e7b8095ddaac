/*
 * Runs a mail folder's list screen: a Menu with a folder carousel, one rich-text row per entry of
 * the folder's current MessageStore page, optional previous/next page rows, and a command set. The
 * reload path goes reload → openWithMode → setState (fresh form and pager) → buildItems
 * (createItem per index, then focusItem) → createCommands, and show hands the finished form to
 * MidletBase. The shared mode field steers onCommand: 0 is the normal list, 1 a folder-load
 * prompt, 2 and 3 delete confirmations, and 5 is set when an entry is opened. Each row's label
 * holds its store index as a decimal string, and the entries vector keeps the rows in on-screen
 * order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * The Menu built in setState gets this instance as its handler, so onCommand, getCommands and
 * onItemChanged run as callbacks from that form.
 */
public final class ItemListScreen
implements ActionHandler {

  /** The UI form. */
  private Menu form = null;
  /** The mailbox state. */
  private Mailbox state;
  /** The itemlist state. */
  private MessageStore items;
  /** The screen mode. */
  private short mode = 0;
  /** Flag. */
  private boolean hasPrevious,
  /** Flag. */
  hasNext;
  /** The account's provider URL, if any. */
  public String url = null;
  /** The worker instance. */
  private Object host = null;
  /** The controller instance. */
  private MailController callback = null;
  /** The item list. */
  private Vector entries = null;
  /** The previous item. */
  private FormItem2 previousItem = null,
  /** The next item. */
  nextItem = null;
  /** The scroller control. */
  private FormItem pager;

  /** The popup dialog form. */
  public Menu dialog;
  /** The popup dialog text item. */
  public FormItem dialogField;
  /** The previous form. */
  public Menu previousForm;
  /** The form footer. */
  public FormItem footer;
  /** The status gauge item. */
  public FormItem status;
  /** The page font. */
  public Font font;
  /** The dialog's back command. */
  public Command dialogBackCommand;
  /** The dialog's confirm command. */
  public Command dialogConfirmCommand;
  /**
   * These commands are recreated by createCommands on every rebuild, and onCommand and getCommands
   * match incoming commands against them by reference.
   */
  public Command collapseCommand;
  public Command expandCommand;
  public Command openCommand;
  public Command writeCommand;
  public Command clearFolderCommand;
  public Command markCommand;
  public Command unmarkCommand;
  public Command deleteCommand;
  public Command deleteMarkedCommand;
  public Command replyCommand;
  public Command forwardCommand;
  public Command preferencesCommand;
  public Command homeCommand;
  public Command foldersCommand;
  public Command checkMailCommand;
  /** The URL command. */
  public Command openUrlCommand;
  /** The back command. */
  public static Command backCommand;
  /** The sign-out command. */
  public Command signOutCommand;
  public Command newItemCommand;

  /** Constructor. */
  public
  ItemListScreen(final Object host1, 
  final MailController controller) {
    host = host1;
    callback = controller;
    // bold variant of the title font.
    font = Menu.titleFont;
    // OR-ing in STYLE_BOLD keeps any italic or underline bits of the title font, so a plain title
    // font (style 0) becomes style 1.
    int style = font.getStyle();
    style = style | Font.STYLE_BOLD;
    font = Font.getFont(font.getFace(), style, font.getSize());
    final int accountIndex = 
    EmailAccounts.getDefaultAccountIndex();
    final String[] account = 
    EmailAccounts.getAccount(accountIndex);
    if (account != null) {
      // Provider field 9 is looked up by the default account's first field parsed as an int, so a
      // non-numeric first field makes parseInt throw here.
      String providerUrl = 
      EmailAccounts.getProviderField(
      Integer.parseInt(
      account[0]
      ),
      (short) 9);
      // A value of length 0 or 1 leaves url null, and createCommands then adds no openUrlCommand.
      if (providerUrl.length() > 1) {
        url = providerUrl;
      }
    }
    if (entries != null) {
      entries.removeAllElements();
      entries = null;
    }
    // Starts with an empty row list; clearItems swaps in a new vector on every rebuild.
    entries = new Vector();
  }

  /** Cleanup routine. */
  public final void
  release() {
    // The dialog and previous form are emptied before their references are dropped, and the main
    // form also loses its listener and commands.
    if (dialog != null) {
      dialog.removeAllItems();
    }
    dialog = null;
    dialogField = null;
    if (previousForm != null) {
      previousForm.removeAllItems();
    }
    previousForm = null;
    footer = null;
    status = null;
    if (form != null) {
      form.releaseListener();
      form.clearCommands(false);
      form.removeAllItems();
    }
    form = null;
    state = null;
    items = null;
    url = null;
    host = null;
    callback = null;
    entries = null;
    previousItem = null;
    nextItem = null;
    pager = null;
    font = null;
    collapseCommand = null;
    expandCommand = null;
    openCommand = null;
    writeCommand = null;
    clearFolderCommand = null;
    markCommand = null;
    unmarkCommand = null;
    deleteCommand = null;
    deleteMarkedCommand = null;
    preferencesCommand = null;
    homeCommand = null;
    foldersCommand = null;
    checkMailCommand = null;
    openUrlCommand = null;
    // backCommand is static, so clearing it here also clears it for every other instance of this
    // screen.
    backCommand = null;
    signOutCommand = null;
    newItemCommand = null;
    replyCommand = null;
    forwardCommand = null;
    replyCommand = null;
    forwardCommand = null;
  }

  // -- View functions.

  /** Prepares the form UI. */
  public final void
  setState(final Mailbox mailbox) {
    // The old form's commands and items are removed before a new Menu replaces it, so nothing from
    // the last layout is left attached.
    if (form != null) {
      // clear leftover state.
      form.clearCommands(false);
      form.removeAllItems();
    }
    // clear references to old form.
    if (this.dialog != null) {
      dialog.removeAllItems();
    }
    if (previousForm != null) {
      previousForm.removeAllItems();
    }
    dialog = null;
    dialogField = null;
    previousForm = null;
    footer = null;
    status = null;
    form = null;
    // create new form.
    form = 
    new Menu(this);
    form.setCentered(false);
    form.alignMode = 1;
    // With a null mailbox the form stays bare: no pager, no rows, and state keeps its earlier
    // value.
    if (mailbox == null) { return; }
    // clear previous items.
    clearItems();
    MailFolder folders = null;
    short offset = 0;
    state = mailbox;
    // host is cast to MailWorker here and in several other methods, so the host passed to the
    // constructor must be a MailWorker.
    folders = ((MailWorker) host).primaryFolder;
    final String[] choices = folders.getNames();
    offset = (short) folders.getIndex();
    // The pager is kept across rebuilds and only moved to the new form, so it keeps its tab list
    // between rebuilds.
    if (pager == null) {
      pager = FormItem.newCarousel(form,
      choices, 1116705, 1116704);
    } else {
      pager.setOwner(form);
    }
    form.addItem(pager);
    form.addListener(pager);
    // Setting the tab to the current folder index makes onItemChanged compute a zero move until
    // the user changes tabs.
    pager.selectedTab = offset;
  }

  /** Updates the UI with the given offset. */
  private synchronized void
  selectItem(final int offset) {
    // The count and offset passed here are not used by reload. The rebuild reads both from
    // state.model, so the store position chosen earlier is what gets focused.
    reload(state, state.model.count, offset);
    show();
  }

  /** Called by the controller. */
  public final synchronized void
  reload(final Mailbox mailbox, final int count,
  final int offset) {
    // Every reload resets mode to 0, so any prompt that was showing is replaced by the list.
    openWithMode((short) 0, mailbox);
  }

  private synchronized void
  openWithMode(final short newMode, final Mailbox mailbox) {
    mode = newMode;
    // setState must come first: buildItems adds rows to the new form, and createCommands reads
    // state and adds commands to that same form.
    setState(mailbox);
    buildItems(mailbox.model.count, mailbox.model.position);
    createCommands();
  }

  private void
  buildItems(int count, int offset) {
    items = state.model;
    // The store is refreshed before its count is read. The requested count is then capped to it,
    // so the loops never index past the store.
    items.refresh();
    if (count > items.count) {
      count = items.count;
    }
    // An empty folder shows a single text segment without paging rows or focus. createCommands
    // still runs afterwards.
    if (count < 1) {
      form.addItem(
      FormItem.newSegment(form, Lang.getString(142),
      false, false));
      return;
    }
    // create navigation items.
    final boolean[] navItems = items.getPagingFlags();
    hasPrevious = navItems[0];
    hasNext = navItems[1];
    if (mode != 7) {
      if (hasPrevious) {
        previousItem = FormItem.newRichText(form,
        new String[] { Lang.getString(128) },
        new int[] { -1 }, new int[] { 1 }, false, false, (short) 1);
        form.addItem(previousItem);
      }
    }
    // create entry items.
    int i = 0;
    // createItem also adds each row to the form, so form order and entries order match. In reverse
    // order, the row at display index k is store index count-1-k.
    if (state.reverseOrder) {
      for (i = count - 1; i >= 0; i--) {
        entries.addElement(
        createItem(i));
      }
      if (state.jumpToTop) {
        state.jumpToTop = false;
        offset = 0;
      } else {
        // Maps the store position to a display index: with count 5 and position 1, focus goes to
        // display index 5-1-1 = 3. jumpToTop is cleared after one use, so only the next rebuild
        // starts at the top.
        offset = count - 1 - offset;
      }
    } else {
      for (i = 0; i < count; i++) {
        entries.addElement(
        createItem(i));
      }
    }
    if (mode != 7) {
      if (hasNext) {
        nextItem = FormItem.newRichText(form,
        new String[] { Lang.getString(120) },
        new int[] { -1 }, new int[] { 1 }, false, false, (short) 1);
        form.addItem(nextItem);
      }
    }
    // set input focus.
    focusItem(offset);
  }

  /** Reacts to folder change.
    * @param  newMailbox  the new folder. */
  public final void
  refresh(final Mailbox newMailbox) {
    // Rebuilds only when the update is for the folder on screen and no prompt is showing (mode 0).
    if (state.folderId.equals(newMailbox.folderId)) {
      if (mode == 0) {
        reload(newMailbox, newMailbox.model.count, newMailbox.model.position);
        show();
      }
    }
  }

  /** Shows the UI screen. */
  public final void
  show() {
    MidletBase.instance.handleScreen(form);
  }

  /** Returns the FormItem label.
    * @param  index  the index of the item offset. */
  private String
  getItemText(final int index) {
    Vector list = null;
    String text0 = null;
    String text1 = null;
    // Local folders and folders of type 3 build the label from the entry's kind. Server folders
    // use the title only.
    if (state.onServer == false
    || state.type == 3) {
      text0 = "";
      // Kind 1 uses the summary only when the selected provider id value is 1; otherwise it falls
      // through to the blank check and uses the title.
      if (items.kinds[index] == 1
      && EmailAccounts.getSelectedProviderIdValue() == 1) {
        text0 = items.summaries[index];
      } else if (items.kinds[index] == 2) {
        final StringBuffer lineBuf = new StringBuffer();
        final Vector[] arr = { items.primaryLists[index],
        items.secondaryLists[index] };
        // Joins the primary and secondary lists. The flag resets for each list, but once it is
        // set, a ';' follows every later element, blank ones included: ["", "a", "", "b"] gives
        // "a;;b;".
        for (int i = 0; i < 2; i++) {
          list = arr[i];
          if (list != null) {
            text1 = null;
            boolean flag = false;
            for (int j = 0; j < list.size(); j++) {
              text1 = (String) list.elementAt(j);
              if (MailTextHelper.isBlank(text1) == false) {
                lineBuf.append(text1);
                flag = true;
              }
              if (flag) {
                lineBuf.append(';');
              }
            }
          }
        }
        if (MailTextHelper.isBlank(items.summaries[index]) == false) {
          text0 = items.summaries[index];
        }
        // text0 starts as "", so a blank summary with list text gives a leading separator, for
        // example ";a;;b;".
        if (lineBuf.length() > 0) {
          text0 = new StringBuffer().
          append(text0).append(';').
          append(lineBuf.toString()).toString();
        }
      } else {
        // Any other kind reads its label from an account field, using the entry's account id and
        // field id.
        text0 = 
        EmailAccounts.getAccountField(
        items.accountIds[index], items.fieldIds[index]);
      }
      // Any blank result falls back to the title, so a row never ends up with an empty built label
      // here.
      if (MailTextHelper.isBlank(text0)) {
        text0 = getItemTitle(index);
      }
    } else {
      text0 = getItemTitle(index);
    }
    return text0;
  }

  /** Returns the FormItem label. */
  private String
  getItemTitle(final int index) {
    String text0 = null;
    // Uses the stored title unless it is blank, in which case the entry's default title is used.
    if (MailTextHelper.isBlank(
    items.titles[index])) {
      text0 = items.defaultTitles[index];
    } else {
      text0 = items.titles[index];
    }
    return text0;
  }

  /** Returns the FormItem label.
    * @param  sublabel  selects which of the two texts is returned.
    * @param  yi        the index of the item offset. */
  private String
  getItemDetail(final boolean sublabel,
  final int yi) {
    // Global setting 1 swaps the two texts. When it is 0, the main label (sublabel=true) gets the
    // built text and the detail gets the header; any other value reverses them.
    if (EmailAccounts.getGlobalInt(
    (short) 1) == 0) {
      if (sublabel) {
        return getItemText(yi);
      }
      return items.headers[yi];
    } 
    if (sublabel) {
      return items.headers[yi];
    }
    return getItemText(yi);
  }

  /** Creates a FormItem from an item or property. */
  private FormItem
  createItem(final int index) {
    int[] textFlags = null;
    // There is one icon slot, or two when multi-select is on. fmt gets a 2 for each icon slot plus
    // a trailing 0.
    int totalItems = 1;
    if (items.multiSelect) {
      totalItems++;
    }
    textFlags = 
    new int[totalItems];
    // icon and text formats.
    int[] fmt = new int[totalItems + 1];
    // In multi-select the first icon shows the marked state. The other icon is chosen by status (1
    // or 3 versus any other value) and by the flagged state.
    if (items.multiSelect) {
      // multiple selection.
      textFlags[0] =
      items.marked[index] ?
      1049283 : 1049284;
      if (items.statuses[index] == 1
      || items.statuses[index] == 3) {
        textFlags[1] =
        items.flagged[index] ?
        1049285 : 1049280;
      } else {
        textFlags[1] =
        items.flagged[index] ?
        1049286 : 1049281;
      }
      fmt[0] = 2;
      fmt[1] = 2;
      fmt[2] = 0;
    } else {
      if (items.statuses[index] == 1
      || items.statuses[index] == 3) {
        textFlags[0] =
        items.flagged[index] ?
        1049285 : 1049280;
      } else {
        textFlags[0] =
        items.flagged[index] ?
        1049286 : 1049281;
      }
      fmt[0] = 2;
      fmt[1] = 0;
    }
    String labelN = getItemDetail(true, index);
    if (MailTextHelper.isBlank(labelN)) {
      // A blank main label is replaced by a fixed localized string, so no row is drawn empty.
      labelN = Lang.getString(217);
    }
    // create the item.
    final FormItem item0 = 
    FormItem.newRichText(form,
    new String[] { labelN }, textFlags, 
    fmt, false, false, (short) 4);
    // Status 1 or 3 is tinted only for provider type 0. Status 0 or 2 gets the bold font. Any
    // other combination keeps the default look.
    if ((items.statuses[index] 
    == 1
    || items.statuses[index] 
    == 3)
    && EmailAccounts.getSelectedProviderType() 
    == 0) {
      item0.setTint(Menu.lineGap);
    } else if (items.statuses[index] 
    == 0
    || items.statuses[index] 
    == 2) {
      item0.labelFont = font;
    }
    // When global setting 3 is 1, every row carries its detail lines, and getCommands then offers
    // no expand or collapse.
    if (EmailAccounts.getGlobalInt(
    (short) 3) == 1) {
      item0.hasDetails = true;
      labelN = getItemDetail(false, index);
      if (MailTextHelper.isBlank(labelN)) {
        labelN = Lang.getString(217);
      }
      item0.details =
      new String[] {
        labelN, items.secondLines[index] };
    }
    ((FormItem2) item0).label = Integer.toString(index);
    // Rows are added as they are created, so the order of createItem calls sets the on-screen
    // order.
    form.addItem(item0);
    return item0;
  }

  /** Moves the input focus to requested item. */
  private void
  focusItem(final int index) {
    // Indexes outside entries (for example -1, or any index on an empty page) are ignored.
    if (index < 0
    || index >= entries.size()) {
      return;
    }
    final FormItem2 item =
    (FormItem2) entries.elementAt(index);
    form.setFocus(item);
    // auto-expand.
    if (item instanceof FormItem) {
      ((FormItem) item).showDetails = true;
    }
    // remember position in folder.
    if (index >= 0
    && index < items.count) {
      items.setPosition(Integer.parseInt(item.label));
    }
  }

  /** Unregisters all FormItems created on one page. */
  private synchronized void
  clearItems() {
    FormItem2 item0 = null;
    // Each old row is detached from the form before the vector is replaced, and the paging rows
    // are detached too.
    for (int i = 0; i < entries.size(); i++) {
      item0 = (FormItem2) entries.elementAt(i);
      form.removeItem(item0);
    }
    // get rid of objects.
    entries = new Vector();
    if (previousItem != null) {
      form.removeItem(previousItem);
      previousItem = null;
    }
    if (nextItem != null) {
      form.removeItem(nextItem);
      nextItem = null;
    }
  }

  /** Context menu handler, returns a list of commands
    * that provide menu actions for the selected menu item.
    * @param  item    the menu item.
    * @param  form1   the form. */
  public final Command[] 
  getCommands(final FormItem2 item,
  Menu form1) {
    // Rows without a label (paging rows, prompt items) get -1, which skips every entry-specific
    // command below.
    int itemOffset = -1;
    final String label = item.label;
    if (MailTextHelper.isBlank(label)) {
      itemOffset = -1;
    } else {
      itemOffset = Integer.parseInt(label);
    }
    // remember position in folder.
    if (mode == 0
    || mode == 7) {
      if (itemOffset < 0
      && itemOffset >= items.count) {
        items.setPosition(-1);
      } else {
        items.setPosition(itemOffset);
      }
    }
    if (mode != 0) {
      return null;
    }
    // build list of commands. 
    final Vector cmds = new Vector();
    // Open, reply and forward are offered only for entry rows in folders that are not browse-only.
    // Mark or unmark comes first when multi-select is on.
    if (itemOffset > -1) {
      if (state.browseOnly == false) {
        if (items.multiSelect) { // multiple selection.
          if (items.marked[itemOffset]) {
            cmds.addElement(unmarkCommand);
          } else {
            cmds.addElement(markCommand);
          }
        }
        cmds.addElement(openCommand);
        cmds.addElement(replyCommand);
        cmds.addElement(forwardCommand);
      }
    }
    // Paging rows get only the select command, which onCommand turns into a page turn.
    if (nextItem == item) { // next page command.
      cmds.addElement(Menu.cmdSelect);
    } else if (previousItem == item) { // previous page command.
      cmds.addElement(Menu.cmdSelect);
    }
    // Flags are updated before marked is read below.
    items.updateFlags();
    if (itemOffset > -1) {
      if (items.multiSelect) {
        cmds.addElement(deleteMarkedCommand);
      }
      // A marked entry offers unmark; an unmarked entry offers delete and mark.
      if (items.marked[itemOffset]) {
        cmds.addElement(unmarkCommand);
      } else {
        cmds.addElement(deleteCommand);
        cmds.addElement(markCommand);
      }
    }
    // Expand and collapse appear only when details aren't always shown, and only on FormItem rows
    // with an index.
    if (EmailAccounts.getGlobalInt(
    (short) 3) == 0
    && itemOffset > -1
    && item instanceof FormItem) {
      if (((FormItem) item).detailsExpanded) {
        cmds.addElement(collapseCommand);
      } else {
        cmds.addElement(expandCommand);
      }
    }
    // build commands array.
    final Command[] cmds0 = new Command[cmds.size()];
    cmds.copyInto(cmds0);
    return cmds0;
  }

  /** Creates application-level Commands. */
  private void 
  createCommands() {
    // textCommands.
    collapseCommand = form.addSecondaryCommand(
    Lang.getString(148));
    expandCommand = form.addSecondaryCommand(
    Lang.getString(159));
    openCommand = form.addSecondaryCommand(
    Lang.getString(163));
    replyCommand = form.addSecondaryCommand(
    Lang.getString(169));
    forwardCommand = form.addSecondaryCommand(
    Lang.getString(160));
    // cmdCommands.
    writeCommand = 
    form.addLongCommand(
    Lang.getText(Lang.tableA), 
    Lang.getText(Lang.tableE));
    // addCommandAt returns the command to store, so the field holds the same object the form
    // reports back to onCommand. 0, 1, 3, 4 and 99 are the positions passed in.
    writeCommand = form.addCommandAt(
    writeCommand, 0);
    deleteCommand = form.addSecondaryCommand(
    Lang.getText(Lang.tableC));
    markCommand = form.addSecondaryLongCommand(
    Lang.getString(204),
    Lang.getText(Lang.tableD));
    unmarkCommand = form.addSecondaryCommand(
    Lang.getText(Lang.tableB));
    deleteMarkedCommand = form.addSecondaryCommand(
    Lang.getString(156));
    // cmdCommands, without item selection.
    foldersCommand = 
    form.addTextCommand(
    Lang.getText(Lang.tableG));
    foldersCommand = 
    form.addCommandAt(
    foldersCommand, 1);
    checkMailCommand = 
    form.addTextCommand(
    Lang.getText(Lang.tableH));
    checkMailCommand = 
    form.addCommandAt(
    checkMailCommand, 3);
    // Clear-folder is added only for writable server folders.
    if (state.readOnly == false
    && state.onServer == true) {
      clearFolderCommand = form.addTextCommand(
      Lang.getString(168));
      clearFolderCommand = form.addCommandAt(
      clearFolderCommand, 4);
    }
    final MailFolder folders =
    ((MailWorker) host).primaryFolder;
    final short offset =
    (short) folders.getIndex();
    preferencesCommand = form.addTextCommand(
    Lang.getText(Lang.tableU));
    preferencesCommand = form.addCommandAt(
    preferencesCommand, 99);
    // The provider-URL command is added only when a URL was found and the first folder (index 0)
    // is selected.
    if (url != null
    && offset == 0) {
      openUrlCommand = form.addSecondaryCommand(
      Lang.getText(Lang.tableM));
      openUrlCommand = form.addCommandAt(
      openUrlCommand, 99);
    }
    signOutCommand = form.addTextCommand(
    Lang.getText(Lang.tableN));
    signOutCommand = form.addCommandAt(
    signOutCommand, 99);
    // The back command is also the form's default command.
    backCommand = form.setDefaultCommand(
    form.addBackCommand(
    Lang.getText(Lang.wideTableJ)));
    form.removeNullCommands();
  }

  /** Handles UI commands. 
    * @param  command  the command. 
    * @param  item  the item that was interacted with. 
    * @param  form1 the UI screen that received the command. */
  public final void
  onCommand(final Command command,
  final FormItem2 item, 
  final Menu form1) {
    // The empty block waits until the worker's lock is free before handling the command.
    synchronized (MailWorker.lock) {
    }
    // Mode 1 is the folder-load prompt from askConfirm. Ok marks the folder opened and has the
    // controller show it. Any other command keeps going to the general checks below, so the back
    // command is still handled there.
    if (mode == 1) {
      final MailFolder folders =
            ((MailWorker) host).primaryFolder;
      final Mailbox folderItem =
      folders.getCurrent();
      if (command == Menu.cmdOk) {
        final String text1 = 
        folders.getNames()[(short) folders.getIndex()];
        folderItem.opened = true;
        callback.showCurrentFolder(host,
              Lang.getString(225, new String[] { text1 }));
        return;
      }
      if (command == Menu.cmdExit) {
        folderItem.opened = false;
      }
    } else if (mode == 2
    || mode == 3) {
      if (pager != null) {
        pager.tabsLocked = false;
      }
      if (footer != null) {
        int flags = footer.firstCheckedIndex();
        if (flags >= 0) {
          EmailAccounts.setGlobalInt(
          (short) 2, 1);
        }
      }
      if (command == Menu.cmdOk) {
        if (state.onServer) {
          // mode == 2 is the single-entry delete and mode 3 the delete of marked entries.
          callback.deleteSelectedMessages(mode == 2, false);
        } else if (state.type == 3) {
          callback.deleteOfflineSent(host, null);
        } else {
          callback.deleteDrafts(host, null);
        }
        return;
      }
      // Cancel rebuilds the list; both paths run openWithMode, which resets mode to 0.
      if (mode == 3) {
        this.selectItem(this.state.model.position);
      } else {
        this.reload(this.state,
        this.state.model.count, this.state.model.position);
        this.show();
      }
      return;
    }
    if (command == backCommand) {
      MidletBase.instance.dispatchEvent(MidletBase.packSync());
    } else if (command == signOutCommand) {
      callback.screenManager.clearView();
      // Signing out clears the view and writes "0" to field 18 of the default account.
      EmailAccounts.setAccountField(
      EmailAccounts.getDefaultAccountIndex(),
      18,
      "0", true);
    } else if (command == homeCommand) {
      callback.showMenuCommand(host);
    } else if (command == foldersCommand) {
      callback.showPopup(host);
    } else if (command == Menu.cmdSelect
    && item != null) {
      // Turns the page in the store and then posts a string event; this method does not rebuild
      // the list here.
      if (item == nextItem) {
        items.turnPage(true);
        MidletBase.instance.dispatchEvent(MidletBase.packString(Lang.getString(230)));
      } else if (item == previousItem) {
        items.turnPage(false);
        MidletBase.instance.dispatchEvent(MidletBase.packString(Lang.getString(230)));
      }
    } else {
      // The check-mail command has no return, but none of the tests after it match it, so nothing
      // else runs for it.
      if (command == checkMailCommand) {
        callback.confirmAction(host);
      }
      if (command == clearFolderCommand) {
        // Clears the store, posts a string event and returns without rebuilding the list.
        items.clear(false, true);
        MidletBase.instance.dispatchEvent(MidletBase.packString(Lang.getString(229)));
        return;
      }
      if (command == preferencesCommand) {
        // The last state is recorded before the settings form is created and refreshed.
        callback.markLastState();
        final SettingsForm settingsForm = 
        new SettingsForm(callback, host, true,
        Lang.getText(Lang.tableU));
        settingsForm.refresh();
      } else if (command == newItemCommand) {
        callback.lastStateCapture();
        final ScreenBuilder builder = new ScreenBuilder(callback);
        callback.pushScreen(
        builder.buildOptionForm(builder, host, true));
      } else if (command == openUrlCommand) {
        callback.requestUrl(url, 10);
      } else if (command == writeCommand) {
        MidletBase.instance.dispatchEvent(MidletBase.packFullRequest((short) 4097,
            null, MidletBase.packString(null), false));
        // commands with item selection. 
      } else {
        int n = -1;
        // n is the store position last set by focusItem or getCommands, not a display index.
        n = items.position;
        if (command == openCommand) {
          // A local folder of type -23 opens through a separate request and never reaches the
          // cache check.
          if (state.onServer == false
          && state.type == -23) {
            MidletBase.instance.dispatchEvent(MidletBase.packFullRequest(
            (short) 4101, null, MidletBase.packRefresh(), true));
            return;
          }
          final String text1 = items.getId(n);
          final Object cached =
          items.getCached(text1);
          // Mode 5 is set before the branch, so it stays set on the direct-open path. Both dialog
          // commands reset it to 0.
          mode = 5;
          // An uncached entry shows a choice dialog while global setting 8 is 1. The dialog's two
          // commands store 0 when its box is checked, so the dialog then stops appearing.
          if (cached == null
          && EmailAccounts.getGlobalInt(
          (short) 8) 
          == 1) {
            dialogConfirmCommand = 
            new Command(
            Lang.getString(206), 
            Command.SCREEN, 1);
            Object[] arr = 
            ScreenBuilder.createChoiceForm(
            Lang.getString(55),
            new String[] { Lang.getString(43) }, false,
            Lang.getString(214),
            dialogConfirmCommand,
            this, 1114673, true);
            this.dialog = (Menu) arr[0];
            this.dialogField = (FormItem) arr[1];
            this.dialogBackCommand = (Command) arr[2];
            callback.pushScreen(dialog);
            return;
          }
          ScreenBuilder.setRedrawNeeded(false);
          MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) 0,
          MidletBase.packString(null)));
        } else if (command == deleteCommand) {
          // A confirmation prompt appears unless global setting 2 is 1, and the prompt's Ok
          // repeats the same folder-kind dispatch shown below.
          if (EmailAccounts.getGlobalInt(
          (short) 2)
          != 1) {
            mode = 2;
            this.showPrompt(Menu.cmdOk, Menu.cmdCancel,
            Lang.getString(47),
            (short) 43, false);
            return;
          }
          if (state.onServer) {
            callback.deleteSelectedMessages(true, false);
          } else if (state.type == 3) {
            callback.deleteOfflineSent(host, null);
          } else {
            callback.deleteDrafts(host, null);
          }
        } else if (command == deleteMarkedCommand) {
          // The marked count is shown in the prompt text; for example, 3 marked entries fill that
          // number into localized string 46.
          int count = items.countMarked();
          if (EmailAccounts.getGlobalInt(
          (short) 2)
          != 1) {
            mode = 3;
            this.showPrompt(Menu.cmdOk, Menu.cmdCancel,
            Lang.getString(46,
            new String[] { Integer.toString(count) }),
            (short) 43, false);
            return;
          }
          if (this.state.onServer) {
            this.callback.deleteSelectedMessages(false, false);
          } else if (state.type == 3) {
            callback.deleteOfflineSent(host, null);
          } else {
            callback.deleteDrafts(host, null);
          }
        } else if (command == markCommand
        || command == unmarkCommand) {
          // Toggles the mark on the entry at n and rebuilds the whole list at the same position.
          items.setMarked(n, !items.marked[n]);
          this.selectItem(items.position);
        } else if (command == collapseCommand
        || command == expandCommand) {
          // Locks this, the same monitor as the synchronized rebuild methods, so a reload can't
          // change rows while one row is updated.
          synchronized (this) {
            // The stored expanded flag is toggled, but only the focused row's view is changed.
            // Expanding refreshes that row's detail texts first.
            items.setFlag(items.expanded, n, !items.expanded[n]);
            final FormItem2 itm0 = this.form.focusItem;
            if (itm0 != null
            && itm0 instanceof FormItem) {
              final FormItem item1 = (FormItem) itm0;
              if (command == expandCommand) {
                String labelN = getItemDetail(false, n);
                if (MailTextHelper.isBlank(labelN)) {
                  labelN = Lang.getString(217);
                }
                item1.details = 
                new String[] {
                  labelN, items.secondLines[n] };
                item1.setExpanded(true);
              } else {
                item1.setExpanded(false);
              }
              this.show();
            }
          }
        } else if (command == dialogBackCommand) {
          mode = 0;
          // A checked box (index >= 0) stores 0 and an unchecked one stores 1. The setting is
          // flushed before the open request is posted.
          int flags =
          dialogField.firstCheckedIndex();
          EmailAccounts.setGlobalInt(
          (short) 8, flags >= 0 ? 0 : 1);
          EmailAccounts.flushGlobalConfig();
          MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) 0,
          MidletBase.packString(null)));
        } else if (command == dialogConfirmCommand) {
          mode = 0;
          int flags =
          this.dialogField.firstCheckedIndex();
          EmailAccounts.setGlobalInt(
          (short) 8, flags >= 0 ? 0 : 1);
          EmailAccounts.flushGlobalConfig();
          callback.onCommandEvent(host);
        } else if (command == replyCommand) {
          // Reply and forward both post the saved state with their request; only the request code
          // differs.
          MidletBase.instance.dispatchEvent(MidletBase.packFullRequest((short) 4098,
              null, MidletBase.instance.savedState, false));
        } else if (command == forwardCommand) {
          MidletBase.instance.dispatchEvent(MidletBase.packFullRequest((short) 4100,
              null, MidletBase.instance.savedState, false));
        }
      }
    }
  }

  /**
   * Always reports false.
   */
  public final boolean 
  startTimer() {
    return false;
  }

  /** Form itemlistener for pager changes.
    * @param  item0  the pager. */
  public final void 
  onItemChanged(final FormItem2 item0) {
    // Only the pager's changes are handled; other items are ignored.
    if (item0 != pager) {
      return;
    }
    final short page =
    pager.selectedTab;
    Mailbox item1 = null;
    final MailFolder folders =
    ((MailWorker) host).primaryFolder;
    // The move is the difference between the chosen tab and the current folder index: tab 3 with
    // index 1 moves by 2, and a difference of 0 does nothing.
    final int offset1 =
    page - folders.getIndex();
    if (offset1 == 0) {
      return;
    }
    folders.moveBy(offset1);
    item1 = folders.getCurrent();
    final Mailbox item2 = 
    item1;
    if (item1 == null) {
      return;
    }
    final MessageStore model = item1.model;
    // A folder without a loaded store shows the load prompt and switches to mode 1 instead of
    // rebuilding.
    if (model == null
    || model.loaded == false) {
      askConfirm(folders);
      return;
    }
    // For types 4 and -23 with a fresh worker, offline and dirty are set and the controller opens
    // a page with this screen as viewer, skipping the rebuild.
    if (item2.type == 4
    || item2.type == -23) {
      if (((MailWorker) host).fresh) {
        ((MailWorker) host).offlineMode = true;
        ((MailWorker) host).dirty = true;
        final String folderN =
              folders.getNames()[(short) folders.getIndex()];
        final String title =
        Lang.getString(225,
        new String[] { folderN });
        callback.messageViewer = this;
        callback.openPageWithFlags(title, -1, false, false);
        return;
      }
    }
    // Reads the position and rebuilds while holding the worker's lock.
    synchronized (MailWorker.lock) {
      final int position =
            model.position;
      reload(item2, model.count, position);
      show();
    }
  }

  /** Shows a prompt for the given folder.
    * @param  folders the folder list. */
  public final void
  askConfirm(final MailFolder folders) {
    final String folderN =
          folders.getNames()[(short) folders.getIndex()];
    final String title =
    Lang.getString(50,
    new String[] { folderN });
    // backCommand is passed as the middle command, so cancelling reaches the back handler in
    // onCommand.
    this.showPrompt(Menu.cmdOk, backCommand,
    title, (short) -1, true);
    // Mode is set after showPrompt, so showPrompt's pager-lock test sees the mode that was active
    // before.
    mode = 1;
  }

  /** Shows a status text on a fresh form.
    * @param  text0  the text. */
  public final Menu
  showInput(final String text0) {
    // Rebuilds the form for the current state; if state is null, setState leaves the form bare.
    setState(state);
    form.setCentered(true);
    form.clearImage();
    form.scrollEnabled = false;
    if (pager != null) {
      // Locks the carousel so the folder can't change while the status is showing.
      pager.tabsLocked = true;
    }
    form.addItem(
    FormItem.newStaticImage(form,
    1049344, null, true));
    if (status != null) {
      form.removeItem(status);
    }
    // A gauge item shows the text, and the status field keeps the reference until the next
    // setState clears it.
    status = 
    FormItem.newGauge(form,
    (short) 0, text0);
    form.addItem(status);
    show();
    return form;
  }

  /** Displays status-prompt.
    * @param  command  the left command. 
    * @param  cmd3  the middle command.
    * @param  text1 the prompt.
    * @param  id    the text-item, or negative for none.
    * @param  links true: no icon, image kept. */
  private void
  showPrompt(final Command command,
  final Command cmd3,
  final String text1,
  final short id,
  final boolean links) {
    // Starts from a fresh form. Prompt items are put into entries, so the next clearItems detaches
    // them.
    setState(state);
    // When links is false the form image is cleared and an icon item is added; when it is true the
    // image is kept and no icon is added.
    if (links == false) {
      form.clearImage();
    }
    form.setCentered(true);
    FormItem item1 = null;
    // display icon.
    if (links == false) {
      item1 = 
      FormItem.newStaticImage(
      form, 1114673, null, true);
      entries.addElement(item1);
      form.addItem(item1);
    }
    // display message.
    final FormItem2[] items1 =
      FormItem.parseText(form, text1, false, false, -1, false, false);
    int i = 0;
    for (i = 0; i < items1.length; i++) {
      items1[i].spacing = 3;
    }
    form.addItems(items1, true);
    for (i = 0; i < items1.length; i++) {
      entries.addElement(items1[i]);
    }
    // display footer.
    if (id >= 0) {
      final int[] type =
      new int[] {
        1117248,
        1117249 };
      footer =
      FormItem.newChoiceGroup(form,
      null, 2,
      new String[] { Lang.getString(id) }, type);
      form.addItem(footer);
      entries.addElement(footer);
    }
    // create commands.
    if (item1 != null) {
      form.scrollToItem(item1);
    }
    // The command is only tested for null: the standard Ok command is added whatever non-null
    // command was passed.
    if (command != null) {
      form.addCommand(Menu.cmdOk);
    }
    if (cmd3 != null) {
      // The middle command becomes the default; a null one clears the default.
      form.setDefaultCommand(cmd3);
    } else {
      form.setDefaultCommand((Command) null);
    }
    // place input focus.
    form.setFocus(footer);
    // Delete prompts lock the carousel. The mode-2/3 branch of onCommand unlocks it.
    if ((mode == 2 || mode == 3)
    && pager != null) {
      pager.tabsLocked = true;
    }
    // Repaint.
    show();
  }
}
