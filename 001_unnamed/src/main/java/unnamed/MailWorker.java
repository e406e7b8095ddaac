package unnamed;

import java.util.Vector;

/**
 * Per-account worker. A single background thread drains a FIFO queue of newline-joined command
 * strings and does all record-store loading and saving for drafts, offline sent mail, folder lists
 * and the recent-sent list.
 */
public abstract class MailWorker
implements ResultListener,
Runnable {
    public String accountName;
    public String userName;
    public String folderName;
    public String host;
    public String port;
    public String password;
    public String currentUser;
    public int counter;
    public short accountId;
    public MailFolder primaryFolder;
    public MailFolder secondaryFolder;
    public Mailbox lastDraft;
    public Mailbox offlineSentMail;
    public short kind;
    public boolean loaded;
    private boolean stopped = false;
    public boolean fresh = true;
    public boolean offlineMode = false;
    public boolean dirty = false;
    public boolean expunged = false;
    public int state;
    public Ticker ticker;
    public ScreenController controller;
    public long timestamp;
    private Thread workerThread;
    private MailController listener;
    private Vector commandQueue;
    private int minFields = 1;
    private Object queueLock;
    /**
     * Shared by every worker. loadDrafts and loadOfflineSent hold it, so only one load runs at a
     * time across all accounts.
     */
    public static Object lock = new Object();
    private RecordStoreCache draftsRecordStore;
    private RecordStoreCache folderListStore;
    private Vector folderNames;
    private RecordStoreCache sentRecordStore;
    public String[] recentSent;
    private Mailbox currentFolder;
    /**
     * Next draft id handed out by nextId. A successful load replaces it with the stored value.
     */
    private int lastUid = 100101;
    private Object storeLock;

    public MailWorker(String host, String port, short accountId, String accountName, String alias, String userName, String folderName, String password, short kind, ScreenController controller, MailController listener, boolean loaded, String sentFolder, Scheduler scheduler) {
        this.host = host;
        this.port = port;
        this.accountId = accountId;
        this.accountName = accountName;
        this.userName = userName;
        this.folderName = folderName;
        this.loaded = loaded;
        this.kind = kind;
        this.controller = controller;
        this.listener = listener;
        this.state = 1;
        this.password = password;
        this.stopped = false;
        // The queue and its lock must exist before the thread starts, because run reads them at
        // once.
        this.workerThread = new Thread(this);
        this.commandQueue = new Vector(1);
        this.queueLock = new Object();
        this.storeLock = new Object();
        this.workerThread.start();
        this.workerThread.setPriority(Thread.MIN_PRIORITY);
        // Command 3 is queued first, so recentSent and folderNames are loaded before any later
        // command, such as 8, that uses them.
        this.enqueue(3, new String[]{""});
        if (!MailTextHelper.isBlank(this.accountName)) {
            // lastDraft is created here so it is non-null before command 2 replaces it with the
            // loaded copy.
            this.lastDraft = this.createMessage("DRAFTS_MB_ID^###^\n", Lang.getText(Lang.tableO), 10, false);
            this.lastDraft.special = true;
            this.enqueue(2, new String[]{""});
            if (!MailTextHelper.isBlank(sentFolder) && !sentFolder.equals(this.accountName)) {
                this.enqueue(7, new String[]{sentFolder});
            }
            if (this.hasOfflineSent()) {
                this.enqueue(14, new String[]{""});
            }
        }
        // The ticker is opened here and closed in stopWorker only when saveData is true.
        this.ticker = scheduler.ticker;
        this.ticker.open();
        this.secondaryFolder = new MailFolder(true);
    }

    public abstract void handleResult(int resultType, String message, ContentFactory content, Object data, Cell session);

    public abstract Mailbox createMessage(String folderId, String name, int capacity, boolean syncRequested);

    /**
     * Callers already hold storeLock, and Java monitors are reentrant, so the nested lock is fine.
     * Remove then put replaces the stored list. The key must match the one read by command 3.
     */
    private void saveFolderNames() {
        Object object = this.storeLock;
        synchronized (object) {
            String key = "LD@^^#%#_Folder_List(@#$\n" + this.accountName + '\n' + this.accountId;
            if (this.folderListStore == null || this.folderNames == null) {
                return;
            }
            String[] array = EmailAccounts.toArray(this.folderNames);
            this.folderListStore.remove(key);
            this.folderListStore.putStrings(key, array);
        }
    }

    /**
     * Uses folderNames, which command 3 loads. A folder id not yet listed is added and the list is
     * saved before the headers are written.
     */
    private void storeFolderHeaders(Vector uids) {
        Mailbox currentFolder = this.currentFolder;
        if (currentFolder == null || uids == null) {
            return;
        }
        Object object = this.storeLock;
        synchronized (object) {
            if (this.folderListStore == null) {
                this.folderListStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            // Every record-store access in this class is bracketed by setPersistent(true) and
            // setPersistent(false). New access should follow the same pattern.
            this.folderListStore.setPersistent(true);
            int index = this.folderNames.indexOf(currentFolder.folderId);
            if (index < 0) {
                this.folderNames.addElement(currentFolder.folderId);
                this.saveFolderNames();
            }
            currentFolder.storeMessages(this.folderListStore, uids, false, true, this.buildRecordKey(currentFolder.folderId, this.accountName), currentFolder.storageMode);
            this.folderListStore.setPersistent(false);
        }
    }

    /**
     * Builds context, account id and folder id joined by newlines. For context "work", accountId 7
     * and folderId "INBOX" the result is "work\n7\nINBOX".
     */
    private String buildRecordKey(String folderId, String context) {
        StringBuffer buffer = new StringBuffer(context);
        buffer.append("\n");
        buffer.append(Integer.toString(this.accountId));
        buffer.append("\n");
        buffer.append(folderId);
        return buffer.toString();
    }

    /**
     * Returns false for a null message or a blank account. The record key always uses
     * this.accountName. The account argument only goes to storeMessage.
     */
    public final boolean saveMessage(Mailbox message, String account) {
        if (message == null || MailTextHelper.isBlank(account)) {
            return false;
        }
        Object object = this.storeLock;
        synchronized (object) {
            if (this.folderListStore == null) {
                this.folderListStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            this.folderListStore.setPersistent(true);
            boolean saved = message.storeMessage(this.folderListStore, account, this.buildRecordKey(message.folderId, this.accountName), message.storageMode);
            this.folderListStore.setPersistent(false);
            return saved;
        }
    }

    /**
     * Reports progress 25, 45, 65 and 90 through the listener. A blank account clears only the
     * drafts records under this.accountName. Otherwise drafts are reloaded for that account, and
     * then the drafts and offline-sent records under its key are cleared. Every listed folder is
     * cleared last.
     */
    private synchronized void clearStoredMail(String account) {
        if (this.listener != null) {
            this.listener.onResult(null, 25, null, null);
        }
        if (this.draftsRecordStore == null) {
            this.draftsRecordStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
        }
        RecordStoreCache folderStore = this.draftsRecordStore;
        // Temporary mailbox used only to clear its stored records.
        Mailbox draft = new Mailbox("DRAFTS_MB_ID^###^\n", Lang.getText(Lang.tableO), 10, false);
        draft.special = true;
        if (MailTextHelper.isBlank(account)) {
            folderStore.setPersistent(true);
            draft.clearStore(folderStore, this.buildRecordKey(draft.folderId, this.accountName));
            folderStore.setPersistent(false);
        } else {
            this.draftsRecordStore.setPersistent(true);
            this.loadDrafts(account);
            this.draftsRecordStore.setPersistent(false);
            if (this.listener != null) {
                this.listener.onResult(null, 45, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.lastDraft.clearStore(this.draftsRecordStore, this.buildRecordKey(this.lastDraft.folderId, account));
            if (this.offlineSentMail != null) {
                this.offlineSentMail.clearStore(this.draftsRecordStore, this.buildRecordKey(this.offlineSentMail.folderId, account));
            }
            this.draftsRecordStore.setPersistent(false);
        }
        if (this.listener != null) {
            this.listener.onResult(null, 65, null, null);
        }
        if (this.folderListStore != null && this.folderNames != null) {
            RecordStoreCache listStore = this.folderListStore;
            int i = 0;
            while (i < this.folderNames.size()) {
                String folderName = (String)this.folderNames.elementAt(i);
                Mailbox folder = new Mailbox(folderName, "", "dummy", (short)0, (short)0, false, false, false, false, 0, 0, 10);
                listStore.setPersistent(true);
                folder.clearStore(listStore, this.buildRecordKey(folder.folderId, this.accountName));
                listStore.setPersistent(false);
                ++i;
            }
        }
        if (this.listener != null) {
            this.listener.onResult(null, 90, null, null);
        }
    }

    /**
     * Holds this worker's monitor and the shared static lock. Progress 10 to 90 is reported only
     * while offlineMode is set, and the end of the method clears offlineMode.
     */
    private synchronized void loadDrafts(String account) {
        Object object = lock;
        synchronized (object) {
            int n2 = 10;
            int n3 = 20;
            int n4 = 50;
            int n5 = 75;
            int n6 = 90;
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n2, null, null);
            }
            Mailbox newDraft = this.createMessage("DRAFTS_MB_ID^###^\n", Lang.getText(Lang.tableO), 10, false);
            newDraft.special = true;
            if (this.draftsRecordStore == null) {
                this.draftsRecordStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n3, null, null);
            }
            // Any failure is swallowed: a missing or malformed id record, or an unparsable id.
            // lastUid then keeps its previous value, and newDraft still becomes lastDraft.
            try {
                newDraft.loadFromStore(this.draftsRecordStore, -1, true, this.buildRecordKey(newDraft.folderId, account), newDraft.storageMode);
                String[] retrievedUid;
                if (this.listener != null && this.offlineMode) {
                    this.listener.onResult(null, n4, null, null);
                }
                // The id record must hold exactly one string. Its key prefix must match the one
                // written by storeDrafts.
                if ((retrievedUid = this.draftsRecordStore.getStrings(new StringBuffer().append("LD_L@($93482").append(this.buildRecordKey(newDraft.folderId, account)).toString())) == null || retrievedUid.length != 1) {
                    throw new Exception("Invalid mLastDraftsUID!");
                }
                this.lastUid = Integer.parseInt(retrievedUid[0]);
            }
            catch (Exception exception) {
                // empty catch block
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n5, null, null);
            }
            this.lastDraft = newDraft;
            // primaryFolder may still be null. In that case the draft box is kept only in
            // lastDraft.
            if (this.primaryFolder != null) {
                this.primaryFolder.addMailbox(this.lastDraft);
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n6, null, null);
            }
        }
        this.fresh = false;
        this.offlineMode = false;
    }

    /**
     * Same sequence as loadDrafts, for the offline-sent box. It reads its id into the same
     * lastUid, so whichever load runs last sets the numbering. Unlike loadDrafts, it leaves fresh
     * and offlineMode unchanged.
     */
    private synchronized void loadOfflineSent(String account) {
        Object object = lock;
        synchronized (object) {
            int n2 = 10;
            int n3 = 20;
            int n4 = 50;
            int n5 = 75;
            int n6 = 90;
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n2, null, null);
            }
            Mailbox newSent = this.createMessage("#!#OFFLINE_SENT_MAIL#!#", Lang.getText(Lang.tableT), 10, false);
            newSent.special = true;
            newSent.syncMode = 3;
            newSent.viewMode = 3;
            if (this.draftsRecordStore == null) {
                this.draftsRecordStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n3, null, null);
            }
            try {
                newSent.loadFromStore(this.draftsRecordStore, -1, true, this.buildRecordKey(newSent.folderId, account), newSent.storageMode);
                String[] retrievedUid;
                if (this.listener != null && this.offlineMode) {
                    this.listener.onResult(null, n4, null, null);
                }
                if ((retrievedUid = this.draftsRecordStore.getStrings(new StringBuffer().append("LD_L@($93482").append(this.buildRecordKey(newSent.folderId, account)).toString())) == null || retrievedUid.length != 1) {
                    throw new Exception("Invalid mLastDraftsUID!");
                }
                this.lastUid = Integer.parseInt(retrievedUid[0]);
            }
            catch (Exception exception) {
                // empty catch block
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n5, null, null);
            }
            this.offlineSentMail = newSent;
            if (this.primaryFolder != null) {
                this.primaryFolder.addMailbox(newSent);
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.onResult(null, n6, null, null);
            }
        }
    }

    /**
     * primaryFolder and draftsRecordStore must be set before command 13 is queued. The id record
     * is rewritten after the messages, so the next load resumes numbering from the current
     * lastUid.
     */
    private synchronized void storeOfflineSent(String[] result) {
        Mailbox draft = this.primaryFolder.getByType((short)3);
        if (draft != null) {
            String key = this.buildRecordKey(draft.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.onResult(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            draft.storeMessageIds(this.draftsRecordStore, result, false, key, draft.storageMode);
            Vector list = EmailAccounts.toVector(result);
            if (this.listener != null) {
                this.listener.onResult(null, 45, null, null);
            }
            draft.storeMessages(this.draftsRecordStore, list, false, false, key, draft.storageMode);
            if (this.listener != null) {
                this.listener.onResult(null, 75, null, null);
            }
            this.draftsRecordStore.remove(new StringBuffer().append("LD_L@($93482").append(key).toString());
            this.draftsRecordStore.putString(new StringBuffer().append("LD_L@($93482").append(key).toString(), Integer.toString(this.lastUid));
            this.draftsRecordStore.setPersistent(false);
        }
    }

    /**
     * Writes with the flag set to true where the store variants pass false. It then reloads the
     * offline-sent box from the store to rebuild the in-memory copy.
     */
    private synchronized void removeOfflineSent(String[] result) {
        if (this.offlineSentMail != null) {
            String key = this.buildRecordKey(this.offlineSentMail.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.onResult(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.offlineSentMail.storeMessageIds(this.draftsRecordStore, result, true, key, this.offlineSentMail.storageMode);
            Vector list = EmailAccounts.toVector(result);
            if (this.listener != null) {
                this.listener.onResult(null, 65, null, null);
            }
            this.offlineSentMail.storeMessages(this.draftsRecordStore, list, true, false, key, this.offlineSentMail.storageMode);
            if (this.listener != null) {
                this.listener.onResult(null, 80, null, null);
            }
            this.loadOfflineSent(this.accountName);
            this.draftsRecordStore.setPersistent(false);
        }
    }

    /**
     * Removes the stored body and header records of each id under the offline-sent key. The
     * in-memory box is not updated.
     */
    private synchronized void deleteMessages(String[] uniqueIDs) {
        if (this.offlineSentMail != null) {
            String key = this.buildRecordKey(this.offlineSentMail.folderId, this.accountName);
            this.draftsRecordStore.setPersistent(true);
            int i = 0;
            while (i < uniqueIDs.length) {
                this.draftsRecordStore.remove(Mailbox.bodyKey(uniqueIDs[i], key));
                this.draftsRecordStore.remove(Mailbox.headerKey(uniqueIDs[i], key));
                ++i;
            }
            this.draftsRecordStore.setPersistent(false);
        }
    }

    /**
     * Keeps at most 20 entries, with the newest last, and queues command 4 to persist them. A null
     * list changes nothing.
     */
    public final void addRecords(String[] list) {
        if (list == null) {
            return;
        }
        if (this.recentSent == null) {
            this.recentSent = new String[0];
        }
        // A list of 20 or more replaces everything with its first 20 entries.
        if (list.length >= 20) {
            this.recentSent = new String[20];
            System.arraycopy(list, 0, this.recentSent, 0, this.recentSent.length);
        } else if (this.recentSent.length + list.length >= 20) {
            String[] tmpList = this.recentSent;
            this.recentSent = new String[20];
            System.arraycopy(tmpList, tmpList.length + list.length - 20, this.recentSent, 0, tmpList.length - (tmpList.length + list.length - 20));
            System.arraycopy(list, 0, this.recentSent, tmpList.length - (tmpList.length + list.length - 20), list.length);
        } else {
            String[] tmpList = this.recentSent;
            this.recentSent = new String[this.recentSent.length + list.length];
            System.arraycopy(tmpList, 0, this.recentSent, 0, tmpList.length);
            System.arraycopy(list, 0, this.recentSent, tmpList.length, list.length);
        }
        this.enqueue(4, new String[]{""});
    }

    /**
     * Returns the current value and then increments it. From 100101 it returns "100101" and leaves
     * 100102. It uses the same monitor as the store methods, so it can wait while the worker is
     * writing.
     */
    public final synchronized String nextId() {
        String strID = Integer.toString(this.lastUid);
        ++this.lastUid;
        return strID;
    }

    private synchronized void storeDrafts(String[] result) {
        if (this.lastDraft != null) {
            String key = this.buildRecordKey(this.lastDraft.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.onResult(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.lastDraft.storeMessageIds(this.draftsRecordStore, result, false, key, this.lastDraft.storageMode);
            Vector list = EmailAccounts.toVector(result);
            if (this.listener != null) {
                this.listener.onResult(null, 45, null, null);
            }
            this.lastDraft.storeMessages(this.draftsRecordStore, list, false, false, key, this.lastDraft.storageMode);
            if (this.listener != null) {
                this.listener.onResult(null, 75, null, null);
            }
            this.draftsRecordStore.remove(new StringBuffer().append("LD_L@($93482").append(key).toString());
            this.draftsRecordStore.putString(new StringBuffer().append("LD_L@($93482").append(key).toString(), Integer.toString(this.lastUid));
            this.draftsRecordStore.setPersistent(false);
        }
    }

    private synchronized void removeDrafts(String[] result) {
        if (this.lastDraft != null) {
            String key = this.buildRecordKey(this.lastDraft.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.onResult(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.lastDraft.storeMessageIds(this.draftsRecordStore, result, true, key, this.lastDraft.storageMode);
            Vector list = EmailAccounts.toVector(result);
            if (this.listener != null) {
                this.listener.onResult(null, 65, null, null);
            }
            this.lastDraft.storeMessages(this.draftsRecordStore, list, true, false, key, this.lastDraft.storageMode);
            if (this.listener != null) {
                this.listener.onResult(null, 80, null, null);
            }
            this.loadDrafts(this.accountName);
            this.draftsRecordStore.setPersistent(false);
        }
    }

    /**
     * stopped is set before the notify, so a thread waiting in run wakes and exits its loop.
     * Commands still queued are discarded. join waits for the cleanup in run. Calling this on the
     * worker thread itself would block forever.
     */
    private void stopWorker(boolean saveData) {
        this.stopped = true;
        Object object = this.queueLock;
        synchronized (object) {
            this.queueLock.notify();
        }
        try {
            if (this.workerThread.isAlive()) {
                this.workerThread.join();
            }
        }
        catch (InterruptedException interruptedException) {
            // empty catch block
        }
        if (saveData) {
            this.ticker.close();
        }
    }

    public final void shutdown(boolean saveData) {
        this.stopWorker(saveData);
        // Returns state to the constructor's initial value.
        this.state = 1;
        this.secondaryFolder = null;
    }

    public final void onResult(int resultType, String message, ContentFactory content, Object data, Cell session) {
        this.handleResult(resultType, message, content, data, session);
    }

    private void flushFolders() {
        EmailAccounts.persistAccount(EmailAccounts.findAccountByEmail(this.port));
    }

    public final void setFolderName(String folderName) {
        if (folderName != null) {
            this.folderName = folderName;
        }
    }

    /**
     * Cycles through "1" to "999". After 999 it wraps to "1".
     */
    public final String nextCounter() {
        if (this.counter >= 999) {
            this.counter = 1;
        } else {
            ++this.counter;
        }
        return Integer.toString(this.counter);
    }

    public final void flush() {
        this.flushFolders();
    }

    public void run() {
        try {
            Object object;
            String[] params = null;
            // Only this thread reads the queue. Commands run outside queueLock, so enqueue never
            // waits for store work.
            while (!this.stopped && !this.stopped) {
                int command = -1;
                object = this.queueLock;
                synchronized (object) {
                    if (this.commandQueue.isEmpty()) {
                        try {
                            if (!this.stopped) {
                                this.queueLock.wait();
                            }
                        }
                        catch (InterruptedException interruptedException) {
                            // empty catch block
                        }
                        // Loop again to recheck stopped after a wakeup.
                        continue;
                    }
                    String item = (String)this.commandQueue.firstElement();
                    this.commandQueue.removeElementAt(0);
                    // Blank entries and entries with fewer than minFields fields are dropped. A
                    // non-numeric command becomes -1 and is skipped below.
                    if (MailTextHelper.isBlank(item) || (params = MailTextHelper.splitString(item, '\n', false)) == null || params.length < this.minFields) continue;
                    command = EmailAccounts.parseIntOr(params[0], -1);
                }
                if (command < 0) continue;
                switch (command) {
                    case 0: 
                    case 12: {
                        // Every field after the command number is passed on as an argument.
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.storeDrafts((String[])object);
                        break;
                    }
                    case 1: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.removeDrafts((String[])object);
                        break;
                    }
                    case 2: {
                        // Always creates a new store object, replacing any earlier one.
                        this.draftsRecordStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        this.draftsRecordStore.setPersistent(true);
                        this.loadDrafts(this.accountName);
                        this.draftsRecordStore.setPersistent(false);
                        break;
                    }
                    case 5: 
                    case 6: 
                    case 7: {
                        String[] account = null;
                        if (params.length > 1) {
                            account = new String[params.length - 1];
                            System.arraycopy(params, 1, account, 0, account.length);
                        }
                        // With no argument, the blank-account path clears only the drafts records.
                        if (account == null) {
                            this.clearStoredMail("");
                            break;
                        }
                        this.clearStoredMail(account[0]);
                        break;
                    }
                    case 8: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.storeFolderHeaders(EmailAccounts.toVector((String[])object));
                        break;
                    }
                    case 13: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.storeOfflineSent((String[])object);
                        break;
                    }
                    case 14: {
                        if (this.draftsRecordStore == null) {
                            this.draftsRecordStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        }
                        this.draftsRecordStore.setPersistent(true);
                        this.loadOfflineSent(this.accountName);
                        this.draftsRecordStore.setPersistent(false);
                        break;
                    }
                    case 15: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.removeOfflineSent((String[])object);
                        break;
                    }
                    case 16: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.deleteMessages((String[])object);
                        break;
                    }
                    case 3: {
                        if (this.sentRecordStore == null) {
                            this.sentRecordStore = new RecordStoreCache("LD@((%##!#!#_Sent", -1, -1, false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        this.sentRecordStore.setPersistent(true);
                        this.recentSent = this.sentRecordStore.getStrings("LD@((%##!#!#_SentRecord");
                        this.sentRecordStore.setPersistent(false);
                        if (this.folderListStore == null) {
                            this.folderListStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        }
                        this.folderListStore.setPersistent(true);
                        // This key must match the one built in saveFolderNames.
                        this.folderNames = EmailAccounts.toVector(this.folderListStore.getStrings(new StringBuffer().append("LD@^^#%#_Folder_List(@#$\n").append(this.accountName).append("\n").append(this.accountId).toString()));
                        this.folderListStore.setPersistent(false);
                        break;
                    }
                    case 4: {
                        if (this.sentRecordStore == null) {
                            this.sentRecordStore = new RecordStoreCache("LD@((%##!#!#_Sent", -1, -1, false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        this.sentRecordStore.setPersistent(true);
                        // Remove then put rewrites the whole list.
                        this.sentRecordStore.remove("LD@((%##!#!#_SentRecord");
                        this.sentRecordStore.putStrings("LD@((%##!#!#_SentRecord", this.recentSent);
                        this.sentRecordStore.setPersistent(false);
                    }
                }
                try {
                    // Only commands 0, 12, 1, 15, 14, 2, 5 and 6 report completion to the
                    // controller, as [this, command]. Nothing is reported after a stop. Controller
                    // exceptions are swallowed so the loop keeps running.
                    if (command != 0 && command != 12 && command != 1 && command != 15 && command != 14 && command != 2 && command != 5 && command != 6 || this.stopped) continue;
                    this.controller.onResult(new Object[]{this, new Integer(command)});
                }
                catch (Exception exception) {}
            }
            // This cleanup runs only on a normal loop exit. An exception from a command handler
            // reaches the outer catch and ends the thread without it.
            this.primaryFolder = null;
            this.lastDraft = null;
            this.offlineSentMail = null;
            this.folderListStore = null;
            this.draftsRecordStore = null;
            this.sentRecordStore = null;
            Mailbox.releaseCache();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Joins the command number and its arguments with newlines, so arguments must not contain '\n'
     * or run will split them apart. enqueue(7, {"Sent"}) yields the fields "7" and "Sent".
     */
    public final void enqueue(int cmd, String[] data) {
        String[] message = new String[data.length + 1];
        message[0] = Integer.toString(cmd);
        System.arraycopy(data, 0, message, 1, data.length);
        this.enqueueRaw(MailTextHelper.joinStrings(message, '\n', true));
    }

    private void enqueueRaw(String command) {
        Object object = this.queueLock;
        synchronized (object) {
            this.commandQueue.addElement(command);
            // Wakes the worker if it is waiting on an empty queue.
            this.queueLock.notify();
        }
    }

    public final boolean isSessionOpen() {
        if (this.state == 3) {
            return true;
        }
        return false;
    }

    /**
     * True only when the provider field is exactly "1". Any other value is false.
     */
    public final boolean hasFeature15Flag() {
        return "1".equals(EmailAccounts.getProviderField(this.accountId, (short)15));
    }

    public final boolean hasFeature18() {
        return "1".equals(EmailAccounts.getProviderField(this.accountId, (short)18));
    }

    public static boolean isConnected(MailWorker worker, String host, short mode, short protocolMode) {
        return worker.ticker.isConnected(worker, host);
    }

    public static void resetConnection(MailWorker worker, String host, short mode, short protocolMode) {
        worker.ticker.reset(worker, host);
    }

    public final void notifyListener(Cell result) {
        this.ticker.post(result, true);
    }

    public final boolean hasOfflineSent() {
        return "1".equals(EmailAccounts.getProviderField(this.accountId, (short)19));
    }
}
