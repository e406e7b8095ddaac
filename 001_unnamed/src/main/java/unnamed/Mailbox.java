package unnamed;

import java.util.Vector;

/**
 * A mail folder: a server folder (from LIST) or a local one kept in the record store (drafts, outbox,
 * offline sent). Its messages are in {@link #store} (also called model and current).
 * A local folder's record store entries under a key: the uid list at key, each message's fields at
 * headerKey(uid, key) and its text at bodyKey(uid, key).
 */
public class Mailbox {
    public String folderId;
    public String name;
    public MessageStore store, model, current;
    /** Folder kind: -23 drafts/outbox, 3 offline sent, 0 server folder (status and folderType are the same). */
    public short status, type, folderType;
    public int storageMode, syncMode, viewMode;
    /** onServer: the folder is on the server; the others are kept on the phone. */
    public boolean special, onServer, opened, newMail, dirty, changed, storeLoaded, outgoing, reverseOrder, jumpToTop,
            syncRequested, readOnly, browseOnly;
    /** Messages on the server and how many are unseen. */
    public int exists, unseen;
    /** Own addresses used for answers from this folder. */
    public String fromAddress = "", replyAddress = "";
    private RecordStoreCache source;
    private String sourceKey;
    private static Vector sources = new Vector();

    /** A folder kept on the phone (drafts and outbox, offline sent) of at most {@code capacity} rows per page. */
    public Mailbox(String folderId, String name, int capacity, boolean syncRequested) {
        // The offline-sent id gets type 3 and any other id -23; the folder is outgoing, not on the
        // server, storage mode 0, with no counts.
        this(folderId, name, "", (short) ("#!#OFFLINE_SENT_MAIL#!#".equals(folderId) ? 3 : -23), (short) 0, false, false,
                true, false, 0, 0, capacity);
        this.syncRequested = syncRequested;
    }

    public Mailbox(String folderId, String name, String path, short type, short storageMode, boolean onServer,
            boolean readOnly, boolean outgoing, boolean newMail, int exists, int unseen, int capacity) {
        this.folderId = folderId;
        // A blank name falls back to the folder id.
        this.name = MailTextHelper.isBlank(name) ? folderId : name;
        setType(type);
        this.storageMode = storageMode;
        this.onServer = onServer;
        this.readOnly = readOnly;
        this.outgoing = outgoing;
        this.newMail = newMail;
        this.exists = exists;
        this.unseen = unseen;
        // Folders kept on the phone are listed in reverse order.
        this.reverseOrder = !onServer;
        setStore(createRowSource(capacity, this));
    }

    public final void setType(short t) {
        // The three kind fields are always set together and stay equal.
        status = type = folderType = t;
    }

    /** Creates the message table of this folder. */
    public MessageStore createRowSource(int capacity, Mailbox owner) {
        return new MessageStore(capacity, owner);
    }

    public final void setStore(MessageStore s) {
        // The three table fields are always the same object; the table is pointed back at this
        // folder so loadBody can reach the record store.
        store = model = current = s;
        if (s != null) {
            s.owner = this;
        }
    }

    /** Takes s as this folder's table, filled from the record store this folder was read from. */
    public final void loadStore(MessageStore s) {
        setStore(s);
        // source is set only once the folder has been read or its uid list written; without it the
        // new table stays empty.
        if (source != null) {
            loadFromStore(source, -1, true, sourceKey, storageMode);
        }
        storeLoaded = true;
    }

    public static String bodyKey(String uid, String key) {
        // Body and header keys differ only in their first letter: uid "7" under key "Drafts" gives
        // "B\nDrafts\n7" and "H\nDrafts\n7".
        return "B\n" + key + "\n" + uid;
    }

    public static String headerKey(String uid, String key) {
        return "H\n" + key + "\n" + uid;
    }

