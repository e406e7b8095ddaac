/*
 * Runs the mail client's screens as a state machine. The int field state holds a screen code: 256
 * is set by showMainScreen, 265 by pushScreen, 278 by openPageWithFlags, and other codes by the
 * reader, message list and composer paths. lastState records where to go back to once a pushed
 * dialog or progress page is done. Events arrive as Object arrays whose element 0 is a Short type
 * code; dispatchEvent stores each one as savedState and sends it to the methods that build or
 * reuse screens. Network results come back through onResult, applyFetchResult and showMessage.
 * Account data is read and written as numbered string fields through EmailAccounts. screenManager
 * does the network work and is created in onStop, so the later event branches wait for it through
 * waitForInit.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One object takes three roles: it receives progress results through onResult, it handles menu
 * commands through onCommand, and as a Runnable it serves both the shutdown worker started by
 * onDestroy and, through super.run, the base class's own thread.
 */
public final class MailController extends MidletBase implements ResponseListener, ActionHandler, Runnable {
   public ScreenController screenManager;
   /**
    * Current screen code. It starts at 256, the same value showMainScreen sets, and code
    * throughout compares it with fixed codes such as 265 (set by pushScreen), 278 (set by
    * openPageWithFlags) and 268 (set by the message list paths).
    */
   public int state = 256;
   /**
    * The state to return to when a transient screen (265 or 278) is on top. -1 means nothing is
    * recorded, and onCommandEvent then falls back to state itself.
    */
   public int lastState = -1;
   /**
    * The Menu last shown through pushScreen. dispatchEvent redisplays it through showCurrentScreen
    * when the base class is restoring and state is 265.
    */
   private Menu currentScreen;
   /**
    * A fallback Menu that showDetailHeader builds for a progress page when neither the message
    * viewer nor the reader supplies one.
    */
   private Menu tempScreen;
   /**
    * Text of the current progress page, kept so that showDetailHeader can rebuild the page during
    * a restore.
    */
   private String pendingSubject;
   /**
    * The gauge that onResult updates. Depending on which object built the progress page, it points
    * into tempScreen, the message viewer's status item or the reader's hint item.
    */
   private FormItem headerField;
   public static boolean debugEnabled;
   /**
    * Set by onPause. The next onStart then only puts pausedDisplayable back on the display and
    * skips the full start-up sequence.
    */
   public boolean paused;
   public Displayable pausedDisplayable;
   /**
    * The idle prompt built by onIdleChanged. Its mode carries the saved event, so choosing OK on
    * it resumes that event.
    */
   public Menu confirmScreen;
   /**
    * The push connection manager. onStop creates and opens it, and the worker thread started by
    * onDestroy closes it.
    */
   private SmsConnectionManager eventPoster = null;
   /**
    * Thread started by onDestroy. run compares the running thread with this field to choose the
    * shutdown path, then clears it.
    */
   public Thread worker = null;
   /**
    * Set in onStart when PushRegistry lists connections with input waiting. The first notification
    * handled after that prompts the user, or opens the main list, and clears the flag.
    */
   public boolean pendingNotify = false;
   /**
    * Set by every constructor call, whatever registerInstance says. requestUrl's URL path leaves
    * the application through it.
    */
   public static MailController instance2;
   /**
    * URL waiting for the user's confirmation. onCommand opens it on OK and clears it on any
    * answer.
    */
   private String pendingUrl;
   private Menu confirmDialog;
   private static final AlertType infoType;
   /**
    * True while headerItem is shown as a floating overlay. setOverlayListener uses it to tell a
    * newly registered listener about an overlay that is already in place.
    */
   private boolean refreshing = false;
   /**
    * The compose task built by openComposer. attachFiles reads its mode to restore the matching
    * compose state.
    */
   private MessageComposer downloadTask;
   /**
    * The message body screen from readerScreen. showMessagePage keeps it when the same uid is
    * shown again and the reader is dirty; otherwise it is rebuilt.
    */
   private Menu imageScreen;
   /**
    * The attachment dialog from showImageDialog. onCommand compares its screen argument with this
    * field to handle Back and Save on that dialog.
    */
   private Menu thumbnailScreen;
   private Command retryCommand;
   private Command cancelRetryCommand;
   /**
    * Builder that owns the body screen. Its tag holds the uid it shows, and its sortMode survives
    * rebuilds.
    */
   private ScreenBuilder readerScreen;
   /**
    * The message list viewer. It is released and recreated on most paths, but showFolder and
    * showMailboxSession reuse it when it exists.
    */
   public ItemListScreen messageViewer;
   /**
    * The two-button dialog from showErrorScreen. Its mode holds the session, or null, and the Back
    * and Open commands read it.
    */
   private Menu mainScreen;
   /**
    * Floating badge item. applyFetchResult creates it, and setOverlay adds it to or removes it
    * from every Menu.
    */
   public FormItem headerItem;
   private TextListener overlayListener;
   /**
    * Account editor kept so that the reload paths can return to it with goBack instead of building
    * it again.
    */
   private AccountEditor accountEditor;
   /**
    * List screen created by showMainScreen and registered with EmailAccounts as a listener.
    * Account-changing events remove it from the listeners and null it so that it gets rebuilt.
    */
   private MessageListScreen loadingScreen;
   /**
    * Back and Open commands of the mainScreen dialog. showErrorScreen recreates both each time it
    * runs, and onCommand compares against them by identity.
    */
   private Command backCommand;
   private Command openCommand;
   /**
    * Save command of the attachment dialog. It is created once and reused.
    */
   private Command editCommand;
   /**
    * Provider index recorded by showProviderPrompt. OK uses it both as the bit to set in global
    * setting 5 and as the provider for the account editor.
    */
   public int menuIndex;
   public boolean showMenu;
   public Command okCommand;
   public Command cancelCommand;
   public Menu dialog;
   /**
    * When true, the answer to the provider prompt is handed to accountEditor.finish instead of
    * opening a screen.
    */
   private boolean showAsOverlay = false;
   private int returnState;
   /**
    * Command of the status dialog from showStatus. When chosen, it registers using pendingText.
    */
   public Command sendCommand;
   public String pendingText;
   /**
    * Whether the status dialog push succeeded. While it is set, OK on confirmScreen goes back to
    * the main list.
    */
   public boolean pendingAction;
   /**
    * True until finishStartup has stopped the splash screen. That happens only once per process.
    */
   private static boolean firstRun;
   /**
    * Together with ready, this lock makes sure screenManager exists before event handlers touch
    * it. onStop sets ready under the lock and notifies, and waitForInit waits on the lock until
    * then.
    */
   private final Object lock = new Object();
   private boolean ready = false;

   /**
    * Registers the controller globally (as MidletBase.instance only when registerInstance is
    * true), loads the account images, clears the provider selection with -1, and puts the same
    * default font into all nine Menu font slots.
    */
   public MailController(Display display, MIDlet midlet, boolean registerInstance) {
      if (registerInstance) {
         MidletBase.instance = this;
      }

      this.display = display;
      instance2 = this;
      MidletBase.midlet = midlet;
      EmailAccounts.loadImages();
      EmailAccounts.selectProvider(-1, true);
      Font font;
      Menu.setFonts(font = MailTextHelper.createDefaultFont(), font, font, font, font, font, font, font, font);
   }

   /**
    * Drops every screen reference so the garbage collector can reclaim the screens. The two image
    * screens first detach their listener and items, because they still hold them, and then
    * ScreenManager destroys its own screens. It always returns 0.
    */
   private int resetState() {
      this.accountEditor = null;
      this.readerScreen = null;
      if (this.imageScreen != null) {
         this.imageScreen.releaseListener();
         this.imageScreen.removeAllItems();
      }

      this.imageScreen = null;
      if (this.thumbnailScreen != null) {
         this.thumbnailScreen.releaseListener();
         this.thumbnailScreen.removeAllItems();
      }

      this.thumbnailScreen = null;
      this.messageViewer = null;
      this.mainScreen = null;
      this.currentScreen = null;
      this.tempScreen = null;
      this.headerField = null;
      this.pendingSubject = null;
      this.setOverlayListener((TextListener)null);
      this.downloadTask = null;
      this.confirmScreen = null;
      // If the base class reports being suspended, it is resumed before the screens are torn down.
      if (MidletBase.isSuspended()) {
         MidletBase.instance.resumeIdle();
      }

      ScreenManager.destroy();
      System.gc();
      return 0;
   }

   /**
    * Unless immediate is set, global setting 9 equals 1, or the idle period has expired, the user
    * is first asked through a ScreenBuilder dialog. In those three cases the screen manager's
    * onBack runs directly with the same two flags.
    */
   public final void showScreen(boolean promptFirst, boolean keepSession, boolean immediate) {
      if (!immediate && EmailAccounts.getGlobalInt((short)9) != 1 && !MidletBase.isIdleExpired()) {
         (new ScreenBuilder(this)).confirmSend(this.currentSession(), promptFirst, keepSession);
      } else {
         this.screenManager.onBack(promptFirst, keepSession);
      }
   }

   /**
    * Replaces the overlay listener. If an overlay is already showing, the new listener is told at
    * once so that it can draw it.
    */
   public final void setOverlayListener(TextListener listener) {
      this.overlayListener = listener;
      if (this.refreshing && listener != null) {
         this.overlayListener.onText("NEWMAIL_ADD_OVERLAY");
      }

   }

   /**
    * Adds headerItem to, or removes it from, the floating items of every Menu, and reports the
    * change to the listener with the matching message string.
    */
   private void setOverlay(boolean visible) {
      this.refreshing = visible;
      if (visible) {
         Menu.addFloating(this.headerItem);
         if (this.overlayListener != null) {
            this.overlayListener.onText("NEWMAIL_ADD_OVERLAY");
         }
      } else {
         Menu.removeFloating(this.headerItem);
         if (this.overlayListener != null) {
            this.overlayListener.onText("NEWMAIL_REMOVE_OVERLAY");
         }
      }

   }

   /**
    * Reloads state, lastState, currentScreen and savedState from a 4116 event laid out as [type,
    * state, lastState, screen, savedState, view], then shows the view.
    */
   private void restoreState(Object[] args) {
      this.state = (Integer)args[1];
      this.lastState = (Integer)args[2];
      this.currentScreen = (Menu)args[3];
      this.savedState = (Object[])args[4];
      ScreenView view;
      ScreenManager.show(view = (ScreenView)args[5]);
   }

   /**
    * Leaves a pushed screen by going back to lastState. In any other state it does nothing.
    */
   public final void restoreLastState() {
      if (this.state == 265) {
         this.state = this.lastState;
      }

   }

   /**
    * The state to return to is recorded only when the current state is not already transient, so
    * two stacked dialogs still lead back to the state before the first one. state becomes 265 even
    * when the screen could not be shown, and the return value tells the caller which happened.
    */
   public final boolean pushScreen(Menu screen) {
      if (this.state != 265 && this.state != 278) {
         this.lastState = this.state;
      }

      this.currentScreen = screen;
      boolean shown = this.showCurrentScreen();
      this.state = 265;
      return shown;
   }

   /**
    * Shows nothing while the savedState type has bit 0x4000 set. Otherwise it drops savedState
    * before showing, except for compose events 4097 to 4100, which must survive for a later
    * restore. For example, a 4103 event (0x1007) lacks the bit, so the screen is shown and
    * savedState is cleared; a 4097 event is shown and kept.
    */
   private boolean showCurrentScreen() {
      int canShow;
      if ((canShow = this.savedState != null && (((Short)this.savedState[0]).shortValue() & 0x4000) != 0 ? 0 : 1) != 0) {
         if (this.savedState != null && ((Short)this.savedState[0]).shortValue() != 4097 && ((Short)this.savedState[0]).shortValue() != 4098 && ((Short)this.savedState[0]).shortValue() != 4099 && ((Short)this.savedState[0]).shortValue() != 4100) {
            this.savedState = null;
         }

         MidletBase.instance.handleScreen(this.currentScreen);
         return true;
      } else {
         return false;
      }
   }

   private void showDisplayable(Displayable displayable) {
      this.setCurrent(displayable);
   }

   private Displayable getCurrentDisplayable() {
      return this.display.getCurrent();
   }

   /**
    * A progress page without the highlight flag; see openPageWithFlags.
    */
   public final void openPage(String text, int code, boolean refresh) {
      this.openPageWithFlags(text, code, false, refresh);
   }

   /**
    * Shows a progress page and enters state 278, recording the previous state unless it was itself
    * transient. state is changed only after showDetailHeader, so that method still sees the
    * caller's state, such as 268 or 264, and can use that screen's own status item. highlighted
    * ends up in the gauge's gaugeLocked flag.
    */
   public final void openPageWithFlags(String text, int code, boolean highlighted, boolean refresh) {
      if (this.state != 265 && this.state != 278) {
         this.lastState = this.state;
      }

      this.pendingSubject = text;
      this.showDetailHeader(refresh);
      this.headerField.gaugeLocked = highlighted;
      this.state = 278;
   }

