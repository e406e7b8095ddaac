package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Drives the protocol for every mail job of the controller: it opens the account session
 * (MailService), registers the account at the gateway (HTTP), reads folders, headers and body pages
 * (IMAP), changes flags, deletes, and sends (IMAP GENURLAUTH + SMTP BDAT/BURL). Each job is one or more
 * ImapTransactions; their answers come back through onAuthResponse, onImapResponse and onSmtpResponse.
 */
public final class DefaultMailManager extends ScreenController
{
    /**
     * Job codes come back as the code argument and are compared with ==, so each must stay its own
     * Integer instance and callers must pass back this same object.
     */
    private static final Integer OP_LIST = new Integer(100);
    private static final Integer OP_HEADERS = new Integer(101);
    private static final Integer OP_UNSEEN = new Integer(102);
    private static final Integer OP_STRUCTURE = new Integer(103);
    private static final Integer OP_BODY = new Integer(104);
    private static final Integer OP_IMAGE = new Integer(105);
    private static final Integer OP_SEEN = new Integer(106);
    private static final Integer OP_DELETE = new Integer(107);
    private static final Integer OP_EXPUNGE = new Integer(108);
    private static final Integer OP_URLAUTH = new Integer(109);
    private static final Integer OP_SEND = new Integer(110);
    private static final Integer OP_DROP = new Integer(111);

    /** Account the session belongs to. */
    private int account = -1;
    /** Folder being opened, and the job waiting for an answer (uid, offset, store, part...). */
    private Mailbox opening;
    /**
     * One outstanding request at a time: a new fetch, read or delete overwrites these before the
     * earlier answer arrives.
     */
    private String pendingUid;
    private int pendingOffset, pendingSize;
    private MessageStore pendingStore;
    private String pendingImage;
    private boolean pendingRead;
    private String[] pendingUids;
    /** Registration that only changes the notification setting (setNotification). */
    private Boolean pendingNotify;
    /**
     * Set only for request 4103; opened() dispatches it once the folders are open, then clears it.
     */
    private Object[] afterLogin;
    /** Body parts per uid: String[] {part, type, name, charset, encoding, size}. */
    private final Hashtable structures = new Hashtable();
    /** SMTP steps still to send, the message around a BURL, and the draft being sent. */
    private final Vector steps = new Vector();
    private Vector outgoing;
    /**
     * "" means the message being sent is not a draft; setDraftId sets it and onSmtpResponse resets
     * it.
     */
    private String sendId = "";
    /** AcceptTOU was sent with the registration in progress. */
    private boolean touSent;
    /** A temporary session that only deletes a registration. */
    private MailService dropSession;

    public DefaultMailManager(MailController mc)
    {
        super(mc);
    }

    private MailService session()
    {
        return (MailService) view;
    }

    private static ImapTransaction job(MailService s, Integer op)
    {
        return new ImapTransaction(s, op, null);
    }

    /** Sends m; a session that has not talked to the IMAP server yet reads its greeting first. */
    private static void start(MailService s, ImapTransaction t, ImapClientMsg m)
    {
        // In state 1 the message is parked in t.request and a connect runs first with the failure
        // count reset; in any other state it goes out at once.
        if (s.state != 1)
        {
            t.send(m);
            return;
        }
        t.request = m;
        t.failures = 0;
        t.setCommand(ImapTransaction.CMD_CONNECT);
        t.retry();
    }

    // ---------------------------------------------------------------- account values (MailService store)

    /** Account field; rec -1 is the account being added and not stored yet. */
    public String getValue(int rec, int field)
    {
        // An account being added (rec < 0) reads from data, and gives "" when nothing is being
        // added.
        if (rec < 0)
            return data != null ? data[field] : "";
        return EmailAccounts.getAccountField(rec, field);
    }

    public void setValue(int rec, int field, String value, boolean persist)
    {
        if (rec < 0)
        {
            // With nothing being added, a value for rec < 0 is dropped.
            if (data != null)
                data[field] = value;
            return;
        }
        EmailAccounts.setAccountField(rec, field, value, persist);
    }

    // ---------------------------------------------------------------- log in

    /** Opens the session of an account: registers it at the gateway when needed, then reads its folders. */
    public void openSession(int accountIndex, String password, String message, String oldUser)
    {
        String[] acct = data != null ? data : EmailAccounts.getAccount(accountIndex);
        if (acct == null)
            return;
        // An account being added has no stored index yet, so the session runs as account -1.
        account = data != null ? -1 : accountIndex;
        // Slot 5 of the saved state holds what to do after log-in, but only when the current
        // request is 4103.
        afterLogin = isRequest((short) 4103) ? (Object[]) context.savedState[5] : null;
        context.openPage(message, -1, false);
        // Field 10 is derived once from the address (field 9), or from field 5 when the address is
        // blank; only a stored account saves it.
        if (MailTextHelper.isBlank(acct[10]))
        {
            acct[10] = ServerCodes.encodeValue(MailTextHelper.isBlank(acct[9]) ? acct[5] : acct[9]);
            if (account > -1)
                EmailAccounts.setAccountField(account, 10, acct[10], true);
        }
        // Null token and address fields become "" before the session is created.
        String token = acct[15] == null ? "" : acct[15];
        String address = acct[9] == null ? "" : acct[9];
        MailService s = MailService.create(acct[10], (short) EmailAccounts.parseIntOr(acct[0], 0),
                acct[13] == null ? "" : acct[13], acct[5], address, acct[17], address, password == null ? "" : password, token,
                this, context, data == null && EmailAccounts.isAccountLocked(accountIndex), address, MidletBase.resourceManager);
        setConnection(s);
        structures.clear();
        // New and unlocked accounts register at the gateway first; a locked account goes straight
        // to the folder list.
        if (data != null || !EmailAccounts.isAccountLocked(accountIndex))
        {
            register(s, "all".equals(acct[19]), "1".equals(acct[7]), false);
        } else
        {
            listFolders(s);
        }
    }

