package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The message table of one folder: one column array per message field, rows 0..count-1 held
 * in arrays of {@link #size} rows. A server folder holds one page (window of sequence numbers
 * first..last of exists) of its messages; a local folder (drafts, outbox) holds all of them.
 */
public class MessageStore {
    /** Rows per page of a server folder and the length of a body page. */
    public static final int PAGE = 1248;

    /**
     * Set by Mailbox.setStore; loadRecord needs it to read a draft's text.
     */
    public Mailbox owner;
    /** Allocated rows (length of every column). */
    public int size;
    /** Rows held; total is the same number. */
    public int count, total;
    /** Selected row; current and currentIndex are the same number. */
    public int position = -1, current = -1, currentIndex = -1;
    /** Rows fetched once / current window fetched / rows can be marked. */
    public boolean loaded, complete, multiSelect, reverse;
    /** 201 page towards older messages, 202 towards newer ones, 203 newest page. */
    public int mode = 203;
    public MessageIndex headIndex, tailIndex;
    public String pendingUid = "";
    public int pendingPosition = -1;
    /** Server window: sequence numbers first..last of exists messages; rows per page. */
    public int first = 1, last = 0, exists = 0, pageRows;
    public boolean fetchPending = true;
    /** Addresses of all the senders (server folder), offered as recipients. */
    public String[] allAddresses = new String[0];

    public String[] uids, ids, headers, titles, defaultTitles, replyTo, secondLines, summaries;
    public int[] readState, statuses, kinds, accountIds, fieldIds, recordLengths;
    public boolean[] flagged, marked, expanded, ellipsisStart, ellipsisEnd;
    /** To names/addresses (fieldsA/fieldsB), Cc names/addresses (listsA/listsB), Bcc addresses. */
    public Vector[] fieldsA, fieldsB, primaryLists, addressLists, listsA, listsB, secondaryLists, bccLists;
    /** The message a draft answers: its recipients and its 8 details. */
    public Vector[] toLists, ccLists;
    public String[] fromNames, fromEmails, fromAddresses, replyAddresses, subjects, dateTexts, priorities, sentFlags;
    /** Attachments: part ids, sizes, names, content types. */
    public Vector[] imageIds, imageSizes, imageNames, imageTypes;
    /** Body page (PageInfo) per row. */
    public Object[] cache;
    /** Full local body text per uid (drafts). */
    private Hashtable texts = new Hashtable();

    public MessageStore(int rows, Mailbox owner) {
        this.owner = owner;
        // A capacity of zero or less falls back to 10 rows per page.
        this.pageRows = rows > 0 ? rows : 10;
        this.size = this.pageRows;
        allocate();
    }

    /** Creates the columns for {@link #size} rows. */
    public synchronized void allocate() {
        int n = size;
        uids = new String[n]; headers = new String[n]; titles = new String[n]; defaultTitles = new String[n];
        replyTo = new String[n]; secondLines = new String[n]; summaries = new String[n];
        readState = new int[n]; kinds = new int[n]; accountIds = new int[n]; fieldIds = new int[n]; recordLengths = new int[n];
        flagged = new boolean[n]; marked = new boolean[n]; expanded = new boolean[n];
        ellipsisStart = new boolean[n]; ellipsisEnd = new boolean[n];
        fieldsA = new Vector[n]; fieldsB = new Vector[n]; listsA = new Vector[n]; listsB = new Vector[n]; bccLists = new Vector[n];
        toLists = new Vector[n]; ccLists = new Vector[n];
        fromNames = new String[n]; fromEmails = new String[n]; fromAddresses = new String[n]; replyAddresses = new String[n];
        subjects = new String[n]; dateTexts = new String[n]; priorities = new String[n]; sentFlags = new String[n];
        imageIds = new Vector[n]; imageSizes = new Vector[n]; imageNames = new Vector[n]; imageTypes = new Vector[n];
        cache = new Object[n];
        link();
    }

    /**
     * Must run after every allocate, because allocate replaces the arrays and the aliases would
     * otherwise keep pointing at the old ones.
     */
    private void link() {
        ids = uids;
        statuses = readState;
        primaryLists = addressLists = fieldsB;
        secondaryLists = listsB;
    }