   /**
    * Chooses which screen shows the progress text: the message viewer when coming from state 268,
    * the reader when coming from 264, and otherwise a new centred Menu with an icon and a gauge.
    * Bit 0x4000 on savedState suppresses the page entirely, as in showCurrentScreen.
    */
   private void showDetailHeader(boolean refresh) {
      int addDefaultItem = 1;
      int canShow;
      if ((canShow = this.savedState != null && (((Short)this.savedState[0]).shortValue() & 0x4000) != 0 ? 0 : 1) != 0) {
         // && binds tighter than ||. With refresh false and state 268 the first clause holds.
         // During a restore, state is 278 with lastState 268, and the second clause holds only if
         // a viewer exists.
         if (!refresh && this.state == 268 || this.state == 278 && this.lastState == 268 && this.messageViewer != null) {
            this.tempScreen = this.messageViewer.showInput(this.pendingSubject);
            this.headerField = this.messageViewer.status;
            return;
         }

         if (!refresh && this.state == 264 || this.state == 278 && this.lastState == 264 && this.readerScreen != null) {
            this.tempScreen = this.readerScreen.showHint(this.pendingSubject, this.imageScreen);
            this.headerField = this.readerScreen.hintItem;
            return;
         }

         this.tempScreen = new Menu(this);
         this.tempScreen.setCentered(true);
         this.tempScreen.clearImage();
         this.tempScreen.scrollEnabled = false;
         MailWorker session;
         // An offline session, or an active ScreenController outside state 258, gets a different
         // static image after a reset instead of the default one.
         if ((session = this.currentSession()) != null && session.offlineMode || ScreenController.isActive() && this.state != 258) {
            addDefaultItem = 0;
            this.tempScreen.reset();
            this.tempScreen.addItem(FormItem.newStaticImage(this.tempScreen, 1115136, "", false));
         }

         if (addDefaultItem != 0) {
            this.tempScreen.addItem(FormItem.newStaticImage(this.tempScreen, 1049344, "", true));
         }

         // Any gauge from an earlier call is removed before a new one is created with status 0 and
         // the pending text.
         if (this.headerField != null) {
            this.tempScreen.removeItem(this.headerField);
         }

         this.headerField = FormItem.newGauge(this.tempScreen, (short)0, this.pendingSubject);
         this.tempScreen.addItem(this.headerField);
         MidletBase.instance.handleScreen(this.tempScreen);
      }

   }

   /**
    * Records the current state as the one to return to, even when that state is transient.
    */
   public final void lastStateCapture() {
      this.lastState = this.state;
   }

   public final void markLastState() {
      this.lastState = this.state;
   }

   /**
    * The session held by the screen manager, or null before onStop has created the manager.
    */
   private MailWorker currentSession() {
      return this.screenManager == null ? null : this.screenManager.view;
   }

   /**
    * -1 means the screen behind any transient one: state itself, unless it is 265 or 278, in which
    * case lastState.
    */
   private void setScreenKind(short kind) {
      if (kind == -1) {
         if (this.state != 265 && this.state != 278) {
            kind = (short)this.state;
         } else {
            kind = (short)this.lastState;
         }
      }

      this.dispatchCommand((int)kind, this.currentSession());
   }

   /**
    * Goes back to the screen that was active before the transient one, using lastState when it is
    * recorded and state otherwise.
    */
   public final void onCommandEvent(Object session) {
      this.dispatchCommand(this.lastState == -1 ? this.state : this.lastState, (MailWorker)session);
   }

   /**
    * Redisplays the screen for a state code. Every compose code (259 to 262 and 272) goes through
    * attachFiles with no addresses, and codes without a case do nothing.
    */
   private void dispatchCommand(int kind, MailWorker session) {
      switch(kind) {
      case 256:
         this.showMainScreen();
         return;
      case 257:
         this.reloadMessages();
         return;
      case 258:
         this.reloadEditor();
         return;
      case 259:
      case 260:
      case 261:
      case 262:
      case 272:
         this.attachFiles((String[])null, false);
         return;
      case 264:
         this.resumeReader();
         return;
      case 268:
         // In the message list state, a session with a primary folder gets a refresh event with
         // text 226. Without one it falls back to the main list.
         if (session != null && session.primaryFolder != null) {
            MidletBase.instance.dispatchEvent(MidletBase.packString(Lang.getString(226)));
            return;
         }

         this.showMainScreen();
         return;
      case 273:
         this.restoreDialog();
         return;
      case 274:
         this.resumeEditor();
         break;
      case 276:
         this.startFetchFromDisplayable(session);
         return;
      default:
      }
   }

   public final void setCurrent(Displayable displayable) {
      this.display.setCurrent(displayable);
   }

   /**
    * Refreshes the manager's view and drops every screen. The list screen is created the first
    * time and only refreshed on later calls, so its listener registration survives.
    */
   private void showMainScreen() {
      if (this.screenManager != null) {
         this.screenManager.refreshView();
      }

      this.resetState();
      this.state = 256;
      if (this.loadingScreen == null) {
         this.loadingScreen = new MessageListScreen(null, this);
      } else {
         this.loadingScreen.refresh();
      }

   }

   /**
    * Decides how a new-mail result reaches the user. With promptUser set, several accounts lead to
    * a plain page whose next step is a sync, while a single account is made the default and shown
    * in the mainScreen dialog. Without promptUser, only some states react: the main list rebuilds
    * while its screen still listens, a dialog already open on mainScreen is replaced, and unlisted
    * states get the dialog when there is a session.
    */
   public final void applyFetchResult(MailWorker session, int accountIndex, int accountCount, String message, String badge, boolean promptUser, boolean playSound) {
      boolean shown = false;
      // Field 3 of the account row is parsed here as the provider index, the same field
      // openFolderByIndex passes to selectProvider.
      int provider = Integer.parseInt(EmailAccounts.getAccountField(accountIndex, 3));
      if (promptUser) {
         // The state is forced to 256 before pushing, so pushScreen records 256 as the state to go
         // back to.
         if (accountCount > 1) {
            this.state = 256;
            Object[] next = MidletBase.packSync();
            EmailAccounts.selectProvider(-1, false);
            shown = this.pushScreen(ScreenBuilder.openPlainPage(1114672, message, this, next));
         } else {
            EmailAccounts.setDefaultAccountIndex(accountIndex);
            EmailAccounts.selectProvider(provider, false);
            shown = this.showErrorScreen(null, message, promptUser);
         }
      } else {
         // In these states the current screen is left as it is; only the badge below may still
         // change.
         switch(this.state) {
         case 256:
            if (EmailAccounts.hasListener(this.loadingScreen)) {
               this.showMainScreen();
            }
            break;
         case 257:
         case 258:
         case 259:
         case 260:
         case 261:
         case 262:
         case 272:
         case 274:
         case 278:
            break;
         case 265:
            if (session != null && this.currentScreen == this.mainScreen) {
               EmailAccounts.setDefaultAccountIndex(accountIndex);
               EmailAccounts.selectProvider(provider, false);
               shown = this.showErrorScreen(session, message, promptUser);
            }
            break;
         default:
            if (session != null) {
               shown = this.showErrorScreen(session, message, promptUser);
            }
         }
      }

      // An Alert is built only for its INFO sound, which plays on the display without the alert
      // being shown.
      if (playSound) {
         Alert alert;
         (alert = new Alert((String)null)).setType(infoType);
         AlertType type;
         (type = alert.getType()).playSound(this.display);
      }

      // A badge is shown only when the result is for the current session's port, and only when the
      // visible state, or the state behind a pushed screen, is above 258. For example, state 268
      // qualifies, but state 265 with lastState 256 does not.
      if (badge != null && session != null && this.currentSession().port.compareTo(session.port) == 0 && this.state > 258 && (this.state != 265 || this.lastState > 258)) {
         // The old overlay is removed before headerItem is replaced, so Menu never keeps a
         // floating item that is no longer referenced here.
         this.setOverlay(false);
         this.headerItem = FormItem.newAnimation(null, EmailAccounts.getProviderIconKey(provider), badge, 1, 2, true);
         // If no dialog was pushed above, the new badge is added at once and the current screen is
         // redrawn to show it.
         if (!shown) {
            this.setOverlay(true);
            MidletBase.instance.handleScreen(ScreenManager.getScreen());
         }
      }

   }

   public final void showMenuCommand(Object session) {
      boolean fetchAll = false;
      // Field 19 equal to "all" sets the fetch-all toggle in the form.
      if (EmailAccounts.getAccountField(EmailAccounts.getDefaultAccountIndex(), 19).compareTo("all") == 0) {
         fetchAll = true;
      }

      (new ScreenBuilder(this)).showToggleForm(session, fetchAll);
   }

   /**
    * Builds the two-button dialog kept in mainScreen. Its mode holds the session, which the Back
    * and Open handlers in onCommand use to choose between the main list and the folder.
    * resetToMain sets state 256 first, so the dialog leads back to the main list.
    */
   private boolean showErrorScreen(MailWorker session, String message, boolean resetToMain) {
      this.backCommand = new Command(Lang.getString(200), Command.SCREEN, 1);
      this.openCommand = new Command(Lang.getString(202), Command.SCREEN, 1);
      this.mainScreen = ScreenBuilder.createDialog(message, this.openCommand, this.backCommand, this, 1049600, false, true, false);
      if (resetToMain) {
         this.state = 256;
      }

      this.mainScreen.clearImage();
      this.mainScreen.mode = session;
      return this.pushScreen(this.mainScreen);
   }

   /**
    * Rebuilds the account editor for the default account in state 274. The row fields passed are 0
    * provider, 5 user, 8, 17 domain, 7 the save-password flag and 19 the fetch mode.
    */
   private void resumeEditor() {
      this.state = 274;
      int accountIndex;
      String[] account;
      int provider = Integer.parseInt((account = EmailAccounts.getAccount(accountIndex = EmailAccounts.getDefaultAccountIndex()))[0]);
      boolean fetchAll = "all".equals(account[19]);
      this.accountEditor = new AccountEditor(Integer.parseInt(account[0]), EmailAccounts.getProviderIcon(account, ScreenManager.getCanvasWidth()), account[5], EmailAccounts.getAccountPassword(account), account[8], account[17], account[7].equals("1"), true, false, false, accountIndex, null, null, this, !EmailAccounts.usesSsl(provider), fetchAll);
      this.accountEditor.goBack();
   }

   /**
    * Blocks the caller until onStop has set ready. Checking the flag under the lock means a notify
    * sent before this call is not missed. An interrupt ends the wait early.
    */
   public final void waitForInit() {
      synchronized(this.lock) {
         if (!this.ready) {
            try {
               this.lock.wait();
            } catch (InterruptedException e) {
            }
         }

      }
   }

   /**
    * Tries to log in to the default account with stored credentials and returns true when it
    * started a login or opened the editor. It returns false when there is no account, or when the
    * editor is not needed or already shown, so that the caller can fall back. force skips the
    * automatic login.
    */
   private boolean loadMessages(boolean collectGarbage, boolean openEditor, boolean force) {
      int accountIndex;
      String[] account;
      if ((account = EmailAccounts.getAccount(accountIndex = EmailAccounts.getDefaultAccountIndex())) == null) {
         return false;
      }

      int provider = Integer.parseInt(account[0]);
      boolean providerStoresPassword = "1".equals(EmailAccounts.getProviderField(provider, (short)7));
      boolean locked = EmailAccounts.isAccountLocked(accountIndex);
      boolean savePassword = account[7].equals("1");
      boolean noPassword = MailTextHelper.isBlank(EmailAccounts.getAccountPassword(account));
      int skipLogin = (EmailAccounts.parseIntOr(account[14], 0) & 2) != 0 ? 1 : 0;
      // Automatic login needs the save-password flag and either a non-blank stored password for
      // providers whose field 7 is "1", or a locked account for other providers.
      if (!force && (savePassword && providerStoresPassword && !noPassword || savePassword && !providerStoresPassword && locked)) {
         // Bit 2 of field 14 skips the login call: field 1 is cleared and the saved event is
         // dispatched again, paired with a query event.
         if (skipLogin != 0) {
            EmailAccounts.setAccountField(accountIndex, 1, "", true);
            MidletBase.instance.dispatchEvent(MidletBase.packPair(this.savedState, MidletBase.packQuery()));
            if (collectGarbage) {
               System.gc();
            }

            return true;
         }

         this.screenManager.openSession(accountIndex, EmailAccounts.getAccountPassword(account), Lang.getText(Lang.wideTableP), null);
         return true;
      }

      // Without usable credentials the account editor opens in state 257, unless that state is
      // already showing.
      if (this.state != 257 && openEditor) {
         boolean fetchAll = "all".equals(account[19]);
         this.accountEditor = new AccountEditor(provider, EmailAccounts.getProviderIcon(account, ScreenManager.getCanvasWidth()), account[5], EmailAccounts.getAccountPassword(account), account[8], account[17], account[7].equals("1"), true, false, false, accountIndex, null, null, this, !EmailAccounts.usesSsl(provider), fetchAll);
         this.state = 257;
         this.accountEditor.goBack();
         if (collectGarbage) {
            System.gc();
         }

         return true;
      }

      if (collectGarbage) {
         System.gc();
      }

      return false;
   }

