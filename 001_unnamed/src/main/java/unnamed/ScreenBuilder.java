/*
 * Builds the application's Menu screens and handles their commands as the ActionHandler: text
 * pages and dialogs, checkbox choice forms, a message detail header with address and attachment
 * rows, the paged message body, a code entry form, a polling options form and several selection
 * lists. Builder methods create Command objects and keep them in fields. onCommand recognises a
 * command by comparing it with those fields by identity, so a command only works after the method
 * that created it has run. The mode field, set by the builders, chooses which branch of onCommand
 * handles list and form commands. Results leave through MidletBase.instance.dispatchEvent or
 * through calls on the MailController navigator, and navigate moves between entries of the
 * MessageStore held in pageSource.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The mode values used below are 0 for the detail and body screen, 1 for the recipient list, 2 for
 * the toggle form, 3 for the sort list, 4 for the quick text list, 5 for the send confirmation and
 * 6 for the code form. Mode 6 has no case in onCommand because its save and discard commands are
 * matched before the switch.
 */
public final class ScreenBuilder implements ActionHandler {
   
  /**
   * Store whose entries buildDetailScreen shows. navigate returns at once while this is null, and
   * it is replaced only on the path where navigate selects an entry.
   */
  private MessageStore pageSource;
  private Command exitCommand;
  /**
   * Action command of the most recent choice form from confirmSend or from the delete confirmation
   * in mode 0; onCommand tells the two uses apart only by mode.
   */
  public Command confirmCommand;
  /**
   * Alternate command of those same choice forms; both uses store the checkbox state before
   * leaving.
   */
  public Command okCommand;
  /**
   * Alternate command of the skip prompt that navigate builds when an entry cannot be loaded.
   */
  private Command cancelCommand;
  /**
   * Action command of that skip prompt; onCommand reads the direction back from the dialog's
   * menu.mode and calls navigate with ask set to false.
   */
  private Command continueCommand;
  /**
   * Checkbox group of the skip prompt. Checking it writes 0 to global setting 8, and navigate only
   * prompts while that setting is 1.
   */
  private FormItem selectedItem;
  /**
   * Quick texts loaded by showList in mode 4. Row labels are indexes into this array, so it must
   * still match the list on screen when onCommand resolves a row.
   */
  public static String[] optionNames;
  private Command viewCommand;
  private Command editCommand;
  private Command deleteCommand;
  private Command confirmDeleteCommand;
  private Command cancelDeleteCommand;
  /**
   * Checkbox group of the current choice form; its first checked index decides the value written
   * to global settings 2 or 9.
   */
  private FormItem checkboxItem = null;
  /**
   * Two-option group of the toggle form; onCommand passes true to startThread when option 0 is
   * checked.
   */
  private FormItem choiceGroup = null;
  private MailController navigator = null;
  /**
   * Selects the onCommand branch; buildDetailScreen sets 0 and the other builders set their own
   * value before their commands can arrive.
   */
  private int mode;
  /**
   * Context object of the last screen built. The option form, sort list, recipient list and send
   * paths cast it to MailWorker, so those builders must receive one.
   */
  public Object data = null;
  /**
   * Static, so one value serves every instance. buildDetailScreen sets it to true before the
   * compact rows of sortMode 2 test it; setRedrawNeeded changes it from outside.
   */
  private static boolean redrawNeeded;
  /**
   * Passed to Menu.setTimeout by openScrollablePage.
   */
  private static short scrollHeight = 2500;
  public Command viewItemCommand;
  public Command previewCommand;
  public Command openFileCommand;
  public Command addNewCommand;
  public Command editOptionCommand;
  public Command nextPageCommand;
  public Command prevPageCommand;
  public Command toggleCommand;
  public Command detailCommand;
  public Command moreCommand;
  /**
   * Label of the last kind 12 TextItem offered by getCommands; moreCommand opens it in a
   * ContactEditor when it is not blank.
   */
  public String selectedValue;
  /**
   * Item the body screen focuses when buildMessageBody runs with direction 0. buildDetailScreen
   * points it at the last item of the first label or value section drawn, or else at the
   * attachment header.
   */
  private FormItem2 focusItem;
  public String tag;
  /**
   * Set false when the detail header is built or the sort view toggles, and true once
   * buildMessageBody has added the body.
   */
  public boolean dirty = false;
  /**
   * 0 means the detail layout is not yet chosen, 1 lists every label and value entry as separate
   * items, and 2 shows each section as one truncated line. The toggle command flips it between 1
   * and 2.
   */
  public short sortMode = 0;
  /**
   * Navigation rows added at the top and bottom of the body. getCommands offers the page commands
   * only while one of these is focused.
   */
  private FormItem prevNavItem;
  private FormItem nextNavItem;
  /**
   * Progress gauge shown by showHint. It is cleared when a new body is built, so hasHint reports
   * false until the next showHint.
   */
  public FormItem hintItem;
  /**
   * Navigation row chosen by the last next or previous page command; showHint puts the gauge in
   * its place and removes the row.
   */
  private FormItem pendingFocus;
  /**
   * Provider and folder kind of the current body. They decide whether editOptionCommand is offered
   * and which delete call is used.
   */
  private int providerId;
  private int folderKind;
  /**
   * Static, like the other code form and option form fields below, so the values set by the latest
   * buildCodeForm or buildOptionForm call on any instance are the ones onCommand compares against.
   */
  private static Command discardCommand;
  private static Command saveCommand;
  /**
   * When non-null, saving the code resets this worker and hands a message to the screen manager
   * instead of opening a session.
   */
  private static MailWorker parentHolder;
  /**
   * Return state dispatched when the code form is discarded.
   */
  private Object[] savedArgs;
  /**
   * Account record of the code form; -1 makes save skip writing account field 18.
   */
  private static int recordId;
  private static FormItem codeItem;
  /**
   * Maximum length of the code field, and also the exact length a code must have before save
   * accepts it. A shorter code leaves the form open with no message.
   */
  private static int codeLength = 6;
  private static FormItem choiceItem;
  private static FormItem textItem;
  private static Command applyCommand;
  private static Command cancelCommand2;
  /**
   * Select command of the recipient and sort lists; getCommands offers it in modes 1 and 3.
   */
  public Command listOkCommand;
  /**
   * Carousel of the recipient list. It is created once and reused, so rebuilding the list after
   * onItemChanged keeps the same item.
   */
  public FormItem listItem;
  /**
   * Confirm command of the toggle form handled in mode 2.
   */
  public Command confirmListCommand;

  /**
   * Only the navigator is stored here; every screen is built by a later call.
   */
  public ScreenBuilder(MailController navigator) {
      super();
      this.navigator = navigator;
  }
  
//Static helpers
  private static Menu buildPage(int titleId, String title, ActionHandler parent, boolean legacyWrap, boolean showScroller, boolean reserveScroll) {
      // Builds the shared page layout: an optional centred title icon, then the body text laid out
      // as items. For the three listed title ids the menu's image is cleared first.
      Menu menu = new Menu(parent);
      if (titleId == 1114672 || titleId == 1114673 || titleId == 1114674) {
          menu.clearImage();
      }
      // Both scroll flags follow reserveScroll; showScroller only controls the reset, the leading
      // image and floating below.
      menu.reserveScrollbar = reserveScroll;
      menu.scrollEnabled = reserveScroll;
      // Without the scroller the menu is reset and begins with static image 1115136, and floating
      // is turned off in the next block.
      if (!showScroller) {
          menu.reset();
          menu.addItem(FormItem.newStaticImage(menu, 1115136, "", false));
      }
      if (!showScroller) {
          menu.floatingEnabled = false;
      }
      // The gap centres the icon in a 70 pixel band. An icon 30 high gives gaps of 20 and 20 for a
      // total of 70. An icon 45 high gives (70 - 45) / 2 = 12, so integer division leaves a 69
      // pixel band. Icons taller than 70 get no gap because of Math.max.
      if (titleId > -1) {
          FormItem titleItem = FormItem.newStaticImage(menu, titleId, "", true);
          int headerGap = Math.max(0, (70 - MailTextHelper.getIcon(titleId).getHeight()) / 2);
          menu.addItem(FormItem.newSpacer(menu, headerGap, true));
          menu.addItem(titleItem);
          menu.addItem(FormItem.newSpacer(menu, headerGap, true));
      }
      if (!legacyWrap) {
          menu.addItems(FormItem.parseText(menu, title, false, false, -1, false, false), true);
      } else {
          StringBuffer styled;
          MailTextHelper.appendEncodedChar(styled = new StringBuffer(), '\ue003', (short) 0);
          styled.append((Object) MailTextHelper.markNewLinks(title.toCharArray(), true));
          menu.addItems(MailTextHelper.layoutText(menu, styled.toString().toCharArray(), false, false, Menu.defaultFont), true);
      }
      return menu;
  }
  