    /**
     * reserve pairs old and new columns by position in this list, so the order must stay fixed. A
     * column missing here is not cleared by setRow, shifted by remove or copied on growth. The
     * aliases are the same arrays and are left out.
     */
    private Object[] columns() {
        return new Object[] {uids, headers, titles, defaultTitles, replyTo, secondLines, summaries, readState, kinds,
            accountIds, fieldIds, recordLengths, flagged, marked, expanded, ellipsisStart, ellipsisEnd, fieldsA, fieldsB,
            listsA, listsB, bccLists, toLists, ccLists, fromNames, fromEmails, fromAddresses, replyAddresses, subjects,
            dateTexts, priorities, sentFlags, imageIds, imageSizes, imageNames, imageTypes, cache};
    }

    /** Makes room for row {@code row} (growing the columns); false if uid is blank. */
    public synchronized boolean reserve(int row, String uid) {
        // A blank uid or a negative row never gets a row.
        if (MailTextHelper.isBlank(uid) || row < 0) {
            return false;
        }
        if (row >= size) {
            Object[] old = columns();
            int rows = size;
            // Grows to the asked row plus one page: size 10, pageRows 10, row 10 gives 20 rows,
            // with the old rows 0..9 copied across.
            size = row + pageRows;
            allocate();
            Object[] now = columns();
            for (int i = 0; i < old.length; i++) {
                System.arraycopy(old[i], 0, now[i], 0, rows);
            }
        }
        return true;
    }

    /** Clears row {@code row} and sets its uid; the caller fills the rest. */
    public synchronized void setRow(int row, String uid) {
        // String[] and Vector[] are also Object[], so they must be tested before the last branch,
        // which only cache should reach.
        Object[] cols = columns();
        for (int i = 0; i < cols.length; i++) {
            Object c = cols[i];
            if (c instanceof int[]) {
                ((int[]) c)[row] = 0;
            } else if (c instanceof boolean[]) {
                ((boolean[]) c)[row] = false;
            } else if (c instanceof String[]) {
                ((String[]) c)[row] = "";
            } else if (c instanceof Vector[]) {
                ((Vector[]) c)[row] = new Vector(0);
            } else {
                ((Object[]) c)[row] = null;
            }
        }
        uids[row] = uid;
        accountIds[row] = -1;   // no account field stands for the row: the list shows its title
    }

    /** Appends an empty row for uid (or returns its row); -1 if there is no room. */
    public synchronized int add(String uid) {
        // A uid already present keeps its row and its contents.
        int row = indexOf(uid);
        if (row > -1) {
            return row;
        }
        if (!reserve(count, uid)) {
            return -1;
        }
        setRow(count, uid);
        count++;
        sync();
        return count - 1;
    }

    /** Removes the rows of the given uids. */
    public synchronized void remove(String[] list) {
        for (int k = 0; list != null && k < list.length; k++) {
            int row = indexOf(list[k]);
            if (row < 0) {
                continue;
            }
            Object[] cols = columns();
            for (int i = 0; i < cols.length; i++) {
                // Moves the rows after it up by one: count 5, row 1 copies rows 2..4 to 1..3. Row
                // count-1 keeps a stale copy outside the count.
                System.arraycopy(cols[i], row + 1, cols[i], row, count - row - 1);
            }
            texts.remove(list[k]);
            count--;
            // Keeps the selection inside the rows left; with no rows it becomes -1.
            if (position >= count) {
                position = count - 1;
            }
        }
        sync();
    }

    final void sync() {
        // The mirrors total, current and currentIndex only stay right if every change of count or
        // position ends here.
        total = count;
        current = currentIndex = position;
    }

    public final int indexOf(String uid) {
        if (uid == null) {
            return -1;
        }
        for (int i = 0; i < count; i++) {
            if (uid.equals(uids[i])) {
                return i;
            }
        }
        return -1;
    }

    public final String getUid(int row) {
        // A row outside 0..count-1 gives "", never null.
        return row >= 0 && row < count ? uids[row] : "";
    }

    public final String getId(int row) {
        return getUid(row);
    }

    public final String keyAt(int row) {
        return getUid(row);
    }

    public final String getName(int row) {
        return row >= 0 && row < count ? titles[row] : "";
    }

    private String column(String[] col, String uid) {
        int row = indexOf(uid);
        // An unknown uid or an unset cell gives "".
        return row < 0 || col[row] == null ? "" : col[row];
    }