    /** Drops the record stores the folders were read from. */
    public static void releaseCache() {
        // Locked because every folder shares the static list; a folder with no source skips its
        // body reads.
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                ((Mailbox) sources.elementAt(i)).source = null;
            }
            sources.removeAllElements();
        }
    }

    private void remember(RecordStoreCache rs, String key) {
        source = rs;
        sourceKey = key;
        synchronized (sources) {
            if (!sources.contains(this)) {
                sources.addElement(this);
            }
        }
    }

    /** Reads the folder's messages (at most max, -1 all), with their texts if withText. */
    public final void loadFromStore(RecordStoreCache rs, int max, boolean withText, String key, int mode) {
        remember(rs, key);
        String[] list = rs.getStrings(key);
        // A missing uid list means an empty folder; max -1 reads every entry.
        for (int i = 0; list != null && i < list.length && (max < 0 || i < max); i++) {
            // A text is read only for a record the table accepted.
            if (store.fromRecord(rs.getStrings(headerKey(list[i], key))) > -1 && withText) {
                loadBody(store, list[i]);
            }
        }
        storeLoaded = true;
        // Marks the window fetched and collects the sender addresses.
        store.fetched();
    }

    /** Reads the text of one message into s. */
    final void loadBody(MessageStore s, String uid) {
        if (source == null) {
            return;
        }
        String[] text = source.getStrings(bodyKey(uid, sourceKey));
        // Only the first string of the body record is used.
        if (text != null && text.length > 0) {
            s.storeBody(uid, 0, 0, "", false, 0, text[0], true, false);
        }
    }

    /** Adds (or with remove, takes out) uids in the folder's uid list. */
    public final void storeMessageIds(RecordStoreCache rs, String[] uids, boolean remove, String key, int mode) {
        Vector list = EmailAccounts.toVector(rs.getStrings(key));
        for (int i = 0; uids != null && i < uids.length; i++) {
            // Removed first, so a uid that is already listed moves to the end instead of appearing
            // twice.
            list.removeElement(uids[i]);
            if (!remove) {
                list.addElement(uids[i]);
            }
        }
        // The old list record is removed before the new one is written under the same key.
        rs.remove(key);
        rs.putStrings(key, EmailAccounts.toArray(list));
        remember(rs, key);
    }

    /** Writes (or with remove, deletes) the given messages; headersOnly leaves their texts out. */
    public final void storeMessages(RecordStoreCache rs, Vector uids, boolean remove, boolean headersOnly, String key,
            int mode) {
        for (int i = 0; uids != null && i < uids.size(); i++) {
            String uid = (String) uids.elementAt(i);
            rs.remove(headerKey(uid, key));
            // headersOnly keeps the existing body record; a delete or a full write drops it.
            if (remove || !headersOnly) {
                rs.remove(bodyKey(uid, key));
            }
            // A uid not in the table loses its records and gets no new ones.
            int row = store.indexOf(uid);
            if (remove) {
                store.remove(new String[] {uid});
            } else if (row > -1) {
                rs.putStrings(headerKey(uid, key), store.toRecord(row));
                String text = store.textOf(uid);
                if (!headersOnly && text != null) {
                    rs.putStrings(bodyKey(uid, key), new String[] {text});
                }
            }
        }
        changed = false;
    }

    /** Writes the whole folder. */
    public final boolean storeMessage(RecordStoreCache rs, String account, String key, int mode) {
        if (MailTextHelper.isBlank(account)) {
            return false;
        }
        // Only the first count uids are copied; the array has spare rows past them.
        String[] uids = new String[store.count];
        System.arraycopy(store.uids, 0, uids, 0, uids.length);
        // Cleared first, so messages no longer in the table also leave the record store.
        clearStore(rs, key);
        storeMessageIds(rs, uids, false, key, mode);
        storeMessages(rs, EmailAccounts.toVector(uids), false, false, key, mode);
        return true;
    }

    /** Deletes the folder's messages from the record store. */
    public final void clearStore(RecordStoreCache rs, String key) {
        String[] list = rs.getStrings(key);
        for (int i = 0; list != null && i < list.length; i++) {
            rs.remove(headerKey(list[i], key));
            rs.remove(bodyKey(list[i], key));
        }
        rs.remove(key);
    }
}