  /**
   * Builds a page that has an OK command and keeps data in menu.mode so the parent handler can
   * read it back later; scrollable drives both the scroller and the reserved scrollbar.
   */
  private static Menu buildPageWithData(int titleId, String title, ActionHandler parent, Object data, boolean scrollable) {
      Menu menu = buildPage(titleId, title, parent, false, scrollable, scrollable);
      menu.addCommand(Menu.cmdOk);
      menu.mode = data;
      return menu;
  }

  /**
   * Scrolling page with OK; openPlainPage below differs only in passing false.
   */
  public static Menu openPage(int titleId, String title, ActionHandler parent, Object[] args) {
      return buildPageWithData(titleId, title, parent, args, true);
  }

  public static Menu openPlainPage(int titleId, String title, ActionHandler parent, Object[] args) {
      return buildPageWithData(titleId, title, parent, args, false);
  }

  /**
   * Scrolling page with no OK command; instead it gets a timeout of scrollHeight, and args are
   * kept in menu.mode.
   */
  public static Menu openScrollablePage(int titleId, String title, ActionHandler parent, Object[] args) {
      Menu menu = buildPage(titleId, title, parent, false, true, true);
      menu.setTimeout(scrollHeight);
      menu.mode = args;
      return menu;
  }
  
  /**
   * Centred dialog in which primary is added as a normal command and secondary becomes the default
   * command.
   */
  public static Menu createDialog(String body, Command primary, Command secondary, ActionHandler parent, int titleId, boolean legacyWrap, boolean showScroller, boolean reserveScroll) {
      Menu form = buildPage(titleId, body, parent, legacyWrap, showScroller, reserveScroll);
      form.setCentered(true);
      form.addCommand(primary);
      form.setDefaultCommand(secondary);
      return form;
  }
  
  /**
   * Builds a legacy-wrapped form holding a type 2 choice group of the given options. When
   * prechecked is set, option 0 starts checked. The result is positional: index 0 is the form, 1
   * the group and 2 the command created from actionLabel. Callers read them in that order and keep
   * the command to match it by identity in onCommand.
   */
  public static Object[] createChoiceForm(String body, String[] options, boolean prechecked, String actionLabel, Command altCommand, ActionHandler parent, int titleId, boolean showScroller) {
      Menu form = buildPage(titleId, body, parent, true, showScroller, true);
      FormItem group = FormItem.newChoiceGroup(form, null, 2, options, new int[] {1117248, 1117249});
      if (prechecked) {
          group.setChecked(0, true);
      }
      form.addItem(group);
      Command actionCommand = form.addCommand(form.addTextCommand(actionLabel));
      form.setDefaultCommand(altCommand);
      return new Object[] {form, group, actionCommand};
  }
  