    private Vector list(Vector[] col, String uid) {
        int row = indexOf(uid);
        // An unknown uid gets a new empty Vector that is not stored in the table.
        return row < 0 || col[row] == null ? new Vector(0) : col[row];
    }

    /** Subject. */
    public final String getTitle(String uid) {
        return column(headers, uid);
    }

    /** Date text. */
    public final String getInfo(String uid) {
        return column(secondLines, uid);
    }

    /** Sender address. */
    public final String getHeading(String uid) {
        return column(defaultTitles, uid);
    }

    /** Sender name. */
    public final String getSubheading(String uid) {
        return column(titles, uid);
    }

    public final Vector getNames(String uid) {
        return list(imageNames, uid);
    }

    public final Vector getDisplayNames(String uid) {
        return list(imageTypes, uid);
    }

    public final Vector getValues(String uid) {
        return list(imageIds, uid);
    }

    public final Vector getLabels(String uid) {
        return list(imageSizes, uid);
    }

    /** The address a reply goes to. */
    public final String subjectOf(String uid) {
        return column(replyTo, uid);
    }

    /** The sender address, when there is no reply address. */
    public final String fallbackSubjectOf(String uid) {
        return column(defaultTitles, uid);
    }

    /** Subject of the message (the text an answer's subject starts from). */
    public final String bodyOf(String uid) {
        return column(headers, uid);
    }

    public final String displayName(String uid) {
        String name = column(titles, uid);
        return MailTextHelper.isBlank(name) ? column(defaultTitles, uid) : name;
    }

    public final Vector recipientsOf(String uid) {
        return list(fieldsB, uid);
    }

    public final Vector ccOf(String uid) {
        return list(listsB, uid);
    }

    public final Vector bccOf(String uid) {
        return list(bccLists, uid);
    }

    /** The full text of a local message. */
    public final StoredMessage attachmentOf(String uid) {
        // Only whole texts are kept here; a server body page gives null.
        String text = (String) texts.get(uid);
        if (text == null) {
            return null;
        }
        StoredMessage stored = new StoredMessage();
        stored.body = text;
        return stored;
    }

    /** Makes sure row {@code row} is there with its body (drafts: read from the record store). */
    public final void loadRecord(int row) {
        if (row < 0 || row >= count) {
            throw new IndexOutOfBoundsException();
        }
        // The record store is read only when no text is kept for this uid yet.
        if (texts.get(uids[row]) == null && owner != null) {
            owner.loadBody(this, uids[row]);
        }
    }

    /**
     * Stores a body page (or, with {@code whole}, the full text of a local message).
     * @param uid     message
     * @param length  size of the whole body
     * @param offset  where this text starts in the body
     * @param part    body part the text came from
     * @param html    the part is text/html
     * @param encoding transfer encoding (0 none)
     * @param text    the text
     * @param whole   text is the whole body: keep it and page it locally
     * @param more    more pages follow on the server
     */
    public synchronized void storeBody(String uid, int length, int offset, String part, boolean html, int encoding,
            String text, boolean whole, boolean more) {
        int row = indexOf(uid);
        if (text == null) {
            text = "";
        }
        // For a whole text, its own length replaces the length passed in.
        if (whole) {
            texts.put(uid, text);
            length = text.length();
        }
        // The text is kept even without a row, so pageLocal can serve it once the row exists.
        if (row < 0) {
            return;
        }
        PageInfo page = (PageInfo) cache[row];
        // The page table is rebuilt only when the body size changes, so paging through one body
        // keeps it.
        if (page == null || page.bodySize != length) {
            page = new PageInfo();
            page.bodySize = length;
            // Rounds up: length 3000 gives 3 pages with offsets 0, 1248, 2496, 3000. Length 0
            // still gives 1 page with offsets 0, 0.
            page.total = length <= 0 ? 1 : (length + PAGE - 1) / PAGE;
            page.offsets = new int[page.total + 1];
            for (int i = 0; i < page.total; i++) {
                page.offsets[i] = i * PAGE;
            }
            page.offsets[page.total] = length;
            cache[row] = page;
        }
        // Page number from the offset, capped at the last page: offset 2500 gives page 2.
        page.offset = Math.min(offset / PAGE, page.total - 1);
        page.pageSize = 1;
        page.pageTexts = new Vector();
        if (whole) {
            // Both ends are capped at the text length, so an offset past the end gives "".
            page.pageTexts.addElement(text.substring(Math.min(offset, text.length()), Math.min(offset + PAGE, text.length())));
        } else {
            // A server page is stored as it came.
            page.pageTexts.addElement(text);
        }
    }