   /**
    * Shows the form built from the event's item and action arrays in state 277 for the default
    * account.
    */
   private void showDetailScreen(MailWorker session, Object[] items, Object[] actions) {
      this.state = 277;
      int accountIndex = EmailAccounts.getDefaultAccountIndex();
      ScreenBuilder builder = new ScreenBuilder(this);
      this.pushScreen(builder.buildCodeForm(builder, accountIndex, session, null, items, actions));
   }

   /**
    * Reuses a kept editor when there is one. Otherwise loadMessages is forced into its editor
    * path.
    */
   private void reloadMessages() {
      if (this.accountEditor != null) {
         this.state = 257;
         this.accountEditor.goBack();
      } else {
         this.loadMessages(true, true, true);
      }

   }

   /**
    * Opens the account editor in state 258 for the default account when one exists, or for a new
    * account of the given provider otherwise. A non-null context leaves the state unchanged and is
    * passed on to the editor.
    */
   public final void openFolderFromIndex(int provider, Object context) {
      // Type 4113 makes resetAfterEvent drop the list screen and, when coming from the provider
      // dialog, mark the cache dirty.
      this.resetAfterEvent(this.state, 4113, true);
      if (context == null) {
         this.state = 258;
      }

      int accountIndex;
      String[] account;
      if ((account = EmailAccounts.getAccount(accountIndex = EmailAccounts.getDefaultAccountIndex())) != null) {
         int accountProvider = Integer.parseInt(account[0]);
         boolean fetchAll = "all".equals(account[19]);
         EmailAccounts.selectProvider(Integer.parseInt(account[3]), false);
         this.accountEditor = new AccountEditor(Integer.parseInt(account[0]), EmailAccounts.getProviderIcon(account, ScreenManager.getCanvasWidth()), account[4], account[5], EmailAccounts.getAccountPassword(account), account[8], account[17], account[9], account[7].equals("1"), false, false, true, accountIndex, context, null, this, !EmailAccounts.usesSsl(accountProvider), fetchAll);
         this.accountEditor.goBack();
         return;
      }

      // Without an account, pending data is committed first, and the new editor starts blank with
      // the provider's domain. Provider -1 leaves the plain-connection flag false.
      this.screenManager.commitData(false);
      boolean plainConnection = false;
      boolean fetchAll = "all".equals(EmailAccounts.getAllMailboxes());
      if (provider > -1) {
         plainConnection = !EmailAccounts.usesSsl(provider);
      }

      this.accountEditor = new AccountEditor(provider, EmailAccounts.loadProviderIcon((short)provider, ScreenManager.getCanvasWidth()), "", "", "", EmailAccounts.getDomainByIndex(provider), true, false, false, true, -1, context, null, this, plainConnection, fetchAll);
      this.accountEditor.goBack();
   }

   private void reloadEditor() {
      if (this.accountEditor != null) {
         this.state = 258;
         this.accountEditor.goBack();
      } else {
         this.openFolderFromIndex(-1, (Object)null);
      }

   }

   /**
    * Maps the compose task's mode back to its state (1 to 261, 2 to 262, 3 to 260, 4 to 7 to 272,
    * any other to 259), then inserts the addresses. The task's action is run again only when
    * insertAddresses reports success. Without a task, nothing changes.
    */
   public final void attachFiles(String[] addresses, boolean append) {
      if (this.downloadTask != null) {
         short mode;
         if ((mode = this.downloadTask.mode) == 1) {
            this.state = 261;
         } else if (mode == 2) {
            this.state = 262;
         } else if (mode == 3) {
            this.state = 260;
         } else if (mode != 4 && mode != 5 && mode != 6 && mode != 7) {
            this.state = 259;
         } else {
            this.state = 272;
         }

         boolean inserted;
         if (inserted = this.downloadTask.insertAddresses(addresses, append)) {
            this.downloadTask.setPendingAction((short)0);
            this.downloadTask.runPendingAction();
         }
      }

   }

   private void showMessageDetailCommand(Object session) {
      this.showMessageDetail(session, false);
   }

   /**
    * Works on the session's last draft mailbox and does nothing without one. refreshOnly only
    * updates a viewer that is already open in state 268; otherwise the old viewer is released and
    * a new one shows the store's current entry.
    */
   public final void showMessageDetail(Object session, boolean refreshOnly) {
      Mailbox mailbox;
      if ((mailbox = ((MailWorker)session).lastDraft) != null) {
         if (refreshOnly) {
            if (this.state == 268 && this.messageViewer != null) {
               this.messageViewer.refresh(mailbox);
            }

         } else {
            this.state = 268;
            if (this.messageViewer != null) {
               this.messageViewer.release();
            }

            this.messageViewer = new ItemListScreen(session, this);
            int selected = mailbox.store.current;
            this.messageViewer.reload(mailbox, mailbox.store.total, selected);
            this.messageViewer.show();
         }
      }
   }

   /**
    * Synchronized on the class. While the primary folder is busy, the draft mailbox is queued and
    * true is returned. Otherwise the mailbox is added to the folder when both exist, a refresh
    * event with null text follows, and false is returned.
    */
   public static synchronized boolean handleDownload(Object session) {
      MailFolder queue;
      if ((queue = ((MailWorker)session).primaryFolder) != null && queue.busy) {
         queue.enqueue(((MailWorker)session).lastDraft);
         return true;
      } else {
         Mailbox mailbox;
         if ((mailbox = ((MailWorker)session).lastDraft) != null && queue != null) {
            queue.add(mailbox);
            MidletBase.instance.dispatchEvent(MidletBase.packString((String)null));
         }

         return false;
      }
   }

   /**
    * Maps compose states to task modes (261 to 1, 262 to 2, 260 to 3, 272 to 4, 259 to 0). The
    * reply title goes to 261 and 262, the forward title to 260, and an empty title to the rest.
    * Only 259 passes no uid, so that task starts without a source message. Codes outside these are
    * ignored.
    */
   private void openComposer(Object[] event, Object session, int newState) {
      if (newState >= 259 && newState <= 262 || newState == 272) {
         int mode = 0;
         if (newState == 261) {
            mode = 1;
         } else if (newState == 262) {
            mode = 2;
         } else if (newState == 260) {
            mode = 3;
         } else if (newState == 272) {
            mode = 4;
         }

         MailWorker current;
         Mailbox mailbox;
         // A current mailbox with a store is required. Without one, nothing happens and the state
         // stays as it was.
         if ((current = this.currentSession()) != null && (mailbox = current.primaryFolder.current()) != null) {
            MessageStore store = mailbox.store;
            if (store != null) {
               String uid = store.getUid(store.current);
               this.state = newState;
               boolean secure = false;
               String providerField;
               // Field 0 of the default account is the provider, and its SSL flag is passed to the
               // task. A blank field leaves the flag false.
               if (!MailTextHelper.isBlank(providerField = EmailAccounts.getAccountField(EmailAccounts.getDefaultAccountIndex(), 0))) {
                  secure = EmailAccounts.usesSsl(Integer.parseInt(providerField));
               }

               // an event replayed after a restore reuses the existing compose task once
               if ((Boolean)event[4]) {
                  event[4] = new Boolean(false);
               } else {
                  String forwardTitle = Lang.getString(114);
                  String replyTitle = Lang.getString(130);
                  // The previous task is cleared before the new one is built, so only one compose
                  // form holds memory at a time.
                  if (this.downloadTask != null) {
                     this.downloadTask.clear();
                     this.downloadTask = null;
                     System.gc();
                  }

                  this.downloadTask = new MailFormScreen(event, mailbox, newState != 259 ? uid : null, (short)mode, newState != 261 && newState != 262 ? (newState == 260 ? forwardTitle : "") : replyTitle, session, this, secure);
               }

               // Runs the pending action for both a reused task and a new one.
               this.downloadTask.runPendingAction();
            }
         }
      }

   }

   /**
    * A blank message falls back to string 226.
    */
   public final void showCurrentFolder(Object session, String message) {
      this.showFolder(((MailWorker)session).primaryFolder, session, MailTextHelper.isBlank(message) ? Lang.getString(226) : message);
   }

   /**
    * Chooses how to show the folder's current mailbox. A local mailbox with status -23 goes to the
    * draft detail view; one not yet opened asks for confirmation; an incomplete store that needs
    * fetching starts a fetch through the manager; anything else is shown at once from the store.
    */
   private void showFolder(MailFolder queue, Object session, String message) {
      if (queue == null) {
         return;
      }

      Mailbox mailbox;
      if ((mailbox = queue.current()) == null) {
         return;
      }

      if (!mailbox.onServer && mailbox.status == -23) {
         this.showMessageDetail(session, false);
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) == null) {
         return;
      }

      this.state = 268;
      if (!mailbox.opened) {
         if (this.messageViewer == null) {
            this.messageViewer = new ItemListScreen(session, this);
         }
         this.messageViewer.askConfirm(queue);
         this.messageViewer.show();
         return;
      }

      this.resetAfterEvent(this.state, 268, false);
      if (this.messageViewer != null) {
         this.messageViewer.release();
      }

      this.messageViewer = new ItemListScreen(session, this);
      this.messageViewer.setState(mailbox);
      // The store is reset before a fetch so that the manager fills it from scratch.
      if (!store.complete && store.needsFetch()) {
         store.reset();
         String uid = "";
         boolean fromHead = store.mode == 201;
         boolean fromTail = store.mode == 202;
         // Mode 201 uses headIndex and 202 uses tailIndex. Other modes use tailIndex when it
         // exists and headIndex otherwise. Only 201 and 202 set a start position.
         MessageIndex index = fromHead ? store.headIndex : (!fromTail && store.tailIndex == null ? store.headIndex : store.tailIndex);
         int positioned;
         if ((positioned = !fromHead && !fromTail ? 0 : 1) != 0 && index != null) {
            // From the head index the last uid is taken, from the tail index the first. reverse is
            // set for the tail, and the store is rewound to 0.
            store.pendingUid = uid = fromHead ? index.get(index.size - 1) : index.get(0);
            store.pendingPosition = index.find(uid);
            store.reverse = fromTail;
            store.seek(0);
         }

         // Without any index, the store is set back on the mailbox, except in mode 203.
         if (index == null && store.mode != 203) {
            mailbox.setStore(store);
         }

         // An empty folder without a start position resets the default account's field 11, the
         // counter that notifications add to, to "0".
         if (queue.count() == 0 && positioned == 0) {
            EmailAccounts.setAccountField(EmailAccounts.getDefaultAccountIndex(), 11, "0", true);
         }

         // Other modes open in the direction opposite to reverse, at the stored pending uid. Mode
         // 201 opens with true and mode 202 with false, at the uid found above.
         if (store.mode != 202 && store.mode != 201) {
            this.screenManager.openFolder(!store.reverse, mailbox, store.pendingUid, message);
            return;
         }

         this.screenManager.openFolder(positioned != 0 ? fromHead : true, mailbox, uid, message);
         return;
      }