  /**
   * Builds the detail header for entryId. It reads the heading, subheading, attachment vectors and
   * the label and value lists stored at the entry's index in pageSource. It lays out the heading
   * line, a value line, an info line, the label and value sections chosen by sortMode, and the
   * attachment rows, and ends with a "-" row. It also resets mode and dirty for the body that
   * buildMessageBody will append.
   */
  public final Menu buildDetailScreen(String entryId, String headingText, String queryText, int contextMode, Object contextData, boolean showNow, MessageStore pageSource) {
      this.pageSource = pageSource;
      String cleanHeading = this.pageSource.getHeading(entryId);
      String cleanSubheading = this.pageSource.getSubheading(entryId);
      Vector names = this.pageSource.getNames(entryId);
      Vector displayNames = this.pageSource.getDisplayNames(entryId);
      Vector values = this.pageSource.getValues(entryId);
      Vector labels = this.pageSource.getLabels(entryId);
      int index = this.pageSource.indexOf(entryId);
      // The four vectors come from parallel arrays at the same index, and an ellipsis flag turns
      // the matching marker into "..." to show that a list is incomplete.
      Vector labelStarts = this.pageSource.fieldsA[index];
      Vector labelEnds = this.pageSource.fieldsB[index];
      String startMarker = this.pageSource.ellipsisStart[index] ? "..." : "";
      Vector valueStarts = this.pageSource.listsA[index];
      Vector valueEnds = this.pageSource.listsB[index];
      String endMarker = this.pageSource.ellipsisEnd[index] ? "..." : "";
      Menu menu;
      (menu = new Menu(this)).mode = new Integer(Menu.commandModeSub);
      menu.setCentered(false);
      menu.reserveScrollbar = true;
      menu.commandMode = Menu.commandModeAll;
      FormItem2 firstItem;
      // If the new menu already holds a first item, it is forced to end its line before the rows
      // below are added.
      if ((firstItem = (FormItem) menu.firstItem) != null) {
          firstItem.lineBreak = true;
      }
      // Mode 0 routes later commands to the detail and body branch of onCommand; tag and data
      // remember which entry and context this screen belongs to.
      this.mode = 0;
      this.tag = entryId;
      this.data = contextData;
      this.dirty = false;
      String boldValue = null;
      String inverseValue = null;
      String stylePrefix = "";
      redrawNeeded = true;
      TextItem titleNode = FormItem.newStyledSegment(menu, Lang.getString(113), false, false, 2105504, false, false);
      menu.addItem(titleNode);
      Vector queryValues;
      (queryValues = new Vector()).addElement(cleanSubheading);
      Vector searchValues;
      (searchValues = new Vector()).addElement(cleanHeading);
      appendLabelItems(searchValues, queryValues, menu, titleNode, true);
      queryValues.removeAllElements();
      searchValues.removeAllElements();
      TextItem valueHeader = FormItem.newStyledSegment(menu, stylePrefix + Lang.getString(138), false, false, 2105504, false, false);
      menu.addItem(valueHeader);
      // A blank heading is replaced by string 217, so the value line is never empty.
      appendWrappedText(menu, MailTextHelper.isBlank(headingText) ? Lang.getString(217) : headingText, valueHeader);
      FormItem2 infoHeader = FormItem.newStyledSegment(menu, stylePrefix + Lang.getString(133), false, false, 2105504, false, false);
      menu.addItem(infoHeader);
      FormItem2 lastInfoItem = infoHeader;
      appendWrappedText(menu, queryText, infoHeader);
      TextItem labelHeader = null;
      FormItem2 lastLabelItem = null;
      // The layout is chosen once, on the first build. If either section has non-blank joined text
      // the mode becomes 2; otherwise it stays 0, neither section is drawn and buildMessageBody
      // adds no toggle command.
      if (this.sortMode == 0) {
          String labelDisplay;
          if (labelEnds.size() > 0 && labelStarts.size() > 0 && !MailTextHelper.isBlank(labelDisplay = EmailAccounts.joinNonEmpty(labelStarts, labelEnds))) {
              sortMode = 2;
          }
          String valueDisplay;
          if (sortMode == 0 && valueEnds.size() > 0 && valueStarts.size() > 0 && !MailTextHelper.isBlank(valueDisplay = EmailAccounts.joinNonEmpty(valueStarts, valueEnds))) {
              sortMode = 2;
          }
      }
      boolean anchorSet = false;
      // Full layout: each section gets a header, one item per entry (the ends act as addresses,
      // the starts as names) and then its ellipsis marker. focusItem takes the last item of the
      // first section drawn. When appendLabelItems returns null it falls back to lastInfoItem,
      // which is still the info header.
      if (sortMode == 1) {
          if (labelEnds.size() > 0 && labelStarts.size() > 0) {
              labelHeader = FormItem.newStyledSegment(menu, stylePrefix + Lang.getString(137), false, false, 2105504, false, false);
              menu.addItem(labelHeader);
              FormItem2 lastLabel;
              if ((lastLabel = appendLabelItems(labelEnds, labelStarts, menu, labelHeader, false)) != null) {
                  lastInfoItem = lastLabel;
              }
              focusItem = lastInfoItem;
              anchorSet = true;
              appendWrappedText(menu, startMarker, lastLabel);
          }
          if (valueEnds.size() > 0 && valueStarts.size() > 0) {
              labelHeader = FormItem.newStyledSegment(menu, stylePrefix + Lang.getString(109), false, false, 2105504, false, false);
              menu.addItem(labelHeader);
              FormItem2 lastLabel;
              if ((lastLabel = appendLabelItems(valueEnds, valueStarts, menu, labelHeader, false)) != null) {
                  lastInfoItem = lastLabel;
              }
              if (!anchorSet) {
                  focusItem = lastInfoItem;
              }
              anchorSet = true;
              appendWrappedText(menu, endMarker, lastLabel);
          }
      } else if (sortMode == 2) {
          if (labelEnds.size() > 0 && labelStarts.size() > 0) {
              String compactA = EmailAccounts.joinNonEmpty(labelStarts, labelEnds);
              if (redrawNeeded && !MailTextHelper.isBlank(compactA)) {
                  labelHeader = FormItem.newStyledSegment(menu, stylePrefix + Lang.getString(137), false, false, 2105504, false, false);
                  menu.addItem(labelHeader);
                  TextItem abbreviated = FormItem.newStyledSegment(menu, Menu.truncate(compactA, menu.getViewWidth() - menu.getScrollbarMargin() - FormItem.totalWidth(labelHeader, null) - 1), false, true, 0, false, false);
                  // No compact row becomes the focus anchor, so the attachment header below takes
                  // focusItem when attachments exist.
                  anchorSet = false;
                  menu.addItem(abbreviated);
              }
          }
          if (valueEnds.size() > 0 && valueStarts.size() > 0) {
              String compactA = EmailAccounts.joinNonEmpty(valueStarts, valueEnds);
              if (redrawNeeded && !MailTextHelper.isBlank(compactA)) {
                  labelHeader = FormItem.newStyledSegment(menu, stylePrefix + Lang.getString(109), false, false, 2105504, false, false);
                  menu.addItem(labelHeader);
                  TextItem abbreviated = FormItem.newStyledSegment(menu, Menu.truncate(compactA, menu.getViewWidth() - menu.getScrollbarMargin() - FormItem.totalWidth(labelHeader, null) - 1), false, true, 0, false, false);
                  menu.addItem(abbreviated);
              }
          }
      }
      // Attachments: three comma-joined lists are built in step, holding the raw values, the
      // labels (read later as byte sizes) and the display names. An entry with no name shows
      // "<display name>" when displayNames matches the count, or else string 219. Empty raw values
      // and labels are skipped rather than left as empty slots.
      int fileCount;
      if (names != null && (fileCount = names.size()) > 0) {
          StringBuffer fileValues = new StringBuffer(fileCount);
          StringBuffer fileNames = new StringBuffer(fileCount);
          StringBuffer fileLabels = new StringBuffer(fileCount);
          for (int i = 0; i < fileCount; i++) {
              String friendly;
              if (values != null && (friendly = (String) values.elementAt(i)) != null && friendly.length() > 0) {
                  fileNames.append(friendly + (i == fileCount - 1 ? "" : ","));
              }
              String details;
              if (labels != null && (details = (String) labels.elementAt(i)) != null && details.length() > 0) {
                  fileLabels.append(details + (i == fileCount - 1 ? "" : ","));
              }
              String name;
              if ((name = (String) names.elementAt(i)) != null && name.length() > 0) {
                  fileValues.append(name + (i == fileCount - 1 ? "" : ","));
              } else {
                  String descriptor;
                  // displayNames is only used when its size equals fileCount, because it is
                  // indexed by the same i as names.
                  if (displayNames != null && displayNames.size() == fileCount && (descriptor = (String) displayNames.elementAt(i)) != null && descriptor.length() > 0) {
                      fileValues.append("<" + descriptor + ">" + (i == fileCount - 1 ? "" : ","));
                  } else {
                      fileValues.append(Lang.getString(219) + (i == fileCount - 1 ? "" : ","));
                  }
              }
          }
          if (fileValues.length() > 0) {
              FormItem2 filesHeader;
              ((FormItem) (filesHeader = FormItem.newStaticImage(menu, 1049291, "", true))).setTextAlign(4);
              filesHeader.fullWidth = false;
              if (!anchorSet) {
                  focusItem = filesHeader;
              }
              menu.addItem(filesHeader);
              String[] displayLines = MailTextHelper.splitString(fileValues.toString(), ',', false);
              String[] rawLines = MailTextHelper.splitString(fileNames.toString(), ',', false);
              String[] labelLines = MailTextHelper.splitString(fileLabels.toString(), ',', false);
              // The per-file layout needs the three split lists to line up. If they differ in
              // length (for instance a name containing a comma splits into two parts), the whole
              // display list is wrapped as plain text after the header instead.
              if (displayLines.length == rawLines.length && displayLines.length == labelLines.length) {
                  appendFileItems(rawLines, displayLines, labelLines, menu);
              } else {
                  appendWrappedText(menu, fileValues.toString(), filesHeader);
              }
          }
          fileValues.setLength(0);
      }
      menu.addItem(FormItem.newSingleRichText(menu, "-"));
      // Nothing is focused when the screen is first built; buildMessageBody may focus focusItem
      // later.
      menu.setFocus(null);
      // Callers that append a body first pass false and show the menu themselves.
      if (showNow) {
          MidletBase.instance.handleScreen(menu);
      }
      return menu;
  }

  /**
   * Lays out one entry per address and name pair, using the pair count of the shorter vector. Each
   * entry shows the name, or the address when the name is blank. When detailed is set and provider
   * field 16 of the default account's provider is "1", it shows "name <address>". Returns the last
   * item laid out, or null when there are no pairs.
   */
  private static FormItem2 appendLabelItems(Vector addresses, Vector names, Menu menu, FormItem2 header, boolean detailed) {
      FormItem2 first = null;
      FormItem2 last = null;
      int count = Math.min(addresses.size(), names.size());
      Vector items = new Vector();
      int done = 0;
      // The header seeds the vector so layoutWord can continue on the header's line; it is removed
      // again before adding because it is already in the menu.
      items.addElement(header);
      int accountIndex = 0;
      int account;
      String stored;
      // Account field 0 of the default account, when set, is parsed as the provider index; a
      // non-numeric value would throw NumberFormatException here.
      if (!MailTextHelper.isBlank(stored = EmailAccounts.getAccountField(account = EmailAccounts.getDefaultAccountIndex(), 0))) {
          accountIndex = Integer.parseInt(stored);
      }
      for (int n = 0; n < count; n++) {
          String name = (String) names.elementAt(n);
          String address = (String) addresses.elementAt(n);
          String text;
          if ("1".equals(EmailAccounts.getProviderField(accountIndex, (short) 16)) && detailed) {
              text = MailTextHelper.isBlank(name) ? address : name + " <" + address + ">";
          } else {
              text = MailTextHelper.isBlank(name) ? address : name;
          }
          FormItem.layoutWord(menu, items, Menu.defaultFont, text.toString(), true, -1, n == count - 1, false, false, 0, false, menu.getViewWidth(), '\ue001',
                  n == 0);
          // every item added so far, the header included, carries the address
          for (; done < items.size(); done++) {
              (last = (FormItem2) items.elementAt(done)).label = address;
              if (first == null) {
                  first = last;
              }
          }
          // The ';' separator after entry n is labelled by the next pass of the loop above, so it
          // carries the address of entry n + 1. The last entry gets a line break instead of a
          // separator.
          if (n != count - 1) {
              FormItem.layoutWord(menu, items, Menu.defaultFont, String.valueOf(';'), false, 0, false, false, false, 0, true, menu.getViewWidth(), '\0',
                      true);
          } else {
              last.lineBreak = true;
          }
      }
      items.removeElementAt(0);
      FormItem2[] added = new FormItem2[items.size()];
      items.copyInto(added);
      menu.addItems(added, true);
      items.removeAllElements();
      return last;
  }