    /** The body page last stored for uid, or null. */
    public final PageInfo getPage(String uid) {
        int row = indexOf(uid);
        return row < 0 ? null : (PageInfo) cache[row];
    }

    public final Object getCached(String uid) {
        return getPage(uid);
    }

    public final Object loadEntry(String uid) {
        return getPage(uid);
    }

    /** Makes uid the message being read; a local message pages its kept text. */
    public final synchronized void touch(String uid) {
        int row = indexOf(uid);
        if (row > -1) {
            position = row;
            sync();
        }
    }

    /** True when the page of a local message starting at offset can be served from the kept text. */
    public final synchronized boolean pageLocal(String uid, int offset) {
        String text = (String) texts.get(uid);
        if (text == null) {
            return false;
        }
        // Re-pages the kept text; the length matches, so the page table is reused.
        storeBody(uid, text.length(), offset, "", false, 0, text, true, false);
        return true;
    }

    public final boolean needsFetch() {
        return fetchPending;
    }

    /** Drops the rows before the current window is fetched again. */
    public final synchronized void reset() {
        count = 0;
        position = -1;
        sync();
    }

    public final synchronized void seek(int row) {
        position = row;
        sync();
    }

    public final void select(int row) {
        seek(row);
    }

    public final void setPosition(int row) {
        seek(row);
    }

    public final String[] getSelection() {
        int n = countMarked();
        if (n == 0) {
            return null;
        }
        String[] list = new String[n];
        // k fills exactly n slots because countMarked counts the same rows.
        for (int i = 0, k = 0; i < count; i++) {
            if (marked[i]) {
                list[k++] = uids[i];
            }
        }
        return list;
    }

    public final void clearSelection() {
        // Clears every allocated row, not just the first count rows.
        for (int i = 0; i < size; i++) {
            marked[i] = false;
        }
        multiSelect = false;
    }

