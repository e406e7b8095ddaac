package unnamed;

import java.util.Vector;

public abstract class MailWorker
implements MailListener,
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
    public MailMessage lastDraft;
    public MailMessage offlineSentMail;
    public short kind;
    public boolean loaded;
    private boolean stopped = false;
    public boolean fresh = true;
    public boolean offlineMode = false;
    public boolean dirty = false;
    public boolean expunged = false;
    public int state;
    public MailStore store;
    public MailAccount priority;
    public long timestamp;
    private Thread workerThread;
    private CommandSink listener;
    private Vector commandQueue;
    private int minFields = 1;
    private Object queueLock;
    public static Object lock = new Object();
    private RecordStore2 draftsRecordStore;
    private RecordStore2 folderListStore;
    private Vector folderNames;
    private RecordStore2 sentRecordStore;
    public String[] recentSent;
    private MailMessage currentFolder;
    private int lastUid = 100101;
    private Object storeLock;

    public MailWorker(String host, String port, short accountId, String accountName, String alias, String userName, String folderName, String password, short kind, MailAccount priority, CommandSink listener, boolean loaded, String sentFolder, Settings settings) {
        this.host = host;
        this.port = port;
        this.accountId = accountId;
        this.accountName = accountName;
        this.userName = userName;
        this.folderName = folderName;
        this.loaded = loaded;
        this.kind = kind;
        this.priority = priority;
        this.listener = listener;
        this.state = 1;
        this.password = password;
        this.stopped = false;
        this.workerThread = new Thread(this);
        this.commandQueue = new Vector(1);
        this.queueLock = new Object();
        this.storeLock = new Object();
        this.workerThread.start();
        this.workerThread.setPriority(1);
        this.enqueue(3, new String[]{""});
        if (!StringUtils.isBlank(this.accountName)) {
            this.lastDraft = this.createMessage("DRAFTS_MB_ID^###^\n", Strings.getString(Strings.DRAFTS_NAME), 10, false);
            this.lastDraft.special = true;
            this.enqueue(2, new String[]{""});
            if (!StringUtils.isBlank(sentFolder) && !sentFolder.equals(this.accountName)) {
                this.enqueue(7, new String[]{sentFolder});
            }
            if (this.hasFeature19()) {
                this.enqueue(14, new String[]{""});
            }
        }
        this.store = settings.mailStore;
        this.store.open();
        this.secondaryFolder = new MailFolder(true);
    }

    public abstract void handleResult(int var1, String var2, MailRequest var3, Object var4, MailEvent var5);

    public abstract MailMessage createMessage(String var1, String var2, int var3, boolean var4);

    private void saveFolderNames() {
        Object object = this.storeLock;
        synchronized (object) {
            String key = "LD@^^#%#_Folder_List(@#$\n" + this.accountName + '\n' + this.accountId;
            if (this.folderListStore == null || this.folderNames == null) {
                return;
            }
            String[] array = Utils.toArray(this.folderNames);
            this.folderListStore.remove(key);
            this.folderListStore.putStrings(key, array);
        }
    }

    private void saveDrafts(Vector vector) {
        MailMessage currentFolder = this.currentFolder;
        if (currentFolder == null || vector == null) {
            return;
        }
        Object object = this.storeLock;
        synchronized (object) {
            if (this.folderListStore == null) {
                this.folderListStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            this.folderListStore.setPersistent(true);
            int index = this.folderNames.indexOf(currentFolder.folderId);
            if (index < 0) {
                this.folderNames.addElement(currentFolder.folderId);
                this.saveFolderNames();
            }
            currentFolder.storeMessages(this.folderListStore, vector, false, true, this.buildRecordKey(currentFolder.folderId, this.accountName), currentFolder.storageMode);
            this.folderListStore.setPersistent(false);
        }
    }

    private String buildRecordKey(String folderId, String context) {
        StringBuffer buffer = new StringBuffer(context);
        buffer.append("\n");
        buffer.append(Integer.toString(this.accountId));
        buffer.append("\n");
        buffer.append(folderId);
        return buffer.toString();
    }

    public final boolean saveMessage(MailMessage message, String account) {
        if (message == null || StringUtils.isBlank(account)) {
            return false;
        }
        Object object = this.storeLock;
        synchronized (object) {
            if (this.folderListStore == null) {
                this.folderListStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            this.folderListStore.setPersistent(true);
            boolean saved = message.storeMessage(this.folderListStore, account, this.buildRecordKey(message.folderId, this.accountName), message.storageMode);
            this.folderListStore.setPersistent(false);
            return saved;
        }
    }

    private synchronized void saveDraft(String account) {
        if (this.listener != null) {
            this.listener.updateProgress(null, 25, null, null);
        }
        if (this.draftsRecordStore == null) {
            this.draftsRecordStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
        }
        RecordStore2 folderStore = this.draftsRecordStore;
        MailMessage draft = new MailMessage("DRAFTS_MB_ID^###^\n", Strings.getString(Strings.DRAFTS_NAME), 10, false);
        draft.special = true;
        if (StringUtils.isBlank(account)) {
            folderStore.setPersistent(true);
            draft.clearStore(folderStore, this.buildRecordKey(draft.folderId, this.accountName));
            folderStore.setPersistent(false);
        } else {
            this.draftsRecordStore.setPersistent(true);
            this.saveDraftBody(account);
            this.draftsRecordStore.setPersistent(false);
            if (this.listener != null) {
                this.listener.updateProgress(null, 45, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.lastDraft.clearStore(this.draftsRecordStore, this.buildRecordKey(this.lastDraft.folderId, account));
            if (this.offlineSentMail != null) {
                this.offlineSentMail.clearStore(this.draftsRecordStore, this.buildRecordKey(this.offlineSentMail.folderId, account));
            }
            this.draftsRecordStore.setPersistent(false);
        }
        if (this.listener != null) {
            this.listener.updateProgress(null, 65, null, null);
        }
        if (this.folderListStore != null && this.folderNames != null) {
            RecordStore2 listStore = this.folderListStore;
            int n4 = 0;
            while (n4 < this.folderNames.size()) {
                String folderName = (String)this.folderNames.elementAt(n4);
                MailMessage folder = new MailMessage(folderName, "", "dummy", (short)0, (short)0, false, false, false, false, 0, 0, 10);
                listStore.setPersistent(true);
                folder.clearStore(listStore, this.buildRecordKey(folder.folderId, this.accountName));
                listStore.setPersistent(false);
                ++n4;
            }
        }
        if (this.listener != null) {
            this.listener.updateProgress(null, 90, null, null);
        }
    }

    private synchronized void saveDraftBody(String account) {
        Object object = lock;
        synchronized (object) {
            int n2 = 10;
            int n3 = 20;
            int n4 = 50;
            int n5 = 75;
            int n6 = 90;
            if (this.listener != null && this.offlineMode) {
                this.listener.updateProgress(null, n2, null, null);
            }
            MailMessage newDraft = this.createMessage("DRAFTS_MB_ID^###^\n", Strings.getString(Strings.DRAFTS_NAME), 10, false);
            newDraft.special = true;
            if (this.draftsRecordStore == null) {
                this.draftsRecordStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.updateProgress(null, n3, null, null);
            }
            try {
                newDraft.loadFromStore(this.draftsRecordStore, -1, true, this.buildRecordKey(newDraft.folderId, account), newDraft.storageMode);
                String[] retrievedUid;
                if (this.listener != null && this.offlineMode) {
                    this.listener.updateProgress(null, n4, null, null);
                }
                if ((retrievedUid = this.draftsRecordStore.getStrings(new StringBuffer().append("LD_L@($93482").append(this.buildRecordKey(newDraft.folderId, account)).toString())) == null || retrievedUid.length != 1) {
                    throw new Exception("Invalid mLastDraftsUID!");
                }
                this.lastUid = Integer.parseInt(retrievedUid[0]);
            }
            catch (Exception exception) {
                // empty catch block
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.updateProgress(null, n5, null, null);
            }
            this.lastDraft = newDraft;
            if (this.primaryFolder != null) {
                this.primaryFolder.addMailbox(this.lastDraft);
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.updateProgress(null, n6, null, null);
            }
        }
        this.fresh = false;
        this.offlineMode = false;
    }

    private synchronized void saveSentMessage(String account) {
        Object object = lock;
        synchronized (object) {
            int n2 = 10;
            int n3 = 20;
            int n4 = 50;
            int n5 = 75;
            int n6 = 90;
            if (this.listener != null && this.offlineMode) {
                this.listener.updateProgress(null, n2, null, null);
            }
            MailMessage newSent = this.createMessage("#!#OFFLINE_SENT_MAIL#!#", Strings.getString(Strings.OFFLINE_SENT_NAME), 10, false);
            newSent.special = true;
            newSent.syncMode = 3;
            newSent.viewMode = 3;
            if (this.draftsRecordStore == null) {
                this.draftsRecordStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.updateProgress(null, n3, null, null);
            }
            try {
                newSent.loadFromStore(this.draftsRecordStore, -1, true, this.buildRecordKey(newSent.folderId, account), newSent.storageMode);
                String[] retrievedUid;
                if (this.listener != null && this.offlineMode) {
                    this.listener.updateProgress(null, n4, null, null);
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
                this.listener.updateProgress(null, n5, null, null);
            }
            this.offlineSentMail = newSent;
            if (this.primaryFolder != null) {
                this.primaryFolder.addMailbox(newSent);
            }
            if (this.listener != null && this.offlineMode) {
                this.listener.updateProgress(null, n6, null, null);
            }
        }
    }

    private synchronized void saveDraftsToServer(String[] result) {
        MailMessage draft = this.primaryFolder.getByType((short)3);
        if (draft != null) {
            String key = this.buildRecordKey(draft.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.updateProgress(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            draft.storeMessageIds(this.draftsRecordStore, result, false, key, draft.storageMode);
            Vector list = Utils.toVector(result);
            if (this.listener != null) {
                this.listener.updateProgress(null, 45, null, null);
            }
            draft.storeMessages(this.draftsRecordStore, list, false, false, key, draft.storageMode);
            if (this.listener != null) {
                this.listener.updateProgress(null, 75, null, null);
            }
            this.draftsRecordStore.remove(new StringBuffer().append("LD_L@($93482").append(key).toString());
            this.draftsRecordStore.putString(new StringBuffer().append("LD_L@($93482").append(key).toString(), Integer.toString(this.lastUid));
            this.draftsRecordStore.setPersistent(false);
        }
    }

    private synchronized void sendDraftsToServer(String[] result) {
        if (this.offlineSentMail != null) {
            String key = this.buildRecordKey(this.offlineSentMail.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.updateProgress(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.offlineSentMail.storeMessageIds(this.draftsRecordStore, result, true, key, this.offlineSentMail.storageMode);
            Vector list = Utils.toVector(result);
            if (this.listener != null) {
                this.listener.updateProgress(null, 65, null, null);
            }
            this.offlineSentMail.storeMessages(this.draftsRecordStore, list, true, false, key, this.offlineSentMail.storageMode);
            if (this.listener != null) {
                this.listener.updateProgress(null, 80, null, null);
            }
            this.saveSentMessage(this.accountName);
            this.draftsRecordStore.setPersistent(false);
        }
    }

    private synchronized void deleteMessages(String[] uniqueIDs) {
        if (this.offlineSentMail != null) {
            String key = this.buildRecordKey(this.offlineSentMail.folderId, this.accountName);
            this.draftsRecordStore.setPersistent(true);
            int n2 = 0;
            while (n2 < uniqueIDs.length) {
                this.draftsRecordStore.remove(MailMessage.bodyKey(uniqueIDs[n2], key));
                this.draftsRecordStore.remove(MailMessage.headerKey(uniqueIDs[n2], key));
                ++n2;
            }
            this.draftsRecordStore.setPersistent(false);
        }
    }

    public final void addRecords(String[] list) {
        if (list == null) {
            return;
        }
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

    public final String nextId() {
        String strID = Integer.toString(this.lastUid);
        ++this.lastUid;
        return strID;
    }

    private synchronized void saveSentDrafts(String[] result) {
        if (this.lastDraft != null) {
            String key = this.buildRecordKey(this.lastDraft.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.updateProgress(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.lastDraft.storeMessageIds(this.draftsRecordStore, result, false, key, this.lastDraft.storageMode);
            Vector list = Utils.toVector(result);
            if (this.listener != null) {
                this.listener.updateProgress(null, 45, null, null);
            }
            this.lastDraft.storeMessages(this.draftsRecordStore, list, false, false, key, this.lastDraft.storageMode);
            if (this.listener != null) {
                this.listener.updateProgress(null, 75, null, null);
            }
            this.draftsRecordStore.remove(new StringBuffer().append("LD_L@($93482").append(key).toString());
            this.draftsRecordStore.putString(new StringBuffer().append("LD_L@($93482").append(key).toString(), Integer.toString(this.lastUid));
            this.draftsRecordStore.setPersistent(false);
        }
    }

    private synchronized void sendSentDrafts(String[] result) {
        if (this.lastDraft != null) {
            String key = this.buildRecordKey(this.lastDraft.folderId, this.accountName);
            if (this.listener != null) {
                this.listener.updateProgress(null, 25, null, null);
            }
            this.draftsRecordStore.setPersistent(true);
            this.lastDraft.storeMessageIds(this.draftsRecordStore, result, true, key, this.lastDraft.storageMode);
            Vector list = Utils.toVector(result);
            if (this.listener != null) {
                this.listener.updateProgress(null, 65, null, null);
            }
            this.lastDraft.storeMessages(this.draftsRecordStore, list, true, false, key, this.lastDraft.storageMode);
            if (this.listener != null) {
                this.listener.updateProgress(null, 80, null, null);
            }
            this.saveDraftBody(this.accountName);
            this.draftsRecordStore.setPersistent(false);
        }
    }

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
            this.store.close();
        }
    }

    public final void shutdown(boolean saveData) {
        this.stopWorker(saveData);
        this.state = 1;
        this.secondaryFolder = null;
    }

    public final void onResult(int function, String username, MailRequest request, Object dialog, MailEvent result) {
        this.handleResult(function, username, request, dialog, result);
    }

    private void flushFolders() {
        Utils.persistAccount(Utils.findAccountByEmail(this.port));
    }

    public final void setFolderName(String folderName) {
        if (folderName != null) {
            this.folderName = folderName;
        }
    }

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
            while (!this.stopped && !this.stopped) {
                int command = -1;
                object = this.queueLock;
                synchronized (object) {
                    if (this.commandQueue.isEmpty()) {
                        try {
                            this.queueLock.wait();
                        }
                        catch (InterruptedException interruptedException) {
                            // empty catch block
                        }
                        continue;
                    }
                    String item = (String)this.commandQueue.firstElement();
                    this.commandQueue.removeElementAt(0);
                    if (StringUtils.isBlank(item) || (params = StringUtils.splitString(item, '\n', false)) == null || params.length < this.minFields) continue;
                    command = Utils.parseIntOr(params[0], -1);
                }
                if (command < 0) continue;
                switch (command) {
                    case 0: 
                    case 12: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.saveSentDrafts((String[])object);
                        break;
                    }
                    case 1: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.sendSentDrafts((String[])object);
                        break;
                    }
                    case 2: {
                        this.draftsRecordStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        this.draftsRecordStore.setPersistent(true);
                        this.saveDraftBody(this.accountName);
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
                        if (account == null) {
                            this.saveDraft("");
                            break;
                        }
                        this.saveDraft(account[0]);
                        break;
                    }
                    case 8: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.saveDrafts(Utils.toVector((String[])object));
                        break;
                    }
                    case 13: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.saveDraftsToServer((String[])object);
                        break;
                    }
                    case 14: {
                        if (this.draftsRecordStore == null) {
                            this.draftsRecordStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        }
                        this.draftsRecordStore.setPersistent(true);
                        this.saveSentMessage(this.accountName);
                        this.draftsRecordStore.setPersistent(false);
                        break;
                    }
                    case 15: {
                        object = new String[params.length - 1];
                        System.arraycopy(params, 1, object, 0, ((String[])object).length);
                        this.sendDraftsToServer((String[])object);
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
                            this.sentRecordStore = new RecordStore2("LD@((%##!#!#_Sent", -1, -1, false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        this.sentRecordStore.setPersistent(true);
                        this.recentSent = this.sentRecordStore.getStrings("LD@((%##!#!#_SentRecord");
                        this.sentRecordStore.setPersistent(false);
                        if (this.folderListStore == null) {
                            this.folderListStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        }
                        this.folderListStore.setPersistent(true);
                        this.folderNames = Utils.toVector(this.folderListStore.getStrings(new StringBuffer().append("LD@^^#%#_Folder_List(@#$\n").append(this.accountName).append("\n").append(this.accountId).toString()));
                        this.folderListStore.setPersistent(false);
                        break;
                    }
                    case 4: {
                        if (this.sentRecordStore == null) {
                            this.sentRecordStore = new RecordStore2("LD@((%##!#!#_Sent", -1, -1, false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        this.sentRecordStore.setPersistent(true);
                        this.sentRecordStore.remove("LD@((%##!#!#_SentRecord");
                        this.sentRecordStore.putStrings("LD@((%##!#!#_SentRecord", this.recentSent);
                        this.sentRecordStore.setPersistent(false);
                    }
                }
                try {
                    if (command != 0 && command != 12 && command != 1 && command != 15 && command != 14 && command != 2 && command != 5 && command != 6 || this.stopped) continue;
                    this.priority.onWorkerEvent(new Object[]{this, new Integer(command)});
                }
                catch (Exception exception) {}
            }
            this.primaryFolder = null;
            this.lastDraft = null;
            this.offlineSentMail = null;
            this.folderListStore = null;
            this.draftsRecordStore = null;
            this.sentRecordStore = null;
            MailMessage.releaseCache();
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void enqueue(int cmd, String[] data) {
        String[] message = new String[data.length + 1];
        message[0] = Integer.toString(cmd);
        System.arraycopy(data, 0, message, 1, data.length);
        this.enqueueRaw(StringUtils.joinStrings(message, '\n', true));
    }

    private void enqueueRaw(String command) {
        Object object = this.queueLock;
        synchronized (object) {
            this.commandQueue.addElement(command);
            this.queueLock.notify();
        }
    }

    public final boolean hasFeature15() {
        if (this.state == 3) {
            return true;
        }
        return false;
    }

    public final boolean hasFeature15Flag() {
        return "1".equals(Utils.getProviderField(this.accountId, (short)15));
    }

    public final boolean hasFeature18() {
        return "1".equals(Utils.getProviderField(this.accountId, (short)18));
    }

    public final void notifyListener(MailEvent result) {
        this.store.post(result, true);
    }

    public final boolean hasFeature19() {
        return "1".equals(Utils.getProviderField(this.accountId, (short)19));
    }
}