  /**
   * Adds one focusable kind 21 row per attachment, labelled with the raw value that detailCommand
   * later passes to showImageView. The rows are added only when all three arrays have the same
   * length. It returns the icon header of the last row added here, which is null when there is
   * only one file, and null when the lengths differ.
   */
  private static FormItem2 appendFileItems(String[] rawLines, String[] displayLines, String[] sizes, Menu menu) {
      FormItem2 header = null;
      if (rawLines.length == displayLines.length && rawLines.length == sizes.length) {
          int count = Math.min(rawLines.length, displayLines.length);
          int iconWidth = MailTextHelper.getIcon(1049291).getWidth();
          for (int i = 0; i < count; i++) {
              String display = displayLines[i];
              String raw = rawLines[i];
              String size = sizes[i];
              String shown = MailTextHelper.isBlank(display) ? raw : display;
              // The caller already added the icon for the first file, so a new icon is added only
              // before the later ones.
              if (i != 0) {
                  ((FormItem) (header = FormItem.newStaticImage(menu, 1049291, "", true))).setTextAlign(4);
                  header.fullWidth = false;
                  menu.addItem(header);
              }
              FormItem2 entry;
              // Names containing ".png" get a size suffix. The label is read as bytes and shifted
              // right by 10. For example 3000 bytes gives 2 kB, and 500 bytes gives 0, which is
              // shown as 1 kB. A non-numeric size throws NumberFormatException.
              if (shown.toLowerCase().indexOf(".png") != -1) {
                  int kilobytes = Integer.parseInt(size) >> 10;
                  int shownSize = kilobytes > 0 ? kilobytes : 1;
                  String suffix = " (" + shownSize + "kB)" + (i < count - 1 ? "," : "");
                  String ellipsis = "...\"";
                  // Width left for the name: the view width minus the scrollbar margin, the
                  // suffix, the ellipsis, the icon width and 10 more pixels.
                  String fitted = Menu.truncateWithEllipsis(Menu.monoFont, shown,
                          menu.getViewWidth() - menu.getScrollbarMargin() - Menu.monoFont.stringWidth(suffix) - Menu.monoFont.stringWidth(ellipsis) - iconWidth - 10, ellipsis);
                  entry = FormItem.buildSegment(menu, fitted + suffix, 21, true, true, 0, false, false);
              } else {
                  entry = FormItem.buildSegment(menu, shown, 21, false, true, 0, false, false);
              }
              entry.label = raw;
              menu.addItemInternal(entry, true);
          }
          return header;
      }
      return null;
  }

  /**
   * Splits text on spaces and lays out each word so it continues the line of anchor. The anchor is
   * only a starting point and is removed before the new items are added. When the split returns
   * null nothing is added.
   */
  private static void appendWrappedText(Menu menu, String text, FormItem2 anchor) {
      Vector items;
      (items = new Vector()).addElement(anchor);
      String[] words;
      if ((words = MailTextHelper.splitString(text, ' ', true)) != null) {
          for (int i = 0; i < words.length; i++) {
              FormItem.layoutWord(menu, items, Menu.defaultFont, words[i], false, 0, i == words.length - 1, false, false, 0, true, menu.getViewWidth(), '\0',
                      false);
          }
      }
      items.removeElementAt(0);
      FormItem2[] added = new FormItem2[items.size()];
      items.copyInto(added);
      menu.addItems(added, true);
      items.removeAllElements();
  }

  /**
   * Only acts on the detail and body screen. It replaces any earlier hint with an enabled gauge.
   * When a page command has just set pendingFocus, the gauge takes the place of that navigation
   * row, which is removed. The menu is then scrolled to the gauge, its commands rebuilt and the
   * screen shown. Otherwise it returns null without changes.
   */
  public final Menu showHint(String text, Menu menu) {
      if (mode == 0 && menu != null) {
          if (this.hintItem != null) {
              menu.removeItem(this.hintItem);
          }
          this.hintItem = FormItem.newGauge(menu, (short) 0, text);
          ((FormItem2) this.hintItem).enabled = true;
          if (pendingFocus == null) {
              menu.addItem(this.hintItem);
          } else {
              menu.insertItemBefore(this.hintItem, pendingFocus);
              menu.removeItem(pendingFocus);
          }
          menu.scrollToItem(this.hintItem);
          menu.buildCommands(true);
          MidletBase.instance.handleScreen(menu);
          return menu;
      }
      return null;
  }

  public final boolean hasHint() {
      if (hintItem != null) {
          return true;
      }
      return false;
  }