    private void register(MailService s, boolean notify, boolean storeCredentials, boolean stored)
    {
        ImapTransaction t = job(s, ImapTransaction.CMD_AUTH);
        String[] params = s.saveFolderNames();
        t.send(stored ? ImapClientMsg.createAccountAddStored(t, params, new Boolean(notify), new Boolean(storeCredentials))
                : ImapClientMsg.createAccountAdd(t, params, new Boolean(notify), new Boolean(storeCredentials)));
    }

    /** Changes the new-mail notification of the open account (registers it again). */
    public void setNotification(boolean notify)
    {
        MailService s = session();
        String[] a = EmailAccounts.getAccount(EmailAccounts.getDefaultAccountIndex());
        if (a == null)
            return;
        if (s == null || account != EmailAccounts.getDefaultAccountIndex())
        {
            // the edited account is not the open session: open one for it to register again
            account = EmailAccounts.getDefaultAccountIndex();
            s = MailService.create(a[10], (short) EmailAccounts.parseIntOr(a[0], 0), a[13], a[5], a[9], a[17], a[9],
                    EmailAccounts.getAccountPassword(a), a[15], this, context, true, a[9], MidletBase.resourceManager);
            setConnection(s);
        }
        // Set before registering so that onAuthResponse only saves the setting and lists no
        // folders.
        pendingNotify = new Boolean(notify);
        register(s, notify, "1".equals(getValue(account, 7)), true);
    }

    /** Answer of the gateway (EmailAccountAdd / EmailAccountDelete). */
    public void onAuthResponse(ImapResponse r, Integer code)
    {
        // The temporary delete session is closed and a sync dispatched whether or not the delete
        // succeeded.
        if (code == OP_DROP)
        {
            if (dropSession != null)
            {
                dropSession.shutdown(true);
                MidletBase.resourceManager.remove(dropSession);
                dropSession = null;
            }
            MidletBase.instance.dispatchEvent(MidletBase.packSync());
            return;
        }
        // Sent at most once per registration: on error 8011, if bit accountId of global 5 is set,
        // the same request resumes with the terms flag. For example, accountId 3 and global 8 give
        // (8 >> 3) & 1 = 1.
        if (!r.success && r.errorCode == 8011 && !touSent
                && (EmailAccounts.getGlobalInt((short) 5) >> session().accountId & 1) == 1)
        {
            // the user accepted the provider's terms of use on the phone: tell the gateway
            touSent = true;
            r.commandDef.setAttribute(ImapClientMsg.TOU_KEY, MailTextHelper.TRUE);
            r.commandDef.transaction.resume();
            return;
        }
        // Retryable errors are retried while failures is 0, 1 or 2, so at most three retries
        // before the error is shown.
        if (!r.success && ServerCodes.isRetryCode(r.errorCode) && r.commandDef.transaction.failures < 3)
        {
            r.commandDef.transaction.failures++;
            r.commandDef.transaction.retry();
            return;
        }
        // Reset here so the next registration can send the terms flag again.
        touSent = false;
        if (!r.success)
        {
            pendingNotify = null;
            navigateTo(gatewayError(r.errorCode), false);
            return;
        }
        // A notification-only registration stores "all" or "off" in field 19 and stops here.
        if (pendingNotify != null)
        {
            setValue(account, 19, pendingNotify.booleanValue() ? "all" : "off", true);
            pendingNotify = null;
            MidletBase.instance.dispatchEvent(MidletBase.packSync());
            return;
        }
        if (data != null)
        {
            data[13] = r.commandDef.getAccountName();   // the slot the gateway registered (new-mail SMS names it)
            // commitData returning -1 leaves account at -1, so nothing is persisted and no default
            // is set.
            int index = commitData(true);
            account = index;
            if (index > -1)
                EmailAccounts.setDefaultAccountIndex(index);
        }
        if (account > -1)
            EmailAccounts.persistAccount(account);
        listFolders(session());
    }

    /** The message for a gateway error code. */
    static String gatewayError(int code)
    {
        // The tests run in order, so a code matching several of them gets the first message.
        if (ServerCodes.isAuthRequired(code))
            return Lang.getString(77);
        if (ServerCodes.isBusyCode(code) || ServerCodes.isRetryCode(code))
            return Lang.getString(96);
        if (ServerCodes.isTimeout(code))
            return Lang.getString(99);
        if (ServerCodes.isDenied(code))
            return Lang.getString(98);
        if (ServerCodes.isOverLimit(code))
            return Lang.getString(78, new String[] {"5"});
        return Lang.getString(84);
    }

    /** Deletes an account's registration at the gateway. */
    public void deleteRegistration(String key, String login, String address, int provider, boolean notify, boolean secure, String oldUser, String slot)
    {
        // && binds tighter than ||: this returns on a negative provider, or when both key and slot
        // are blank.
        if (provider < 0 || MailTextHelper.isBlank(key) && MailTextHelper.isBlank(slot))
            return;
        MailService s = MailService.create(key == null ? "" : key, (short) provider, slot == null ? "" : slot,
                login == null ? "" : login, "", "", address == null ? "" : address, "", "", this, context, false, "",
                MidletBase.resourceManager);
        // Kept so the OP_DROP answer can shut this session down and remove it from the resource
        // manager.
        dropSession = s;
        MidletBase.resourceManager.add(s);
        ImapTransaction t = job(s, OP_DROP);
        t.send(ImapClientMsg.createAccountDelete(t, s.saveFolderNames()));
    }

