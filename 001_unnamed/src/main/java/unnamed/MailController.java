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

public final class MailController extends AppController implements AppListener, CommandHandler, Runnable {
   public MailManager screenManager;
   public int state = 256;
   public int lastState = -1;
   private Screen currentScreen;
   private Screen tempScreen;
   private String pendingSubject;
   private FormItem headerField;
   public static boolean debugEnabled;
   public boolean paused;
   public Displayable pausedDisplayable;
   public Screen confirmScreen;
   private EventPoster eventPoster = null;
   public Thread worker = null;
   public boolean pendingNotify = false;
   public static MailController instance2;
   private String pendingAttachment;
   private Screen confirmDialog;
   private static final AlertType infoType;
   private boolean refreshing = false;
   private ComposeTask downloadTask;
   private Screen imageScreen;
   private Screen thumbnailScreen;
   private Command retryCommand;
   private Command cancelRetryCommand;
   private ScreenBuilder readerScreen;
   public MessageViewer messageViewer;
   private Screen mainScreen;
   public FormItem headerItem;
   private OverlayListener overlayListener;
   private AccountEditor accountEditor;
   private LoadingScreen loadingScreen;
   private Command backCommand;
   private Command openCommand;
   private Command editCommand;
   public int menuIndex;
   public boolean showMenu;
   public Command okCommand;
   public Command cancelCommand;
   public Screen dialog;
   private boolean showAsOverlay = false;
   private int returnState;
   public Command sendCommand;
   public String pendingText;
   public boolean pendingAction;
   private static boolean firstRun;
   private final Object lock = new Object();
   private boolean ready = false;

   public MailController(Display display, MIDlet midlet, boolean registerInstance) {
      if (registerInstance) {
         AppController.instance = this;
      }

      this.display = display;
      instance2 = this;
      AppController.midlet = midlet;
      AccountStore.loadImages();
      AccountStore.selectProvider(-1, true);
      Font font;
      Screen.setFonts(font = Utils.createDefaultFont(), font, font, font, font, font, font, font, font);
   }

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
      this.setOverlayListener((OverlayListener)null);
      this.downloadTask = null;
      this.confirmScreen = null;
      if (AppController.isSuspended()) {
         AppController.instance.resumeIdle();
      }