  /**
   * Appends one window of the message body to the detail menu and installs the body commands.
   * Chunks are split into head and tail by direction. With chunks A, B, C, direction 1 gives head
   * "AB" and tail "C", direction -1 gives head "A" and tail "BC", and any other direction puts all
   * three in head. It returns null only for a null menu.
   */
  public final Menu buildMessageBody(boolean firstChunk, int direction, Vector chunks, boolean lastChunk, int totalSize, int provider, int mailboxKind, Menu menu) {
      if (menu == null) {
          return null;
      }
      providerId = provider;
      folderKind = mailboxKind;
      this.hintItem = null;
      // Any chunk but the first gets a previous page command and a navigation row above the text.
      if (!firstChunk) {
          prevPageCommand = menu.addSecondaryCommand(Lang.getString(116));
          prevNavItem = FormItem.newRichText(menu, new String[]{Lang.getString(116)}, new int[]{1115680}, new int[]{2, 0}, false, false, (short) 4);
          menu.addItem(prevNavItem);
      }
      StringBuffer head = new StringBuffer();
      StringBuffer tail = null;
      if (direction == 1) {
          for (int i = 0; i < chunks.size() - 1; i++) {
              head.append((String) chunks.elementAt(i));
          }
          if (chunks.size() - 1 >= 0) {
              tail = new StringBuffer((String) chunks.elementAt(chunks.size() - 1));
          }
      } else if (direction == -1) {
          if (chunks.elementAt(0) != null) {
              head.append((String) chunks.elementAt(0));
          }
          tail = new StringBuffer();
          for (int i = 1; i < chunks.size(); i++) {
              tail.append((String) chunks.elementAt(i));
          }
      } else {
          for (int i = 0; i < chunks.size(); i++) {
              head.append((String) chunks.elementAt(i));
          }
      }
      String text = head.toString();
      head.setLength(0);
      if (!MailTextHelper.isBlank(text)) {
          StringBuffer styled;
          MailTextHelper.appendEncodedChar(styled = new StringBuffer(), '\ue003', (short) 0);
          styled.append((Object) MailTextHelper.markNewLinks(text.toCharArray(), true));
          FormItem2[] items = MailTextHelper.layoutText(menu, styled.toString().toCharArray(), false, false, Menu.defaultFont);
          menu.addItems(items, false);
          // Both 1 and -1 scroll to the last head item; for -1 the tail block below then scrolls
          // to its first item. Direction 0 focuses focusItem instead.
          if (direction != 1 && direction != -1) {
              if (direction == 0 && focusItem != null) {
                  menu.setFocus(focusItem);
              }
          } else {
              menu.scrollToItem(items[items.length - 1]);
          }
          styled.setLength(0);
      }
      if (tail != null) {
          String tailText = tail.toString();
          tail.setLength(0);
          if (!MailTextHelper.isBlank(tailText)) {
              StringBuffer styled;
              MailTextHelper.appendEncodedChar(styled = new StringBuffer(), '\ue003', (short) 0);
              styled.append((Object) MailTextHelper.markNewLinks(tailText.toCharArray(), true));
              FormItem2[] items = MailTextHelper.layoutText(menu, styled.toString().toCharArray(), false, false, Menu.defaultFont);
              menu.addItems(items, false);
              if (direction == -1) {
                  menu.scrollToItem(items[0]);
              }
              styled.setLength(0);
          }
      }
      dirty = true;
      // Back becomes the default command; onCommand handles it by mode, and mode 0 dispatches a
      // null string event.
      exitCommand = menu.setDefaultCommand(Menu.cmdBack);
      viewItemCommand = menu.addCommand(menu.addTextCommand(Lang.getString(169)));
      previewCommand = menu.addCommand(menu.addTextCommand(Lang.getString(170)));
      addNewCommand = menu.addCommand(menu.addTextCommand(Lang.getText(Lang.tableW)));
      openFileCommand = menu.addCommand(menu.addTextCommand(Lang.getString(160)));
      // The toggle is offered only once the detail layout has been chosen, and is labelled with
      // string 162 in full mode and 164 in compact mode.
      if (sortMode != 0) {
          String label = Lang.getString(164);
          if (sortMode == 1) {
              label = Lang.getString(162);
          }
          toggleCommand = menu.addCommand(menu.addTextCommand(label));
      }
      // Offered unless the provider is 1 and the folder kind is 3, 4 or 5. For example provider 1
      // with kind 2 still gets it.
      if (providerId != 1 || folderKind != 3 && folderKind != 5 && folderKind != 4) {
          this.editOptionCommand = menu.addCommand(menu.addTextCommand(Lang.getText(Lang.tableX)));
      }
      detailCommand = menu.addSecondaryCommand(Lang.getText(Lang.tableY));
      moreCommand = menu.addSecondaryCommand(Lang.getString(165));
      // The next page row appears only when more chunks follow and totalSize is at least 1248.
      if (!lastChunk && totalSize >= 1248) {
          nextPageCommand = menu.addSecondaryCommand(Lang.getString(110));
          nextNavItem = FormItem.newRichText(menu, new String[]{Lang.getString(110)}, new int[]{1115681}, new int[]{2, 0}, false, false, (short) 4);
          menu.addItem(nextNavItem);
      }
      menu.setFocus(null);
      return menu;
  }

  /**
   * Builds the code entry form and sets mode 6. The record, worker and return state go into fields
   * that onCommand reads when save or discard arrives. The save and discard commands are created
   * fresh on each call, so only those from the latest form match.
   */
  public final Menu buildCodeForm(ActionHandler parent, int record, MailWorker worker, Object contextData, Object[] args, Object[] returnState) {
      mode = 6;
      savedArgs = returnState;
      recordId = record;
      parentHolder = worker;
      Menu menu = new Menu(parent);
      this.data = contextData;
      menu.clearImage();
      // The field holds at most codeLength characters and starts disabled.
      codeItem = FormItem.newPasswordField(menu, Lang.getText(Lang.tableZ), "", codeLength);
      codeItem.enabled = false;
      menu.addItem(codeItem);
      menu.addItem(FormItem.newStyledSegment(menu, Lang.getString(218), false, true, 0, true, false));
      menu.addItem(FormItem.newStaticImage(menu, 1116416, "", true));
      saveCommand = new Command(Lang.getString(199), Command.OK, 1);
      discardCommand = new Command(Lang.getString(197), Command.BACK, 1);
      menu.addCommand(saveCommand);
      menu.setDefaultCommand(discardCommand);
      return menu;
  }

  /**
   * Builds the polling options form. data must be a MailWorker, because its port selects the
   * stored poll choice and folder text. An empty folder falls back to a string from wideTableE.
   * The choice group and editor go into static fields read by the apply command.
   */
  public final Menu buildOptionForm(ActionHandler parent, Object contextData, boolean plain) {
      Menu menu = new Menu(parent);
      this.data = contextData;
      menu.clearImage();
      if (!plain) {
          menu.reset();
          menu.addItem(FormItem.newStaticImage(menu, 1115136, "", false));
      }
      menu.setCentered(false);
      int choice = EmailAccounts.getPollIntervalByEmail(((MailWorker) this.data).port);
      String text;
      if ((text = EmailAccounts.getAccountFolder(((MailWorker) this.data).port)).length() == 0) {
          text = Lang.getText(Lang.wideTableE);
      }
      String[] choiceLabels = {Lang.getString(136), Lang.getString(135)};
      int[] icons = {1117250, 1117251};
      choiceItem = FormItem.newChoiceGroup(menu, Lang.getString(134), 1, choiceLabels, icons);
      choiceItem.setChecked(choice, true);
      textItem = FormItem.newEditor(menu, Lang.getString(117), text, 138412032, 256, 5);
      textItem.moveCaretEnd();
      menu.addItem(choiceItem);
      menu.addItem(textItem);
      applyCommand = new Command(Lang.getString(209), Command.OK, 1);
      cancelCommand2 = new Command(Lang.getString(197), Command.BACK, 1);
      menu.addCommand(applyCommand);
      menu.setDefaultCommand(cancelCommand2);
      return menu;
  }

  /**
   * About page: a spacer, two images, then string 101 followed by the version. It gets an OK
   * command only when withNext is set.
   */
  public static Menu buildAboutPage(ActionHandler parent, boolean withNext) {
      Menu menu;
      (menu = new Menu(parent)).reset();
      menu.addItem(FormItem.newSpacer(menu, 14, true));
      menu.addItem(FormItem.newStaticImage(menu, 1118976, "", true));
      menu.addItem(FormItem.newStaticImage(menu, 1114368, "", true));
      StringBuffer text;
      (text = new StringBuffer(Lang.getString(101))).append(EmailAccounts.version);
      menu.addItems(FormItem.parseText(menu, text.toString(), false, true, -1, false, false), true);
      if (withNext) {
          menu.addCommand(Menu.cmdOk);
      }
      return menu;
  }