    // ---------------------------------------------------------------- folders and headers

    private void listFolders(MailService s)
    {
        if (s == null)
            return;
        ImapTransaction t = job(s, OP_LIST);
        start(s, t, ImapClientMsg.createList(t, s.saveFolderNames()));
    }

    /** Opens (reads the current page of) a folder. */
    public void openFolder(boolean older, Mailbox box, String uid, String text)
    {
        MailService s = session();
        if (s == null || box == null)
            return;
        if (!MailTextHelper.isBlank(text))
            context.openPage(text, -1, false);
        if (MailTextHelper.isBlank(uid))
            box.store.mode = 203;   // no message to page from: the newest page (a refresh shows new mail)
        // A folder kept on the phone needs no IMAP: it is marked fetched and opened directly.
        if (!box.onServer)
        {
            box.store.fetched();
            box.opened = true;
            opened(box);
            return;
        }
        open(s, box);
    }

    private void open(MailService s, Mailbox box)
    {
        // Cleared again by opened() or failed().
        s.primaryFolder.busy = true;
        opening = box;
        ImapTransaction t = job(s, ImapTransaction.CMD_SELECT);
        start(s, t, ImapClientMsg.createSelect(t, s.saveFolderNames(), box.fromAddress));
    }

    private void opened(Mailbox box)
    {
        MailFolder folders = session().primaryFolder;
        folders.busy = false;
        folders.add(box);
        opening = null;
        // A folder queued while this one was opening is opened next; the after-log-in dispatch
        // waits until the queue is empty.
        Mailbox next = folders.dequeue();
        if (next != null && next != box)
        {
            openFolder(false, next, "", null);
            return;
        }
        // after a log-in, what the log-in was for (the inbox, or a message to compose)
        Object[] then = afterLogin != null ? afterLogin : MidletBase.packString(null);
        afterLogin = null;
        MidletBase.instance.dispatchEvent(then);
    }