    public final int countMarked() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (marked[i]) {
                n++;
            }
        }
        return n;
    }

    public final void setMarked(int row, boolean on) {
        setFlag(marked, row, on);
        updateFlags();
    }

    public final void setFlag(boolean[] column, int row, boolean on) {
        // A row outside 0..count-1 is ignored.
        if (row >= 0 && row < count) {
            column[row] = on;
        }
    }

    public final void updateFlags() {
        multiSelect = countMarked() > 0;
    }

    public final void refresh() {
        sync();
        updateFlags();
    }

    /** Forgets the rows; the newest page is fetched again. */
    public final synchronized void clear(boolean keepRows, boolean refetch) {
        if (!keepRows) {
            count = 0;
            position = -1;
            first = 1;
            last = 0;
            mode = 203;
        }
        // complete and fetchPending are always set to opposite values.
        complete = !refetch;
        fetchPending = refetch;
        sync();
    }

    /** [0] a page of newer messages, [1] a page of older messages. */
    public final boolean[] getPagingFlags() {
        boolean server = owner != null && owner.onServer;
        // Folders not on the server never page. With first 1 and last equal to exists, neither
        // direction is offered.
        return new boolean[] {server && last < exists, server && first > 1};
    }

    /** Asks for the page of older ({@code older}) or newer messages. */
    public final synchronized void turnPage(boolean older) {
        boolean[] flags = getPagingFlags();
        if (!(older ? flags[1] : flags[0])) {
            return;
        }
        // Snapshot of the uids of the page being left, taken before the window moves.
        String[] list = new String[count];
        System.arraycopy(uids, 0, list, 0, count);
        if (older) {
            // Older: first 11 and pageRows 10 give 1..10; first 5 gives 1..4, because first stops
            // at 1.
            last = first - 1;
            first = Math.max(1, last - pageRows + 1);
            mode = 201;
            headIndex = new MessageIndex(list);
        } else {
            first = last + 1;
            // Newer: last 20, exists 25 and pageRows 10 give 21..25.
            last = Math.min(exists, first + pageRows - 1);
            mode = 202;
            tailIndex = new MessageIndex(list);
        }
        complete = false;
        fetchPending = true;
    }

    public final void switchPage(boolean older) {
        turnPage(older);
    }

    /** The window for the newest page of a folder of {@code n} messages. */
    public final synchronized void newest(int n) {
        exists = n;
        // Recomputed for the newest page or when the window lies past n or is empty; otherwise an
        // older or newer window is kept. With n 25 and pageRows 10 it becomes 16..25; n 0 gives
        // 1..0, an empty window.
        if (mode == 203 || last > n || last < first) {
            last = n;
            first = Math.max(1, n - pageRows + 1);
        }
    }

    /** Marks the current window fetched and collects the sender addresses. */
    public final synchronized void fetched() {
        Vector all = new Vector();
        for (int i = 0; i < count; i++) {
            // Blank and repeated sender addresses are skipped; the first one seen keeps its place.
            if (!MailTextHelper.isBlank(defaultTitles[i]) && !all.contains(defaultTitles[i])) {
                all.addElement(defaultTitles[i]);
            }
        }
        allAddresses = EmailAccounts.toArray(all);
        // A selection still in range is kept; otherwise the first row, or -1 if there are none.
        if (position < 0 || position >= count) {
            position = count > 0 ? 0 : -1;
        }
        loaded = complete = true;
        fetchPending = false;
        sync();
    }

    /** One field list of a record (see Mailbox): values joined by a separator. */
    static String join(Vector v) {
        // A null list is written as "".
        return v == null ? "" : MailTextHelper.joinStrings(EmailAccounts.toArray(v), '\u001f', false);
    }

    static Vector split(String s) {
        // A blank field reads back as an empty list.
        return MailTextHelper.isBlank(s) ? new Vector(0) : EmailAccounts.toVector(MailTextHelper.splitString(s, '\u001f', false));
    }

    /** The record of row {@code row}, as the record store keeps it. */
    final synchronized String[] toRecord(int row) {
        // 26 fields in the order fromRecord reads them. Attachments, body pages and the view flags
        // are not written.
        return new String[] {uids[row], headers[row], titles[row], defaultTitles[row], replyTo[row], secondLines[row],
            summaries[row], String.valueOf(readState[row]), String.valueOf(kinds[row]), String.valueOf(recordLengths[row]),
            flagged[row] ? "1" : "0", join(fieldsA[row]), join(fieldsB[row]), join(listsA[row]), join(listsB[row]),
            join(bccLists[row]), join(toLists[row]), join(ccLists[row]), fromNames[row], fromEmails[row],
            fromAddresses[row], replyAddresses[row], subjects[row], dateTexts[row], priorities[row], sentFlags[row]};
    }

    /** Adds (or replaces) a row from a record written by {@link #toRecord}. */
    final synchronized int fromRecord(String[] r) {
        // Records shorter than 26 fields are rejected; extra fields are ignored.
        if (r == null || r.length < 26) {
            return -1;
        }
        // A uid already in the table has its row overwritten in place.
        int row = add(r[0]);
        if (row < 0) {
            return -1;
        }
        headers[row] = r[1]; titles[row] = r[2]; defaultTitles[row] = r[3]; replyTo[row] = r[4]; secondLines[row] = r[5];
        summaries[row] = r[6];
        // 0 is passed as the fallback for each number.
        readState[row] = EmailAccounts.parseIntOr(r[7], 0);
        kinds[row] = EmailAccounts.parseIntOr(r[8], 0);
        recordLengths[row] = EmailAccounts.parseIntOr(r[9], 0);
        // Only "1" sets the flag.
        flagged[row] = "1".equals(r[10]);
        fieldsA[row] = split(r[11]); fieldsB[row] = split(r[12]); listsA[row] = split(r[13]); listsB[row] = split(r[14]);
        bccLists[row] = split(r[15]); toLists[row] = split(r[16]); ccLists[row] = split(r[17]);
        fromNames[row] = r[18]; fromEmails[row] = r[19]; fromAddresses[row] = r[20]; replyAddresses[row] = r[21];
        subjects[row] = r[22]; dateTexts[row] = r[23]; priorities[row] = r[24]; sentFlags[row] = r[25];
        return row;
    }

    final String textOf(String uid) {
        return (String) texts.get(uid);
    }
}