  /**
   * Shared list builder for modes 1, 3 and 4. mode and data are set before the list sources are
   * checked, so an early return leaves them changed with no new screen shown. The default two
   * entries from strings 193 and 192 are used only when listMode is none of these.
   */
  private void showList(Object contextData, int listMode, int selectedIndex, String header) {
      Menu menu = new Menu(this);
      this.data = contextData;
      menu.setCentered(false);
      if (header != null) {
          menu.addItem(FormItem.newSegment(menu, header, false, true));
      }
      mode = listMode;
      listOkCommand = Menu.cmdSelect;
      menu.setDefaultCommand(Menu.cmdCancel);
      String[] entries = {Lang.getString(193), Lang.getString(192)};
      String[] entryValues = null;
      Object source = null;
      // Recipient list: the secondary folder must exist and hold its items as a String array or a
      // Vector, or nothing is shown. The carousel shows the folder's values with its current
      // selection as the active tab.
      if (listMode == 1) {
          MailFolder choices;
          if ((choices = ((MailWorker) contextData).secondaryFolder) == null) {
              return;
          }
          if ((source = choices.items) instanceof String[]) {
              entries = (String[]) source;
              for (int i = 0; i < entries.length; i++) {}
          } else {
              if (!(source instanceof Vector)) {
                  return;
              }
              Vector vector;
              entries = new String[(vector = (Vector) source).size()];
              vector.copyInto(entries);
          }
          String[] selectorLabels = choices.values();
          short position = (short) choices.selectedIndex();
          if (listItem == null) {
              listItem = FormItem.newCarousel(menu, selectorLabels, 1116705, 1116704);
          }
          menu.addItem(listItem);
          menu.addListener(listItem);
          listItem.selectedTab = position;
      } else if (listMode == 3) {
          MailFolder choices;
          entries = (choices = ((MailWorker) contextData).primaryFolder).labels();
          entryValues = choices.values();
      } else if (listMode == 4) {
          menu.addItem(FormItem.newSegment(menu, Lang.getString(180), false, true));
          viewCommand = menu.addSecondaryCommand(Lang.getString(177));
          editCommand = menu.addSecondaryCommand(Lang.getString(178));
          deleteCommand = menu.addSecondaryCommand(Lang.getString(181));
          menu.addCommand(Menu.cmdSelect);
          menu.addCommand(editCommand);
          menu.addCommand(deleteCommand);
          String[] names;
          ScreenBuilder.optionNames = names = EmailAccounts.getQuickTexts();
          entries = new String[names.length];
          for (int i = 0; i < names.length; i++) {
              StringBuffer line;
              (line = new StringBuffer(String.valueOf(i + 1))).append(". ");
              line.append(names[i]);
              entries[i] = line.toString();
          }
      }
      FormItem2 row = null;
      FormItem first = null;
      FormItem chosen = null;
      // Every recipient row carries its own text as label, and focus ends on the last row.
      if (listMode == 1) {
          String value = null;
          String[] shown;
          if (source instanceof String[]) {
              shown = entries;
          } else {
              if (!(source instanceof Vector)) {
                  return;
              }
              shown = entries;
          }
          for (int i = 0; i < shown.length; i++) {
              value = null;
              if (source instanceof Vector) {
                  value = entries[i];
              }
              row = FormItem.newRichText(menu, new String[]{entries[i]}, new int[]{-1}, new int[]{0}, false, false, (short) 4);
              if (value == null) {
                  value = entries[i];
              }
              row.label = value;
              menu.addItem(row);
          }
          menu.setFocus(row);
      } else {
          for (int i = 0; entries != null && i < entries.length; i++) {
              FormItem2 entry = FormItem.newRichText(menu, new String[]{entries[i]}, new int[]{-1}, new int[]{0}, false, false, (short) 4);
              if (listMode == 3 && entryValues != null && entryValues.length == entries.length) {
                  entry.label = entryValues[i];
              } else if (listMode == 4) {
                  entry.label = String.valueOf(i);
              } else {
                  entry.label = entries[i];
              }
              // Focus goes to the row at selectedIndex, or else to the first row, so an
              // out-of-range index still focuses something when rows exist.
              if (i == 0) {
                  first = (FormItem) entry;
              }
              if (i == selectedIndex) {
                  chosen = (FormItem) entry;
              }
              menu.addItem(entry);
          }
          if (chosen != null) {
              menu.setFocus(chosen);
          } else if (first != null) {
              menu.setFocus(first);
          }
      }
      MidletBase.instance.handleScreen(menu);
  }

  /**
   * All three wrappers pass selectedIndex 0 and no header.
   */
  public final void showRecipientList(Object contextData) {
      showList(contextData, 1, 0, null);
  }

  public final void showProfileList(Object contextData, boolean unused) {
      showList(contextData, 4, 0, null);
  }

  /**
   * Two-option form in mode 2: option 0 is checked when enabled is set and option 1 otherwise, and
   * the confirm command reports the choice to navigator.startThread.
   */
  public final void showToggleForm(Object contextData, boolean enabled) {
      Menu menu = new Menu(this);
      this.data = contextData;
      mode = 2;
      menu.setCentered(false);
      String[] choiceLabels = {Lang.getString(193), Lang.getString(192)};
      int[] icons = {1117250, 1117251};
      choiceGroup = FormItem.newChoiceGroup(menu, Lang.getString(122), 1, choiceLabels, icons);
      choiceGroup.setChecked(enabled ? 0 : 1, true);
      menu.addItem(choiceGroup);
      confirmListCommand = menu.addTextCommand(Lang.getString(207));
      menu.addCommand(confirmListCommand);
      menu.setDefaultCommand(Menu.cmdCancel);
      MidletBase.instance.handleScreen(menu);
  }

  public final void showSortList(Object contextData) {
      showList(contextData, 3, 0, null);
  }

  /**
   * Send confirmation in mode 5. The checkbox starts checked when global setting 9 is 1, and the
   * two flags ride in menu.mode as Boolean objects until the confirm command passes them to
   * onBack.
   */
  public final void confirmSend(Object contextData, boolean first, boolean second) {
      this.data = contextData;
      mode = 5;
      okCommand = new Command(Lang.getString(206), Command.SCREEN, 1);
      Object[] parts;
      Menu menu = (Menu) (parts = createChoiceForm(Lang.getString(48), new String[]{Lang.getString(43)}, EmailAccounts.getGlobalInt((short) 9) == 1, Lang.getString(214), okCommand, this, 1114673, false))[0];
      checkboxItem = (FormItem) parts[1];
      confirmCommand = (Command) parts[2];
      menu.mode = new Boolean[]{new Boolean(first), new Boolean(second)};
      navigator.pushScreen(menu);
  }

  /**
   * Focus lands on the row equal to current, or on the first row when current is blank. If several
   * rows match, the last one keeps focus because setFocus runs for each match.
   */
  public static final Menu buildSelectionMenu(String title, String[] options, String current, ActionHandler parent) {
      Menu menu;
      (menu = new Menu(parent)).setCentered(false);
      menu.addItem(FormItem.newSegment(menu, title, false, false));
      for (int i = 0; i < options.length; i++) {
          FormItem row = FormItem.newRichText(menu, new String[]{options[i]}, new int[]{-1}, new int[]{0}, false, false, (short) 4);
          menu.addItem(row);
          if (options[i].equals(current) || MailTextHelper.isBlank(current) && i == 0) {
              menu.setFocus(row);
          }
      }
      menu.addCommand(Menu.cmdSelect);
      menu.setDefaultCommand(Menu.cmdBack);
      return menu;
  }

  // ActionHandler impl