    private void onList(MailService s, String text)
    {
        MailFolder folders = new MailFolder(true);
        Vector lines = lines(text);
        Mailbox inbox = null;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            // Only LIST lines count; \Noselect folders cannot be selected and are skipped.
            if (!line.startsWith("* LIST") || line.indexOf("\\Noselect") > -1)
                continue;
            String name = lastToken(line);
            String shown = name;
            // The shown name is the part after the last '/', so "Lists/work" shows as "work".
            if (shown.lastIndexOf('/') > -1)
                shown = shown.substring(shown.lastIndexOf('/') + 1);
            String lower = name.toLowerCase();
            Mailbox box = new Mailbox(name, shown, name, (short) 0, (short) 0, true, false, lower.indexOf("sent") > -1,
                    false, 0, 0, 10);
            box.fromAddress = name;
            box.replyAddress = shown;
            // The inbox is matched case-insensitively and opened first; without one, the first
            // folder is opened.
            if ("inbox".equals(lower))
                inbox = box;
            folders.addMailbox(box);
        }
        if (inbox != null)
        {
            folders.select(inbox.name);
        }
        // Folders kept on the phone go after the server folders.
        if (s.lastDraft != null)
            folders.addMailbox(s.lastDraft);
        if (s.offlineSentMail != null)
            folders.addMailbox(s.offlineSentMail);
        s.primaryFolder = folders;
        Mailbox first = inbox != null ? inbox : folders.first();
        // No folder at all ends the log-in the same way a finished open does.
        if (first == null)
        {
            MidletBase.instance.dispatchEvent(MidletBase.packString(null));
            return;
        }
        open(s, first);
    }

    private void onSelect(MailService s, String text)
    {
        Mailbox box = opening;
        if (box == null)
            return;
        Vector lines = lines(text);
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            // "* 23 EXISTS" gives substring(2, length - 7) = "23"; a later EXISTS line overrides
            // an earlier one.
            if (line.startsWith("* ") && line.endsWith(" EXISTS"))
                box.exists = EmailAccounts.parseIntOr(line.substring(2, line.length() - 7).trim(), 0);
        }
        MessageStore st = box.store;
        st.newest(box.exists);
        // An empty folder skips the header FETCH and goes straight to the unseen search.
        if (box.exists == 0)
        {
            st.reset();
            st.fetched();
            box.opened = true;
            unseen(s, box);
            return;
        }
        ImapTransaction t = job(s, OP_HEADERS);
        start(s, t, ImapClientMsg.createFetchHeaderRange(t, s.saveFolderNames(), new Integer(st.first), new Integer(st.last)));
    }

    private void onHeaders(MailService s, String text)
    {
        Mailbox box = opening;
        if (box == null)
            return;
        MessageStore st = box.store;
        // The store is emptied before filling; if the answer cannot be split the folder still
        // opens with no rows, and a bad block only loses its own row.
        st.reset();
        Vector blocks = new Vector();
        try
        {
            blocks = ImapResponse.splitFetchResponses(text);
        } catch (Exception e)
        {
        }
        for (int i = 0; i < blocks.size(); i++)
        {
            String block = (String) blocks.elementAt(i);
            try
            {
                fill(st, box, block);
            } catch (Exception e)
            {
            }
        }
        st.fetched();
        box.opened = true;
        unseen(s, box);
    }

    /** One row from a FETCH (UID n FLAGS (...) BODY[HEADER.FIELDS ...] {len} ...) block. */
    private static void fill(MessageStore st, Mailbox box, String block)
    {
        String uid = ImapResponse.parseUid(block);
        int row = st.add(uid);
        // A negative row means the store took no row for this uid, so the block is dropped.
        if (row < 0)
            return;
        Hashtable h = ImapResponse.parseHeaders(ImapResponse.splitLines(block));
        String from = header(h, "from");
        Vector names = ImapResponse.extractAddresses("names", from);
        Vector adds = ImapResponse.extractAddresses("adds", from);
        String name = names.size() > 0 ? (String) names.elementAt(0) : "";
        // Without a parsed address the raw From value is used as the address.
        String address = adds.size() > 0 ? (String) adds.elementAt(0) : from;
        st.headers[row] = decode(header(h, "subject"));
        st.titles[row] = decode(name);
        st.defaultTitles[row] = address;
        st.replyTo[row] = address;
        st.secondLines[row] = st.dateTexts[row] = header(h, "date");
        String to = header(h, "to");
        String cc = header(h, "cc");
        st.fieldsA[row] = ImapResponse.extractAddresses("names", to);
        // Blank To and Cc give empty vectors instead of being parsed.
        st.fieldsB[row] = MailTextHelper.isBlank(to) ? new Vector(0) : ImapResponse.extractAddresses("adds", to);
        st.listsA[row] = ImapResponse.extractAddresses("names", cc);
        st.listsB[row] = MailTextHelper.isBlank(cc) ? new Vector(0) : ImapResponse.extractAddresses("adds", cc);
        st.kinds[row] = box.outgoing ? 2 : 1;
        // Outgoing folders show no summary; others show the sender name, or the address when the
        // name is blank.
        st.summaries[row] = box.outgoing ? "" : (MailTextHelper.isBlank(st.titles[row]) ? address : st.titles[row]);
        int f = block.indexOf("FLAGS (");
        String flags = f < 0 ? "" : block.substring(f, block.indexOf(')', f));
        // Only \Seen in the FLAGS list marks the row read; a block without FLAGS counts as unread.
        st.readState[row] = flags.indexOf("\\Seen") > -1 ? 1 : 0;
        String attach = header(h, "x-has-attach").toLowerCase();
        // The attachment header counts as true when it starts with y, 1 or t in any case.
        st.flagged[row] = attach.startsWith("y") || attach.startsWith("1") || attach.startsWith("t");
    }

    /** A header value with its RFC 2047 encoded words decoded. */
    private static String decode(String v)
    {
        // Only values containing "=?" go through the decoder.
        return v.indexOf("=?") < 0 ? v : ImapResponse.decodeHeaderValue(v, false);
    }

    private static String header(Hashtable h, String key)
    {
        Object v = h.get(key);
        return v == null ? "" : v.toString().trim();
    }

    private void unseen(MailService s, Mailbox box)
    {
        ImapTransaction t = job(s, OP_UNSEEN);
        start(s, t, ImapClientMsg.createSearchUnseen(t, s.saveFolderNames()));
    }

    private void onUnseen(String text)
    {
        Mailbox box = opening;
        if (box == null)
            return;
        Vector lines = lines(text);
        int n = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            // "* SEARCH 3 7 12" counts 3 messages, a bare "* SEARCH" counts none, and several
            // SEARCH lines are added together.
            if (line.startsWith("* SEARCH") && line.substring(8).trim().length() > 0)
                n += MailTextHelper.splitString(line.substring(8).trim(), ' ', false).length;
        }
        // New mail is flagged only when the unseen count grew since the last open.
        box.newMail = n > box.unseen;
        box.unseen = n;
        // For a stored account, the inbox's unseen count is saved in field 11.
        if ("inbox".equals(box.fromAddress.toLowerCase()) && account > -1)
            setValue(account, 11, Integer.toString(n), true);
        opened(box);
    }

    // ---------------------------------------------------------------- reading

    /** Fetches a page of a message body; true when the page is there at once (a message kept on the phone). */
    public boolean fetchBodyPage(int offset, int length, Mailbox box, String uid, boolean first, MessageStore st)
    {
        if (box == null || st == null)
            return false;
        // A folder on the phone pages from the store; its return value is passed back as is.
        if (!box.onServer)
            return st.pageLocal(uid, offset);
        MailService s = session();
        if (s == null)
            return false;
        pendingUid = uid;
        pendingOffset = offset;
        pendingStore = st;
        pendingImage = null;
        // The structure is read on the first page or when it is not cached; onStructure then
        // fetches the page.
        if (first || structures.get(uid) == null)
        {
            ImapTransaction t = job(s, OP_STRUCTURE);
            start(s, t, ImapClientMsg.createFetchStructure(t, s.saveFolderNames(), uid));
        } else
        {
            fetchPart(s, uid, textPart(uid), offset, MessageStore.PAGE, OP_BODY);
        }
        return false;
    }

    /** Fetches an image attachment. */
    public boolean fetchImage(int offset, int size, String uid, String text, MessageStore st, String imageId)
    {
        MailService s = session();
        if (s == null || st == null)
            return false;
        pendingUid = uid;
        pendingStore = st;
        pendingImage = imageId;
        pendingOffset = offset;
        pendingSize = size;
        if (structures.get(uid) == null)
        {
            ImapTransaction t = job(s, OP_STRUCTURE);
            start(s, t, ImapClientMsg.createFetchStructure(t, s.saveFolderNames(), uid));
        } else
        {
            fetchPart(s, uid, imageId, offset, size, OP_IMAGE);
        }
        return false;
    }

    private void fetchPart(MailService s, String uid, String part, int offset, int length, Integer op)
    {
        ImapTransaction t = job(s, op);
        start(s, t, ImapClientMsg.createFetchPart(t, s.saveFolderNames(), uid, part, new Integer(offset), new Integer(length)));
    }

    private void onStructure(MailService s, String text)
    {
        String uid = pendingUid;
        MessageStore st = pendingStore;
        Vector parts = new Vector();
        try
        {
            String structure = ImapResponse.extractBodyStructure(text);
            Vector groups = ImapResponse.splitParenthesized(structure);
            for (int i = 0; i < groups.size(); i++)
            {
                try
                {
                    parts.addElement(ImapResponse.parseBodyPart(i, (String) groups.elementAt(i)));
                } catch (Exception e)
                {
                }
            }
        } catch (Exception e)
        {
        }
        // Stored even when parsing failed, so later pages skip BODYSTRUCTURE and the text falls
        // back to part "1".
        structures.put(uid, parts);
        int row = st.indexOf(uid);
        if (row > -1)
        {
            Vector ids = new Vector(), sizes = new Vector(), names = new Vector(), types = new Vector();
            for (int i = 0; i < parts.size(); i++)
            {
                String[] p = (String[]) parts.elementAt(i);
                if (p[1].startsWith("image/"))
                {
                    ids.addElement(p[0]);
                    sizes.addElement(p[5]);
                    // A nameless image gets part and subtype: part "2" of type image/jpeg becomes
                    // "2.jpeg".
                    names.addElement(MailTextHelper.isBlank(p[2]) ? p[0] + "." + p[1].substring(6) : strip(p[2]));
                    types.addElement(p[1]);
                }
            }
            st.imageIds[row] = ids;
            st.imageSizes[row] = sizes;
            st.imageNames[row] = names;
            st.imageTypes[row] = types;
        }
        // Goes on with the request that needed the structure: the image if one is pending, else
        // the text page.
        if (pendingImage != null)
            fetchPart(s, uid, pendingImage, pendingOffset, pendingSize, OP_IMAGE);
        else
            fetchPart(s, uid, textPart(uid), pendingOffset, MessageStore.PAGE, OP_BODY);
    }

    /** The part holding the text: the first text/plain, else the first text/..., else 1. */
    private String textPart(String uid)
    {
        String[] p = part(uid, null);
        return p == null ? "1" : p[0];
    }

    private String[] part(String uid, String id)
    {
        Vector parts = (Vector) structures.get(uid);
        String[] text = null;
        for (int i = 0; parts != null && i < parts.size(); i++)
        {
            String[] p = (String[]) parts.elementAt(i);
            if (id != null)
            {
                if (p[0].equals(id))
                    return p;
            } else if ("text/plain".equals(p[1]))
            {
                return p;
            } else if (text == null && p[1].startsWith("text/"))
            {
                text = p;
            }
        }
        return text;
    }

    private void onBody(String text)
    {
        String uid = pendingUid;
        MessageStore st = pendingStore;
        String[] p = part(uid, null);
        String raw = literal(text);
        String encoding = p == null ? "" : p[4].toUpperCase();
        String charset = p == null ? "" : p[3];
        // The size comes from the structure and falls back to the literal's length.
        int size = p == null ? raw.length() : EmailAccounts.parseIntOr(p[5], raw.length());
        int used = raw.length();
        String body;
        if ("BASE64".equals(encoding))
        {
            String compact = compact(raw);
            // Only whole 4-character groups are decoded: 1003 non-blank characters decode 1000,
            // and used covers just the raw characters holding those 1000.
            int whole = compact.length() - compact.length() % 4;
            used = rawLength(raw, whole);
            body = MailTextHelper.decodeWithCharset(Base64.decode(compact.substring(0, whole)), charset);
        } else if ("QUOTED-PRINTABLE".equals(encoding))
        {
            body = quotedPrintable(raw, charset);
        } else
        {
            body = MailTextHelper.decodeWithCharset(raw.getBytes(), charset);
        }
        // The last argument says more remains, that is pendingOffset + used < size.
        st.storeBody(uid, size, pendingOffset, p == null ? "1" : p[0], p != null && "text/html".equals(p[1]), 0, body, false,
                pendingOffset + used < size);
        PageInfo page = st.getPage(uid);
        // A short page records where the next one starts, capped at size: offset 0 with used 1000
        // gives 1000.
        if (page != null && page.offset + 1 < page.offsets.length && used < MessageStore.PAGE)
            page.offsets[page.offset + 1] = Math.min(size, pendingOffset + used);
        MidletBase.instance.dispatchEvent(MidletBase.packCommand((short) 0, null));
    }

    private void onImage(String text)
    {
        String[] p = part(pendingUid, pendingImage);
        String raw = literal(text);
        // Base64 image data is decoded after whitespace is removed; anything else is kept as the
        // literal's bytes.
        if (p != null && "BASE64".equals(p[4].toUpperCase()))
            MailTextHelper.cachedImageBytes = Base64.decode(compact(raw));
        else
            MailTextHelper.cachedImageBytes = raw.getBytes();
        MidletBase.instance.dispatchEvent(MidletBase.packNamedData(MidletBase.packCommand((short) 0, MidletBase.packString(null)), pendingImage));
    }

    /** Sets or clears the seen flag of a message. */
    public void markRead(Mailbox box, String uid, boolean read)
    {
        if (box == null)
            return;
        MessageStore st = box.store;
        int row = st.indexOf(uid);
        // A folder on the phone is updated directly; read and unread dispatch different events.
        if (!box.onServer)
        {
            if (row > -1)
                st.readState[row] = read ? 1 : 0;
            MidletBase.instance.dispatchEvent(read ? MidletBase.packCommand((short) 0, null) : MidletBase.packString(null));
            return;
        }
        MailService s = session();
        if (s == null)
            return;
        pendingUid = uid;
        pendingStore = st;
        pendingRead = read;
        ImapTransaction t = job(s, OP_SEEN);
        start(s, t, ImapClientMsg.createSetSeen(t, s.saveFolderNames(), uid, new Boolean(read)));
    }

    private void onSeen()
    {
        // The row is looked up again because the store can change while the request is out.
        int row = pendingStore.indexOf(pendingUid);
        if (row > -1)
            pendingStore.readState[row] = pendingRead ? 1 : 0;
        MidletBase.instance.dispatchEvent(pendingRead ? MidletBase.packCommand((short) 0, null) : MidletBase.packString(null));
    }

    // ---------------------------------------------------------------- deleting

    /** Deletes messages: from the phone for a folder kept there, on the server (flag + expunge) otherwise. */
    public void deleteMessages(Mailbox box, String[] uids)
    {
        MailService s = session();
        if (s == null || box == null || uids == null || uids.length == 0)
            return;
        if (!box.onServer)
        {
            // A folder on the phone is handled by the session queue: job 15 for the offline sent
            // folder, 1 for others.
            s.enqueue(box == s.offlineSentMail ? 15 : 1, uids);
            return;
        }
        pendingStore = box.store;
        pendingUids = uids;
        opening = box;
        ImapTransaction t = job(s, OP_DELETE);
        // The messages are flagged first; onDeleted then expunges, and rows leave the store only
        // after EXPUNGE succeeds.
        start(s, t, ImapClientMsg.createStoreDelete(t, s.saveFolderNames(), uids));
    }

    private void onDeleted(MailService s)
    {
        ImapTransaction t = job(s, OP_EXPUNGE);
        start(s, t, ImapClientMsg.createExpunge(t, s.saveFolderNames()));
    }

    private void onExpunged()
    {
        pendingStore.remove(pendingUids);
        pendingStore.clear(true, true);
        pendingUids = null;
        MidletBase.instance.dispatchEvent(MidletBase.packString(null));
    }

    // ---------------------------------------------------------------- sending

    public void setDraftId(String id)
    {
        sendId = id == null ? "" : id;
    }

    /** Sends a new message. */
    public void sendNewMessage(String[] to, String subject, String body, String[] cc, String[] bcc)
    {
        Vector parts = new Vector();
        parts.addElement(message(to, cc, subject, null) + body);
        send(to, cc, bcc, parts, null);
    }

    /** Reply: the text, then the original's text by reference (BURL). */
    public void sendReply(String[] to, String[] cc, String[] bcc, String subject, String body, String folder, String uid, String date)
    {
        Vector parts = new Vector();
        // The text ends with a blank line before the quoted original; the empty tail makes BURL
        // the last chunk.
        parts.addElement(message(to, cc, subject, null) + body + "\r\n\r\n");
        parts.addElement("");
        send(to, cc, bcc, parts, new String[] {folder, uid, textPart(uid)});
    }

    /** Reply to all. */
    public void sendReplyAll(String[] to, String[] cc, String[] bcc, String subject, String body, String[] attachments, String folder, String uid, String date)
    {
        sendReply(to, cc, bcc, subject, body, folder, uid, date);
    }

    /** Forward: the text, then the original message (with its attachments) by reference as message/rfc822. */
    public void sendForward(String[] to, String[] cc, String[] bcc, String subject, String body, String folder, String uid, String[] attachments, String date)
    {
        // The boundary comes from the current time.
        String boundary = "=_" + System.currentTimeMillis();
        Vector parts = new Vector();
        parts.addElement(message(to, cc, subject, boundary) + "--" + boundary + "\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n"
                + body + "\r\n--" + boundary + "\r\nContent-Type: message/rfc822\r\n"); // BDAT adds the blank line's CRLF
        // The closing boundary goes after the referenced message as the final BDAT chunk; the
        // empty section references the whole message.
        parts.addElement("\r\n--" + boundary + "--");
        send(to, cc, bcc, parts, new String[] {folder, uid, ""});
    }

    private String message(String[] to, String[] cc, String subject, String boundary)
    {
        StringBuffer b = new StringBuffer();
        b.append("From: ").append(view == null ? "" : view.userName).append("\r\n");
        b.append("To: ").append(MailTextHelper.joinStrings(to, ',', false)).append("\r\n");
        if (cc != null && cc.length > 0)
            b.append("Cc: ").append(MailTextHelper.joinStrings(cc, ',', false)).append("\r\n");
        b.append("Subject: ").append(subject == null ? "" : subject).append("\r\n");
        b.append("Date: ").append(rfcDate(System.currentTimeMillis())).append("\r\n");
        b.append("MIME-Version: 1.0\r\n");
        if (boundary == null)
            b.append("Content-Type: text/plain; charset=utf-8\r\n\r\n");
        else
            b.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        return b.toString();
    }

    /**
     * Sends parts (texts; between two parts goes the original named by ref {folder, uid, section},
     * authorised first with GENURLAUTH).
     */
    private void send(String[] to, String[] cc, String[] bcc, Vector parts, String[] ref)
    {
        MailService s = session();
        if (s == null)
            return;
        // Recipients are trimmed, blanks skipped and duplicates dropped; Bcc only becomes RCPT TO
        // and never appears in the headers.
        outgoing = new Vector();
        addAll(outgoing, to);
        addAll(outgoing, cc);
        addAll(outgoing, bcc);
        steps.removeAllElements();
        // Slot 0 holds the parts until smtp() replaces the list with the SMTP steps.
        steps.addElement(parts);
        // With a uid the original is authorised first, and onUrl passes the URL to smtp().
        if (ref != null && !MailTextHelper.isBlank(ref[1]))
        {
            ImapTransaction t = job(s, OP_URLAUTH);
            start(s, t, ImapClientMsg.createUrlAuth(t, s.saveFolderNames(), ref[0], ref[1], ref[2]));
            return;
        }
        smtp(s, null);
    }

    /** An RFC 2822 date in GMT: "Thu, 10 Dec 2026 22:54:45 +0000". */
    private static String rfcDate(long time)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        String days = "SunMonTueWedThuFriSat", months = "JanFebMarAprMayJunJulAugSepOctNovDec";
        // DAY_OF_WEEK starts at 1 for Sunday and MONTH at 0, so d = 0 is "Sun" and m = 0 is "Jan".
        int d = c.get(Calendar.DAY_OF_WEEK) - 1, m = c.get(Calendar.MONTH);
        return days.substring(d * 3, d * 3 + 3) + ", " + c.get(Calendar.DAY_OF_MONTH) + " " + months.substring(m * 3, m * 3 + 3) + " "
                + c.get(Calendar.YEAR) + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":"
                + two(c.get(Calendar.SECOND)) + " +0000";
    }

    private static String two(int n)
    {
        return n < 10 ? "0" + n : Integer.toString(n);
    }

    private static void addAll(Vector v, String[] list)
    {
        for (int i = 0; list != null && i < list.length; i++)
            if (!MailTextHelper.isBlank(list[i]) && !v.contains(list[i].trim()))
                v.addElement(list[i].trim());
    }

    /** Builds the SMTP steps (url: the authorised original, or null) and sends the first one. */
    private void smtp(MailService s, String url)
    {
        // The parts are read before the list is cleared and refilled with steps: greeting, EHLO,
        // AUTH LOGIN, user, password, MAIL FROM, one RCPT TO each, the data, QUIT.
        Vector parts = (Vector) steps.elementAt(0);
        steps.removeAllElements();
        ImapTransaction t = job(s, OP_SEND);
        steps.addElement(ImapClientMsg.createGreeting(t));
        steps.addElement(ImapClientMsg.createEhlo(t));
        // AUTH LOGIN with the credentials MAIL FROM names (the gateway's CMV token, or the login and password)
        String[] p = s.saveFolderNames();
        // The CMV token is used unless provider field 7 is "1".
        boolean cmv = !"1".equals(EmailAccounts.getProviderField(EmailAccounts.parseIntOr(p[MailService.MODE_HTTP], 0), (short) 7));
        steps.addElement(ImapClientMsg.createAuthLogin(t));
        steps.addElement(ImapClientMsg.createAuthUser(t, cmv ? "CMV" : p[MailService.MODE_PLAIN]));
        steps.addElement(ImapClientMsg.createAuthPassword(t, cmv ? p[MailService.MODE_AUTH] : p[MailService.MODE_DONE]));
        steps.addElement(ImapClientMsg.createMailFrom(t, p));
        for (int i = 0; i < outgoing.size(); i++)
            steps.addElement(ImapClientMsg.createRcptTo(t, (String) outgoing.elementAt(i)));
        // With no URL or only one part, the whole text goes as one last BDAT.
        if (url == null || parts.size() < 2)
        {
            steps.addElement(ImapClientMsg.createBdat(t, (String) parts.elementAt(0), MailTextHelper.TRUE));
        } else
        {
            steps.addElement(ImapClientMsg.createBdat(t, (String) parts.elementAt(0), new Boolean(false)));
            String tail = (String) parts.elementAt(1);
            // BURL is marked last only when no tail follows; a forward's tail goes as the final
            // BDAT.
            steps.addElement(ImapClientMsg.createBurl(t, url, new Boolean(tail.length() == 0)));
            if (tail.length() > 0)
                steps.addElement(ImapClientMsg.createBdat(t, tail, MailTextHelper.TRUE));
        }
        steps.addElement(ImapClientMsg.createQuit(t));
        next();
    }

    private void next()
    {
        // One step per answer: onSmtpResponse sends the next while any remain.
        ImapClientMsg m = (ImapClientMsg) steps.elementAt(0);
        steps.removeElementAt(0);
        m.transaction.send(m);
    }

    private void onUrl(MailService s, String text)
    {
        int i = text.indexOf("GENURLAUTH \"");
        if (i < 0)
        {
            failed(Lang.getString(84));
            return;
        }
        // 12 is the length of GENURLAUTH plus space and quote, so the URL starts right after the
        // opening quote.
        i += 12;
        smtp(s, text.substring(i, text.indexOf('"', i)));
    }

    /** Answer of the SMTP server to the step sent last. */
    public void onSmtpResponse(ImapResponse r, Integer code)
    {
        // Any mismatched reply aborts the send, and failed() drops the remaining steps.
        if (!r.matchesCommand())
        {
            failed(Lang.getString(84));
            return;
        }
        if (!steps.isEmpty())
        {
            next();
            return;
        }
        boolean draft = !MailTextHelper.isBlank(sendId) && view != null;
        if (draft)
            view.enqueue(1, new String[] {sendId});   // the worker's answer shows "Drafts updated." and goes on from there
        sendId = "";
        if (!draft)
            MidletBase.instance.dispatchEvent(MidletBase.packString(null));
    }

    // ---------------------------------------------------------------- sign out, errors

    public void clearView()
    {
        MailService s = session();
        // An open session logs out first; the CMD_LOGOUT answer closes it and dispatches the sync.
        if (s != null && s.isSessionOpen())
        {
            ImapTransaction t = job(s, ImapTransaction.CMD_LOGOUT);
            t.send(ImapClientMsg.createLogout(t, s.saveFolderNames()));
            return;
        }
        closeSession();
        MidletBase.instance.dispatchEvent(MidletBase.packSync());
    }

    private void closeSession()
    {
        if (view != null)
        {
            view.shutdown(true);
            MidletBase.resourceManager.remove(view);
            view = null;
        }
    }

    /** Answer of the IMAP server to a job's step. */
    public void onImapResponse(int status, ImapResponse r, Integer code)
    {
        ImapTransaction t = r.commandDef.transaction;
        // Connect and login steps, and a SELECT or EXAMINE run for another job, only resume that
        // job; a SELECT job falls through to onSelect.
        if (code == ImapTransaction.CMD_CONNECT || code == ImapTransaction.CMD_LOGIN
                || (code == ImapTransaction.CMD_SELECT || code == ImapTransaction.CMD_EXAMINE) && t.operation != code)
        {
            if (r.hasError())
                failed(Lang.getString(84));
            else
                t.resume();
            return;
        }
        if (code == ImapTransaction.CMD_LOGOUT)
        {
            // Log-out closes the session even when the server answered with an error.
            closeSession();
            MidletBase.instance.dispatchEvent(MidletBase.packSync());
            return;
        }
        if (r.hasError())
        {
            failed(Lang.getString(84));
            return;
        }
        MailService s = session();
        String text = r.text == null ? "" : r.text;
        if (code == OP_LIST)
            onList(s, text);
        else if (code == ImapTransaction.CMD_SELECT)
            onSelect(s, text);
        else if (code == OP_HEADERS)
            onHeaders(s, text);
        else if (code == OP_UNSEEN)
            onUnseen(text);
        else if (code == OP_STRUCTURE)
            onStructure(s, text);
        else if (code == OP_BODY)
            onBody(text);
        else if (code == OP_IMAGE)
            onImage(text);
        else if (code == OP_SEEN)
            onSeen();
        else if (code == OP_DELETE)
            onDeleted(s);
        else if (code == OP_EXPUNGE)
            onExpunged();
        else if (code == OP_URLAUTH)
            onUrl(s, text);
    }

    /** A job failed (the session reports the error). */
    public void onResult(int code, String text, ContentFactory content, Object value, Cell cell)
    {
        failed(MailTextHelper.isBlank(text) ? Lang.getString(84) : text);
    }

    private void failed(String text)
    {
        // Steps are dropped so later SMTP answers do not go on with a failed send.
        steps.removeAllElements();
        MailService s = session();
        boolean open = s != null && s.primaryFolder != null && s.primaryFolder.current() != null
                && s.primaryFolder.current().opened;
        if (s != null && s.primaryFolder != null)
            s.primaryFolder.busy = false;
        opening = null;
        pendingNotify = null;
        // With no folder open the error replaces the screen; otherwise it opens as a page over the
        // open folder.
        if (!open)
        {
            navigateTo(text, false);
            return;
        }
        context.pushScreen(ScreenBuilder.openScrollablePage(1114672, text, context, MidletBase.packString(null)));
    }

    public void onCommand(Command cmd, FormItem2 item, Menu menu)
    {
    }

    // ---------------------------------------------------------------- text helpers

    private static Vector lines(String text)
    {
        // Splits on '\n' and drops a trailing '\r'; a final newline adds no empty line, but
        // "a\n\nb" keeps the empty middle line.
        Vector v = new Vector();
        int i = 0;
        while (i < text.length())
        {
            int j = text.indexOf('\n', i);
            if (j < 0)
                j = text.length();
            String line = text.substring(i, j);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            v.addElement(line);
            i = j + 1;
        }
        return v;
    }

    /** The last word of a LIST line (a quoted or plain mailbox name). */
    private static String lastToken(String line)
    {
        line = line.trim();
        // A quoted name ends at the last quote: `* LIST () "/" "Sent Items"` gives Sent Items; `*
        // LIST () "/" INBOX` gives INBOX.
        if (line.endsWith("\""))
            return line.substring(line.lastIndexOf('"', line.length() - 2) + 1, line.length() - 1);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private static String strip(String s)
    {
        // A lone quote character is kept, since length must exceed 1.
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** The literal ({n} followed by n bytes) of a FETCH answer, or "". */
    private static String literal(String text)
    {
        int n = ImapResponse.parseLiteralSize(text);
        // No literal, or a size of 0, gives ""; so does a failed extraction.
        if (n <= 0)
            return "";
        try
        {
            return ImapResponse.extractLiteral(text, n);
        } catch (Exception e)
        {
            return "";
        }
    }

    private static String compact(String s)
    {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Drops every character at or below space: blanks, tabs, CR and LF.
            if (c > ' ')
                b.append(c);
        }
        return b.toString();
    }

    /** How many characters of raw hold the first n non-blank ones. */
    private static int rawLength(String raw, int n)
    {
        int i = 0;
        // raw "AB\r\nCD" with n = 3 returns 5, the index just past C.
        for (int k = 0; i < raw.length() && k < n; i++)
            if (raw.charAt(i) > ' ')
                k++;
        return i;
    }

    private static String quotedPrintable(String s, String charset)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '=' && i + 2 < s.length())
            {
                // A soft line break, "=\r\n" or "=\n", is removed.
                if (s.charAt(i + 1) == '\r' || s.charAt(i + 1) == '\n')
                {
                    i += s.charAt(i + 1) == '\r' ? 2 : 1;
                    continue;
                }
                try
                {
                    // "=3D" gives one byte; a non-hex pair leaves the '=' to be written as itself.
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e)
                {
                }
            }
            // Everything else is written as single bytes, and the charset is applied to the bytes
            // as a whole.
            out.write(c);
        }
        return MailTextHelper.decodeWithCharset(out.toByteArray(), charset);
    }
}