      DisplayManager.destroy();
      System.gc();
      return 0;
   }

   public final void showScreen(boolean promptFirst, boolean keepSession, boolean immediate) {
      if (!immediate && AccountStore.getGlobalInt((short)9) != 1 && !AppController.getFlagJ()) {
         (new ScreenBuilder(this)).confirmExit(MailSession.current, promptFirst, keepSession);
      } else {
         this.screenManager.onBack(promptFirst, keepSession);
      }
   }

   public final void setOverlayListener(OverlayListener listener) {
      this.overlayListener = listener;
      if (this.refreshing && listener != null) {
         this.overlayListener.onEvent("NEWMAIL_ADD_OVERLAY");
      }

   }

   private void setOverlay(boolean visible) {
      this.refreshing = visible;
      if (visible) {
         Screen.addFloating(this.headerItem);
         if (this.overlayListener != null) {
            this.overlayListener.onEvent("NEWMAIL_ADD_OVERLAY");
         }
      } else {
         Screen.removeFloating(this.headerItem);
         if (this.overlayListener != null) {
            this.overlayListener.onEvent("NEWMAIL_REMOVE_OVERLAY");
         }
      }

   }

   private void restoreState(Object[] args) {
      this.state = (Integer)args[1];
      this.lastState = (Integer)args[2];
      this.currentScreen = (Screen)args[3];
      this.savedState = (Object[])args[4];
      ScreenView view;
      DisplayManager.show(view = (ScreenView)args[5]);
   }

   public final void restoreLastState() {
      if (this.state == 265) {
         this.state = this.lastState;
      }

   }

   public final boolean pushScreen(Screen screen) {
      if (this.state != 265 && this.state != 278) {
         this.lastState = this.state;
      }

      this.currentScreen = screen;
      boolean shown = this.showCurrentScreen();
      this.state = 265;
      return shown;
   }

   private boolean showCurrentScreen() {
      int canShow;
      if ((canShow = this.savedState != null && (((Short)this.savedState[0]).shortValue() & 0x4000) != 0 ? 0 : 1) != 0) {
         if (this.savedState != null && ((Short)this.savedState[0]).shortValue() != 4097 && ((Short)this.savedState[0]).shortValue() != 4098 && ((Short)this.savedState[0]).shortValue() != 4099 && ((Short)this.savedState[0]).shortValue() != 4100) {
            this.savedState = null;
         }

         AppController.instance.handleScreen(this.currentScreen);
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

   public final void openPage(String text, int code, boolean refresh) {
      this.openPageWithFlags(text, code, false, refresh);
   }

   public final void openPageWithFlags(String text, int code, boolean highlighted, boolean refresh) {
      if (this.state != 265 && this.state != 278) {
         this.lastState = this.state;
      }

      this.pendingSubject = text;
      this.showDetailHeader(refresh);
      this.headerField.highlighted = highlighted;
      this.state = 278;
   }

   private void showDetailHeader(boolean refresh) {
      int addDefaultItem = 1;
      int canShow;
      if ((canShow = this.savedState != null && (((Short)this.savedState[0]).shortValue() & 0x4000) != 0 ? 0 : 1) != 0) {
         if (!refresh && this.state == 268 || this.state == 278 && this.lastState == 268 && this.messageViewer != null) {
            this.tempScreen = this.messageViewer.createStatusScreen(this.pendingSubject);
            this.headerField = this.messageViewer.statusItem;
            return;
         }

         if (!refresh && this.state == 264 || this.state == 278 && this.lastState == 264 && this.readerScreen != null) {
            this.tempScreen = this.readerScreen.createStatusScreen(this.pendingSubject, this.imageScreen);
            this.headerField = this.readerScreen.statusItem;
            return;
         }

         this.tempScreen = new Screen(this);
         this.tempScreen.setModal(true);
         this.tempScreen.init();
         this.tempScreen.titleVisible = false;
         MailSession session;
         if ((session = MailSession.current) != null && session.syncing || MailManager.isSyncing() && this.state != 258) {
            addDefaultItem = 0;
            this.tempScreen.clear();
            this.tempScreen.addItem(FormItem.create(this.tempScreen, 1115136, "", false));
         }

         if (addDefaultItem != 0) {
            this.tempScreen.addItem(FormItem.create(this.tempScreen, 1049344, "", true));
         }

         if (this.headerField != null) {
            this.tempScreen.removeItem(this.headerField);
         }

         this.headerField = FormItem.createText(this.tempScreen, (short)0, this.pendingSubject);
         this.tempScreen.addItem(this.headerField);
         AppController.instance.handleScreen(this.tempScreen);
      }

   }

   public final void lastStateCapture() {
      this.lastState = this.state;
   }

   public final void markLastState() {
      this.lastState = this.state;
   }

   private void setScreenKind(short kind) {
      if (kind == -1) {
         if (this.state != 265 && this.state != 278) {
            kind = (short)this.state;
         } else {
            kind = (short)this.lastState;
         }
      }

      this.dispatchCommand((int)kind, MailSession.current);
   }

   public final void onCommandEvent(Object session) {
      this.dispatchCommand(this.lastState == -1 ? this.state : this.lastState, (MailSession)session);
   }

   private void dispatchCommand(int kind, MailSession session) {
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
         if (session != null && session.queue != null) {
            AppController.instance.dispatchEvent(AppController.packString(Lang.getString(226)));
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

   private void showMainScreen() {
      if (this.screenManager != null) {
         this.screenManager.refreshView();
      }

      this.resetState();
      this.state = 256;
      if (this.loadingScreen == null) {
         this.loadingScreen = new LoadingScreen(null, this);
      } else {
         this.loadingScreen.show();
      }

   }

   public final void applyFetchResult(MailSession session, int accountIndex, int accountCount, String message, String badge, boolean promptUser, boolean playSound) {
      boolean shown = false;
      int provider = Integer.parseInt(AccountStore.getAccountField(accountIndex, 3));
      if (promptUser) {
         if (accountCount > 1) {
            this.state = 256;
            Object[] next = AppController.packSync();
            AccountStore.selectProvider(-1, false);
            shown = this.pushScreen(ScreenBuilder.openPlainPage(1114672, message, this, next));
         } else {
            AccountStore.setDefaultAccountIndex(accountIndex);
            AccountStore.selectProvider(provider, false);
            shown = this.showErrorScreen(null, message, promptUser);
         }
      } else {
         switch(this.state) {
         case 256:
            if (AccountStore.hasListener(this.loadingScreen)) {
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
               AccountStore.setDefaultAccountIndex(accountIndex);
               AccountStore.selectProvider(provider, false);
               shown = this.showErrorScreen(session, message, promptUser);
            }
            break;
         default:
            if (session != null) {
               shown = this.showErrorScreen(session, message, promptUser);
            }
         }
      }

      if (playSound) {
         Alert alert;
         (alert = new Alert((String)null)).setType(infoType);
         AlertType type;
         (type = alert.getType()).playSound(this.display);
      }

      if (badge != null && session != null && MailSession.current.accountId.compareTo(session.accountId) == 0 && this.state > 258 && (this.state != 265 || this.lastState > 258)) {
         this.setOverlay(false);
         this.headerItem = FormItem.createNotice(null, AccountStore.getProviderNameFor(provider), badge, 1, 2, true);
         if (!shown) {
            this.setOverlay(true);
            AppController.instance.handleScreen(DisplayManager.getScreen());
         }
      }

   }

   public final void showMenuCommand(Object session) {
      boolean fetchAll = false;
      if (AccountStore.getAccountField(AccountStore.getDefaultAccountIndex(), 19).compareTo("all") == 0) {
         fetchAll = true;
      }

      (new ScreenBuilder(this)).showFolderMenu(session, fetchAll);
   }

   private boolean showErrorScreen(MailSession session, String message, boolean resetToMain) {
      this.backCommand = new Command(Lang.getString(200), 1, 1);
      this.openCommand = new Command(Lang.getString(202), 1, 1);
      this.mainScreen = ScreenBuilder.createDialog(message, this.openCommand, this.backCommand, this, 1049600, false, true, false);
      if (resetToMain) {
         this.state = 256;
      }

      this.mainScreen.init();
      this.mainScreen.mode = session;
      return this.pushScreen(this.mainScreen);
   }

   private void resumeEditor() {
      this.state = 274;
      int accountIndex;
      String[] account;
      int provider = Integer.parseInt((account = AccountStore.getAccount(accountIndex = AccountStore.getDefaultAccountIndex()))[0]);
      boolean fetchAll = "all".equals(account[19]);
      this.accountEditor = new AccountEditor(Integer.parseInt(account[0]), AccountStore.getDisplayName(account, DisplayManager.getWidth3()), account[5], AccountStore.getAccountPassword(account), account[8], account[17], account[7].equals("1"), true, false, false, accountIndex, null, null, this, !AccountStore.usesSsl(provider), fetchAll);
      this.accountEditor.show();
   }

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

   private boolean loadMessages(boolean collectGarbage, boolean openEditor, boolean force) {
      int accountIndex;
      String[] account;
      if ((account = AccountStore.getAccount(accountIndex = AccountStore.getDefaultAccountIndex())) == null) {
         return false;
      }

      int provider = Integer.parseInt(account[0]);
      boolean providerStoresPassword = "1".equals(AccountStore.getProviderField(provider, (short)7));
      boolean locked = AccountStore.isAccountLocked(accountIndex);
      boolean savePassword = account[7].equals("1");
      boolean noPassword = Utils.isEmpty(AccountStore.getAccountPassword(account));
      int skipLogin = (AccountStore.parseIntOr(account[14], 0) & 2) != 0 ? 1 : 0;
      if (!force && (savePassword && providerStoresPassword && !noPassword || savePassword && !providerStoresPassword && locked)) {
         if (skipLogin != 0) {
            AccountStore.setAccountField(accountIndex, 1, "", true);
            AppController.instance.dispatchEvent(AppController.packPair(this.savedState, AppController.packQuery()));
            if (collectGarbage) {
               System.gc();
            }

            return true;
         }

         this.screenManager.connect(accountIndex, AccountStore.getAccountPassword(account), Lang.getString(Lang.wideTableP), null);
         return true;
      }

      if (this.state != 257 && openEditor) {
         boolean fetchAll = "all".equals(account[19]);
         this.accountEditor = new AccountEditor(provider, AccountStore.getDisplayName(account, DisplayManager.getWidth3()), account[5], AccountStore.getAccountPassword(account), account[8], account[17], account[7].equals("1"), true, false, false, accountIndex, null, null, this, !AccountStore.usesSsl(provider), fetchAll);
         this.state = 257;
         this.accountEditor.show();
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

   private void showDetailScreen(MailSession session, Object[] items, Object[] actions) {
      this.state = 277;
      int accountIndex = AccountStore.getDefaultAccountIndex();
      ScreenBuilder builder = new ScreenBuilder(this);
      this.pushScreen(builder.createDetailScreen(builder, accountIndex, session, null, items, actions));
   }

   private void reloadMessages() {
      if (this.accountEditor != null) {
         this.state = 257;
         this.accountEditor.show();
      } else {
         this.loadMessages(true, true, true);
      }

   }

   public final void openFolderFromIndex(int provider, Object context) {
      this.resetAfterEvent(this.state, 4113, true);
      if (context == null) {
         this.state = 258;
      }

      int accountIndex;
      String[] account;
      if ((account = AccountStore.getAccount(accountIndex = AccountStore.getDefaultAccountIndex())) != null) {
         int accountProvider = Integer.parseInt(account[0]);
         boolean fetchAll = "all".equals(account[19]);
         AccountStore.selectProvider(Integer.parseInt(account[3]), false);
         this.accountEditor = new AccountEditor(Integer.parseInt(account[0]), AccountStore.getDisplayName(account, DisplayManager.getWidth3()), account[4], account[5], AccountStore.getAccountPassword(account), account[8], account[17], account[9], account[7].equals("1"), false, false, true, accountIndex, context, null, this, !AccountStore.usesSsl(accountProvider), fetchAll);
         this.accountEditor.show();
         return;
      }

      this.screenManager.setConfigured(false);
      boolean plainConnection = false;
      boolean fetchAll = "all".equals(AccountStore.getAllMailboxes());
      if (provider > -1) {
         plainConnection = !AccountStore.usesSsl(provider);
      }

      this.accountEditor = new AccountEditor(provider, AccountStore.getProviderDisplayName((short)provider, DisplayManager.getWidth3()), "", "", "", AccountStore.getDomainByIndex(provider), true, false, false, true, -1, context, null, this, plainConnection, fetchAll);
      this.accountEditor.show();
   }

   private void reloadEditor() {
      if (this.accountEditor != null) {
         this.state = 258;
         this.accountEditor.show();
      } else {
         this.openFolderFromIndex(-1, (Object)null);
      }

   }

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

   public final void showMessageDetail(Object session, boolean refreshOnly) {
      Mailbox mailbox;
      if ((mailbox = ((MailSession)session).mailbox) != null) {
         if (refreshOnly) {
            if (this.state == 268 && this.messageViewer != null) {
               this.messageViewer.refresh(mailbox);
            }

         } else {
            this.state = 268;
            if (this.messageViewer != null) {
               this.messageViewer.dispose();
            }

            this.messageViewer = new MessageViewer(session, this);
            int selected = mailbox.store.current;
            this.messageViewer.reload(mailbox, mailbox.store.total, selected);
            this.messageViewer.show();
         }
      }
   }

   public static synchronized boolean handleDownload(Object session) {
      CommandQueue queue;
      if ((queue = ((MailSession)session).queue) != null && queue.busy) {
         queue.enqueue(((MailSession)session).mailbox);
         return true;
      } else {
         Mailbox mailbox;
         if ((mailbox = ((MailSession)session).mailbox) != null && queue != null) {
            queue.add(mailbox);
            AppController.instance.dispatchEvent(AppController.packString((String)null));
         }

         return false;
      }
   }

   private void handleServerResponse(Object[] event, Object session, int newState) {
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

         MailSession current;
         Mailbox mailbox;
         if ((current = MailSession.current) != null && (mailbox = current.queue.current()) != null) {
            MessageStore store = mailbox.store;
            if (store != null) {
               String uid = store.getUid(store.current);
               this.state = newState;
               boolean secure = false;
               String providerField;
               if (!Utils.isEmpty(providerField = AccountStore.getAccountField(AccountStore.getDefaultAccountIndex(), 0))) {
                  secure = AccountStore.usesSsl(Integer.parseInt(providerField));
               }

               // an event replayed after a restore reuses the existing compose task once
               if ((Boolean)event[4]) {
                  event[4] = new Boolean(false);
               } else {
                  String forwardTitle = Lang.getString(114);
                  String replyTitle = Lang.getString(130);
                  if (this.downloadTask != null) {
                     this.downloadTask.dispose();
                     this.downloadTask = null;
                     System.gc();
                  }

                  this.downloadTask = new ComposeScreen(event, mailbox, newState != 259 ? uid : null, (short)mode, newState != 261 && newState != 262 ? (newState == 260 ? forwardTitle : "") : replyTitle, session, this, secure);
               }

               this.downloadTask.runPendingAction();
            }
         }
      }

   }

   public final void showSaveCommand(Object session, String message) {
      this.showSaveDialog(((MailSession)session).queue, session, Utils.isEmpty(message) ? Lang.getString(226) : message);
   }

   private void showSaveDialog(CommandQueue queue, Object session, String message) {
      if (queue == null) {
         return;
      }

      Mailbox mailbox;
      if ((mailbox = queue.current()) == null) {
         return;
      }

      if (!mailbox.local && mailbox.status == -23) {
         this.showMessageDetail(session, false);
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) == null) {
         return;
      }

      this.state = 268;
      if (!mailbox.opened) {
         this.messageViewer.update(queue);
         this.messageViewer.show();
         return;
      }

      this.resetAfterEvent(this.state, 268, false);
      if (this.messageViewer != null) {
         this.messageViewer.dispose();
      }

      this.messageViewer = new MessageViewer(session, this);
      this.messageViewer.setMailbox(mailbox);
      if (!store.complete && store.needsFetch()) {
         store.reset();
         String uid = "";
         boolean fromHead = store.mode == 201;
         boolean fromTail = store.mode == 202;
         MessageIndex index = fromHead ? store.headIndex : (!fromTail && store.tailIndex == null ? store.headIndex : store.tailIndex);
         int positioned;
         if ((positioned = !fromHead && !fromTail ? 0 : 1) != 0 && index != null) {
            store.pendingUid = uid = fromHead ? index.get(index.size - 1) : index.get(0);
            store.pendingPosition = index.find(uid);
            store.reverse = fromTail;
            store.seek(0);
         }

         if (index == null && store.mode != 203) {
            mailbox.setStore(store);
         }

         if (queue.count() == 0 && positioned == 0) {
            AccountStore.setAccountField(AccountStore.getDefaultAccountIndex(), 11, "0", true);
         }

         if (store.mode != 202 && store.mode != 201) {
            this.screenManager.openMailbox(!store.reverse, mailbox, store.pendingUid, message);
            return;
         }

         this.screenManager.openMailbox(positioned != 0 ? fromHead : true, mailbox, uid, message);
         return;
      }

      this.showMailboxSession(mailbox, session);
   }

   public final void startFetchFromDisplayable(Object session) {
      (new ScreenBuilder(this)).startFetch(session, false);
   }

   private void showMailboxSession(Mailbox mailbox, Object session) {
      if (this.messageViewer == null) {
         this.messageViewer = new MessageViewer(session, this);
      }

      int selected = mailbox.store.current;
      this.messageViewer.reload(mailbox, mailbox.store.total, selected);
      this.messageViewer.show();
   }

   public final void showImageView(String imageId) {
      MailSession current = MailSession.current;
      CommandQueue queue = null;
      if (current != null) {
         queue = current.queue;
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
         AppController.instance.dispatchEvent(AppController.packString((String)null));
         return;
      }

      String uid = store.getUid(store.current);
      Vector[] sizes = store.imageSizes;
      Vector[] ids = store.imageIds;
      int index = store.indexOf(uid);
      if (sizes[index].size() != ids[index].size()) {
         return;
      }

      int size = 1248;
      for (int i = 0; i < sizes[index].size(); i++) {
         String id;
         if ((id = (String)ids[index].elementAt(i)).equals(imageId)) {
            size = Integer.parseInt((String)sizes[index].elementAt(i));
            break;
         }
      }

      this.screenManager.fetchImage(0, size, uid, "Downloading image, please wait.", store, imageId);
      AppController.instance.handleScreen(this.imageScreen);
   }

   private void showImageDialog(String imageId) {
      if (this.thumbnailScreen != null) {
         this.thumbnailScreen.removeAllItems();
         this.thumbnailScreen = null;
         System.gc();
      }

      if (this.editCommand == null) {
         this.editCommand = new Command(Lang.getString(209), 1, 1);
      }

      String fileName = "";

      try {
         MailSession current = MailSession.current;
         CommandQueue queue = null;
         if (current != null) {
            queue = current.queue;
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

      this.thumbnailScreen = new Screen(this);
      this.thumbnailScreen.setContent(FormItem.createLabel(this.thumbnailScreen, fileName, false, false, -1, false, false), true);
      this.thumbnailScreen.addCommand(Screen.cmdClose);
      this.thumbnailScreen.setCommand(this.editCommand);
      this.thumbnailScreen.addItem(FormItem.create(this.thumbnailScreen, 1120512, "", true));
      AppController.instance.handleScreen(this.thumbnailScreen);
   }

   private void showCommandScreen(short direction, Object session) {
      MailSession current = MailSession.current;
      CommandQueue queue = null;
      if (current != null) {
         queue = current.queue;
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
         AppController.instance.dispatchEvent(AppController.packString((String)null));
         return;
      }

      String uid = store.getUid(store.current);
      PageInfo page = store.getPage(uid);
      boolean waiting = false;
      if (page == null) {
         MailManager manager = this.screenManager;
         store.touch(uid);
         int failed;
         if ((failed = !manager.fetchPage(0, 1248, mailbox, uid, true, store) ? 1 : 0) != 0) {
            waiting = true;
         } else {
            page = store.getPage(uid);
         }
      } else if (direction == 1) {
         page.direction = 1;
         MailManager manager = this.screenManager;
         int offset = page.offsets[page.pageSize - 1 + page.offset + 1];
         store.touch(uid);
         manager.fetchPage(offset, 1248, mailbox, uid, false, store);
         waiting = true;
      } else if (direction == -1) {
         int length = page.offsets.length;
         page.direction = -1;
         MailManager manager = this.screenManager;
         int offset = length > 2 ? page.offsets[page.offset - 1] : 0;
         store.touch(uid);
         manager.fetchPage(offset, 1248, mailbox, uid, false, store);
         waiting = true;
      }

      int unread;
      if ((unread = store.readState[store.indexOf(uid)] == 0 ? 1 : 0) != 0 && !mailbox.local) {
         store.readState[store.indexOf(uid)] = 1;
         ((MailSession)session).request(13, new String[]{uid});
         unread = 0;
      } else if (unread != 0 && !waiting) {
         this.screenManager.fetchMessage(mailbox, uid, true);
      }

      if (store.readState[store.indexOf(uid)] == 2) {
         store.readState[store.indexOf(uid)] = 3;
      }

      this.state = 264;
      String title = store.getTitle(uid);
      String info = store.getInfo(uid);
      boolean sameFolder;
      if (sameFolder = this.imageScreen != null && this.readerScreen != null) {
         sameFolder = this.readerScreen.folderId.equals(uid);
      }

      if (!sameFolder || this.readerScreen.isExpired() || !this.readerScreen.loaded) {
         short sortOrder = this.readerScreen != null ? this.readerScreen.sortOrder : 0;
         this.readerScreen = null;
         this.imageScreen = null;
         DisplayManager.clear();
         System.gc();
         this.readerScreen = new ScreenBuilder(this);
         this.readerScreen.sortOrder = sortOrder;
         this.imageScreen = this.readerScreen.createFolderScreen(uid, title, info, -1, session, waiting, store);
         System.gc();
      }

      if (waiting) {
         this.openPage(Lang.getString(228), -1, false);
         return;
      }

      if (unread != 0) {
         this.openPage(Lang.getString(Lang.wideTableN), -1, false);
         return;
      }

      if (sameFolder && this.readerScreen.loaded) {
         AppController.instance.handleScreen(this.imageScreen);
         return;
      }

      int folderId = page.folderId;
      int accountIndex = AccountStore.getDefaultAccountIndex();
      int provider = 0;
      String providerField;
      if (!Utils.isEmpty(providerField = AccountStore.getAccountField(accountIndex, 0))) {
         provider = Integer.parseInt(providerField);
      }

      this.imageScreen = this.readerScreen.updateFolderScreen(page.offset == 0, page.direction, page.position, page.pageSize - 1 + page.offset == page.total - 1, folderId, provider, mailbox.status, this.imageScreen);
      AppController.instance.handleScreen(this.imageScreen);
   }

   private void resumeReader() {
      if (this.imageScreen != null && this.readerScreen != null) {
         this.state = 264;
         if (this.readerScreen.isExpired()) {
            AppController.instance.dispatchEvent(AppController.packString(""));
         } else {
            AppController.instance.handleScreen(this.imageScreen);
         }

      }
   }

   public final void sendMessageFromForm(String[] to, String subject, String body, String[] unusedAddresses, String[] cc, String[] bcc, Object session, boolean withUid, int priority, String[] attachments, String[] attachmentNames, String[] attachmentTypes, boolean silent) {
      Mailbox mailbox = ((MailSession)session).mailbox;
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

         this.screenManager.sendMessage(withUid ? store.getUid(store.current) : "", to, subject, body, cc, bcc, priority, attachments, attachmentNames, attachmentTypes, silent);
      }
   }

   public final void sendDirect(String server, String user, String address, int provider, boolean secure, String oldUser, String folder) {
      this.screenManager.sendDirectMessage(server, user, address, provider, false, secure, oldUser, folder);
   }

   public final void startThread(boolean busy) {
      this.openPage(Lang.getString(busy ? 234 : 233), -1, false);
      this.screenManager.setBusy(busy);
   }

   private static String[] appendSignature(String[] lines) {
      int length;
      String[] result = new String[length = lines == null ? 1 : lines.length + 1];
      if (length > 1) {
         System.arraycopy(lines, 0, result, 0, lines.length);
      }

      result[result.length - 1] = AccountStore.getAccountField(AccountStore.getDefaultAccountIndex(), 20).trim();
      return result;
   }

   public final void forwardMessage(String[] to, String subject, String body, String[] unusedCc, String[] cc, String[] lines, String sendId, boolean addSignature) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.prepareSend(sendId);
      this.screenManager.sendWithSignature(to, subject, body, cc, addSignature ? appendSignature(lines) : lines);
   }

   public final void sendWithAttachments(String[] to, String[] cc, String[] lines, String subject, String uid, String folder, String info, String[] attachments, String[] unusedAttachments, String sendId, String extra, boolean addSignature) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.prepareSend(sendId);
      this.screenManager.sendForwardWith(to, cc, addSignature ? appendSignature(lines) : lines, subject, uid, folder, info, attachments, extra);
   }

   public final void sendForward(String[] to, String[] cc, String[] lines, String subject, String uid, String[] unusedAttachments, String folder, String info, String sendId, String extra, boolean addSignature) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.prepareSend(sendId);
      this.screenManager.sendForwardMessage(to, cc, addSignature ? appendSignature(lines) : lines, subject, uid, folder, info, extra);
   }

   public final void sendReply(String[] to, String[] cc, String[] lines, String subject, String uid, String[] attachments, String folder, String info, String sendId, String extra, boolean addSignature) {
      this.openPage(Lang.getString(232), -1, false);
      this.screenManager.prepareSend(sendId);
      this.screenManager.sendReplyMessage(to, cc, addSignature ? appendSignature(lines) : lines, subject, uid, attachments, folder, info, extra);
   }

   public final void setFlagged(boolean single, boolean refresh) {
      MailSession current;
      Mailbox mailbox;
      MessageStore store;
      if ((current = MailSession.current) != null && (mailbox = current.queue.current()) != null && (store = mailbox.store) != null) {
         int selected = store.current;
         String[] uids = store.getSelection();
         if (!single && uids != null) {
            store.clearSelection();
         } else {
            uids = new String[]{store.getUid(selected)};
            (new String[1])[0] = store.getName(selected);
         }

         this.openPage(Lang.getString(227), -1, refresh);
         this.screenManager.showSession(mailbox, uids);
         if (this.headerItem != null) {
            this.setOverlay(false);
         }

      }
   }

   public final void downloadAttachment(Object session, String uid) {
      Mailbox mailbox;
      if ((mailbox = ((MailSession)session).mailbox) == null) {
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) != null) {
         String[] uids = store.getSelection();
         if (!Utils.isEmpty(uid)) {
            uids = new String[]{uid};
         } else if (uids == null) {
            uids = new String[]{store.uids[store.current]};
         }

         if (uids != null && uids.length > 0) {
            this.openPage(Lang.getString(uids.length > 1 ? 224 : 223), -1, false);
            ((MailSession)session).request(1, uids);
         }
      }
   }

   public final void saveAttachment(Object session, String uid) {
      Mailbox mailbox;
      if ((mailbox = ((MailSession)session).secondaryMailbox) == null) {
         return;
      }

      MessageStore store;
      if ((store = mailbox.store) != null) {
         String[] uids = store.getSelection();
         if (!Utils.isEmpty(uid)) {
            uids = new String[]{uid};
         } else if (uids == null) {
            uids = new String[]{store.uids[store.current]};
         }

         if (uids != null && uids.length > 0) {
            this.openPage(Lang.getString(227), -1, false);
            ((MailSession)session).request(15, uids);
         }
      }
   }

   public final void markUnread(Object session) {
      MailSession current;
      Mailbox mailbox;
      MessageStore store;
      if ((current = MailSession.current) != null && (mailbox = current.queue.current()) != null && (store = mailbox.store) != null) {
         if (!mailbox.local) {
            String uid = store.getUid(store.current);
            store.readState[store.indexOf(uid)] = 0;
            ((MailSession)session).request(13, new String[]{uid});
            this.showSaveCommand(current, Lang.getString(Lang.wideTableO));
            return;
         }

         String uid = store.getUid(store.current);
         if (store.readState[store.indexOf(uid)] == 3) {
            store.readState[store.indexOf(uid)] = 2;
            this.showSaveCommand(current, Lang.getString(Lang.wideTableO));
            return;
         }

         this.showMessageBody(mailbox, uid, true);
      }
   }

   private void showMessageBody(Mailbox mailbox, String uid, boolean markUnread) {
      this.openPage(Lang.getString(markUnread ? Lang.wideTableO : Lang.wideTableN), -1, false);
      this.screenManager.fetchMessage(mailbox, uid, !markUnread);
   }

   public final void saveDraft(int accountIndex, String name, String address, String user, String domain, String password, boolean savePassword, Object session, int provider, boolean fetchAll, boolean editing) {
      int userChanged = 0;
      int fetchModeChanged = 0;
      this.screenManager.setConfigured(false);
      if (accountIndex == -1) {
         accountIndex = AccountStore.getDefaultAccountIndex();
      }

      String[] account = AccountStore.getAccount(accountIndex);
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

      String[] providerRow = AccountStore.getProviderRow(provider);
      boolean storesPassword = "1".equals(providerRow[7]);
      if (AccountStore.isDuplicateAccount(user, provider, accountIndex, domain)) {
         this.screenManager.showError(Lang.getString(79), false);
         return;
      }

      if (isNew != 0) {
         int at;
         if ((at = user.indexOf("@")) != -1 && at < user.length() && provider != 2) {
            user = user.substring(0, at);
         }

         String fetchMode = fetchAll ? "all" : "off";
         account[4] = Utils.isEmpty(name) ? user : name;
         account[7] = savePassword ? "1" : "0";
         account[5] = user;
         account[12] = "";
         account[20] = "";
         account[21] = "0";
         account[22] = "0";
         account[23] = "0";
         account[24] = "0";
         account[25] = providerRow[14];
         account[26] = Lang.getString(Lang.wideTableE);
         account[19] = fetchMode;
         if (Utils.isEmpty(address)) {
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
         AccountStore.setAccountPassword(account, savePassword & storesPassword ? password : "");
         this.screenManager.saveAccount(account, editing ? accountIndex : accountIndex - 1);
         if (!editing) {
            this.screenManager.setConfigured(true);
            AccountStore.setDefaultAccountIndex(accountIndex);
            AccountStore.flushGlobalConfig();
         }
      } else {
         if (domain == null) {
            domain = "";
         }

         userChanged = !(new StringBuffer()).append(user).append(domain).toString().equals((new StringBuffer()).append(account[5]).append(account[17]).toString()) ? 1 : 0;
         int passwordChanged = !password.equals(AccountStore.getAccountPassword(account)) ? 1 : 0;
         fetchModeChanged = fetchAll != "all".equals(account[19]) ? 1 : 0;
         if (userChanged != 0) {
            oldUser = account[5];
         }

         if (name != null && address != null) {
            if (Utils.isEmpty(address)) {
               address = buildAddress(user, domain, Integer.parseInt(account[0]));
            }

            if (Utils.isEmpty(name)) {
               name = address;
            }

            AccountStore.setAccountField(accountIndex, 4, name, false);
            AccountStore.setAccountField(accountIndex, 9, address, false);
            reconnect = 0;
         } else if (AccountStore.hasEmailAddress(accountIndex)) {
            name = user;
            AccountStore.setAccountField(accountIndex, 4, name, false);
            if (Utils.isEmpty(address) && provider != 0 && provider != 4) {
               address = buildAddress(user, domain, provider);
               AccountStore.setAccountField(accountIndex, 9, address, false);
            }
         }

         AccountStore.setAccountField(accountIndex, 6, savePassword & storesPassword ? password : "", false);
         AccountStore.setAccountField(accountIndex, 7, savePassword ? "1" : "0", false);
         AccountStore.setAccountField(accountIndex, 5, user, false);
         AccountStore.setAccountField(accountIndex, 17, domain, false);
         if (passwordChanged != 0 || !savePassword) {
            AccountStore.setAccountField(accountIndex, 18, "0", false);
            AccountStore.setAccountField(accountIndex, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
         }

         if (userChanged != 0) {
            AccountStore.setAccountField(accountIndex, 18, "0", false);
         }

         if (userChanged != 0 && (name == null && address == null || session != null)) {
            AccountStore.setAccountField(accountIndex, 5, user, false);
            AccountStore.setAccountField(accountIndex, 17, domain, false);
            AccountStore.setAccountField(accountIndex, 4, user, false);
            address = buildAddress(user, domain, provider);
            AccountStore.setAccountField(accountIndex, 9, address, false);
            AccountStore.setAccountField(accountIndex, 20, "", false);
            reconnect = 1;
         }

         AccountStore.setAccountField(accountIndex, 6, savePassword & storesPassword ? password : "", false);
         AccountStore.persistAccount(accountIndex);
      }

      if (reconnect != 0) {
         AccountStore.removeListener(this.loadingScreen);
         this.loadingScreen = null;
         AccountStore.isAccountLocked(accountIndex);
         this.screenManager.connect(accountIndex, password, isNew != 0 ? Lang.getString(235) : Lang.getString(Lang.wideTableP), oldUser);
         Utils.releaseResources(false);
         System.gc();
         return;
      }

      if (this.state == 258) {
         if (userChanged == 0 || isNew != 0) {
            if (wasActive && fetchModeChanged != 0) {
               AppController.packSync();
               this.startThread(fetchAll);
               return;
            }

            AppController.instance.dispatchEvent(AppController.packSync());
            return;
         }

         if (account == null) {
            AppController.instance.dispatchEvent(AppController.packSync());
            return;
         }

         if (!Utils.isEmpty(oldUser)) {
            this.screenManager.sendDirectMessage(account[10], account[2], account[8], Integer.parseInt(account[0]), true, false, oldUser, account[13]);
            return;
         }
      } else if (this.state == 268) {
         ((MailSession)session).address = address;
         AppController.instance.dispatchEvent(AppController.packString((String)null));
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
      if (!Utils.isEmpty(domain) && (domainAt = domain.indexOf("@")) <= -1) {
         domain = (new StringBuffer()).append("@").append(domain).toString();
      }

      return (new StringBuffer()).append(user).append(Utils.isEmpty(domain) ? AccountStore.getDomainSuffix((short)provider) : domain).toString();
   }

   public final void requestUrlWithResult(String text, int code, RequestHandler handler, Object context) {
      if (this.headerField != null) {
         short status;
         if (this.screenManager == null) {
            status = MailSession.toStatus(code);
         } else {
            status = (short)code;
         }

         this.headerField.update(status, text);
      }

   }

   private void setPendingNotify(boolean accepted) {
      this.state = this.returnState;
      this.accountEditor.finish(accepted);
   }

   public final void requestUrlOpen(int provider, boolean openEditor) {
      this.showProviderPrompt(provider, openEditor, false);
   }

   private void showProviderPrompt(int provider, boolean openEditor, boolean overlay) {
      this.showAsOverlay = overlay;
      this.showMenu = openEditor;
      this.menuIndex = provider;
      this.okCommand = new Command(Lang.getString(Lang.wideTableH), 1, 1);
      this.cancelCommand = new Command(Lang.getString(Lang.wideTableI), 1, 1);
      this.showMenuTitle(Lang.getString(Lang.tableI));
   }

   private void showMenuTitle(String title) {
      this.state = 273;
      this.dialog = ScreenBuilder.createDialog(title, this.okCommand, this.cancelCommand, this, 1114673, true, true, true);
      this.dialog.addItem(FormItem.createChoice(this.dialog, 4, true));
      this.pushScreen(this.dialog);
   }

   private void restoreDialog() {
      if (this.dialog != null) {
         this.pushScreen(this.dialog);
      }

   }

   public final void showPopup(Object session) {
      (new ScreenBuilder(this)).showPopup(session);
   }

   public final void confirmAction(Object session) {
      CommandQueue queue;
      if ((queue = ((MailSession)session).queue) != null) {
         Mailbox first = queue.first();
         queue.current().dirty = true;
         this.screenManager.openMailbox(false, first, "", Lang.getString(Lang.wideTableM));
      } else {
         this.showSaveCommand(session, Lang.getString(226));
      }

   }

   private void showStatus(String text) {
      this.pendingText = text;
      AccountStore.selectProvider(1, true);
      this.sendCommand = new Command(Lang.getString(207), 4, 1);
      Screen screen = ScreenBuilder.createDialog(Lang.getString(56), this.sendCommand, (Command)null, this, 1114672, false, false, false);
      this.lastState = this.state;
      this.state = 270;
      screen.init();
      this.pendingAction = this.pushScreen(screen);
   }

   public final int onStart() {
      if (this.paused) {
         this.showDisplayable(this.pausedDisplayable);
         this.paused = false;
         this.pausedDisplayable = null;
         return 0;
      }

      clearRecords();

      try {
         AccountStore.loadAccounts();
      } catch (Exception e) {
         if (!deleteAllRecordStores()) {
            throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
         }

         clearRecords();
         AccountStore.loadAccounts();
      }

      String[] connections;
      if ((connections = PushRegistry.listConnections(true)) != null && connections.length > 0) {
         this.pendingNotify = true;
      }

      String recipient = extractRecipient(readAppFile());
      int accountIndex = AccountStore.getCurrentAccountIndex();
      if (!Utils.isEmpty(recipient) && accountIndex != -1) {
         this.onStop();
         this.openFolderByIndex(accountIndex, recipient);
         this.finishStartup();
      } else {
         AppController.instance.dispatchEvent(AppController.packSync());
         this.finishStartup();
      }

      deleteInitRecord();
      return 0;
   }

   private void finishStartup() {
      if (firstRun) {
         firstRun = false;
         synchronized(SplashScreen.lock) {
            if (!SplashScreen.stopRequested) {
               SplashScreen.stopRequested = true;
               SplashScreen.lock.notify();
            }
         }

         try {
            startWorker2Thread();
            SplashScreen.thread.join();
            SplashScreen.releaseImages();
            SplashScreen.thread = null;
         } catch (InterruptedException e) {
         }

         DisplayManager.repaint2();
      }
   }

   private static void startWorker2Thread() {
      Thread thread;
      (thread = new Thread(new StartupTask())).start();
   }

   public final int onDestroy() throws MIDletStateChangeException {
      AccountStore.flushGlobalConfig();
      this.worker = new Thread(this);
      this.worker.start();
      this.showDisplayable((Displayable)null);
      this.pausedDisplayable = null;
      this.paused = false;
      this.showScreen(true, true, true);
      return 0;
   }

   public final void run() {
      if (Thread.currentThread() == this.worker) {
         if (this.eventPoster != null) {
            this.eventPoster.unregister(2, 3721);
         }

         this.worker = null;
      } else {
         super.run();
      }

   }

   public final int onPause() {
      this.pausedDisplayable = this.getCurrentDisplayable();
      this.showDisplayable((Displayable)null);
      this.paused = true;
      return 0;
   }

   public final int onStop() {
      synchronized(this.lock) {
         if (this.ready) {
            return 0;
         } else {
            this.ready = true;
            this.screenManager = new DefaultMailManager(this);
            AppController.summaryManager = this.screenManager;
            if (AppController.resourceManager == null) {
               AppController.resourceManager = new ResourceManager();
            }

            this.eventPoster = new EventPoster(this, AppController.resourceManager);
            this.eventPoster.register(2, "", "", 3721);
            this.lock.notify();
            return 0;
         }
      }
   }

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

   public final synchronized int dispatchEvent(Object[] event) {
      this.setOverlayListener((OverlayListener)null);
      short type = ((Short)event[0]).shortValue();
      if ("0".equals(AccountStore.getAccountField(AccountStore.getDefaultAccountIndex(), 11))) {
         if (type == 4096) {
            boolean newMail = false;
            MailSession current;
            Mailbox mailbox;
            if ((current = MailSession.current) != null && current.queue != null && (mailbox = current.queue.current()) != null) {
               newMail = mailbox.newMail;
            }

            if (newMail) {
               this.setOverlay(false);
            }
         } else {
            this.setOverlay(false);
         }
      }

      if (AppController.instance.restoring) {
         if (this.state == 265 && this.currentScreen != null) {
            this.showCurrentScreen();
            return 0;
         }

         if (this.state == 278 && !Utils.isEmpty(this.pendingSubject)) {
            this.showDetailHeader(false);
            return 0;
         }

         if (this.state != 259 && this.state != 261 && this.state != 262 && this.state != 260) {
            if (this.state == 258) {
               this.reloadEditor();
               return 0;
            }
         } else {
            this.savedState[4] = new Boolean(true);
            MailSession current;
            if ((current = MailSession.current) != null) {
               switch((Short)this.savedState[0]) {
               case 4097:
                  this.handleServerResponse(this.savedState, current, 259);
                  break;
               case 4098:
                  this.handleServerResponse(this.savedState, current, 261);
                  break;
               case 4099:
                  this.handleServerResponse(this.savedState, current, 262);
                  break;
               case 4100:
                  this.handleServerResponse(this.savedState, current, 260);
                  break;
               default:
                  break;
               }

               return 0;
            }
         }
      }

      this.savedState = event;
      if (type == 4108) {
         this.showScreen(true, false, false);
         return 0;
      } else if (type == 4112) {
         this.setOverlay(false);
         this.resetAfterEvent(this.state, type, true);
         if (this.loadingScreen != null) {
            this.loadingScreen.cancel();
         }

         this.showMainScreen();
         return 0;
      } else if (type == 4115) {
         this.setCurrent(ScreenBuilder.showOptionsScreen(this, true));
         return 0;
      } else {
         this.waitForInit();
         MailSession session = MailSession.current;
         if (type == 4103) {
            boolean savePassword = (Boolean)event[4];
            String user = (String)event[1];
            String domain = "";
            int at;
            if ((at = user.indexOf("@")) > -1) {
               domain = user.substring(at, user.length());
               user = user.substring(0, at);
            }

            AccountStore.removeListener(this.loadingScreen);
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
               if (session.hasNewMail()) {
                  this.setOverlay(true);
               }

               this.showSaveDialog(session.queue, session, Utils.isEmpty(message) ? Lang.getString(226) : message);
            }
         } else if (type >= 4097 && type <= 4100) {
            this.resetAfterEvent(this.state, type, true);
            if (session != null) {
               switch((Short)event[0]) {
               case 4097:
                  this.handleServerResponse(event, session, 259);
                  break;
               case 4098:
                  this.handleServerResponse(event, session, 261);
                  break;
               case 4099:
                  this.handleServerResponse(event, session, 262);
                  break;
               case 4100:
                  this.handleServerResponse(event, session, 260);
                  break;
               default:
                  break;
               }
            }
         } else if (type == 4101) {
            if (session != null) {
               this.resetAfterEvent(this.state, type, true);
               this.handleServerResponse(event, session, 272);
            }
         } else if (type == 4107) {
            this.showDetailScreen(MailSession.current, (Object[])event[1], (Object[])event[2]);
         } else if (type == 4102) {
            this.resetAfterEvent(this.state, type, true);
            this.showCommandScreen(((Short)event[1]).shortValue(), (Object)MailSession.current);
         } else if (type == 4120) {
            this.resetAfterEvent(this.state, type, true);
            this.showImageDialog((String)event[1]);
         } else if (type == 4109) {
            this.showMessageDetailCommand(MailSession.current);
         } else if (type == 4105) {
            this.setScreenKind((short)((Integer)event[1]).intValue());
         } else if (type == 4116) {
            this.restoreState(event);
         } else if (type == 4106) {
            this.setScreenKind((short)257);
         } else if (type == 4114) {
            this.screenManager.refreshView();
            this.resetState();
            this.state = 256;
            AppController.instance.dispatchEvent(AppController.packSync());
         }

         return 0;
      }
   }

   private void resetAfterEvent(int previousState, int type, boolean releaseAll) {
      if ((previousState == 256 || previousState == 278 && this.lastState == 256) && type != 4112 || (previousState != 256 || previousState == 278 && this.lastState != 256) && type == 4112 || previousState == 265 && this.lastState == 273 && type == 4113) {
         Utils.releaseResources(releaseAll);
         System.gc();
      }

      if (previousState != 265 && type != 4111) {
         this.currentScreen = null;
      } else if (type != 4111) {
         this.currentScreen = null;
      }

      if (previousState != 278 && type != 4110) {
         this.tempScreen = null;
         this.headerField = null;
         this.pendingSubject = null;
      }

      this.setOverlayListener((OverlayListener)null);
      switch(type) {
      case 4096:
         this.accountEditor = null;
         AccountStore.removeListener(this.loadingScreen);
         this.setOverlayListener((OverlayListener)null);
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
            this.downloadTask.dispose();
         }

         this.downloadTask = null;
         break;
      case 4103:
      case 4113:
         AccountStore.removeListener(this.loadingScreen);
         this.loadingScreen = null;
         break;
      case 4112:
         if (this.messageViewer != null) {
            this.messageViewer.dispose();
         }

         this.messageViewer = null;
         this.accountEditor = null;
         if (this.downloadTask != null) {
            this.downloadTask.dispose();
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

      if (AppController.isSuspended()) {
         AppController.instance.resumeIdle();
      }

      System.gc();
   }

   private void handleNotification(String message) {
      Vector entries;
      try {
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
      int defaultIndex = AccountStore.getDefaultAccountIndex();

      for (int i = 0; i < entries.size(); i++) {
         int[] entry;
         int id = (entry = (int[])entries.elementAt(i))[0];
         int delta = entry[1];
         if (id >= 1 && id <= 99) {
            int accountIndex;
            if ((accountIndex = AccountStore.findAccountIndex((short)13, Integer.toString(id))) == -1) {
               unknownId = id;
            } else if (delta != 0) {
               accountCount++;
               if (foundDefault == 0) {
                  firstAccount = accountIndex;
                  foundDefault = accountIndex == defaultIndex ? 1 : 0;
               }

               // a negative delta marks the total as unknown
               if (total >= 0) {
                  total = delta < 0 ? -1 : total + delta;
               }

               updateUnreadCount(accountIndex, delta);
            }
         }
      }

      if (total == 0) {
         if (this.pendingNotify && unknownId != -1) {
            this.showStatus((new StringBuffer()).append("").append(unknownId).toString());
            this.pendingNotify = false;
         }

         return;
      }

      AccountStore.commit("");
      String accountId = AccountStore.getAccountField(firstAccount, 10);
      MailSession session;
      if ((session = MailSession.current) != null && !session.accountId.equals(accountId)) {
         session = null;
      }

      int unread;
      String badge = (unread = AccountStore.parseIntOr(AccountStore.getAccountField(firstAccount, 11), 0)) == -1 ? "" : (new StringBuffer()).append("(").append(unread).append(")").toString();
      this.applyFetchResult(session, firstAccount, accountCount, buildNotificationText(firstAccount, accountCount, total, true), badge, this.pendingNotify, true);
      this.pendingNotify = false;
   }

   private static String buildNotificationText(int accountIndex, int accountCount, int total, boolean multiline) {
      if (accountCount > 1) {
         String countText = pluralizeCount(total, multiline);
         return Lang.format(119, new String[]{countText});
      }

      String countText = pluralizeCount(AccountStore.parseIntOr(AccountStore.getAccountField(accountIndex, 11), 0), multiline);
      String sender;
      if (Utils.isEmpty(sender = AccountStore.getAccountField(accountIndex, 5))) {
         sender = AccountStore.getAccountField(accountIndex, 9);
      }

      return Lang.format(118, new String[]{sender, countText});
   }

   private static String pluralizeCount(int count, boolean multiline) {
      if (count > 0) {
         String[] args = new String[]{multiline ? "\n" : " ", Integer.toString(count)};
         return Lang.format(count == 1 ? 173 : 174, args);
      } else {
         return "";
      }
   }

   private static final synchronized int updateUnreadCount(int accountIndex, int delta) {
      String[] account;
      int unread = AccountStore.parseIntOr((account = AccountStore.getAccount(accountIndex))[11], 0);
      // providers 2 and 3 store the reported count as is instead of adding it up
      if ((short)Integer.parseInt(account[0]) != 2 && (short)Integer.parseInt(account[0]) != 3) {
         AccountStore.setAccountField(accountIndex, 11, Integer.toString(delta > 0 ? unread + delta : 0), true);
      } else {
         AccountStore.setAccountField(accountIndex, 11, Integer.toString(delta > 0 ? delta : 0), true);
      }

      AccountStore.commit("");
      return accountIndex;
   }

   public final void handleNotificationText(String message) {
      if (AppController.isInactive()) {
         return;
      }

      if (this.pendingNotify && Utils.isEmpty(message)) {
         this.pendingNotify = false;
         this.showMainScreen();
         return;
      }

      try {
         if (!Utils.isEmpty(message)) {
            this.handleNotification(message);
         }
      } catch (Exception e) {
      }

      if (this.pendingNotify) {
         this.pendingNotify = false;
         this.showMainScreen();
      }

   }

   public final void openFolderByIndex(int accountIndex, String recipient) {
      AccountStore.setDefaultAccountIndex(accountIndex);
      String[] account;
      int providerIndex;
      AccountStore.selectProvider(providerIndex = Integer.parseInt((account = AccountStore.getAccount(accountIndex))[3]), false);
      int provider;
      if (AccountStore.isProviderEnabled(provider = Integer.parseInt(account[0]))) {
         Screen.setDefaultKind((short)2);
         Screen.setTitleText(AccountStore.getProviderTitle(account[0]));
      } else {
         Screen.setDefaultKind((short)0);
      }

      boolean needsPrompt;
      if (needsPrompt = AccountStore.isFeatureAllowed(provider, true)) {
         Utils.clearCache();
         this.requestUrlOpen(provider, true);
         return;
      }

      Object[] onSuccess;
      if (Utils.isEmpty(recipient)) {
         onSuccess = AppController.packString("");
      } else {
         onSuccess = AppController.packFullRequest((short)4097, recipient, AppController.packString(""), false);
      }

      boolean fetchAll = "all".equals(account[19]);
      AppController.instance.dispatchEvent(packCommandArgs((short)4103, account[5], AccountStore.getAccountPassword(account), Integer.parseInt(account[0]), account[7].equals("1"), AccountStore.getDefaultAccountIndex(), fetchAll, onSuccess, AppController.packSync()));
   }

   public final void setCurrentScreen(ScreenView view) {
      DisplayManager.show(view);
   }

   public final void onCommand(Command command, FormItem2 item, Screen screen) {
      if (command == this.okCommand) {
         // remember that the prompt for this provider was accepted
         AccountStore.setGlobalInt((short)5, AccountStore.getGlobalInt((short)5) | 1 << this.menuIndex);
         AccountStore.flushGlobalConfig();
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

      if (command == this.sendCommand) {
         short provider = AccountStore.getDefaultProviderIndex();
         this.screenManager.sendDirectMessage(this.pendingText, AccountStore.getProviderField((int)provider, (short)1), "1234567890", provider, true, false, "", this.pendingText);
         return;
      }

      if (command == this.backCommand) {
         if (this.mainScreen.mode == null) {
            this.showMainScreen();
            return;
         }

         if (this.headerItem != null) {
            this.setOverlay(true);
            AppController.instance.handleScreen(DisplayManager.getScreen());
         }

         this.onCommandEvent(this.mainScreen.mode);
         return;
      }

      if (command == this.openCommand) {
         if (this.mainScreen.mode == null) {
            this.loadMessages(false, true, false);
            return;
         }

         this.confirmAction(this.mainScreen.mode);
         return;
      }

      if (command == Screen.cmdClose) {
         Object[] saved;
         if (screen == this.thumbnailScreen && ((Short)(saved = this.savedState)[0]).shortValue() == 4120) {
            Object[] next = (Object[])saved[2];
            AppController.instance.dispatchEvent(next);
            Utils.imageData = null;
            System.gc();
            return;
         }
      } else if (command == this.editCommand) {
         Object[] saved;
         if (screen == this.thumbnailScreen && ((Short)(saved = this.savedState)[0]).shortValue() == 4120) {
            DisplayManager.showScreen(ScreenBuilder.openPlainPage(1114672, Lang.getString(231), this, this.savedState));
            DisplayManager.repaint2();
            String fileName = "image.png";
            String imageId = (String)saved[1];

            try {
               MailSession current = MailSession.current;
               CommandQueue queue = null;
               if (current != null) {
                  queue = current.queue;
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
               Utils.saveFile((short)1, fileName, Utils.imageData, false);
               saved2 = 1;
            } catch (IOException e) {
               saved2 = 0;
               DisplayManager.showScreen(ScreenBuilder.openPlainPage(1114672, Lang.getString(92), this, this.savedState));
               DisplayManager.repaint2();

               try {
                  Thread.sleep(3000L);
               } catch (Exception e2) {
               }
            } catch (Exception e) {
               // the file exists already: ask whether to overwrite it
               this.retryCommand = new Command(Lang.getString(207), 1, 1);
               this.cancelRetryCommand = new Command(Lang.getString(197), 1, 1);
               Screen question;
               (question = ScreenBuilder.createDialog(Lang.format(54, new String[]{fileName}), this.retryCommand, this.cancelRetryCommand, this, 1114673, false, false, false)).mode = fileName;
               DisplayManager.showScreen(question);
               DisplayManager.repaint2();
               return;
            }

            if (saved2 != 0) {
               DisplayManager.showScreen(ScreenBuilder.openPlainPage(1114672, Lang.getString(1), this, this.savedState));
               DisplayManager.repaint2();

               try {
                  Thread.sleep(3000L);
               } catch (Exception e) {
               }

               Object[] next = (Object[])saved[2];
               AppController.instance.dispatchEvent(next);
               Utils.imageData = null;
               System.gc();
               return;
            }

            AppController.instance.dispatchEvent(saved);
            DisplayManager.repaint2();
            System.gc();
            return;
         }
      } else {
         if (this.state == 265) {
            if (this.confirmDialog != null) {
               if (command == Screen.cmdNext) {
                  try {
                     AppController.openUrl(this.pendingAttachment);
                     instance2.showScreen(true, false, true);
                  } catch (Exception e) {
                  }
               }

               this.pendingAttachment = null;
               this.confirmDialog = null;
               this.onCommandEvent(MailSession.current);
               return;
            }

            AppController.setInactive(false);
            Object mode = screen.mode;
            if (this.pendingAction && screen == this.confirmScreen && command == Screen.cmdNext) {
               this.pendingAction = false;
               this.showMainScreen();
               return;
            }

            this.pendingAction = false;
            if (mode == null) {
               this.onCommandEvent(MailSession.current);
               return;
            }

            if (mode instanceof Screen) {
               this.pushScreen((Screen)mode);
               return;
            }

            Object[] next = (Object[])mode;
            AppController.instance.dispatchEvent(next);
            return;
         }

         if (command == this.retryCommand || command == this.cancelRetryCommand) {
            if (command == this.retryCommand) {
               String fileName = (String)screen.mode;
               int saved2;

               try {
                  Utils.saveFile((short)1, fileName, Utils.imageData, true);
                  saved2 = 1;
               } catch (Exception e) {
                  saved2 = 0;
               }

               Screen result;
               if (saved2 != 0) {
                  result = ScreenBuilder.openPlainPage(1114672, Lang.getString(1), this, this.savedState);
               } else {
                  result = ScreenBuilder.openPlainPage(1114672, Lang.getString(92), this, this.savedState);
               }

               DisplayManager.showScreen(result);
               DisplayManager.repaint2();

               try {
                  Thread.sleep(3000L);
               } catch (Exception e) {
               }
            }

            Object[] saved;
            if (((Short)(saved = this.savedState)[0]).shortValue() == 4120) {
               Object[] next = (Object[])saved[2];
               AppController.instance.dispatchEvent(next);
               Utils.imageData = null;
               System.gc();
            }
         }
      }

   }

   public final Command[] getCommands(FormItem2 item, Screen screen) {
      return new Command[0];
   }

   public final void onItemChanged(FormItem2 item) {
   }

   public final void showMessageOrClose(String text, int code) {
      if (code == 12) {
         AppController.instance.dispatchEvent(AppController.packFullRequest((short)4097, text, AppController.packCommand((short)0, AppController.packString((String)null)), false));
         return;
      }

      this.pendingAttachment = text;
      this.confirmDialog = ScreenBuilder.createDialog(Lang.getString(9), Screen.cmdNext, Screen.cmdOk, this, 1114673, false, false, false);
      this.pushScreen(this.confirmDialog);
   }

   public final boolean startTimer() {
      return false;
   }

   public final long getIdleLimit() {
      return 600000L;
   }

   public final void onIdleChanged(boolean idle) {
      if (idle) {
         Displayable current;
         if ((current = this.getCurrentDisplayable()) != null) {
            Alert alert;
            (alert = new Alert((String)null)).setType(infoType);
            AlertType type;
            (type = alert.getType()).playSound(this.display);
            AppController.setBacklight(true);
            this.confirmScreen = ScreenBuilder.createDialog(Lang.getString(44), Screen.cmdNext, (Command)null, this, 1114673, false, false, false);
            if (this.savedState != null && ((Short)this.savedState[0]).shortValue() == 4097) {
               this.savedState[4] = new Boolean(true);
            }

            this.confirmScreen.mode = this.savedState;
            this.pushScreen(this.confirmScreen);
            return;
         }
      } else {
         AppController.instance.dispatchEvent(AppController.packRaw((short)4108, null));
      }

   }

   public final void onTick() {
      System.currentTimeMillis();
   }

   public final void handleChar(char key) {
      AccountStore.inputBuffer = AppController.moveCharToEnd(AccountStore.inputBuffer, key);
      AccountStore.setGlobalString((short)13, AccountStore.inputBuffer);
   }

   public final String getTitle() {
      if (Utils.isEmpty(AccountStore.inputBuffer)) {
         AccountStore.inputBuffer = AccountStore.getGlobalString((short)13);
      }

      return AccountStore.inputBuffer;
   }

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

   private static void deleteInitRecord() {
      try {
         RecordStore.deleteRecordStore("!@$234*@_APP_INIT");
      } catch (Exception e) {
      }
   }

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

   private static String readAppFile() {
      String path;
      if ((path = AppController.midlet.getAppProperty("file")) == null) {
         return null;
      }

      StringBuffer buffer = new StringBuffer();
      FileConnection connection = null;
      InputStream stream = null;

      try {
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
      infoType = AlertType.INFO;
      firstRun = true;
   }
}