  public final void onCommand(Command command, FormItem2 item, Menu menu) {
      // Commands are matched in a fixed order: first the static code form and option form
      // commands, then back, then message navigation, then the skip prompt's commands, and finally
      // the mode switch. Save accepts only a code of exactly codeLength characters.
      if (command == saveCommand) {
          String code;
          if ((code = codeItem.getText()).length() != codeLength) {
              return;
          }
          if (recordId != -1) {
              EmailAccounts.setAccountField(recordId, 18, "0", true);
          }
          // With a worker present, its folder name and password are cleared and the screen manager
          // gets a wideTableB message; otherwise a session opens on account field 6 followed by
          // "/" and the code.
          if (parentHolder != null) {
              parentHolder.setFolderName((String) null);
              parentHolder.password = "";
              ScreenController connection = navigator.screenManager;
              String message = Lang.getText(Lang.wideTableB);
              if (recordId != -1) {
                  Integer.parseInt(EmailAccounts.getAccountField(recordId, 0));
              }
              connection.setCurrentUser(message);
              return;
          }
          String path = EmailAccounts.getAccountField(recordId, 6) + "/" + code;
          navigator.screenManager.openSession(recordId, path, Lang.getText(Lang.wideTableB), null);
          return;
      }
      // Discard clears account field 18 of the record and dispatches the return state saved by
      // buildCodeForm.
      if (command == discardCommand) {
          EmailAccounts.setAccountField(recordId, 18, "0", true);
          MidletBase.instance.dispatchEvent(savedArgs);
          return;
      }
      // An empty folder text stores choice 1 whatever is checked; otherwise the checked index is
      // stored with the text. Both paths return through onCommandEvent.
      if (command == applyCommand) {
          if (textItem.getText().length() > 0) {
              EmailAccounts.updatePollSettings(((MailWorker) data).port, choiceItem.firstCheckedIndex(), textItem.getText());
          } else {
              EmailAccounts.updatePollSettings(((MailWorker) data).port, 1, textItem.getText());
          }
          navigator.onCommandEvent(data);
          return;
      }
      if (command == cancelCommand2) {
          navigator.onCommandEvent(data);
          return;
      }
      // Back leaves by mode: 0 dispatches a null string event, 1 calls attachFiles with null, and
      // every other mode returns through onCommandEvent.
      if (command == exitCommand) {
          switch (mode) {
              case 0:
                  MidletBase.instance.dispatchEvent(MidletBase.packString(null));
                  return;
              case 1:
                  navigator.attachFiles((String[]) null, false);
                  return;
              default:
                  navigator.onCommandEvent(data);
                  return;
          }
      }
      // Next and previous message skip everything below and reach navigate with ask set at the end
      // of the method.
      if (command != Menu.cmdNextMessage && command != Menu.cmdPreviousMessage) {
          // The skip prompt stores 0 in global setting 8 when its checkbox is checked and 1 when
          // it is not. Continue then moves on without asking again, in the direction kept in the
          // dialog's menu.mode.
          if (command == this.continueCommand) {
              if (menu.mode instanceof Command) {
                  EmailAccounts.setGlobalInt((short) 8, selectedItem.firstCheckedIndex() >= 0 ? 0 : 1);
                  EmailAccounts.flushGlobalConfig();
                  navigate((Command) menu.mode, false);
                  return;
              }
          } else {
              if (command == cancelCommand) {
                  EmailAccounts.setGlobalInt((short) 8, selectedItem.firstCheckedIndex() >= 0 ? 0 : 1);
                  EmailAccounts.flushGlobalConfig();
                  MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) 0, MidletBase.packString(null)));
                  return;
              }
              switch (mode) {
                  case 0:
                      if (command == viewItemCommand) {
                          MidletBase.instance.dispatchEvent(MidletBase.packFullRequest((short) 4098, null, MidletBase.packCommand((short) 0, MidletBase.packString(null)), false));
                          return;
                      }
                      if (command == openFileCommand) {
                          MidletBase.instance.dispatchEvent(MidletBase.packFullRequest((short) 4100, null, MidletBase.packCommand((short) 0, MidletBase.packString(null)), false));
                          return;
                      }
                      // The toggle flips 1 to 2 and any other value to 2, then dispatches a
                      // command event with value 0 so the screen is rebuilt with the new layout.
                      if (command == toggleCommand) {
                          if (sortMode == 2) {
                              sortMode = 1;
                          } else {
                              sortMode = 2;
                          }
                          dirty = false;
                          MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) 0, MidletBase.packString(null)));
                          return;
                      }
                      if (command == previewCommand) {
                          MidletBase.instance.dispatchEvent(MidletBase.packFullRequest((short) 4099, null, MidletBase.packCommand((short) 0, MidletBase.packString(null)), false));
                          return;
                      }
                      // selectedValue was set by getCommands when a kind 12 text item was focused;
                      // a blank value falls through to the end of the method.
                      if (command == moreCommand) {
                          ContactEditor handler = new ContactEditor();
                          Object[] state = MidletBase.packCommand((short) 0, MidletBase.packString(null));
                          if (!MailTextHelper.isBlank(selectedValue)) {
                              handler.open(selectedValue, state);
                              return;
                          }
                          break;
                      }
                      // When global setting 2 is 1, delete runs at once. Otherwise a confirmation
                      // is shown, and its prechecked argument is false on this path because the
                      // setting is not 1. Folder kind 3 with provider field 19 set to "1" uses the
                      // offline sent deletion.
                      if (command == this.addNewCommand) {
                          if (EmailAccounts.getGlobalInt((short) 2) == 1) {
                              if (folderKind == 3 && "1".equals(EmailAccounts.getProviderField(providerId, (short) 19))) {
                                  navigator.deleteOfflineSent(data, null);
                                  return;
                              }
                              navigator.deleteSelectedMessages(true, true);
                              return;
                          }
                          this.okCommand = new Command(Lang.getString(197), Command.SCREEN, 1);
                          Object[] parts;
                          Menu dialog = (Menu) (parts = createChoiceForm(Lang.getString(47), new String[]{Lang.getString(43)}, EmailAccounts.getGlobalInt((short) 2) == 1, Lang.getString(207),
                                  this.okCommand, this, 1114673, true))[0];
                          checkboxItem = (FormItem) parts[1];
                          confirmCommand = (Command) parts[2];
                          navigator.pushScreen(dialog);
                          return;
                      }
                      if (command == this.editOptionCommand) {
                          navigator.markUnread(data);
                          return;
                      }
                      // Only kind 21 attachment rows open the image view, using the raw value
                      // stored in their label by appendFileItems.
                      if (command == detailCommand) {
                          if (item != null && item.kind == 21) {
                              menu.setFocus(null);
                              navigator.showImageView(item.label);
                              return;
                          }
                          break;
                      }
                      // The navigation row is remembered so showHint can replace it with the
                      // progress gauge while the next window loads.
                      if (command == nextPageCommand) {
                          pendingFocus = nextNavItem;
                          MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) 1, MidletBase.packString(null)));
                          return;
                      }
                      if (command == this.prevPageCommand) {
                          pendingFocus = prevNavItem;
                          MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) -1, MidletBase.packString(null)));
                          return;
                      }
                      // Confirming stores the checkbox in global setting 2, so a checked box makes
                      // later deletes skip this dialog, and then deletes the same way as above.
                      if (command == confirmCommand) {
                          EmailAccounts.setGlobalInt((short) 2, checkboxItem.firstCheckedIndex() >= 0 ? 1 : 0);
                          EmailAccounts.flushGlobalConfig();
                          if (folderKind == 3 && "1".equals(EmailAccounts.getProviderField(providerId, (short) 19))) {
                              navigator.deleteOfflineSent(data, null);
                              return;
                          }
                          navigator.deleteSelectedMessages(true, true);
                          return;
                      }
                      if (command == this.okCommand) {
                          EmailAccounts.setGlobalInt((short) 2, checkboxItem.firstCheckedIndex() >= 0 ? 1 : 0);
                          EmailAccounts.flushGlobalConfig();
                          navigator.onCommandEvent(data);
                          return;
                      }
                      break;
                  case 1:
                  case 3:
                      if (command != listOkCommand && command != Menu.cmdSelect) {
                          if (command == Menu.cmdCancel) {
                              if (mode == 1) {
                                  navigator.attachFiles((String[]) null, false);
                                  return;
                              }
                              if (mode == 3) {
                                  MidletBase.instance.dispatchEvent(MidletBase.packString(null));
                                  return;
                              }
                          }
                          break;
                      }
                      // Recipient select passes the address extracted from the focused row's text.
                      // With nothing focused the command is ignored.
                      if (mode == 1) {
                          if (menu.focusItem == null) {
                              return;
                          }
                          String address = ContactEditor.extractEmail(((FormItem) menu.focusItem).getText());
                          navigator.attachFiles(new String[]{address}, false);
                          return;
                      }
                      // The sort folder is shifted by the distance from its current selection to
                      // the focused row. For example selection 0 and focused value at index 2 give
                      // shift(2). The new label is reported through string 225.
                      if (mode == 3) {
                          MailFolder choices;
                          int offset = (choices = ((MailWorker) data).primaryFolder).indexOf(menu.focusItem.label) - choices.selectedIndex();
                          choices.shift(offset);
                          String label = choices.labels()[(short) choices.selectedIndex()];
                          MidletBase.instance.dispatchEvent(MidletBase.packString(Lang.getString(225, new String[]{label})));
                          return;
                      }
                      break;
                  case 2:
                      if (command == confirmListCommand) {
                          boolean firstChosen = choiceGroup.firstCheckedIndex() == 0;
                          navigator.startThread(firstChosen);
                          return;
                      }
                      if (command == Menu.cmdCancel) {
                          MidletBase.instance.dispatchEvent(MidletBase.packString(null));
                          return;
                      }
                      break;
                  case 4:
                      {
                          // The index is parsed before the command is checked, so every command in
                          // this mode needs a focused row with a numeric label or, on the delete
                          // dialog, the row label kept in menu.mode.
                          int index;
                          if (menu.focusItem != null) {
                              index = Integer.parseInt(menu.focusItem.label);
                          } else {
                              index = Integer.parseInt((String) menu.mode);
                          }
                          if (command == Menu.cmdSelect) {
                              navigator.attachFiles(new String[]{optionNames[index]}, true);
                              return;
                          }
                          if (command == Menu.cmdCancel) {
                              navigator.attachFiles((String[]) null, false);
                              return;
                          }
                          if (command != viewCommand && command != editCommand) {
                              // The delete dialog keeps the row's label in menu.mode and uses the
                              // confirmDeleteCommand and cancelDeleteCommand fields, which the
                              // checks below match.
                              if (command == deleteCommand) {
                                  confirmDeleteCommand = new Command(Lang.getString(207), Command.SCREEN, 1);
                                  cancelDeleteCommand = new Command(Lang.getString(197), Command.SCREEN, 1);
                                  Menu dialog;
                                  (dialog = createDialog(Lang.getString(52), confirmDeleteCommand, cancelDeleteCommand, this, 1114673, false, false, false)).mode = menu.focusItem.label;
                                  dialog.commandMode = Menu.commandModeAll;
                                  navigator.pushScreen(dialog);
                                  return;
                              }
                              if (command != cancelDeleteCommand && command != confirmDeleteCommand) {
                                  break;
                              }
                              // Only confirm removes the quick text; both confirm and cancel then
                              // call startFetchFromDisplayable.
                              if (command == confirmDeleteCommand) {
                                  EmailAccounts.removeQuickText(index);
                              }
                              navigator.startFetchFromDisplayable((Object) null);
                              break;
                          }
                          CommandForm editor;
                          (editor = new CommandForm(navigator, optionNames, index, (short) 1)).show();
                          return;
                      }
                  case 5:
                      {
                          // The checkbox state is written to global setting 9 before the command
                          // is examined, so any command reaching this case saves it.
                          EmailAccounts.setGlobalInt((short) 9, checkboxItem.firstCheckedIndex() >= 0 ? 1 : 0);
                          EmailAccounts.flushGlobalConfig();
                          if (command == confirmCommand) {
                              Boolean[] flags = (Boolean[]) menu.mode;
                              navigator.screenManager.onBack(flags[0].booleanValue(), flags[1].booleanValue());
                              return;
                          }
                          if (command == this.okCommand) {
                              navigator.onCommandEvent(data);
                              return;
                          }
                          break;
                      }
                  default:
                      break;
              }
          }
          return;
      }
      navigate(command, true);
  }

  /**
   * Context commands for the focused item. In mode 0 the navigation rows offer their page command,
   * and a kind 12 TextItem offers more; getCommands records that item's label in selectedValue for
   * onCommand. Lists in modes 1 and 3 offer select, and kind 21 rows offer detail in any mode.
   */
  public final Command[] getCommands(FormItem2 item, Menu menu) {
      Vector commands = new Vector();
      if (mode == 0) {
          if (item == prevNavItem) {
              commands.addElement(prevPageCommand);
          } else if (item == nextNavItem) {
              commands.addElement(nextPageCommand);
          }
          if (item != null && item.kind == 12 && item instanceof TextItem) {
              selectedValue = item.label;
              commands.addElement(moreCommand);
          }
      } else if (mode == 1 || mode == 3) {
          commands.addElement(listOkCommand);
      }
      if (item != null && item.kind == 21) {
          commands.addElement(detailCommand);
      }
      if (commands.size() == 0) {
          return new Command[0];
      }
      Command[] result = new Command[commands.size()];
      commands.copyInto(result);
      return result;
  }

  /**
   * A carousel change shifts the recipient folder from its current selection to the new tab when
   * the tab is within the folder's values, for example from 1 to 3 by shift(2). It then rebuilds
   * the whole list.
   */
  public final void onItemChanged(FormItem2 item) {
      if (item == listItem) {
          short position;
          if ((position = listItem.selectedTab) < ((MailWorker) data).secondaryFolder.values().length) {
              MailFolder choices;
              (choices = ((MailWorker) data).secondaryFolder).shift(position - choices.selectedIndex());
          }
          showRecipientList(data);
      }
  }

  /**
   * Returns false for every screen this handler builds.
   */
  public final boolean startTimer() {
      return false;
  }

  public static void setRedrawNeeded(boolean needed) {
      redrawNeeded = needed;
  }

  /**
   * Moves one entry forward or back in pageSource. Bounds are only checked when the store has
   * entries. Past the end, a store with a next page switches and starts at index 0; before the
   * start, it switches and starts at the new store's last index. For example count 10 and index 9
   * moving forward gives 10, which needs the next page, or else the call returns.
   */
  private void navigate(Command direction, boolean ask) {
      if (this.pageSource == null) {
          return;
      }
      MessageStore store;
      boolean[] flags;
      boolean hasPrevious = (flags = (store = this.pageSource).getPagingFlags())[0];
      boolean hasNext = flags[1];
      int index = store.currentIndex;
      int count = store.count;
      Command forward = Menu.cmdNextMessage;
      Command backward = Menu.cmdPreviousMessage;
      if (direction == forward) {
          index++;
          if (count > 0 && index > count - 1) {
              if (!hasNext) {
                  return;
              }
              store.switchPage(true);
              store = store.owner.current;
              index = 0;
          }
      } else if (direction == backward) {
          index--;
          if (count > 0 && index < 0) {
              if (!hasPrevious) {
                  return;
              }
              store.switchPage(false);
              index = (store = store.owner.current).count;
              index--;
          }
      }
      Object entry = null;
      // Any exception while loading leaves entry null, which the check below treats like an entry
      // that could not be loaded.
      try {
          entry = store.loadEntry(store.keyAt(index));
      } catch (Exception e) {}
      // An entry that cannot be loaded shows the skip prompt only when global setting 8 is 1 and
      // ask is set. The direction is kept in the dialog's menu.mode and the index in the checkbox
      // label, and pageSource stays unchanged.
      if (entry == null && EmailAccounts.getGlobalInt((short) 8) == 1 && ask) {
          cancelCommand = new Command(Lang.getString(206), Command.SCREEN, 1);
          Object[] parts;
          Menu dialog;
          (dialog = (Menu) (parts = createChoiceForm(Lang.getString(55), new String[]{Lang.getString(43)}, false, Lang.getString(214), cancelCommand, this, 1114673, true))[0]).mode = direction;
          selectedItem = (FormItem) parts[1];
          ((FormItem2) selectedItem).label = String.valueOf(index);
          this.continueCommand = (Command) parts[2];
          navigator.pushScreen(dialog);
          return;
      }
      // On success the store found above becomes pageSource. The entry is selected and a command
      // event with value 0 is dispatched to show it.
      this.pageSource = store;
      this.pageSource.select(index);
      MailController.setDebugEnabled(true);
      MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) 0, MidletBase.packString(null)));
  }

}