      this.showMailboxSession(mailbox, session);
   }

   /**
    * Shows the profile list for the session; the false flag is passed through unchanged.
    */
   public final void startFetchFromDisplayable(Object session) {
      (new ScreenBuilder(this)).showProfileList(session, false);
   }

   /**
    * Shows the store's current entry, creating the viewer only when none exists.
    */
   private void showMailboxSession(Mailbox mailbox, Object session) {
      if (this.messageViewer == null) {
         this.messageViewer = new ItemListScreen(session, this);
      }

      int selected = mailbox.store.current;
      this.messageViewer.reload(mailbox, mailbox.store.total, selected);
      this.messageViewer.show();
   }

   /**
    * Looks up the size recorded for imageId in the current message and asks the manager to fetch
    * that many bytes, then shows the reader screen. An incomplete store triggers a refresh event
    * instead.
    */
   public final void showImageView(String imageId) {
      MailWorker current = this.currentSession();
      MailFolder queue = null;
      if (current != null) {
         queue = current.primaryFolder;
      }

      if (queue == null) {
         return;
      }

      Mailbox mailbox;
      if ((mailbox = queue.current()) == null) {
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) == null) {
         return;
      }

      if (!store.complete) {
         MidletBase.instance.dispatchEvent(MidletBase.packString((String)null));
         return;
      }

      String uid = store.getUid(store.current);
      Vector[] sizes = store.imageSizes;
      Vector[] ids = store.imageIds;
      int index = store.indexOf(uid);
      // The size and id lists are matched by position, so the lookup is abandoned when their
      // lengths differ.
      if (sizes[index].size() != ids[index].size()) {
         return;
      }

      // Default size used when the id is not listed. It is the same figure used as the page size
      // for message bodies.
      int size = 1248;
      for (int i = 0; i < sizes[index].size(); i++) {
         String id;
         if ((id = (String)ids[index].elementAt(i)).equals(imageId)) {
            size = Integer.parseInt((String)sizes[index].elementAt(i));
            break;
         }
      }

      this.screenManager.fetchImage(0, size, uid, "Downloading image, please wait.", store, imageId);
      MidletBase.instance.handleScreen(this.imageScreen);
   }

   /**
    * Shows the attachment's file name with Back and a default Save command, after freeing any
    * earlier dialog. If the name cannot be found, for example because there is no session or
    * folder, the exception inside the try leaves it empty.
    */
   private void showImageDialog(String imageId) {
      if (this.thumbnailScreen != null) {
         this.thumbnailScreen.removeAllItems();
         this.thumbnailScreen = null;
         System.gc();
      }

      if (this.editCommand == null) {
         this.editCommand = new Command(Lang.getString(209), Command.SCREEN, 1);
      }

      String fileName = "";

      try {
         MailWorker current = this.currentSession();
         MailFolder queue = null;
         if (current != null) {
            queue = current.primaryFolder;
         }

         Mailbox mailbox;
         MessageStore store;
         String uid = (store = (mailbox = queue.current()).store).getUid(store.current);
         Vector[] names = store.imageNames;
         Vector[] ids = store.imageIds;
         int index = store.indexOf(uid);

         for (int i = 0; i < names[index].size(); i++) {
            String id;
            if ((id = (String)ids[index].elementAt(i)).equals(imageId)) {
               fileName = (String)names[index].elementAt(i);
               break;
            }
         }
      } catch (Exception e) {
         fileName = "";
      }

      this.thumbnailScreen = new Menu(this);
      this.thumbnailScreen.addItems(FormItem.parseText(this.thumbnailScreen, fileName, false, false, -1, false, false), true);
      this.thumbnailScreen.addCommand(Menu.cmdBack);
      this.thumbnailScreen.setDefaultCommand(this.editCommand);
      this.thumbnailScreen.addItem(FormItem.newStaticImage(this.thumbnailScreen, 1120512, "", true));
      MidletBase.instance.handleScreen(this.thumbnailScreen);
   }

   /**
    * Shows one page of the current message body. With no page cached, it fetches the first 1248
    * bytes and waits only if that fetch does not complete at once. Direction 1 or -1 requests the
    * next or previous page from the offsets table and always waits.
    */
   private void showMessagePage(short direction, Object session) {
      MailWorker current = this.currentSession();
      MailFolder queue = null;
      if (current != null) {
         queue = current.primaryFolder;
      }

      if (queue == null) {
         return;
      }

      Mailbox mailbox;
      if ((mailbox = queue.current()) == null) {
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) == null) {
         return;
      }

      if (!store.complete) {
         MidletBase.instance.dispatchEvent(MidletBase.packString((String)null));
         return;
      }

      String uid = store.getUid(store.current);
      PageInfo page = store.getPage(uid);
      boolean waiting = false;
      if (page == null) {
         ScreenController manager = this.screenManager;
         store.touch(uid);
         int failed;
         if ((failed = !manager.fetchBodyPage(0, 1248, mailbox, uid, true, store) ? 1 : 0) != 0) {
            waiting = true;
         } else {
            page = store.getPage(uid);
         }
      } else if (direction == 1) {
         page.direction = 1;
         ScreenController manager = this.screenManager;
         // The next page starts at the offset after the last visible page. With offset 2 and
         // pageSize 3 that is offsets[5].
         int offset = page.offsets[page.pageSize - 1 + page.offset + 1];
         store.touch(uid);
         manager.fetchBodyPage(offset, 1248, mailbox, uid, false, store);
         waiting = true;
      } else if (direction == -1) {
         int length = page.offsets.length;
         page.direction = -1;
         ScreenController manager = this.screenManager;
         // The previous page starts at the offset before the first visible one, or at 0 when the
         // table has at most two entries.
         int offset = length > 2 ? page.offsets[page.offset - 1] : 0;
         store.touch(uid);
         manager.fetchBodyPage(offset, 1248, mailbox, uid, false, store);
         waiting = true;
      }

      int unread;
      // readState here: 0 is unread. A local unread message becomes 1 and command 13 is queued. A
      // server message is marked read through the manager unless a fetch is pending.
      if ((unread = store.readState[store.indexOf(uid)] == 0 ? 1 : 0) != 0 && !mailbox.onServer) {
         store.readState[store.indexOf(uid)] = 1;
         ((MailWorker)session).enqueue(13, new String[]{uid});
         unread = 0;
      } else if (unread != 0 && !waiting) {
         this.screenManager.markRead(mailbox, uid, true);
      }

      // State 2 becomes 3 once the message is shown; markUnread turns 3 back into 2.
      if (store.readState[store.indexOf(uid)] == 2) {
         store.readState[store.indexOf(uid)] = 3;
      }

      this.state = 264;
      String title = store.getTitle(uid);
      String info = store.getInfo(uid);
      boolean sameMessage;
      if (sameMessage = this.imageScreen != null && this.readerScreen != null) {
         sameMessage = this.readerScreen.tag.equals(uid);
      }

      // The reader is kept only when it already shows this uid, carries no hint and is dirty.
      // Otherwise it is rebuilt with the old sort mode after freeing the old screens.
      if (!sameMessage || this.readerScreen.hasHint() || !this.readerScreen.dirty) {
         short sortOrder = this.readerScreen != null ? this.readerScreen.sortMode : 0;
         this.readerScreen = null;
         this.imageScreen = null;
         ScreenManager.clearScreen();
         System.gc();
         this.readerScreen = new ScreenBuilder(this);
         this.readerScreen.sortMode = sortOrder;
         this.imageScreen = this.readerScreen.buildDetailScreen(uid, title, info, -1, session, waiting, store);
         System.gc();
      }

      // While a fetch or a mark-read request is pending, a progress page with the matching text is
      // shown instead of the body.
      if (waiting) {
         this.openPage(Lang.getString(228), -1, false);
         return;
      }

      if (unread != 0) {
         this.openPage(Lang.getText(Lang.wideTableN), -1, false);
         return;
      }

      if (sameMessage && this.readerScreen.dirty) {
         MidletBase.instance.handleScreen(this.imageScreen);
         return;
      }

      int accountIndex = EmailAccounts.getDefaultAccountIndex();
      int provider = 0;
      String providerField;
      if (!MailTextHelper.isBlank(providerField = EmailAccounts.getAccountField(accountIndex, 0))) {
         provider = Integer.parseInt(providerField);
      }

      // The page is first when offset is 0 and last when its final visible index equals total - 1.
      // For example, offset 2, pageSize 3 and total 5 give 2 + 3 - 1 = 4, which is the last page.
      this.imageScreen = this.readerScreen.buildMessageBody(page.offset == 0, page.direction, page.pageTexts, page.pageSize - 1 + page.offset == page.total - 1, page.bodySize, provider, mailbox.status, this.imageScreen);
      MidletBase.instance.handleScreen(this.imageScreen);
   }

   /**
    * Returns to the reader in state 264. A reader carrying a hint sends an event with empty text
    * instead of showing the screen. Without both screens, nothing happens.
    */
   private void resumeReader() {
      if (this.imageScreen != null && this.readerScreen != null) {
         this.state = 264;
         if (this.readerScreen.hasHint()) {
            MidletBase.instance.dispatchEvent(MidletBase.packString(""));
         } else {
            MidletBase.instance.handleScreen(this.imageScreen);
         }

      }
   }

   /**
    * Stores a composed message through the manager, tied to the store's current uid when withUid
    * is set. The progress page uses string 5 in state 272 and string 2 otherwise, and silent skips
    * the page.
    */
   public final void sendMessageFromForm(String[] to, String subject, String body, String[] unusedAddresses, String[] cc, String[] bcc, Object session, boolean withUid, int priority, String[] attachments, String[] attachmentNames, String[] attachmentTypes, boolean silent) {
      Mailbox mailbox = ((MailWorker)session).lastDraft;
      String status = Lang.getString(2);
      if (this.state == 272) {
         status = Lang.getString(5);
      }

      if (mailbox == null) {
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) != null) {
         if (!silent) {
            this.openPage(status, -1, false);
         }

         this.screenManager.insertRecord(withUid ? store.getUid(store.current) : "", to, subject, body, cc, bcc, priority, attachments, attachmentNames, attachmentTypes, silent);
      }
   }

   /**
    * Forwards to the manager with false added as the fifth argument.
    */
   public final void deleteRegistration(String server, String user, String address, int provider, boolean secure, String oldUser, String folder) {
      this.screenManager.deleteRegistration(server, user, address, provider, false, secure, oldUser, folder);
   }

   /**
    * Progress text 234 when busy and 233 otherwise; the flag is then passed to setNotification.
    */
   public final void startThread(boolean busy) {
      this.openPage(Lang.getString(busy ? 234 : 233), -1, false);
      this.screenManager.setNotification(busy);
   }

   /**
    * Returns bcc with the default account's field 20, trimmed, appended at the end. A null bcc
    * gives a one-element array; for example {"a"} becomes {"a", field 20}.
    */
   private static String[] appendSenderAddress(String[] bcc) {
      int length;
      String[] addresses = new String[length = bcc == null ? 1 : bcc.length + 1];
      if (length > 1) {
         System.arraycopy(bcc, 0, addresses, 0, bcc.length);
      }

      addresses[addresses.length - 1] = EmailAccounts.getAccountField(EmailAccounts.getDefaultAccountIndex(), 20).trim();
      return addresses;
   }

   /**
    * Each send method shows the sending page, tags the draft id, and sends. copyToSender adds the
    * account's own address to bcc through appendSenderAddress.
    */
   public final void sendNewMessage(String[] to, String subject, String body, String[] unusedCc, String[] cc, String[] bcc, String sendId, boolean copyToSender) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.setDraftId(sendId);
      this.screenManager.sendNewMessage(to, subject, body, cc, copyToSender ? appendSenderAddress(bcc) : bcc);
   }

   public final void sendForward(String[] to, String[] cc, String[] bcc, String subject, String body, String folder, String uid, String[] attachments, String[] unusedAttachments, String sendId, String date, boolean copyToSender) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.setDraftId(sendId);
      this.screenManager.sendForward(to, cc, copyToSender ? appendSenderAddress(bcc) : bcc, subject, body, folder, uid, attachments, date);
   }

   public final void sendReply(String[] to, String[] cc, String[] bcc, String subject, String body, String[] unusedAttachments, String folder, String uid, String sendId, String date, boolean copyToSender) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.setDraftId(sendId);
      this.screenManager.sendReply(to, cc, copyToSender ? appendSenderAddress(bcc) : bcc, subject, body, folder, uid, date);
   }

   public final void sendReplyAll(String[] to, String[] cc, String[] bcc, String subject, String body, String[] attachments, String folder, String uid, String sendId, String date, boolean copyToSender) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.setDraftId(sendId);
      this.screenManager.sendReplyAll(to, cc, copyToSender ? appendSenderAddress(bcc) : bcc, subject, body, attachments, folder, uid, date);
   }

   /**
    * Deletes the selected uids and clears the selection. When single is set or nothing is
    * selected, only the current message is deleted. The overlay is removed afterwards if a badge
    * exists.
    */
   public final void deleteSelectedMessages(boolean single, boolean refresh) {
      MailWorker current;
      Mailbox mailbox;
      MessageStore store;
      if ((current = this.currentSession()) != null && (mailbox = current.primaryFolder.current()) != null && (store = mailbox.store) != null) {
         int selected = store.current;
         String[] uids = store.getSelection();
         if (!single && uids != null) {
            store.clearSelection();
         } else {
            uids = new String[]{store.getUid(selected)};
            (new String[1])[0] = store.getName(selected);
         }

         this.openPage(Lang.getString(227), -1, refresh);
         this.screenManager.deleteMessages(mailbox, uids);
         if (this.headerItem != null) {
            this.setOverlay(false);
         }

      }
   }

   /**
    * An explicit uid takes priority over the selection, which takes priority over the current
    * message. Command 1 is queued, and the progress text is string 224 for more than one uid and
    * 223 for one.
    */
   public final void deleteDrafts(Object session, String uid) {
      Mailbox mailbox;
      if ((mailbox = ((MailWorker)session).lastDraft) == null) {
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) != null) {
         String[] uids = store.getSelection();
         if (!MailTextHelper.isBlank(uid)) {
            uids = new String[]{uid};
         } else if (uids == null) {
            uids = new String[]{store.uids[store.current]};
         }

         if (uids != null && uids.length > 0) {
            this.openPage(Lang.getString(uids.length > 1 ? 224 : 223), -1, false);
            ((MailWorker)session).enqueue(1, uids);
         }
      }
   }

   /**
    * Chooses uids the same way as deleteDrafts, but on the session's offline sent mailbox, and
    * queues command 15.
    */
   public final void deleteOfflineSent(Object session, String uid) {
      Mailbox mailbox;
      if ((mailbox = ((MailWorker)session).offlineSentMail) == null) {
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) != null) {
         String[] uids = store.getSelection();
         if (!MailTextHelper.isBlank(uid)) {
            uids = new String[]{uid};
         } else if (uids == null) {
            uids = new String[]{store.uids[store.current]};
         }

         if (uids != null && uids.length > 0) {
            this.openPage(Lang.getString(227), -1, false);
            ((MailWorker)session).enqueue(15, uids);
         }
      }
   }

   /**
    * For a local mailbox, readState becomes 0, command 13 is queued and the folder is shown again.
    * A server message in state 3 goes back to 2 without a server call. Anything else asks the
    * server through showMessageBody.
    */
   public final void markUnread(Object session) {
      MailWorker current;
      Mailbox mailbox;
      MessageStore store;
      if ((current = this.currentSession()) != null && (mailbox = current.primaryFolder.current()) != null && (store = mailbox.store) != null) {
         if (!mailbox.onServer) {
            String uid = store.getUid(store.current);
            store.readState[store.indexOf(uid)] = 0;
            ((MailWorker)session).enqueue(13, new String[]{uid});
            this.showCurrentFolder(current, Lang.getText(Lang.wideTableO));
            return;
         }

         String uid = store.getUid(store.current);
         if (store.readState[store.indexOf(uid)] == 3) {
            store.readState[store.indexOf(uid)] = 2;
            this.showCurrentFolder(current, Lang.getText(Lang.wideTableO));
            return;
         }

         this.showMessageBody(mailbox, uid, true);
      }
   }

   /**
    * Shows a progress page and asks the manager to set the read flag to the opposite of
    * markUnread.
    */
   private void showMessageBody(Mailbox mailbox, String uid, boolean markUnread) {
      this.openPage(Lang.getText(markUnread ? Lang.wideTableO : Lang.wideTableN), -1, false);
      this.screenManager.markRead(mailbox, uid, !markUnread);
   }

   /**
    * Creates or updates an account row from the editor fields. Afterwards it either reconnects or
    * continues according to the current state. A reconnect is skipped only for an update that
    * supplies both name and address, unless the user changed while a session was given.
    */
   public final void saveDraft(int accountIndex, String name, String address, String user, String domain, String password, boolean savePassword, Object session, int provider, boolean fetchAll, boolean editing) {
      int userChanged = 0;
      int fetchModeChanged = 0;
      this.screenManager.commitData(false);
      // -1 selects the default account.
      if (accountIndex == -1) {
         accountIndex = EmailAccounts.getDefaultAccountIndex();
      }

      String[] account = EmailAccounts.getAccount(accountIndex);
      int isNew = 0;
      int reconnect = 1;
      String oldUser = "";
      boolean wasActive;
      if (account == null) {
         account = new String[30];
         isNew = 1;
         wasActive = false;
      } else {
         wasActive = "1".equals(account[18]);
      }

      String[] providerRow = EmailAccounts.copyProviderRow(provider);
      boolean storesPassword = "1".equals(providerRow[7]);
      // A duplicate of user, provider and domain shows message 79 and stops before anything is
      // written.
      if (EmailAccounts.isDuplicateAccount(user, provider, accountIndex, domain)) {
         this.screenManager.navigateTo(Lang.getString(79), false);
         return;
      }

      if (isNew != 0) {
         int at;
         if ((at = user.indexOf("@")) != -1 && at < user.length() && provider != 2) {
            user = user.substring(0, at);
         }

         String fetchMode = fetchAll ? "all" : "off";
         // Field layout of a new row: 4 name (the user when blank), 5 user, 7 save flag, 9
         // address, 17 domain, 19 fetch mode, 0 provider, and fields 1 to 3 and 25 copied from the
         // provider row.
         account[4] = MailTextHelper.isBlank(name) ? user : name;
         account[7] = savePassword ? "1" : "0";
         account[5] = user;
         account[12] = "";
         account[20] = "";
         account[21] = "0";
         account[22] = "0";
         account[23] = "0";
         account[24] = "0";
         account[25] = providerRow[14];
         account[26] = Lang.getText(Lang.wideTableE);
         account[19] = fetchMode;
         if (MailTextHelper.isBlank(address)) {
            account[9] = buildAddress(user, domain, provider);
         } else {
            account[9] = address;
         }

         account[8] = "";
         account[3] = providerRow[2];
         account[1] = providerRow[0];
         account[2] = providerRow[1];
         account[0] = Integer.toString(provider);
         account[17] = domain == null ? "" : domain;
         account[14] = String.valueOf(1);
         // The password is stored only when both the user's choice and the provider's field 7
         // allow it.
         EmailAccounts.setAccountPassword(account, savePassword & storesPassword ? password : "");
         // setData receives accountIndex when editing and accountIndex - 1 otherwise. Only the
         // non-editing path commits the data and makes the row default.
         this.screenManager.setData(account, editing ? accountIndex : accountIndex - 1);
         if (!editing) {
            this.screenManager.commitData(true);
            EmailAccounts.setDefaultAccountIndex(accountIndex);
            EmailAccounts.flushGlobalConfig();
         }
      } else {
         if (domain == null) {
            domain = "";
         }

         // User and domain are compared as one joined string, as are the stored fields 5 and 17.
         userChanged = !(new StringBuffer()).append(user).append(domain).toString().equals((new StringBuffer()).append(account[5]).append(account[17]).toString()) ? 1 : 0;
         int passwordChanged = !password.equals(EmailAccounts.getAccountPassword(account)) ? 1 : 0;
         fetchModeChanged = fetchAll != "all".equals(account[19]) ? 1 : 0;
         if (userChanged != 0) {
            oldUser = account[5];
         }

         if (name != null && address != null) {
            if (MailTextHelper.isBlank(address)) {
               address = buildAddress(user, domain, Integer.parseInt(account[0]));
            }

            if (MailTextHelper.isBlank(name)) {
               name = address;
            }

            EmailAccounts.setAccountField(accountIndex, 4, name, false);
            EmailAccounts.setAccountField(accountIndex, 9, address, false);
            reconnect = 0;
         } else if (EmailAccounts.hasNoEmailAddress(accountIndex)) {
            name = user;
            EmailAccounts.setAccountField(accountIndex, 4, name, false);
            if (MailTextHelper.isBlank(address) && provider != 0 && provider != 4) {
               address = buildAddress(user, domain, provider);
               EmailAccounts.setAccountField(accountIndex, 9, address, false);
            }
         }

         EmailAccounts.setAccountField(accountIndex, 6, savePassword & storesPassword ? password : "", false);
         EmailAccounts.setAccountField(accountIndex, 7, savePassword ? "1" : "0", false);
         EmailAccounts.setAccountField(accountIndex, 5, user, false);
         EmailAccounts.setAccountField(accountIndex, 17, domain, false);
         // A changed or no longer saved password resets field 18 (read above as wasActive) and
         // sets field 16 to the current time minus one millisecond.
         if (passwordChanged != 0 || !savePassword) {
            EmailAccounts.setAccountField(accountIndex, 18, "0", false);
            EmailAccounts.setAccountField(accountIndex, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
         }

         if (userChanged != 0) {
            EmailAccounts.setAccountField(accountIndex, 18, "0", false);
         }

         // A changed user resets name, address and field 20 to values derived from the new user,
         // and forces a reconnect.
         if (userChanged != 0 && (name == null && address == null || session != null)) {
            EmailAccounts.setAccountField(accountIndex, 5, user, false);
            EmailAccounts.setAccountField(accountIndex, 17, domain, false);
            EmailAccounts.setAccountField(accountIndex, 4, user, false);
            address = buildAddress(user, domain, provider);
            EmailAccounts.setAccountField(accountIndex, 9, address, false);
            EmailAccounts.setAccountField(accountIndex, 20, "", false);
            reconnect = 1;
         }

         EmailAccounts.setAccountField(accountIndex, 6, savePassword & storesPassword ? password : "", false);
         EmailAccounts.persistAccount(accountIndex);
      }

      // Reconnecting drops the list screen and opens a session, with string 235 as the text for
      // new accounts.
      if (reconnect != 0) {
         EmailAccounts.removeListener(this.loadingScreen);
         this.loadingScreen = null;
         EmailAccounts.isAccountLocked(accountIndex);
         this.screenManager.openSession(accountIndex, password, isNew != 0 ? Lang.getString(235) : Lang.getText(Lang.wideTableP), oldUser);
         MailTextHelper.markCacheDirty(false);
         System.gc();
         return;
      }

      // Without a reconnect in the editor state: a fetch-mode change on an active account starts
      // the notification request, and any other case dispatches a sync. A changed user whose old
      // name is known deletes the old registration.
      if (this.state == 258) {
         if (userChanged == 0 || isNew != 0) {
            if (wasActive && fetchModeChanged != 0) {
               MidletBase.packSync();
               this.startThread(fetchAll);
               return;
            }

            MidletBase.instance.dispatchEvent(MidletBase.packSync());
            return;
         }

         if (account == null) {
            MidletBase.instance.dispatchEvent(MidletBase.packSync());
            return;
         }

         if (!MailTextHelper.isBlank(oldUser)) {
            this.screenManager.deleteRegistration(account[10], account[2], account[8], Integer.parseInt(account[0]), true, false, oldUser, account[13]);
            return;
         }
      } else if (this.state == 268) {
         ((MailWorker)session).userName = address;
         // In the message list state, the session's user name is set to the new address before a
         // refresh event is sent.
         MidletBase.instance.dispatchEvent(MidletBase.packString((String)null));
      }
   }

   private static String buildAddress(String user, String domain, int provider) {
      if (user == null) {
         user = "";
      }

      if (domain == null) {
         domain = "";
      }

      int at;
      if ((at = user.indexOf("@")) > -1 && provider == 2) {
         return user;
      }

      if (at > -1) {
         user = user.substring(0, at);
      }

      int domainAt;
      if (!MailTextHelper.isBlank(domain) && (domainAt = domain.indexOf("@")) <= -1) {
         domain = (new StringBuffer()).append("@").append(domain).toString();
      }

      return (new StringBuffer()).append(user).append(MailTextHelper.isBlank(domain) ? EmailAccounts.getProviderDomainFor((short)provider) : domain).toString();
   }

   /**
    * Passes the progress code, narrowed to short, and the text to the gauge on the current
    * progress page. When no page exists, the result is dropped.
    */
   public final void onResult(String text, int code, ContentFactory handler, Object context) {
      if (this.headerField != null) {
         short status;
         if (this.screenManager == null) {
            status = (short)code;
         } else {
            status = (short)code;
         }

         this.headerField.updateGauge(status, text);
      }

   }

   /**
    * Restores returnState and tells the editor whether the prompt was accepted.
    */
   private void setPendingNotify(boolean accepted) {
      this.state = this.returnState;
      this.accountEditor.finish(accepted);
   }

   public final void requestUrlOpen(int provider, boolean openEditor) {
      this.showProviderPrompt(provider, openEditor, false);
   }

   /**
    * Records how the answer must be handled, creates new OK and Cancel commands, and shows the
    * prompt dialog.
    */
   private void showProviderPrompt(int provider, boolean openEditor, boolean overlay) {
      this.showAsOverlay = overlay;
      this.showMenu = openEditor;
      this.menuIndex = provider;
      this.okCommand = new Command(Lang.getText(Lang.wideTableH), 1, 1);
      this.cancelCommand = new Command(Lang.getText(Lang.wideTableI), 1, 1);
      this.showMenuTitle(Lang.getText(Lang.tableI));
   }

   /**
    * Builds the OK/Cancel dialog in state 273. restoreDialog, reached through dispatchCommand, can
    * show it again.
    */
   private void showMenuTitle(String title) {
      this.state = 273;
      this.dialog = ScreenBuilder.createDialog(title, this.okCommand, this.cancelCommand, this, 1114673, true, true, true);
      this.dialog.addItem(FormItem.newSpacer(this.dialog, 4, true));
      this.pushScreen(this.dialog);
   }

   private void restoreDialog() {
      if (this.dialog != null) {
         this.pushScreen(this.dialog);
      }

   }

   public final void showPopup(Object session) {
      (new ScreenBuilder(this)).showSortList(session);
   }

   /**
    * With a primary folder, marks its current mailbox dirty and reopens the first mailbox from the
    * top with an empty uid. Otherwise it calls showCurrentFolder, which returns at once for a null
    * folder.
    */
   public final void confirmAction(Object session) {
      MailFolder queue;
      if ((queue = ((MailWorker)session).primaryFolder) != null) {
         Mailbox first = queue.first();
         queue.current().dirty = true;
         this.screenManager.openFolder(false, first, "", Lang.getText(Lang.wideTableM));
      } else {
         this.showCurrentFolder(session, Lang.getString(226));
      }

   }

   /**
    * Shows a one-button dialog for text, selecting provider 1 first. state becomes 270 before the
    * push, so pushScreen records 270 as lastState, and whether the push succeeded is kept in
    * pendingAction.
    */
   private void showStatus(String text) {
      this.pendingText = text;
      EmailAccounts.selectProvider(1, true);
      this.sendCommand = new Command(Lang.getString(207), Command.OK, 1);
      Menu screen = ScreenBuilder.createDialog(Lang.getString(56), this.sendCommand, (Command)null, this, 1114672, false, false, false);
      this.lastState = this.state;
      this.state = 270;
      screen.clearImage();
      this.pendingAction = this.pushScreen(screen);
   }

   /**
    * After a pause, it only restores the saved displayable. Otherwise it recovers the record
    * stores, loads the accounts, notes pending push input, and either opens a composer for the
    * launch file's recipient or dispatches a sync, before closing the splash screen.
    */
   public final int onStart() {
      if (this.paused) {
         this.showDisplayable(this.pausedDisplayable);
         this.paused = false;
         this.pausedDisplayable = null;
         return 0;
      }

      // clearRecords leaves an init marker that deleteInitRecord removes at the end, so a crash
      // between the two wipes the stores at the next start.
      clearRecords();

      try {
         EmailAccounts.loadAccounts();
      } catch (Exception e) {
         // If loading fails, every store is deleted and loading is tried once more. Start-up is
         // aborted with an exception when not every store could be deleted.
         if (!deleteAllRecordStores()) {
            throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
         }

         clearRecords();
         EmailAccounts.loadAccounts();
      }

      String[] connections;
      if ((connections = PushRegistry.listConnections(true)) != null && connections.length > 0) {
         this.pendingNotify = true;
      }

      String recipient = extractRecipient(readAppFile());
      int accountIndex = EmailAccounts.getCurrentAccountIndex();
      // A recipient is used only when there is a current account. onStop runs first so that the
      // screen manager exists before the folder opens.
      if (!MailTextHelper.isBlank(recipient) && accountIndex != -1) {
         this.onStop();
         this.openFolderByIndex(accountIndex, recipient);
         this.finishStartup();
      } else {
         MidletBase.instance.dispatchEvent(MidletBase.packSync());
         this.finishStartup();
      }

      deleteInitRecord();
      return 0;
   }

   /**
    * Runs its body only on the first call. It asks the splash thread to stop, starts the contact
    * loader, waits for the splash thread to end, and frees its images. An interrupt skips the
    * image release and the clearing of the thread field.
    */
   private void finishStartup() {
      if (firstRun) {
         firstRun = false;
         synchronized(SplashCanvas.lock) {
            if (!SplashCanvas.stopRequested) {
               SplashCanvas.stopRequested = true;
               SplashCanvas.lock.notify();
            }
         }

         try {
            startContactLoader();
            SplashCanvas.thread.join();
            SplashCanvas.releaseImages();
            SplashCanvas.thread = null;
         } catch (InterruptedException e) {
         }

         ScreenManager.serviceRepaints();
      }
   }

   /**
    * Starts the contact loader on its own thread without waiting for it.
    */
   private static void startContactLoader() {
      Thread thread;
      (thread = new Thread(new ContactEditor())).start();
   }

   /**
    * Saves the global settings, closes the push connections on a separate worker thread, clears
    * the display and pause state, and leaves through showScreen with immediate set.
    */
   public final int onDestroy() throws MIDletStateChangeException {
      EmailAccounts.flushGlobalConfig();
      this.worker = new Thread(this);
      this.worker.start();
      this.showDisplayable((Displayable)null);
      this.pausedDisplayable = null;
      this.paused = false;
      this.showScreen(true, true, true);
      return 0;
   }

   /**
    * On the worker thread it closes connections in mode 2 on 3721, the same values onStop opened
    * with, and clears the worker. Any other thread runs the base class loop.
    */
   public final void run() {
      if (Thread.currentThread() == this.worker) {
         if (this.eventPoster != null) {
            this.eventPoster.closeConnections(2, 3721);
         }

         this.worker = null;
      } else {
         super.run();
      }

   }

   /**
    * Remembers the current displayable and blanks the display; onStart puts it back.
    */
   public final int onPause() {
      this.pausedDisplayable = this.getCurrentDisplayable();
      this.showDisplayable((Displayable)null);
      this.paused = true;
      return 0;
   }

   /**
    * Only the first call creates the screen manager, the scheduler (if none exists yet) and the
    * push connection manager, and then wakes waitForInit. Later calls return at once.
    */
   public final int onStop() {
      synchronized(this.lock) {
         if (this.ready) {
            return 0;
         } else {
            this.ready = true;
            this.screenManager = new DefaultMailManager(this);
            if (MidletBase.resourceManager == null) {
               MidletBase.resourceManager = new Scheduler();
            }

            this.eventPoster = new SmsConnectionManager(this, MidletBase.resourceManager);
            this.eventPoster.setModeAndOpen(2, "", "", 3721);
            this.lock.notify();
            return 0;
         }
      }
   }

   /**
    * Builds a 4103 login event in the layout dispatchEvent reads: [type, user, password, provider,
    * savePassword, onSuccess, onCancel, accountIndex, fetchAll].
    */
   private static Object[] packCommandArgs(short type, String user, String password, int provider, boolean savePassword, int accountIndex, boolean fetchAll, Object[] onSuccess, Object[] onCancel) {
      Object[] args;
      (args = new Object[9])[0] = new Short(type);
      args[1] = user;
      args[2] = password;
      args[3] = new Integer(provider);
      args[4] = new Boolean(savePassword);
      args[7] = new Integer(accountIndex);
      args[8] = new Boolean(fetchAll);
      args[5] = onSuccess;
      args[6] = onCancel;
      return args;
   }

   /**
    * Central event entry, synchronized so that events are handled one at a time. It returns 0 on
    * every path. The overlay listener is dropped first, so a listener registered by a screen lasts
    * only until the next event.
    */
   public final synchronized int dispatchEvent(Object[] event) {
      this.setOverlayListener((TextListener)null);
      short type = ((Short)event[0]).shortValue();
      // When field 11 of the default account is "0", the overlay is removed for every type except
      // 4096. For 4096 it is removed only when the current mailbox has new mail.
      if ("0".equals(EmailAccounts.getAccountField(EmailAccounts.getDefaultAccountIndex(), 11))) {
         if (type == 4096) {
            boolean newMail = false;
            MailWorker current;
            Mailbox mailbox;
            if ((current = this.currentSession()) != null && current.primaryFolder != null && (mailbox = current.primaryFolder.current()) != null) {
               newMail = mailbox.newMail;
            }

            if (newMail) {
               this.setOverlay(false);
            }
         } else {
            this.setOverlay(false);
         }
      }

      // During a restore, the screen for the current state is rebuilt instead of handling the
      // event: the pushed screen, the progress page, the editor, or a replayed compose event.
      if (MidletBase.instance.restoring) {
         if (this.state == 265 && this.currentScreen != null) {
            this.showCurrentScreen();
            return 0;
         }

         if (this.state == 278 && !MailTextHelper.isBlank(this.pendingSubject)) {
            this.showDetailHeader(false);
            return 0;
         }

         if (this.state != 259 && this.state != 261 && this.state != 262 && this.state != 260) {
            if (this.state == 258) {
               this.reloadEditor();
               return 0;
            }
         } else {
            // Element 4 set to true tells openComposer to reuse the existing compose task once
            // instead of building a new one.
            this.savedState[4] = new Boolean(true);
            MailWorker current;
            if ((current = this.currentSession()) != null) {
               switch((Short)this.savedState[0]) {
               case 4097:
                  this.openComposer(this.savedState, current, 259);
                  break;
               case 4098:
                  this.openComposer(this.savedState, current, 261);
                  break;
               case 4099:
                  this.openComposer(this.savedState, current, 262);
                  break;
               case 4100:
                  this.openComposer(this.savedState, current, 260);
                  break;
               default:
                  break;
               }

               return 0;
            }
         }
      }

      // From here the event becomes savedState, which showCurrentScreen, onIdleChanged and the
      // image save commands read back.
      this.savedState = event;
      if (type == 4108) {
         // 4108 is the event onIdleChanged sends when idle ends.
         this.showScreen(true, false, false);
         return 0;
      } else if (type == 4112) {
         // 4112 is a full reset to the main list. The list screen is marked dirty so that it
         // redraws.
         this.setOverlay(false);
         this.resetAfterEvent(this.state, type, true);
         if (this.loadingScreen != null) {
            this.loadingScreen.markDirty();
         }

         this.showMainScreen();
         return 0;
      } else if (type == 4115) {
         this.pushScreen(ScreenBuilder.buildAboutPage(this, true));
         return 0;
      } else {
         // The remaining branches use the screen manager, so they wait for onStop's
         // initialisation.
         this.waitForInit();
         MailWorker session = this.currentSession();
         if (type == 4103) {
            boolean savePassword = (Boolean)event[4];
            String user = (String)event[1];
            String domain = "";
            int at;
            if ((at = user.indexOf("@")) > -1) {
               domain = user.substring(at, user.length());
               user = user.substring(0, at);
            }

            EmailAccounts.removeListener(this.loadingScreen);
            // If neither an automatic login nor the editor took over, the credentials are saved as
            // an account update with editing true.
            if (!this.loadMessages(true, true, false)) {
               int provider = (Integer)event[3];
               int accountIndex = (Integer)event[7];
               boolean fetchAll = (Boolean)event[8];
               this.saveDraft(accountIndex, null, null, user, domain, (String)event[2], savePassword, null, provider, fetchAll, true);
            }

            this.resetAfterEvent(this.state, type, false);
         } else if (type == 4096) {
            if (session != null) {
               this.resetAfterEvent(this.state, type, true);
               String message = (String)event[1];
               if (session.primaryFolder != null && session.primaryFolder.current() != null && session.primaryFolder.current().newMail) {
                  this.setOverlay(true);
               }

               this.showFolder(session.primaryFolder, session, MailTextHelper.isBlank(message) ? Lang.getString(226) : message);
            }
         } else if (type >= 4097 && type <= 4100) {
            this.resetAfterEvent(this.state, type, true);
            if (session != null) {
               switch((Short)event[0]) {
               case 4097:
                  this.openComposer(event, session, 259);
                  break;
               case 4098:
                  this.openComposer(event, session, 261);
                  break;
               case 4099:
                  this.openComposer(event, session, 262);
                  break;
               case 4100:
                  this.openComposer(event, session, 260);
                  break;
               default:
                  break;
               }
            }
         } else if (type == 4101) {
            if (session != null) {
               this.resetAfterEvent(this.state, type, true);
               this.openComposer(event, session, 272);
            }
         } else if (type == 4107) {
            // Element 1 holds the form items and element 2 the actions.
            this.showDetailScreen(this.currentSession(), (Object[])event[1], (Object[])event[2]);
         } else if (type == 4102) {
            // Element 1 holds the page direction as a Short.
            this.resetAfterEvent(this.state, type, true);
            this.showMessagePage(((Short)event[1]).shortValue(), (Object)this.currentSession());
         } else if (type == 4120) {
            // Element 1 holds the image id; element 2 holds the event that Back or Save in
            // onCommand dispatches afterwards.
            this.resetAfterEvent(this.state, type, true);
            this.showImageDialog((String)event[1]);
         } else if (type == 4109) {
            this.showMessageDetailCommand(this.currentSession());
         } else if (type == 4105) {
            // Element 1 holds the screen code as an Integer, where -1 means the screen behind the
            // transient one.
            this.setScreenKind((short)((Integer)event[1]).intValue());
         } else if (type == 4116) {
            this.restoreState(event);
         } else if (type == 4106) {
            this.setScreenKind((short)257);
         } else if (type == 4114) {
            // Resets every screen to the main list and then dispatches a sync.
            this.screenManager.refreshView();
            this.resetState();
            this.state = 256;
            MidletBase.instance.dispatchEvent(MidletBase.packSync());
         }

         return 0;
      }
   }

   /**
    * Releases screens that the new event makes stale; the event type decides which ones. The cache
    * is marked dirty when leaving the main list for another event, when a 4112 event arrives from
    * elsewhere, or when the provider dialog is answered with 4113.
    */
   private void resetAfterEvent(int previousState, int type, boolean releaseAll) {
      if ((previousState == 256 || previousState == 278 && this.lastState == 256) && type != 4112 || (previousState != 256 || previousState == 278 && this.lastState != 256) && type == 4112 || previousState == 265 && this.lastState == 273 && type == 4113) {
         MailTextHelper.markCacheDirty(releaseAll);
         System.gc();
      }

      // Both branches clear currentScreen for every type except 4111, whatever the previous state
      // was.
      if (previousState != 265 && type != 4111) {
         this.currentScreen = null;
      } else if (type != 4111) {
         this.currentScreen = null;
      }

      // The progress page fields survive only when coming from a progress page, or for type 4110.
      if (previousState != 278 && type != 4110) {
         this.tempScreen = null;
         this.headerField = null;
         this.pendingSubject = null;
      }

      this.setOverlayListener((TextListener)null);
      switch(type) {
      case 4096:
         this.accountEditor = null;
         EmailAccounts.removeListener(this.loadingScreen);
         this.setOverlayListener((TextListener)null);
         this.downloadTask = null;
         this.readerScreen = null;
         if (this.imageScreen != null) {
            this.imageScreen.releaseListener();
            this.imageScreen.removeAllItems();
         }

         this.imageScreen = null;
         break;
      case 4102:
         if (this.downloadTask != null) {
            this.downloadTask.clear();
         }

         this.downloadTask = null;
         break;
      case 4103:
      case 4113:
         EmailAccounts.removeListener(this.loadingScreen);
         this.loadingScreen = null;
         break;
      case 4112:
         if (this.messageViewer != null) {
            this.messageViewer.release();
         }

         this.messageViewer = null;
         this.accountEditor = null;
         if (this.downloadTask != null) {
            this.downloadTask.clear();
         }

         this.downloadTask = null;
         this.readerScreen = null;
         if (this.imageScreen != null) {
            this.imageScreen.releaseListener();
            this.imageScreen.removeAllItems();
         }

         this.imageScreen = null;
         this.mainScreen = null;
         this.headerItem = null;
         break;
      default:
         break;
      }

      if (MidletBase.isSuspended()) {
         MidletBase.instance.resumeIdle();
      }

      System.gc();
   }

   /**
    * Parses a notification into (account id, delta) pairs, adds each delta to that account's
    * counter, and informs the user about one account. That account is the default account if it
    * changed; otherwise it is the last changed account. For example, changes for account 2 and
    * then the default 0 set firstAccount to 2, then to 0, where it stays.
    */
   private void handleNotification(String message) {
      Vector entries;
      try {
         // An empty or unparsable message is ignored without any feedback.
         if ((entries = ServerCodes.parseMapping(message)) == null || entries.size() == 0) {
            throw new IllegalArgumentException("Invalid notification message.");
         }
      } catch (Exception e) {
         return;
      }

      int accountCount = 0;
      int total = 0;
      int firstAccount = -1;
      int foundDefault = 0;
      int unknownId = -1;
      int defaultIndex = EmailAccounts.getDefaultAccountIndex();

      for (int i = 0; i < entries.size(); i++) {
         int[] entry;
         int id = (entry = (int[])entries.elementAt(i))[0];
         int delta = entry[1];
         // Only ids 1 to 99 are looked up, matched against field 13 of each account. An unmatched
         // id is remembered for the status dialog.
         if (id >= 1 && id <= 99) {
            int accountIndex;
            if ((accountIndex = EmailAccounts.indexOfAccount((short)13, Integer.toString(id))) == -1) {
               unknownId = id;
            } else if (delta != 0) {
               accountCount++;
               if (foundDefault == 0) {
                  firstAccount = accountIndex;
                  foundDefault = accountIndex == defaultIndex ? 1 : 0;
               }

               // a negative delta marks the total as unknown
               if (total >= 0) {
                  // Deltas 2 and 3 give a total of 5. Any negative delta makes the total -1, and
                  // it stays -1 for the remaining entries.
                  total = delta < 0 ? -1 : total + delta;
               }

               updateUnreadCount(accountIndex, delta);
            }
         }
      }

      // When nothing changed, the first notification after a push start offers the status dialog
      // for an unknown id.
      if (total == 0) {
         if (this.pendingNotify && unknownId != -1) {
            this.showStatus((new StringBuffer()).append("").append(unknownId).toString());
            this.pendingNotify = false;
         }

         return;
      }

      EmailAccounts.notifyListeners("");
      String accountId = EmailAccounts.getAccountField(firstAccount, 10);
      MailWorker session;
      // The session is passed on only when its port equals the notified account's field 10.
      if ((session = this.currentSession()) != null && !session.port.equals(accountId)) {
         session = null;
      }

      int unread;
      // A counter of -1 gives an empty badge; any other value is shown in brackets, so 4 gives
      // "(4)".
      String badge = (unread = EmailAccounts.parseIntOr(EmailAccounts.getAccountField(firstAccount, 11), 0)) == -1 ? "" : (new StringBuffer()).append("(").append(unread).append(")").toString();
      this.applyFetchResult(session, firstAccount, accountCount, buildNotificationText(firstAccount, accountCount, total, true), badge, this.pendingNotify, true);
      this.pendingNotify = false;
   }

   /**
    * Several accounts give string 119 with the total count text. One account gives string 118 with
    * its user (the address when the user is blank) and its own counter.
    */
   private static String buildNotificationText(int accountIndex, int accountCount, int total, boolean multiline) {
      if (accountCount > 1) {
         String countText = pluralizeCount(total, multiline);
         return Lang.getString(119, new String[]{countText});
      }

      String countText = pluralizeCount(EmailAccounts.parseIntOr(EmailAccounts.getAccountField(accountIndex, 11), 0), multiline);
      String sender;
      if (MailTextHelper.isBlank(sender = EmailAccounts.getAccountField(accountIndex, 5))) {
         sender = EmailAccounts.getAccountField(accountIndex, 9);
      }

      return Lang.getString(118, new String[]{sender, countText});
   }

   /**
    * Zero or a negative count gives an empty string, so a total of -1 shows no number. 1 uses
    * string 173 and larger counts use 174, each with a newline or space separator as the first
    * argument.
    */
   private static String pluralizeCount(int count, boolean multiline) {
      if (count > 0) {
         String[] args = new String[]{multiline ? "\n" : " ", Integer.toString(count)};
         return Lang.getString(count == 1 ? 173 : 174, args);
      } else {
         return "";
      }
   }

   /**
    * A positive delta is added to field 11, so 3 plus 2 gives 5. A zero or negative delta resets
    * the field to 0 for every provider. Synchronized on the class, so two notifications cannot
    * interleave their read and write of the field.
    */
   private static final synchronized int updateUnreadCount(int accountIndex, int delta) {
      String[] account;
      int unread = EmailAccounts.parseIntOr((account = EmailAccounts.getAccount(accountIndex))[11], 0);
      // providers 2 and 3 store the reported count as is instead of adding it up
      if ((short)Integer.parseInt(account[0]) != 2 && (short)Integer.parseInt(account[0]) != 3) {
         EmailAccounts.setAccountField(accountIndex, 11, Integer.toString(delta > 0 ? unread + delta : 0), true);
      } else {
         EmailAccounts.setAccountField(accountIndex, 11, Integer.toString(delta > 0 ? delta : 0), true);
      }

      EmailAccounts.notifyListeners("");
      return accountIndex;
   }

   /**
    * Receives notification text and ignores it while the base class is inactive. After a push
    * start, the main list is shown once, whether or not the text could be parsed; parse errors are
    * swallowed.
    */
   public final void showMessage(String message) {
      if (MidletBase.isInactive()) {
         return;
      }

      if (this.pendingNotify && MailTextHelper.isBlank(message)) {
         this.pendingNotify = false;
         this.showMainScreen();
         return;
      }

      try {
         if (!MailTextHelper.isBlank(message)) {
            this.handleNotification(message);
         }
      } catch (Exception e) {
      }

      if (this.pendingNotify) {
         this.pendingNotify = false;
         this.showMainScreen();
      }

   }

   /**
    * Makes the account the default and sets the menu style and title from its provider. When
    * isFeatureAllowed returns true, the provider prompt is shown instead of logging in. Otherwise
    * a 4103 login event is dispatched; its success event refreshes or composes to recipient, and
    * its cancel event is a sync.
    */
   public final void openFolderByIndex(int accountIndex, String recipient) {
      EmailAccounts.setDefaultAccountIndex(accountIndex);
      String[] account;
      int providerIndex;
      EmailAccounts.selectProvider(providerIndex = Integer.parseInt((account = EmailAccounts.getAccount(accountIndex))[3]), false);
      int provider;
      if (EmailAccounts.isProviderEnabled(provider = Integer.parseInt(account[0]))) {
         Menu.setDefaultKind((short)2);
         Menu.setTitleText(EmailAccounts.getProviderNameFor(account[0]));
      } else {
         Menu.setDefaultKind((short)0);
      }

      boolean needsPrompt;
      if (needsPrompt = EmailAccounts.isFeatureAllowed(provider, true)) {
         MailTextHelper.resetCache();
         this.requestUrlOpen(provider, true);
         return;
      }

      Object[] onSuccess;
      if (MailTextHelper.isBlank(recipient)) {
         onSuccess = MidletBase.packString("");
      } else {
         onSuccess = MidletBase.packFullRequest((short)4097, recipient, MidletBase.packString(""), false);
      }

      boolean fetchAll = "all".equals(account[19]);
      MidletBase.instance.dispatchEvent(packCommandArgs((short)4103, account[5], EmailAccounts.getAccountPassword(account), Integer.parseInt(account[0]), account[7].equals("1"), EmailAccounts.getDefaultAccountIndex(), fetchAll, onSuccess, MidletBase.packSync()));
   }

   public final void handleScreen(ScreenView view) {
      ScreenManager.show(view);
   }

   /**
    * Commands are created per dialog and matched by identity, so the order of these checks decides
    * which handler wins.
    */
   public final void onCommand(Command command, FormItem2 item, Menu screen) {
      if (command == this.okCommand) {
         // remember that the prompt for this provider was accepted
         EmailAccounts.setGlobalInt((short)5, EmailAccounts.getGlobalInt((short)5) | 1 << this.menuIndex);
         EmailAccounts.flushGlobalConfig();
         // The answer goes to the waiting editor, loads messages, or opens the editor for the
         // recorded provider, and the dialog is then forgotten.
         if (this.showAsOverlay) {
            this.setPendingNotify(true);
         } else if (this.showMenu) {
            this.loadMessages(false, true, false);
         } else {
            this.openFolderFromIndex(this.menuIndex, (Object)null);
         }

         this.dialog = null;
         return;
      }

      if (command == this.cancelCommand) {
         if (this.showAsOverlay) {
            this.setPendingNotify(false);
         } else {
            this.showMainScreen();
         }

         this.dialog = null;
         return;
      }

      // Registers with pendingText, the unknown id from the notification, as both first and last
      // argument, together with field 1 of the default provider.
      if (command == this.sendCommand) {
         short provider = EmailAccounts.getDefaultProviderId();
         this.screenManager.deleteRegistration(this.pendingText, EmailAccounts.getProviderField((int)provider, (short)1), "1234567890", provider, true, false, "", this.pendingText);
         return;
      }

      if (command == this.backCommand) {
         // A null mode means the dialog was shown without a session, so Back goes to the main
         // list. Otherwise the badge is shown again and the screen before the dialog comes back.
         if (this.mainScreen.mode == null) {
            this.showMainScreen();
            return;
         }

         if (this.headerItem != null) {
            this.setOverlay(true);
            MidletBase.instance.handleScreen(ScreenManager.getScreen());
         }

         this.onCommandEvent(this.mainScreen.mode);
         return;
      }

      if (command == this.openCommand) {
         // Without a session, Open runs the login path; with one, the folder is reopened through
         // confirmAction.
         if (this.mainScreen.mode == null) {
            this.loadMessages(false, true, false);
            return;
         }

         this.confirmAction(this.mainScreen.mode);
         return;
      }

      if (command == Menu.cmdBack) {
         Object[] saved;
         // Back on the attachment dialog dispatches the event stored in savedState[2] and frees
         // the cached image bytes.
         if (screen == this.thumbnailScreen && ((Short)(saved = this.savedState)[0]).shortValue() == 4120) {
            Object[] next = (Object[])saved[2];
            MidletBase.instance.dispatchEvent(next);
            MailTextHelper.cachedImageBytes = null;
            System.gc();
            return;
         }
      } else if (command == this.editCommand) {
         Object[] saved;
         // Save shows a working page, finds the attachment's file name (image.png when the lookup
         // fails), replaces quotes and spaces, and writes the cached bytes without overwriting.
         // For example, my "pic".png becomes my__pic_.png.
         if (screen == this.thumbnailScreen && ((Short)(saved = this.savedState)[0]).shortValue() == 4120) {
            ScreenManager.show(ScreenBuilder.openPlainPage(1114672, Lang.getString(231), this, this.savedState));
            ScreenManager.serviceRepaints();
            String fileName = "image.png";
            String imageId = (String)saved[1];

            try {
               MailWorker current = this.currentSession();
               MailFolder queue = null;
               if (current != null) {
                  queue = current.primaryFolder;
               }

               Mailbox mailbox;
               MessageStore store;
               String uid = (store = (mailbox = queue.current()).store).getUid(store.current);
               Vector[] names = store.imageNames;
               Vector[] ids = store.imageIds;
               int index = store.indexOf(uid);

               for (int i = 0; i < names[index].size(); i++) {
                  String id;
                  if ((id = (String)ids[index].elementAt(i)).equals(imageId)) {
                     fileName = (String)names[index].elementAt(i);
                     break;
                  }
               }
            } catch (Exception e) {
               fileName = "image.png";
            }

            int saved2;
            try {
               fileName = (fileName = (fileName = fileName.replace('"', ' ')).trim()).replace(' ', '_');
               MailTextHelper.saveFile((short)1, fileName, MailTextHelper.cachedImageBytes, false);
               saved2 = 1;
            } catch (IOException e) {
               saved2 = 0;
               ScreenManager.show(ScreenBuilder.openPlainPage(1114672, Lang.getString(92), this, this.savedState));
               ScreenManager.serviceRepaints();

               try {
                  Thread.sleep(3000L);
               } catch (Exception e2) {
               }
            } catch (Exception e) {
               // the file exists already: ask whether to overwrite it
               this.retryCommand = new Command(Lang.getString(207), Command.SCREEN, 1);
               // Any other exception asks whether to overwrite. The dialog's mode carries the file
               // name so that the retry handler below can read it.
               this.cancelRetryCommand = new Command(Lang.getString(197), Command.SCREEN, 1);
               Menu question;
               (question = ScreenBuilder.createDialog(Lang.getString(54, new String[]{fileName}), this.retryCommand, this.cancelRetryCommand, this, 1114673, false, false, false)).mode = fileName;
               ScreenManager.show(question);
               ScreenManager.serviceRepaints();
               return;
            }

            // After a successful save, the confirmation page stays for three seconds, then the
            // event in savedState[2] is dispatched and the cached bytes are freed.
            if (saved2 != 0) {
               ScreenManager.show(ScreenBuilder.openPlainPage(1114672, Lang.getString(1), this, this.savedState));
               ScreenManager.serviceRepaints();

               try {
                  Thread.sleep(3000L);
               } catch (Exception e) {
               }

               Object[] next = (Object[])saved[2];
               MidletBase.instance.dispatchEvent(next);
               MailTextHelper.cachedImageBytes = null;
               System.gc();
               return;
            }

            MidletBase.instance.dispatchEvent(saved);
            ScreenManager.serviceRepaints();
            System.gc();
            return;
         }
      } else {
         // Commands from pushed dialogs: the URL dialog, the idle prompt, and generic pages whose
         // mode says what comes next (null, a Menu, or an event array).
         if (this.state == 265) {
            if (this.confirmDialog != null) {
               if (command == Menu.cmdOk) {
                  try {
                     // On OK the URL is opened and the application leaves through showScreen, with
                     // errors ignored. Any answer then brings back the previous screen.
                     MidletBase.openUrl(this.pendingUrl);
                     instance2.showScreen(true, false, true);
                  } catch (Exception e) {
                  }
               }

               this.pendingUrl = null;
               this.confirmDialog = null;
               this.onCommandEvent(this.currentSession());
               return;
            }

            MidletBase.setInactive(false);
            Object mode = screen.mode;
            if (this.pendingAction && screen == this.confirmScreen && command == Menu.cmdOk) {
               this.pendingAction = false;
               this.showMainScreen();
               return;
            }

            this.pendingAction = false;
            if (mode == null) {
               this.onCommandEvent(this.currentSession());
               return;
            }

            if (mode instanceof Menu) {
               this.pushScreen((Menu)mode);
               return;
            }

            Object[] next = (Object[])mode;
            MidletBase.instance.dispatchEvent(next);
            return;
         }

         // Overwrite prompt: retry saves again with overwrite set and reports success (1) or
         // failure (92) for three seconds. After either answer, a 4120 saved event leads on to the
         // event in its element 2.
         if (command == this.retryCommand || command == this.cancelRetryCommand) {
            if (command == this.retryCommand) {
               String fileName = (String)screen.mode;
               int saved2;

               try {
                  MailTextHelper.saveFile((short)1, fileName, MailTextHelper.cachedImageBytes, true);
                  saved2 = 1;
               } catch (Exception e) {
                  saved2 = 0;
               }

               Menu result;
               if (saved2 != 0) {
                  result = ScreenBuilder.openPlainPage(1114672, Lang.getString(1), this, this.savedState);
               } else {
                  result = ScreenBuilder.openPlainPage(1114672, Lang.getString(92), this, this.savedState);
               }

               ScreenManager.show(result);
               ScreenManager.serviceRepaints();

               try {
                  Thread.sleep(3000L);
               } catch (Exception e) {
               }
            }

            Object[] saved;
            if (((Short)(saved = this.savedState)[0]).shortValue() == 4120) {
               Object[] next = (Object[])saved[2];
               MidletBase.instance.dispatchEvent(next);
               MailTextHelper.cachedImageBytes = null;
               System.gc();
            }
         }
      }

   }

   /**
    * Screens get no extra commands from this handler.
    */
   public final Command[] getCommands(FormItem2 item, Menu screen) {
      return new Command[0];
   }

   public final void onItemChanged(FormItem2 item) {
   }

   /**
    * Code 12 composes to text at once through a 4097 event. Any other code asks for confirmation
    * before opening text as a URL.
    */
   public final void requestUrl(String text, int code) {
      if (code == 12) {
         MidletBase.instance.dispatchEvent(MidletBase.packFullRequest((short)4097, text, MidletBase.packCommand((short)0, MidletBase.packString((String)null)), false));
         return;
      }

      this.pendingUrl = text;
      this.confirmDialog = ScreenBuilder.createDialog(Lang.getString(9), Menu.cmdOk, Menu.cmdCancel, this, 1114673, false, false, false);
      this.pushScreen(this.confirmDialog);
   }

   public final boolean startTimer() {
      return false;
   }

   /**
    * Idle period in milliseconds: 600000 ms is ten minutes.
    */
   public final long getIdleLimit() {
      return 600000L;
   }

   /**
    * On going idle with something on screen, it plays a sound, turns on the backlight, and pushes
    * a prompt whose mode is the saved event, so OK resumes it. A saved 4097 compose event gets its
    * reuse flag, so the existing task is kept. Leaving idle dispatches 4108.
    */
   public final void onIdleChanged(boolean idle) {
      if (idle) {
         Displayable current;
         if ((current = this.getCurrentDisplayable()) != null) {
            Alert alert;
            (alert = new Alert((String)null)).setType(infoType);
            AlertType type;
            (type = alert.getType()).playSound(this.display);
            MidletBase.setBacklight(true);
            this.confirmScreen = ScreenBuilder.createDialog(Lang.getString(44), Menu.cmdOk, (Command)null, this, 1114673, false, false, false);
            if (this.savedState != null && ((Short)this.savedState[0]).shortValue() == 4097) {
               this.savedState[4] = new Boolean(true);
            }

            this.confirmScreen.mode = this.savedState;
            this.pushScreen(this.confirmScreen);
            return;
         }
      } else {
         MidletBase.instance.dispatchEvent(MidletBase.packRaw((short)4108, null));
      }

   }

   public final void onTick() {
      System.currentTimeMillis();
   }

   /**
    * Updates the input buffer through moveCharToEnd with the key and saves it as global string 13.
    */
   public final void handleChar(char key) {
      EmailAccounts.inputBuffer = MidletBase.moveCharToEnd(EmailAccounts.inputBuffer, key);
      EmailAccounts.setGlobalString((short)13, EmailAccounts.inputBuffer);
   }

   /**
    * Reloads the buffer from global string 13 when it is blank.
    */
   public final String getTitle() {
      if (MailTextHelper.isBlank(EmailAccounts.inputBuffer)) {
         EmailAccounts.inputBuffer = EmailAccounts.getGlobalString((short)13);
      }

      return EmailAccounts.inputBuffer;
   }

   /**
    * Wipes all stores if the init marker from an earlier start is still there, then creates the
    * marker again. A failure to create it is ignored.
    */
   private static void clearRecords() {
      boolean initFound = false;
      String[] names;
      if ((names = RecordStore.listRecordStores()) != null) {
         for (int i = 0; i < names.length; i++) {
            if (names[i].equals("!@$234*@_APP_INIT")) {
               initFound = true;
            }
         }
      }

      // a marker left from an unfinished start means the stores may be corrupt
      if (initFound) {
         deleteAllRecordStores();
      }

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("!@$234*@_APP_INIT", true)).closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Removes the init marker at the end of a completed start; errors are ignored.
    */
   private static void deleteInitRecord() {
      try {
         RecordStore.deleteRecordStore("!@$234*@_APP_INIT");
      } catch (Exception e) {
      }
   }

   /**
    * Deletes every record store. A store that refuses is opened and closed once, then deleted
    * again. Returns false if any deletion still fails.
    */
   private static boolean deleteAllRecordStores() {
      String[] names = RecordStore.listRecordStores();
      boolean allDeleted = true;

      for (int i = 0; i < names.length; i++) {
         try {
            RecordStore.deleteRecordStore(names[i]);
         } catch (RecordStoreException e) {
            try {
               RecordStore store;
               (store = RecordStore.openRecordStore(names[i], true)).closeRecordStore();
               RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e2) {
               allDeleted = false;
            }
         } catch (Exception e) {
            allDeleted = false;
         }
      }

      return allDeleted;
   }

   /**
    * Reads the file named by the application property "file", turning each byte into one char of
    * the same value, then deletes the file. It returns null when the property is absent, and
    * whatever was read so far, possibly "", when an error occurs.
    */
   private static String readAppFile() {
      String path;
      if ((path = MidletBase.midlet.getAppProperty("file")) == null) {
         return null;
      }

      StringBuffer buffer = new StringBuffer();
      FileConnection connection = null;
      InputStream stream = null;

      try {
         // Mode 3 is Connector.READ_WRITE, which the delete calls require.
         if (!(connection = (FileConnection)Connector.open(path, 3)).exists()) {
            throw new IOException("file does not exist");
         }

         stream = connection.openInputStream();
         int read;
         while ((read = stream.read()) != -1) {
            buffer.append((char)read);
         }

         stream.close();
         connection.delete();
         ((Connection)connection).close();
      } catch (Exception e) {
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

         try {
            if (connection != null) {
               ((Connection)connection).close();
            }
         } catch (Exception e) {
         }

         // the file is read only once: make sure it is gone
         try {
            if ((connection = (FileConnection)Connector.open(path, 3)).exists()) {
               connection.delete();
            }

            ((Connection)connection).close();
         } catch (Exception e) {
         } finally {
            try {
               if (connection != null) {
                  ((Connection)connection).close();
               }
            } catch (Exception e) {
            }
         }
      }

      return buffer.toString();
   }

   private static String extractRecipient(String content) {
      if (content == null) {
         return content;
      }

      StringBuffer compact = new StringBuffer();
      char[] chars = content.toCharArray();

      for (int i = 0; i < chars.length; i++) {
         if (chars[i] != ' ') {
            compact.append(chars[i]);
         }
      }

      char[] compactChars = compact.toString().toCharArray();
      StringBuffer normalized = new StringBuffer();
      int separators = 0;

      // only the command part before the second '=' is case insensitive
      for (int i = 0; i < compactChars.length; i++) {
         if (compactChars[i] == '=') {
            separators++;
         }

         if (separators < 2) {
            normalized.append(String.valueOf(compactChars[i]).toUpperCase());
         } else {
            normalized.append(compactChars[i]);
         }
      }

      String command;
      if (separators == 2 && (command = normalized.toString().trim()).length() > "OZMAILCMD=COMPOSETO=".length() && command.startsWith("OZMAILCMD=COMPOSETO=")) {
         return command.substring("OZMAILCMD=COMPOSETO=".length());
      }

      return null;
   }

   public static void setDebugEnabled(boolean enabled) {
      debugEnabled = enabled;
   }

   static {
      // The INFO alert type supplies the sound for both notifications and the idle prompt.
      infoType = AlertType.INFO;
      firstRun = true;
   }
}
