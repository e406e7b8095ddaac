/*
 * Drives an email composition screen built on a Menu, covering new messages, replies, reply-all
 * and forwards, plus draft-backed variants in which mode n+4 pairs with mode n. The constructor
 * settles the mode and fills the fields from the MessageStore, using buildScreen to create the
 * FormItems. Fields are then reached through numeric ids 1 to 6 by getFieldText, setFieldText,
 * setFieldVisible, isFieldShown and focusField, while focusedField records which field commands
 * and insertAddresses act on. getCommands offers commands for the focused item, onCommand
 * dispatches them, and trySend checks the addresses before passing the split recipient arrays to
 * the MailController send method that matches the mode. splitAddresses, findSeparator and
 * skipSeparators break the address text into tokens using the shared separators string.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public class MessageComposer implements ActionHandler {
   /**
    * Inner array taken from element 3 of the constructor's first argument; it is handed to
    * dispatchEvent when the user backs out unchanged or confirms discarding.
    */
   private Object[] returnData;
   public Mailbox mailbox;
   public MessageStore store;
   public String messageId;
   /**
    * Modes 1 to 3 need a mailbox and a message id. Modes 4 to 7 read a stored record. trySend and
    * sendMessage treat mode m >= 4 like m - 4, but also pass the message id along.
    */
   public short mode;
   public Object subjectField = null;
   public Object toField = null;
   public Object bodyField = null;
   public Object extraField = null;
   public Object ccField = null;
   public Object bccField = null;
   /**
    * Static, so it is shared by every composer. A loaded draft whose sent flag parses to 1 sets
    * it, and buildScreen uses it as the initial state of the copy checkbox.
    */
   public static boolean saveCopy = false;
   /**
    * Incremented each time addToCommand runs and reset to zero by clear.
    */
   private int retryCount;
   /**
    * Static record of the item getCommands last handled. It lets the caret-home step fire only
    * when focus arrives from a different item that was seen before. sendMessage and clear reset it
    * to null.
    */
   private static FormItem2 lastItem;
   public Command sendCommand;
   public Command backCommand;
   public Command addCcCommand;
   public Command clearCcCommand;
   public Command confirmCancelCommand;
   public Command cancelCommand;
   public Command confirmClearCommand;
   public Command attachCommand;
   public Command addToCommand;
   public Command clearToCommand;
   public Command confirmClearToCommand;
   public Command editToCommand;
   public Command editCcCommand;
   public Command editBccCommand;
   public Command addFromCommand;
   public Command addReplyCommand;
   public Command discardCommand;
   public Command keepEditingCommand;
   public Menu recipientForm;
   public Command addressCommand;
   public Command helpCommand;
   public Command previewCommand;
   public Object sourceMessage = null;
   public Object screen = null;
   public String defaultSender = "";
   public String subject = "";
   public String[] toList = null;
   public String[] ccList = null;
   public MailController listener = null;
   /**
    * The field that commands and insertAddresses work on. getCommands updates it on every call,
    * and onCommand sets it before showing or clearing a field.
    */
   private Object focusedField = null;
   /**
    * isUnchanged treats field 4 as untouched when its text equals this value. Besides the
    * declaration, only clear assigns it, setting it to null.
    */
   private String originalHash = null;
   public boolean hasCopyOption;
   public Object saveCopyCheckbox;
   /**
    * Set by buildScreen from the account. It is the capacity of the body field and the limit that
    * quoted text is truncated to in the constructor.
    */
   public int maxLength = 0;
   /**
    * Appended after truncated quoted text. Its length is reserved inside maxLength, so the result
    * never exceeds the limit.
    */
   private static String ellipsis = "...";
   /**
    * Once set, getCommands stops moving the caret home. Only the constructor resets it, so this
    * happens at most once per composer.
    */
   public boolean focusHandled = false;
   public Command sendOptionCommand;
   public Command sendOptionNowCommand;
   public FormItem sendOptionList;
   /**
    * Chooses what runPendingAction does: 0 redisplays the composer, 1 opens the recipient list via
    * openPreview, and 2 opens the read-only recipient editor.
    */
   private short pendingAction;
   /**
    * Every character here counts as a delimiter between addresses in splitAddresses,
    * findSeparator, skipSeparators and insertAddresses.
    */
   public static String separators = new String(" ,;><&'\"");

   public MessageComposer(Object[] returnData, Mailbox mb, String _messageID, short _mode, String title, Object sourceMessage, MailController listener, boolean isPopupMode) throws RuntimeException {
      this.sourceMessage = sourceMessage;
      this.listener = listener;
      this.pendingAction = 0;
      this.hasCopyOption = isPopupMode;
      this.focusHandled = false;
      // A draft send in mode 4 cannot work without a mailbox, so this fails early, before any
      // screen state is built.
      if(mb == null && _mode == 4) {
         throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");
      } else {
         EmailAccounts.getAccount(EmailAccounts.findAccountByEmail(((MailWorker)this.sourceMessage).port));
         String subjectFromCall = null;
         // Element 0 holds a Short code. When that code is anything other than 4101, element 1 is
         // read as a string that mode 0 later places into field 2.
         this.returnData = (Object[])returnData[3];
         if(((Short)returnData[0]).shortValue() != 4101) {
            subjectFromCall = (String)returnData[1];
         }

         this.mailbox = mb;
         this.store = this.mailbox != null ? this.mailbox.store : null;
         this.messageId = _messageID;
         String[] account;
         // The sender address is taken from entry 20 of the default account if that entry is
         // non-empty, otherwise from entry 9. If there is no account, defaultSender keeps its
         // empty initial value.
         if((account = EmailAccounts.getAccount(EmailAccounts.getDefaultAccountIndex())) != null && account[20].length() > 0) {
            this.defaultSender = account[20];
         } else if(account != null && account[9].length() > 0) {
            this.defaultSender = account[9];
         }

         if(_mode == 4) {
            this.mode = 4;
            // With a blank message id the mode stays 4 and nothing is loaded from the store.
            if(!MailTextHelper.isBlank(this.messageId)) {
               int i = this.store.indexOf(this.messageId);
               try {
                  this.store.loadRecord(i);
                  // The draft's mode is 4 plus the stored record length, so a stored length of 2
                  // gives mode 6, which later runs the reply-all paths.
                  this.mode = (short)(4 + this.store.recordLengths[i]);
                  this.subject = this.store.subjects[i];
                  this.toList = EmailAccounts.toArray(this.store.toLists[i]);
                  this.ccList = EmailAccounts.toArray(this.store.ccLists[i]);
                  // The parsed value is discarded, but a non-numeric priority throws here. The
                  // catch below then skips the saveCopy assignment and keeps whatever was already
                  // loaded.
                  Integer.parseInt(this.store.priorities[i]);
                  saveCopy = Integer.parseInt(this.store.sentFlags[i]) == 1;
               } catch (IndexOutOfBoundsException e) {
               } catch (NumberFormatException e) {
               }
            }
         } else {
            this.mode = _mode;
         }

         // Reply, reply-all and forward read the original message, so the mailbox and id are
         // mandatory. The subject falls back to fallbackSubjectOf when subjectOf is blank.
         if(this.mode == 1 || this.mode == 2 || this.mode == 3) {
            if(mb == null || MailTextHelper.isBlank(_messageID)) {
               throw new RuntimeException("Invalid mailbox or messageID for this send operation");
            }

            this.subject = this.store.subjectOf(this.messageId);
            if(MailTextHelper.isBlank(this.subject)) {
               this.subject = this.store.fallbackSubjectOf(this.messageId);
            }
         }

         Lang.getText(Lang.tableQ);
         switch(this.mode) {
         case 1:
            Lang.getString(169);
            break;
         case 2:
            Lang.getString(170);
            break;
         case 3:
            Lang.getString(160);
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            Lang.getString(157);
            break;
         default:
            break;
         }

         // The screen must exist before the commands are created, because createCommand registers
         // each one on the Menu through addSecondaryCommand.
         this.ensureScreen();
         this.backCommand = Menu.cmdSelect;
         // All the command factories end in createCommand. The slot and position arguments passed
         // here are not used by them.
         this.sendCommand = this.createEndCommand(Lang.getString(155), 4);
         this.editToCommand = this.createCommandWithSlot(Lang.getString(151), 2);
         this.editCcCommand = this.createCommandWithSlot(Lang.getString(151), 3);
         this.editBccCommand = this.createCommandWithSlot(Lang.getString(151), 4);
         this.addressCommand = this.createNumberedCommand(Lang.getString(213), 5);
         this.helpCommand = Menu.cmdBack;
         this.addCcCommand = this.createNumberedCommand(Lang.getString(149), 7);
         this.clearCcCommand = this.createCommand(Lang.getString(152));
         this.addToCommand = this.createCommandWithSlot(Lang.getString(150), 7);
         this.clearToCommand = this.createCommand(Lang.getString(153));
         this.addFromCommand = this.createCommand(Lang.getString(161));
         this.addReplyCommand = this.createCommand(Lang.getString(161));
         this.attachCommand = this.createCommandWithSlot(Lang.getString(154), 6);
         this.previewCommand = this.createNumberedCommand(Lang.getString(42), 8);
         // Modes 5 and 6 replace the caller's title with string 130, and mode 7 replaces it with
         // string 114. Every other mode keeps the title as passed.
         if(this.mode != 5 && this.mode != 6) {
            if(this.mode == 7) {
               title = Lang.getString(114);
            }
         } else {
            title = Lang.getString(130);
         }

         // buildScreen sets maxLength, and the quote truncation below depends on it, so this call
         // must come before the fields are filled.
         this.buildScreen(title, account);
         this.addScreenCommand(this.backCommand);
         // Fields are filled only when there is a source message to read.
         if(this.mailbox != null && !MailTextHelper.isBlank(this.messageId)) {
            switch(this.mode) {
            case 1: {
               String prefix;
               if(MailTextHelper.isBlank(prefix = Lang.getText(Lang.tableR))) {
                  prefix = "";
               }

               String body;
               String text;
               // Quoted text is capped at maxLength. For example, with a limit of 100, a
               // 10-character prefix and a 120-character body, the body is cut to 100 - 10 - 3 =
               // 87 characters and the ellipsis restores a total of 100.
               if(!MailTextHelper.isBlank(body = this.store.bodyOf(this.messageId)) && body.length() + prefix.length() > this.maxLength) {
                  text = new StringBuffer().append(prefix).append(truncate(body, this.maxLength - prefix.length() - ellipsis.length())).append(ellipsis).toString();
               } else {
                  text = new StringBuffer().append(prefix).append(body).toString();
               }

               this.setFieldText(3, text);
               // When the selected provider is not 1, field 2 receives the store's subjectOf
               // value, or its fallback when that is blank. Provider 1 shows that text in field 1
               // instead, as set up by buildScreen.
               if(EmailAccounts.getSelectedProviderIdValue() != 1) {
                  String sender;
                  if(MailTextHelper.isBlank(sender = this.store.subjectOf(this.messageId))) {
                     sender = this.store.fallbackSubjectOf(this.messageId);
                  }

                  this.setFieldText(2, sender);
               }
               break;
            }
            case 2: {
               String prefix;
               if(MailTextHelper.isBlank(prefix = Lang.getText(Lang.tableR))) {
                  prefix = "";
               }

               String body;
               String text;
               if(!MailTextHelper.isBlank(body = this.store.bodyOf(this.messageId)) && body.length() + prefix.length() > this.maxLength) {
                  text = new StringBuffer().append(prefix).append(truncate(body, this.maxLength - prefix.length() - ellipsis.length())).append(ellipsis).toString();
               } else {
                  text = new StringBuffer().append(prefix).append(body).toString();
               }

               this.setFieldText(3, text);
               break;
            }
            case 3: {
               String prefix;
               // Forwarding takes its prefix from tableF, while both reply modes use tableR.
               // Otherwise the truncation follows the same steps.
               if(MailTextHelper.isBlank(prefix = Lang.getText(Lang.tableF))) {
                  prefix = "";
               }

               String body;
               String text;
               if(!MailTextHelper.isBlank(body = this.store.bodyOf(this.messageId)) && body.length() + prefix.length() > this.maxLength) {
                  text = new StringBuffer().append(prefix).append(truncate(body, this.maxLength - prefix.length() - ellipsis.length())).append(ellipsis).toString();
               } else {
                  text = new StringBuffer().append(prefix).append(body).toString();
               }

               this.setFieldText(3, text);
               break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
               Vector recipients;
               // Draft modes restore the stored to, cc and bcc lists and make their fields
               // visible. The join flag is true for every draft mode except plain 4.
               if((recipients = this.store.recipientsOf(this.messageId)) != null && recipients.size() > 0) {
                  this.setFieldText(2, MailTextHelper.joinStrings(EmailAccounts.toArray(recipients), ',', this.mode != 4));
                  this.setFieldVisible(2, true);
               }

               this.setFieldText(3, this.store.bodyOf(this.messageId));
               StoredMessage stored;
               // A stored attachment record, if any, supplies the text of field 4.
               if((stored = this.store.attachmentOf(this.messageId)) != null) {
                  this.setFieldText(4, stored.body);
               }

               Vector ccRecipients;
               // cc and bcc are always shown or hidden as a pair, so stored cc addresses make both
               // fields visible.
               if((ccRecipients = this.store.ccOf(this.messageId)) != null && ccRecipients.size() > 0) {
                  this.setFieldVisible(5, true);
                  this.setFieldVisible(6, true);
                  this.setFieldText(5, MailTextHelper.joinStrings(EmailAccounts.toArray(ccRecipients), ',', this.mode != 4));
               }

               Vector bccRecipients;
               if((bccRecipients = this.store.bccOf(this.messageId)) != null && bccRecipients.size() > 0) {
                  // bcc shows the pair only if cc has not already done so. setFieldVisible ignores
                  // repeat requests in either case.
                  if(!this.isFieldShown(5)) {
                     this.setFieldVisible(5, true);
                     this.setFieldVisible(6, true);
                  }

                  this.setFieldText(6, MailTextHelper.joinStrings(EmailAccounts.toArray(bccRecipients), ',', this.mode != 4));
               }
               break;
            }
            default:
               break;
            }
         }

         // Only a plain new message takes the caller-supplied text, placing it in field 2.
         if(this.mode == 0 && subjectFromCall != null) {
            this.setFieldText(2, subjectFromCall);
         }

         // Both reply modes and their draft forms start with the caret in field 4, and
         // focusedField matches this so that commands target it.
         if(this.mode == 2 || this.mode == 6 || this.mode == 1 || this.mode == 5) {
            this.focusedField = this.extraField;
            this.focusField(4);
         }

      }
   }

   /**
    * Drops all references so the composer can be released. Once it has run, every field accessor
    * would dereference null. maxLength, returnData, focusHandled and the static saveCopy keep
    * their values.
    */
   public void clear() {
      this.mailbox = null;
      this.store = null;
      this.messageId = null;
      this.mode = 0;
      this.subjectField = null;
      this.toField = null;
      this.bodyField = null;
      this.extraField = null;
      this.ccField = null;
      this.bccField = null;
      this.sendCommand = null;
      this.backCommand = null;
      this.addCcCommand = null;
      this.clearCcCommand = null;
      this.confirmCancelCommand = null;
      this.cancelCommand = null;
      this.confirmClearCommand = null;
      this.attachCommand = null;
      this.addToCommand = null;
      this.clearToCommand = null;
      this.confirmClearToCommand = null;
      this.editToCommand = null;
      this.editCcCommand = null;
      this.editBccCommand = null;
      this.addFromCommand = null;
      this.addReplyCommand = null;
      this.discardCommand = null;
      this.keepEditingCommand = null;
      this.addressCommand = null;
      this.helpCommand = null;
      this.previewCommand = null;
      this.retryCount = 0;
      lastItem = null;
      this.recipientForm = null;
      this.sourceMessage = null;
      this.screen = null;
      this.defaultSender = null;
      this.subject = null;
      this.toList = null;
      this.ccList = null;
      this.listener = null;
      this.focusedField = null;
      this.originalHash = null;
      this.hasCopyOption = false;
      this.saveCopyCheckbox = null;
      this.sendOptionCommand = null;
      this.sendOptionNowCommand = null;
      this.sendOptionList = null;
      this.pendingAction = 0;
   }

   public final int currentFieldIndex() {
      // Returns -1 when nothing is focused, otherwise the field id from indexOfField, which is 0
      // for an item that is not one of the six fields.
      return this.focusedField != null?this.indexOfField(this.focusedField):-1;
   }

   public static String truncate(String text, int maxLength) {
      // Keeps the first maxLength characters. The caller must pass a value between 0 and the text
      // length.
      return text.substring(0, maxLength);
   }

   public void ensureScreen() {
      if(this.screen == null) {
         // Created lazily with this composer as the Menu's action handler, so onCommand and
         // getCommands receive its events.
         this.screen = new Menu(this);
      }
   }

   public void buildScreen(String text, String[] account) {
      // Reads the account's text limit first, because the body field below is created with it as
      // its capacity.
      this.maxLength = EmailAccounts.getMaxTextLength(account);
      this.ensureScreen();
      ((Menu)this.screen).clearImage();
      ((Menu)this.screen).setCentered(false);
      ((Menu)this.screen).commandMode = Menu.commandModeNone;
      // There are three layouts. Provider 1 in modes 1 and 5 shows subjectField holding the
      // subject and hides toField. Other modes apart from 2 and 6 show toField and leave
      // subjectField null. Modes 2 and 6 show subjectField holding all original recipients and
      // hide toField.
      if(EmailAccounts.getSelectedProviderIdValue() == 1 && (this.mode == 1 || this.mode == 5)) {
         // The capacity equals the initial text length, so the field holds exactly the subject it
         // starts with.
         this.subjectField = FormItem.newInputField((Menu)this.screen, Lang.getString(137), this.subject, 41943040, this.subject.length());
         this.toField = FormItem.newInputField((Menu)this.screen, "", "", 8388610, 300);
         ((FormItem)this.toField).labelIndent = Menu.defaultFont.stringWidth(Lang.getString(137));
         ((Menu)this.screen).addItem((FormItem)this.subjectField);
         this.focusedField = this.subjectField;
      } else if(this.mode != 2 && this.mode != 6) {
         // In this layout subjectField stays null, so field id 1 must not be read, written or
         // focused.
         this.toField = FormItem.newInputField((Menu)this.screen, Lang.getString(137), "", 8388610, 300);
         ((Menu)this.screen).addItem((FormItem)this.toField);
         this.focusedField = this.toField;
      } else {
         String recipients = this.subject;
         String[][] lists;
         // The shown text is the subject followed by the other recipients. For example, subject
         // a@x, to b@y and cc c@z give "a@x,b@y,c@z". getRecipients has already removed the user's
         // own address.
         if((lists = this.getRecipients())[0].length > 0) {
            recipients = new StringBuffer().append(recipients).append(",").append(MailTextHelper.joinStrings(lists[0], ',', false)).toString();
         }

         if(lists[1].length > 0) {
            recipients = new StringBuffer().append(recipients).append(",").append(MailTextHelper.joinStrings(lists[1], ',', false)).toString();
         }

         this.subjectField = FormItem.newInputField((Menu)this.screen, Lang.getString(137), recipients, 41943040, recipients.length());
         ((Menu)this.screen).addItem((FormItem)this.subjectField);
         this.toField = FormItem.newInputField((Menu)this.screen, "", "", 8388610, 300);
         ((FormItem)this.toField).labelIndent = Menu.defaultFont.stringWidth(Lang.getString(137));
         this.focusedField = this.subjectField;
      }

      int flags = 4194304;
      // The body combines the shared flag with 0x800000 and is limited to maxLength. Field 4 is an
      // editor limited to 1000 characters and sized by the value 6.
      this.bodyField = FormItem.newInputField((Menu)this.screen, Lang.getString(111), "", flags | 0x800000, this.maxLength);
      this.extraField = FormItem.newEditor((Menu)this.screen, Lang.getString(115), "", flags, 1000, 6);
      // cc and bcc are created but not added here. setFieldVisible inserts them when they are
      // needed.
      this.ccField = FormItem.newInputField((Menu)this.screen, Lang.getString(109), "", 8388610, 300);
      this.bccField = FormItem.newInputField((Menu)this.screen, Lang.getString(108), "", 8388610, 300);
      ((Menu)this.screen).addItem((FormItem)this.bodyField);
      ((Menu)this.screen).addItem((FormItem)this.extraField);
      // Non-blank title text is parsed into items and appended after the editable fields.
      if(!MailTextHelper.isBlank(text)) {
         FormItem2[] items = FormItem.parseText((Menu)this.screen, text, false, true, -1, false, false);
         for(int i = 0; i < items.length; ++i) {
            ((Menu)this.screen).addItem(items[i]);
         }
      }

      // The copy checkbox exists only in popup mode. isSaveCopyChecked and trySend depend on it
      // being non-null.
      if(this.hasCopyOption) {
         this.saveCopyCheckbox = FormItem.newChoiceGroup((Menu)this.screen, null, 2, new String[]{Lang.getString(172)}, new int[]{1117248, 1117249});
         ((Menu)this.screen).addItem((FormItem)this.saveCopyCheckbox);
         ((FormItem)this.saveCopyCheckbox).setChecked(0, saveCopy);
      }

   }

   public final String[][] getRecipients() {
      String[][] result = new String[2][];
      // Mode 6 uses the lists loaded from the draft record, while every other mode asks the store
      // by message id, so store must be set in those modes. Both results omit defaultSender.
      if(this.mode == 6) {
         result[0] = removeAddress(this.toList, this.defaultSender);
         result[1] = removeAddress(this.ccList, this.defaultSender);
      } else {
         result[0] = removeAddress(EmailAccounts.toArray(this.store.recipientsOf(this.messageId)), this.defaultSender);
         result[1] = removeAddress(EmailAccounts.toArray(this.store.ccOf(this.messageId)), this.defaultSender);
      }

      return result;
   }

   public Command createCommand(String text) {
      // Each command is added to the composer's Menu as a secondary command.
      return ((Menu)this.screen).addSecondaryCommand(text);
   }

   public Command createCommandWithSlot(String text, int slot) {
      return this.createCommand(text);
   }

   public Command createEndCommand(String text, int positions) {
      return this.createCommand(text);
   }

   public Command createNumberedCommand(String text, int slot) {
      return this.createCommand(text);
   }

   public Command addScreenCommand(Command command) {
      // Becomes the Menu's default command. The constructor uses it for backCommand, and
      // openRecipientEditor does the same on its own form.
      return ((Menu)this.screen).setDefaultCommand(command);
   }

   public String getFieldText(int fieldId) {
      String value = null;
      // Ids map as 1 subject, 2 to, 3 body, 4 extra, 5 cc and 6 bcc. Any other id returns null,
      // and an id whose field was never created throws.
      switch(fieldId) {
      case 1:
         value = ((FormItem)this.subjectField).getText();
         break;
      case 2:
         value = ((FormItem)this.toField).getText();
         break;
      case 3:
         value = ((FormItem)this.bodyField).getText();
         break;
      case 4:
         value = ((FormItem)this.extraField).getText();
         break;
      case 5:
         value = ((FormItem)this.ccField).getText();
         break;
      case 6:
         value = ((FormItem)this.bccField).getText();
         break;
      default:
         break;
      }

      return value;
   }

   public boolean isHtmlMode() {
      // Always false, so the HTML signature step in trySend never runs and header slot 6 is always
      // "0".
      return false;
   }

   public boolean isSaveCopyChecked() {
      // Requires the copy checkbox, which only exists when hasCopyOption was set.
      return ((FormItem)this.saveCopyCheckbox).isChecked(0);
   }

   public void setFieldText(int fieldId, String text) {
      // Uses the same id map as getFieldText. Unknown ids are ignored.
      switch(fieldId) {
      case 1:
         ((FormItem)this.subjectField).setText(text);
         break;
      case 2:
         ((FormItem)this.toField).setText(text);
         break;
      case 3:
         ((FormItem)this.bodyField).setText(text);
         break;
      case 4:
         ((FormItem)this.extraField).setText(text);
         break;
      case 5:
         ((FormItem)this.ccField).setText(text);
         break;
      case 6:
         ((FormItem)this.bccField).setText(text);
         break;
      default:
         break;
      }

   }

   public void setFieldVisible(int fieldId, boolean flag) {
      switch(fieldId) {
      // The to field goes before cc when cc is shown, otherwise before the body. cc and bcc each
      // go directly before the body, so showing cc and then bcc gives the order to, cc, bcc, body.
      case 2:
         // The containsItem checks make repeated show or hide calls harmless no-ops.
         if(flag && !((Menu)this.screen).containsItem((FormItem)this.toField)) {
            if(((Menu)this.screen).containsItem((FormItem)this.ccField)) {
               ((Menu)this.screen).insertItemBefore((FormItem)this.toField, (FormItem)this.ccField);
            } else {
               ((Menu)this.screen).insertItemBefore((FormItem)this.toField, (FormItem)this.bodyField);
            }
         } else if(!flag && ((Menu)this.screen).containsItem((FormItem)this.toField)) {
            ((Menu)this.screen).removeItem((FormItem)this.toField);
         }
         break;
      case 5:
         if(flag && !((Menu)this.screen).containsItem((FormItem)this.ccField)) {
            ((Menu)this.screen).insertItemBefore((FormItem)this.ccField, (FormItem)this.bodyField);
         } else if(!flag && ((Menu)this.screen).containsItem((FormItem)this.ccField)) {
            ((Menu)this.screen).removeItem((FormItem)this.ccField);
         }
         break;
      case 6:
         if(flag && !((Menu)this.screen).containsItem((FormItem)this.bccField)) {
            ((Menu)this.screen).insertItemBefore((FormItem)this.bccField, (FormItem)this.bodyField);
         } else if(!flag && ((Menu)this.screen).containsItem((FormItem)this.bccField)) {
            ((Menu)this.screen).removeItem((FormItem)this.bccField);
         }
         break;
      default:
         break;
      }
   }

   public boolean isFieldShown(int fieldId) {
      // Ids 3 and 4 and unknown ids report true, because the body and field 4 are always on
      // screen.
      boolean shown = true;
      switch(fieldId) {
      case 1:
         shown = ((Menu)this.screen).containsItem((FormItem)this.subjectField);
         break;
      case 2:
         shown = ((Menu)this.screen).containsItem((FormItem)this.toField);
         break;
      case 5:
         shown = ((Menu)this.screen).containsItem((FormItem)this.ccField);
         break;
      case 6:
         shown = ((Menu)this.screen).containsItem((FormItem)this.bccField);
         break;
      default:
         break;
      }

      return shown;
   }

   public void focusField(int fieldId) {
      // The default target is toField, or bodyField in the layouts where toField starts hidden. It
      // is used when the id is 0 or unknown, for example when indexOfField did not recognise an
      // item.
      FormItem item = (FormItem)this.toField;
      if(EmailAccounts.getSelectedProviderIdValue() == 1 && (this.mode == 1 || this.mode == 5) || this.mode == 2 || this.mode == 6) {
         item = (FormItem)this.bodyField;
      }

      switch(fieldId) {
      case 1:
         item = (FormItem)this.subjectField;
         break;
      case 2:
         item = (FormItem)this.toField;
         break;
      case 3:
         item = (FormItem)this.bodyField;
         break;
      case 4:
         item = (FormItem)this.extraField;
         break;
      case 5:
         item = (FormItem)this.ccField;
         break;
      case 6:
         item = (FormItem)this.bccField;
         break;
      default:
         break;
      }

      ((Menu)this.screen).setFocus(item);
   }

   public final int indexOfField(Object item) {
      int index = 0;
      // A null item and an item that is not one of the six fields both give 0, which the
      // getFieldText and setFieldText switches ignore.
      if(item == null) {
         return 0;
      }

      if(item == this.subjectField) {
         index = 1;
      } else if(item == this.toField) {
         index = 2;
      } else if(item == this.bodyField) {
         index = 3;
      } else if(item == this.extraField) {
         index = 4;
      } else if(item == this.ccField) {
         index = 5;
      } else if(item == this.bccField) {
         index = 6;
      }

      return index;
   }

   public void showScreen() {
      // Shows this composer's Menu through the shared MIDlet instance.
      MidletBase.instance.handleScreen((Menu)this.screen);
   }

   public final boolean checkEmptyFields(boolean draft) {
      boolean valid = true;
      // A draft save outside modes 2 and 6 is refused only when fields 2 to 6 are all blank. Field
      // 1 is not checked.
      if(draft && this.mode != 2 && this.mode != 6) {
         if(MailTextHelper.isBlank(this.getFieldText(2)) && MailTextHelper.isBlank(this.getFieldText(3)) && MailTextHelper.isBlank(this.getFieldText(4)) && MailTextHelper.isBlank(this.getFieldText(5)) && MailTextHelper.isBlank(this.getFieldText(6))) {
            Menu warningScreen = ScreenBuilder.openPage(1114674, Lang.getString(93), this, null);
            MidletBase.instance.handleScreen(warningScreen);
            valid = false;
         }
      } else if(MailTextHelper.isBlank(this.getFieldText(2)) && !draft && this.mode != 2 && this.mode != 6 && (EmailAccounts.getSelectedProviderIdValue() != 1 || this.mode != 1 && this.mode != 5)) {
         Menu warningScreen = ScreenBuilder.openPage(1114674, Lang.getString(90), this, null);
         MidletBase.instance.handleScreen(warningScreen);
         valid = false;
      }

      return valid;
   }

   public final boolean isUnchanged() {
      String attachHash;
      // Field 4 counts as untouched when it is blank or still equal to originalHash. Field 1 is
      // never compared, so a prefilled subject alone does not count as an edit.
      boolean emptyAtt = MailTextHelper.isBlank(attachHash = this.getFieldText(4)) || attachHash.equals(this.originalHash);
      if(MailTextHelper.isBlank(this.getFieldText(2)) && MailTextHelper.isBlank(this.getFieldText(3)) && emptyAtt && MailTextHelper.isBlank(this.getFieldText(5)) && MailTextHelper.isBlank(this.getFieldText(6))) {
         return true;
      }

      return false;
   }

   public final void sendMessage(boolean returnToAppState) {
      lastItem = null;
      // Modes 0 to 3 refuse to save once the last draft's store already holds 10 records. The
      // draft modes are not checked, because they rewrite an existing record.
      if(this.mode >= 0 && this.mode <= 3 && ((MailWorker)this.sourceMessage).lastDraft.store.count >= 10) {
         Menu warningScreen = ScreenBuilder.openPage(1114674, Lang.getString(85), this, null);
         MidletBase.instance.handleScreen(warningScreen);
         return;
      }

      String[] header = null;
      String[] recipientList = null;
      String[] ccAddresses = null;
      // The header slots are 0 id, 1 display name, 2 from address, 3 reply address, 4 subject, 5
      // date, 6 HTML flag and 7 copy flag. Modes 1 to 3 fill them from the live message and
      // mailbox.
      if((this.mode == 1 || this.mode == 2 || this.mode == 3) && this.mailbox != null && !MailTextHelper.isBlank(this.messageId)) {
         header = new String[8];
         header[0] = this.messageId;
         header[1] = this.store.displayName(this.messageId);
         header[2] = this.mailbox.fromAddress;
         header[3] = this.mailbox.replyAddress;
         header[4] = this.subject;
         header[5] = this.store.dateTexts[this.store.indexOf(this.messageId)];
         header[6] = String.valueOf(this.isHtmlMode() ? 1 : 0);
         header[7] = "0";
         if(this.hasCopyOption) {
            header[7] = String.valueOf(this.isSaveCopyChecked() ? 1 : 0);
         }

         recipientList = EmailAccounts.toArray(this.store.recipientsOf(this.messageId));
         ccAddresses = EmailAccounts.toArray(this.store.ccOf(this.messageId));
      } else if(this.mode >= 4 && this.mode <= 7 && this.mailbox != null && !MailTextHelper.isBlank(this.messageId)) {
         int idx = -1;

         try {
            idx = this.store.indexOf(this.messageId);
         } catch (Exception e) {
         }

         if(idx > -1) {
            header = new String[8];
            header[0] = this.store.fromNames[idx];
            header[1] = this.store.fromEmails[idx];
            header[2] = this.store.fromAddresses[idx];
            header[3] = this.store.replyAddresses[idx];
            header[4] = this.store.subjects[idx];
            header[5] = this.store.dateTexts[idx];
            header[6] = String.valueOf(this.isHtmlMode() ? 1 : 0);
            header[7] = "0";
            if(this.hasCopyOption) {
               header[7] = String.valueOf(this.isSaveCopyChecked() ? 1 : 0);
            }

            recipientList = EmailAccounts.toArray(this.store.toLists[idx]);
            ccAddresses = EmailAccounts.toArray(this.store.ccLists[idx]);
         }
      }

      String body = this.getFieldText(4);
      if(this.checkEmptyFields(true)) {
         // Draft modes pass mode - 4, so mode 5 is sent as 1. The flag before the mode is true
         // only for a draft that has a message id.
         this.listener.sendMessageFromForm(splitAddresses(this.getFieldText(2)), this.getFieldText(3), body, null, splitAddresses(this.getFieldText(5)), splitAddresses(this.getFieldText(6)), this.sourceMessage, this.mode >= 4 ? !MailTextHelper.isBlank(this.messageId) : false, this.mode >= 4 ? this.mode - 4 : (int)this.mode, header, recipientList, ccAddresses, returnToAppState);
      }

   }

   /**
    * Commands that do not return early or open a dialog end by calling setPendingAction(0), which
    * redisplays the composer. That includes Menu.cmdBack, the default command of the recipient
    * editor.
    */
   public final void onCommand(Command command, FormItem2 item, Menu menu) {
      if(command == this.attachCommand) {
         this.sendMessage(false);
         return;
      }

      if(command == this.sendCommand) {
         // A failed check has already shown its warning, so nothing more happens here.
         if(this.checkEmptyFields(false)) {
            // When global setting 8 is 1, the user is first asked through a choice form. Its two
            // commands are handled further down.
            if(EmailAccounts.getGlobalInt((short)8) == 1) {
               this.sendOptionNowCommand = new Command(Lang.getString(206), 1, 1);
               Object[] form = ScreenBuilder.createChoiceForm(Lang.getString(55), new String[]{Lang.getString(43)}, false, Lang.getString(214), this.sendOptionNowCommand, this, 1114673, true);
               Menu formScreen = (Menu)form[0];
               this.sendOptionList = (FormItem)form[1];
               this.sendOptionCommand = (Command)form[2];
               this.listener.pushScreen(formScreen);
               return;
            }

            this.trySend();
            return;
         }
      } else {
         if(command == this.backCommand) {
            if(MidletBase.isSuspended()) {
               MidletBase.instance.resumeIdle();
            }

            // An edited message needs confirmation. Otherwise the caller's return data is
            // dispatched straight away.
            if(!this.isUnchanged()) {
               this.discardCommand = new Command(Lang.getString(207), 1, 1);
               this.keepEditingCommand = new Command(Lang.getString(195), 1, 1);
               Menu dialog = ScreenBuilder.createDialog(Lang.getString(49), this.discardCommand, this.keepEditingCommand, this, 1114673, false, true, false);
               this.listener.pushScreen(dialog);
               return;
            }

            MidletBase.instance.dispatchEvent(this.returnData);
            return;
         }

         if(command == this.addToCommand) {
            ++this.retryCount;
            this.focusedField = this.toField;
            this.setFieldVisible(2, true);
            this.focusField(2);
         } else if(command != Menu.cmdBack) {
            // The clear-to commands share the final branch below, and the clear-cc commands share
            // the one above it.
            if(command != this.clearToCommand && command != this.confirmClearToCommand) {
               if(command == this.cancelCommand) {
                  this.listener.onCommandEvent(this.sourceMessage);
               } else if(command == this.addCcCommand) {
                  this.focusedField = this.ccField;
                  this.setFieldVisible(5, true);
                  this.setFieldVisible(6, true);
                  this.focusField(5);
               } else if(command != this.clearCcCommand && command != this.confirmClearCommand) {
                  if(command == this.confirmCancelCommand) {
                     this.listener.onCommandEvent(this.sourceMessage);
                  } else {
                     if(command == this.discardCommand) {
                        MidletBase.instance.dispatchEvent(this.returnData);
                        return;
                     }

                     if(command == this.keepEditingCommand) {
                        this.listener.onCommandEvent(this.sourceMessage);
                        return;
                     }

                     if(command == this.sendOptionCommand) {
                        // A checked option stores 0, so the prompt is not shown on later sends.
                        // Leaving it unchecked stores 1. The setting is flushed before sending.
                        EmailAccounts.setGlobalInt((short)8, this.sendOptionList.firstCheckedIndex() >= 0 ? 0 : 1);
                        EmailAccounts.flushGlobalConfig();
                        this.trySend();
                        return;
                     }

                     if(command == this.sendOptionNowCommand) {
                        // Stores the same setting as the option above, but returns through
                        // onCommandEvent without sending.
                        EmailAccounts.setGlobalInt((short)8, this.sendOptionList.firstCheckedIndex() >= 0 ? 0 : 1);
                        EmailAccounts.flushGlobalConfig();
                        this.listener.onCommandEvent(this.sourceMessage);
                        return;
                     }

                     if(command == this.addFromCommand || command == this.addReplyCommand) {
                        // The add-from command targets the body and the add-reply command targets
                        // field 4. The fetch result is expected to arrive through insertAddresses,
                        // which writes to focusedField.
                        this.focusedField = command == this.addFromCommand ? this.bodyField : this.extraField;
                        this.listener.startFetchFromDisplayable(this.sourceMessage);
                        return;
                     }

                     if(command == this.editBccCommand || command == this.editCcCommand || command == this.editToCommand) {
                        MailFolder contacts = ((MailWorker)this.sourceMessage).secondaryFolder;
                        MailFolder mail;
                        // Unless the primary folder type is -23, 4 or 3, the store's allAddresses
                        // array is offered directly. For those three types the per-record address
                        // lists are flattened into a single array.
                        if((mail = ((MailWorker)this.sourceMessage).primaryFolder).getMailbox().folderType != -23 && mail.getMailbox().folderType != 4 && mail.getMailbox().folderType != 3) {
                           contacts.put(Lang.getString(216), mail.getMailbox().store.allAddresses);
                        } else {
                           MessageStore lists;
                           Vector[] vectors = (lists = mail.getMailbox().store).addressLists;
                           int next = 0;
                           int total = 0;
                           // First pass sizes the array, skipping null lists. For example, lists
                           // of sizes 3, null and 2 give 5 slots, which the second pass fills in
                           // record order.
                           for(int i = 0; i < lists.count; ++i) {
                              if(vectors[i] != null) {
                                 total += vectors[i].size();
                              }
                           }

                           String[] addresses = new String[total];
                           for(int i = 0; i < lists.count; ++i) {
                              if(vectors[i] != null) {
                                 int size = vectors[i].size();
                                 for(int j = 0; j < size; ++j) {
                                    addresses[next++] = (String)vectors[i].elementAt(j);
                                 }
                              }
                           }

                           contacts.put(Lang.getString(216), addresses);
                        }

                        // Recently sent addresses and the unique contact emails are added as
                        // further groups, and the first group is selected.
                        contacts.put(Lang.getText(Lang.tableV), ((MailWorker)this.sourceMessage).recentSent);
                        contacts.put(Lang.getString(175), ContactEditor.getUniqueEmails());
                        contacts.select(Lang.getString(216));
                        if(command == this.editBccCommand) {
                           this.focusedField = this.bccField;
                        } else if(command == this.editCcCommand) {
                           this.focusedField = this.ccField;
                        } else {
                           this.focusedField = this.toField;
                        }

                        // Runs openPreview at once, with focusedField already pointing at the
                        // field the chosen addresses should go into.
                        this.setPendingAction((short)1);
                        return;
                     }

                     if(command == this.addressCommand) {
                        this.setPendingAction((short)2);
                        return;
                     }

                     if(command == this.previewCommand) {
                        this.listener.markLastState();
                        ScreenBuilder builder = new ScreenBuilder(this.listener);
                        this.listener.pushScreen(builder.buildOptionForm(builder, this.sourceMessage, true));
                        return;
                     }
                  }
               } else {
                  // Clearing non-empty cc or bcc text asks for confirmation first. Otherwise this
                  // falls straight through to clearing.
                  if(command == this.clearCcCommand && (this.getFieldText(5).trim().length() > 0 || this.getFieldText(6).trim().length() > 0)) {
                     this.confirmClearCommand = new Command(Lang.getString(207), 1, 1);
                     this.confirmCancelCommand = new Command(Lang.getString(195), 1, 1);
                     Menu dialog = ScreenBuilder.createDialog(Lang.getString(53), this.confirmClearCommand, this.confirmCancelCommand, this, 1114673, false, true, false);
                     this.listener.pushScreen(dialog);
                     return;
                  }

                  // After confirmation, onCommandEvent runs first when the current display is not
                  // a Form, before the fields are cleared and hidden.
                  if(command == this.confirmClearCommand && !(MailController.instance.display.getCurrent() instanceof Form)) {
                     this.listener.onCommandEvent(this.sourceMessage);
                  }

                  // Focus moves to field 4 so that it does not stay on a field that is about to be
                  // removed.
                  this.focusedField = this.extraField;
                  this.setFieldText(5, "");
                  this.setFieldText(6, "");
                  this.setFieldVisible(5, false);
                  this.setFieldVisible(6, false);
               }
            } else {
               // Same confirm-then-clear flow as cc, but it checks only field 2 and hides only
               // toField.
               if(command == this.clearToCommand && this.getFieldText(2).trim().length() > 0) {
                  this.confirmClearToCommand = new Command(Lang.getString(207), 1, 1);
                  this.cancelCommand = new Command(Lang.getString(195), 1, 1);
                  Menu dialog = ScreenBuilder.createDialog(Lang.getString(53), this.confirmClearToCommand, this.cancelCommand, this, 1114673, false, true, false);
                  this.listener.pushScreen(dialog);
                  return;
               }

               if(!(MailController.instance.display.getCurrent() instanceof Form)) {
                  this.listener.onCommandEvent(this.sourceMessage);
               }

               this.focusedField = this.extraField;
               this.setFieldText(2, "");
               this.setFieldVisible(2, false);
            }
         }

         this.setPendingAction((short)0);
      }
   }

   public final void setPendingAction(short act) {
      // Stores the action and runs it at once, so a caller never leaves it pending.
      this.pendingAction = act;
      this.runPendingAction();
   }

   // Splits a text into addresses at any of the separator characters.
   private static String[] splitAddresses(String input) {
      // For example, "a@x, b@y;" yields "a@x" and "b@y". A final value with no separator after it
      // is still included, and input made only of separators yields an empty array.
      if(MailTextHelper.isBlank(input)) {
         return new String[0];
      } else {
         Vector temp = new Vector();
         int valueStart = skipSeparators(input, 0);

         // Each round cuts from valueStart to the next separator and then moves past the whole run
         // of separators. It stops once findSeparator reports -1 because the position has passed
         // the end.
         for(int[] sepInfo = findSeparator(input, valueStart); sepInfo[0] > -1; sepInfo = findSeparator(input, valueStart)) {
            temp.addElement(input.substring(valueStart, sepInfo[0]));
            valueStart = sepInfo[1];
         }

         String[] out = new String[temp.size()];

         for(int i = 0; i < temp.size(); ++i) {
            out[i] = ((String)temp.elementAt(i)).trim();
         }

         return out;
      }
   }

   // Returns the end of the current value and the start of the next one.
   private static final int[] findSeparator(String text, int pos) {
      if(MailTextHelper.isBlank(text)) {
         return new int[]{-1, -1};
      } else if(pos < text.length() && pos >= 0) {
         // end starts at the text length, so a value with no separator runs to the end. Among all
         // separator characters, the earliest index found wins.
         int end = text.length();

         for(int i = 0; i < separators.length(); ++i) {
            int index;
            if((index = text.indexOf(separators.charAt(i), pos)) < end && index > -1) {
               end = index;
            }
         }

         // Can return length + 1 when the last value ends the text, and the next call then treats
         // that position as out of range.
         int next = skipSeparators(text, end + 1);
         return new int[]{end, next};
      } else {
         return new int[]{-1, -1};
      }
   }

   private static final int skipSeparators(String text, int startIndex) {
      // Returns the first index at or after startIndex that is not a separator. It returns
      // startIndex unchanged when that is already at or past the end.
      for(; startIndex < text.length() && separators.indexOf(text.charAt(startIndex)) > -1; ++startIndex) {
      }

      return startIndex;
   }

   public final boolean insertAddresses(String[] email, boolean skipDelimiter) {
      boolean result = true;
      // A null array changes nothing and counts as success.
      if(email == null) {
         return true;
      } else {
         boolean hasSeparator = false;
         // focusedField must be one of the six fields. For any other item the id is 0,
         // getFieldText returns null and the length check throws.
         String currFieldValue = this.getFieldText(this.indexOfField(this.focusedField));
         String tmpValue = "";
         if(currFieldValue.length() != 0) {
            char last = currFieldValue.charAt(currFieldValue.length() - 1);

            for(int i = 0; i < separators.length(); ++i) {
               if(last == separators.charAt(i)) {
                  hasSeparator = true;
                  break;
               }
            }

            // Adds a ';' first when the existing text does not already end in a separator, so the
            // new address is not joined onto the last one.
            if(!hasSeparator && !skipDelimiter) {
               tmpValue = new StringBuffer().append(tmpValue).append(";").toString();
            }
         }

         int length = currFieldValue.length();

         for(int idx = 0; idx < email.length; ++idx) {
            // The running total starts from the current text and adds each address length, leaving
            // out the ';' characters. It must stay below 300, the capacity of the to, cc and bcc
            // fields. For example, 280 existing characters plus addresses of 10 and 15 reach 305,
            // so nothing is inserted.
            if((length += email[idx].length()) >= 300) {
               result = false;
               break;
            }

            tmpValue = new StringBuffer().append(tmpValue).append(email[idx]).toString();
            if(!skipDelimiter) {
               tmpValue = new StringBuffer().append(tmpValue).append(";").toString();
            }
         }

         // The insert is all or nothing. The field is written only if every address fitted,
         // otherwise only the warning is shown.
         if(result) {
            int focusedIndex = this.indexOfField(this.focusedField);
            this.setFieldText(focusedIndex, currFieldValue + tmpValue);

            this.focusField(focusedIndex);
         } else {
            Menu warningScreen = ScreenBuilder.openPage(1114674, Lang.getString(88), this, null);
            MidletBase.instance.handleScreen(warningScreen);
         }

         return result;
      }
   }

   public final void runPendingAction() {
      switch(this.pendingAction) {
      case 0:
         this.showScreen();
         break;
      case 1:
         // Both action 1 and action 2 bring the MIDlet out of its suspended state before opening
         // their screen.
         if(MidletBase.isSuspended()) {
            MidletBase.instance.resumeIdle();
         }

         this.openPreview();
         break;
      case 2:
         if(MidletBase.isSuspended()) {
            MidletBase.instance.resumeIdle();
         }

         this.openRecipientEditor();
         break;
      default:
         break;
      }

   }

   private static final int indexOfInvalidAddress(String[] emailList) {
      for(int index = 0; index < emailList.length; ++index) {
         if(emailList[index].indexOf(" ") != -1) {
            return index;
         }

         int atPos = emailList[index].indexOf("@");
         int dotPos = emailList[index].indexOf(".", atPos);
         int strLen = emailList[index].length();
         if(atPos <= 0 || dotPos <= atPos + 1 || dotPos >= strLen - 1) {
            return index;
         }
      }

      return -1;
   }

   private void trySend() {
      // The to, cc and bcc fields are checked in that order. The first one holding an invalid
      // address gets focus and the warning, and nothing is sent.
      if(indexOfInvalidAddress(splitAddresses(this.getFieldText(2))) != -1) {
         this.focusField(2);
         Menu warningScreen = ScreenBuilder.openPage(1114674, Lang.getString(97), this, null);
         MidletBase.instance.handleScreen(warningScreen);
      } else if(indexOfInvalidAddress(splitAddresses(this.getFieldText(5))) != -1) {
         this.focusField(5);
         Menu warningScreen = ScreenBuilder.openPage(1114674, Lang.getString(97), this, null);
         MidletBase.instance.handleScreen(warningScreen);
      } else if(indexOfInvalidAddress(splitAddresses(this.getFieldText(6))) != -1) {
         this.focusField(6);
         Menu warningScreen = ScreenBuilder.openPage(1114674, Lang.getString(97), this, null);
         MidletBase.instance.handleScreen(warningScreen);
      } else {
         ((MailWorker)this.sourceMessage).addRecords(splitAddresses(this.getFieldText(2)));
         // Thread values default to the mailbox from address, the message id and an empty date.
         // Modes 5 to 7 replace them with the stored record's values, but mode 4 does not.
         String threadSubject = this.mailbox == null?"":this.mailbox.fromAddress;
         String threadSender = this.messageId;
         String threadDate = "";
         if(this.mode >= 5 && this.mode <= 7 && !MailTextHelper.isBlank(this.messageId)) {
            int index = this.store.indexOf(this.messageId);

            try {
               this.store.loadRecord(index);
               threadSubject = this.store.fromAddresses[index];
               threadSender = this.store.fromNames[index];
               threadDate = this.store.dateTexts[index];
            } catch (IndexOutOfBoundsException e) {
            }
         }

         // The checkbox is read only when it exists. Otherwise no copy is requested, whatever the
         // static saveCopy holds.
         boolean copy = this.hasCopyOption && this.saveCopyCheckbox != null ? this.isSaveCopyChecked() : false;
         String body = this.getFieldText(4);
         if(this.isHtmlMode()) {
            body = new StringBuffer().append(body).append("\n\n").append(EmailAccounts.getAccountFolder(((MailWorker)this.sourceMessage).port)).toString();
         }

         switch(this.mode) {
         case 0:
         case 4:
            // Draft variants pass their message id and plain modes pass an empty string. This
            // pattern repeats in each branch below.
            this.listener.sendNewMessage(splitAddresses(this.getFieldText(2)), this.getFieldText(3), body, null, splitAddresses(this.getFieldText(5)), splitAddresses(this.getFieldText(6)), this.mode == 4?this.messageId:"", copy);
            break;
         case 1:
         case 5:
            this.listener.sendReply(splitAddresses(this.getFieldText(2)), splitAddresses(this.getFieldText(5)), splitAddresses(this.getFieldText(6)), this.getFieldText(3), body, null, threadSubject, threadSender, this.mode == 5?this.messageId:"", threadDate, copy);
            break;
         case 2:
         case 6: {
            String[] toValues = splitAddresses(this.getFieldText(2));
            String[] ccValues = splitAddresses(this.getFieldText(5));
            // For reply-all, the to list is the subject first, then the original recipients, then
            // the typed ones. The cc list is the original cc followed by the typed cc.
            String[][] recipients = this.getRecipients();
            String[] to = mergeRecipients(this.subject, recipients[0], toValues);
            String[] cc = mergeRecipients(null, recipients[1], ccValues);
            this.listener.sendReplyAll(to, cc, splitAddresses(this.getFieldText(6)), this.getFieldText(3), body, null, threadSubject, threadSender, this.mode == 6?this.messageId:"", threadDate, copy);
            break;
         }
         case 3:
         case 7:
            this.listener.sendForward(splitAddresses(this.getFieldText(2)), splitAddresses(this.getFieldText(5)), splitAddresses(this.getFieldText(6)), this.getFieldText(3), body, threadSubject, threadSender, null, null, this.mode == 7 ? this.messageId : "", threadDate, copy);
            break;
         default:
            break;
         }

      }
   }

   private static String[] mergeRecipients(String primary, String[] additional, String[] extra) {
      // Keeps the order primary, additional, extra and drops blank entries. Duplicates stay, so
      // ["a"] and ["a","b"] merge to a, a, b.
      Vector merged = new Vector();
      if(!MailTextHelper.isBlank(primary)) {
         merged.addElement(primary);
      }

      int i;
      if(additional != null) {
         for(i = 0; i < additional.length; ++i) {
            if(!MailTextHelper.isBlank(additional[i])) {
               merged.addElement(additional[i]);
            }
         }
      }

      if(extra != null) {
         for(i = 0; i < extra.length; ++i) {
            if(!MailTextHelper.isBlank(extra[i])) {
               merged.addElement(extra[i]);
            }
         }
      }

      String[] results = new String[merged.size()];
      merged.copyInto(results);
      return results;
   }

   public final Command[] getCommands(FormItem2 item, Menu menu) {
      // The item the Menu asks about becomes the focused field, so later commands act on it.
      this.focusedField = item != this.focusedField?item:this.focusedField;
      Vector commands = new Vector(1);
      // The send-option list gets no commands, but it is still recorded as the last item.
      if(item == this.sendOptionList) {
         lastItem = item;
         return null;
      }

      if(item == this.subjectField && (this.mode == 2 || this.mode == 1 && EmailAccounts.getSelectedProviderIdValue() == 1)) {
         commands.addElement(this.addressCommand);
         // The caret jumps home only when focus moves here from a different item seen earlier.
         // lastItem being null blocks this on the first call.
         if(!this.focusHandled && lastItem != item && lastItem != null) {
            ((FormItem)item).moveCaretHome();
            this.focusHandled = true;
         }
      }

      commands.addElement(this.sendCommand);
      if(item == this.toField) {
         if(!this.focusHandled && lastItem != item && lastItem != null && this.mode == 1) {
            ((FormItem)item).moveCaretHome();
            this.focusHandled = true;
         }

         commands.addElement(this.editToCommand);
      } else if(item == this.ccField) {
         commands.addElement(this.editCcCommand);
      } else if(item == this.bccField) {
         commands.addElement(this.editBccCommand);
      } else if(item == this.bodyField) {
         commands.addElement(this.addFromCommand);
      } else if(item == this.extraField) {
         commands.addElement(this.addReplyCommand);
      }

      lastItem = item;
      boolean processingSentMails = true;
      // Modes 0 to 3 offer the save command only when the MailWorker has a last draft. Draft modes
      // always offer it.
      if(this.mode >= 0 && this.mode <= 3) {
         if(((MailWorker)this.sourceMessage).lastDraft == null) {
            processingSentMails = false;
         } else {
            processingSentMails = true;
         }
      }

      if(processingSentMails) {
         commands.addElement(this.attachCommand);
      }

      // For the hidden optional to field (modes 2 and 6, or modes 1 and 5 under provider 1), this
      // offers addTo while it is hidden and clearTo once it is shown. Other modes offer neither.
      if(this.mode != 2 && this.mode != 6 && (this.mode != 1 && this.mode != 5 || EmailAccounts.getSelectedProviderIdValue() != 1) || this.isFieldShown(2)) {
         if(this.mode == 2 || this.mode == 6 || (this.mode == 1 || this.mode == 5) && EmailAccounts.getSelectedProviderIdValue() == 1) {
            commands.addElement(this.clearToCommand);
         }
      } else {
         commands.addElement(this.addToCommand);
      }

      // Offers add while both cc and bcc are hidden and clear once either is shown, matching how
      // they are toggled as a pair.
      if(!this.isFieldShown(5) && !this.isFieldShown(6)) {
         commands.addElement(this.addCcCommand);
      } else {
         commands.addElement(this.clearCcCommand);
      }

      Command[] result = new Command[commands.size()];
      commands.copyInto(result);
      return result;
   }

   public final void onItemChanged(FormItem2 item) {
   }

   private void openPreview() {
      // Nothing opens when the MailWorker has no secondary folder.
      if(((MailWorker)this.sourceMessage).secondaryFolder == null) {
         return;
      }

      ScreenBuilder builder = new ScreenBuilder(this.listener);
      builder.showRecipientList(this.sourceMessage);
   }

   private void openRecipientEditor() {
      this.recipientForm = new Menu(this);
      this.recipientForm.setCentered(false);
      String[] to = null;
      String[] cc = null;
      // Modes 1 and 5 list only the subject, and only under provider 1. Mode 6 lists the subject
      // plus the draft lists. Every other mode lists the subject plus the store's recipients and
      // cc.
      switch(this.mode) {
      case 1:
      case 5:
         if(EmailAccounts.getSelectedProviderIdValue() == 1) {
            to = new String[1];
            to[0] = this.subject;
         }
         break;
      case 6:
         to = new String[this.toList.length + 1];
         to[0] = this.subject;
         System.arraycopy(this.toList, 0, to, 1, this.toList.length);
         cc = this.ccList;
         break;
      default: {
         String[] recipients = EmailAccounts.toArray(this.store.recipientsOf(this.messageId));
         to = new String[recipients.length + 1];
         to[0] = this.subject;
         System.arraycopy(recipients, 0, to, 1, recipients.length);
         cc = EmailAccounts.toArray(this.store.ccOf(this.messageId));
         break;
      }
      }

      if(to != null) {
         // The user's own address is removed from the to list, even when it is the subject itself.
         to = removeAddress(to, this.defaultSender);
      }

      // When the subject equals defaultSender it was removed just above, so it is put back at the
      // front.
      if(this.defaultSender.equals(this.subject)) {
         String[] previous = to;
         to = new String[to.length + 1];
         to[0] = this.subject;
         System.arraycopy(previous, 0, to, 1, previous.length);
      }

      if(cc != null) {
         cc = removeAddress(cc, this.defaultSender);
      }

      TextItem toHeader = FormItem.newSegment(this.recipientForm, Lang.getString(137), false, true);
      this.recipientForm.addItem(toHeader);
      int length = to.length;
      if(to != null && length > 0) {
         for(int i = 0; i < length; ++i) {
            // Every entry except the last gets a trailing comma. For example, a, b and c display
            // as "a,", "b," and "c".
            if(i < length - 1) {
               to[i] = new StringBuffer().append(to[i]).append(",").toString();
            }

            this.recipientForm.addItems(FormItem.parseText(this.recipientForm, to[i], false, false, 0, false, false), true);
         }
      }

      // The cc section appears only when something is left after removing defaultSender. A blank
      // segment and a header come before it.
      if(cc != null && cc.length > 0) {
         this.recipientForm.addItem(FormItem.newSegment(this.recipientForm, " ", false, true));
         TextItem ccHeader = FormItem.newSegment(this.recipientForm, Lang.getString(109), false, true);
         this.recipientForm.addItem(ccHeader);
         int ccLength = cc.length;
         for(int i = 0; i < ccLength; ++i) {
            if(i < ccLength - 1) {
               cc[i] = new StringBuffer().append(cc[i]).append(",").toString();
            }

            this.recipientForm.addItems(FormItem.parseText(this.recipientForm, cc[i], false, false, 0, false, false), true);
         }
      }

      // Menu.cmdBack is the default command, and onCommand answers it by redisplaying the
      // composer.
      this.recipientForm.setDefaultCommand(this.helpCommand);
      MidletBase.instance.handleScreen(this.recipientForm);
   }

   // Returns the entries that do not match the given address.
   public static String[] removeAddress(String[] addresses, String address) {
      // Entries are compared after trimming, but the kept entries keep their original spacing.
      // Every match is dropped, so [" a@x","b@y","a@x"] with "a@x" gives ["b@y"].
      String trimmed = address.trim();
      Vector kept = new Vector(1);
      for(int i = 0; i < addresses.length; ++i) {
         if(addresses[i].trim().compareTo(trimmed) != 0) {
            kept.addElement(addresses[i]);
         }
      }

      String[] result = new String[kept.size()];
      kept.copyInto(result);
      return result;
   }

   public final boolean startTimer() {
      // Always returns false.
      return false;
   }
}
