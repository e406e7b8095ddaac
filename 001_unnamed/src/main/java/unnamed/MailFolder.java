package unnamed;

import java.util.Vector;

/**
 * An ordered list of labelled entries with one selected: the folders of an account (each a Mailbox)
 * or the sources of recipients offered when picking addresses (each a String[] of addresses).
 * {@link #items} is the value of the selected entry.
 */
public final class MailFolder {
    private final Vector labels = new Vector();
    private final Vector entries = new Vector();
    private int index = -1;
    /** The value of the selected entry. */
    public Object items;
    /** A folder is being fetched; folders asked for meanwhile wait in {@link #pending}. */
    public boolean busy;
    public final Vector pending = new Vector();
    /** Entries are kept in the order they come (else a new label goes first). */
    private final boolean ordered;

    public MailFolder(boolean ordered) {
        this.ordered = ordered;
    }

    /** Adds value under label, or replaces the value of that label. */
    public final synchronized void put(String label, Object value) {
        int i = labels.indexOf(label);
        if (i < 0) {
            // Unordered lists put a new label at 0 and move the selection down one, so the same
            // entry stays selected.
            i = ordered ? labels.size() : 0;
            labels.insertElementAt(label, i);
            entries.insertElementAt(value, i);
            // The first entry ever added becomes the selected one.
            if (index < 0) {
                index = 0;
            } else if (i <= index && !ordered) {
                index++;
            }
        } else {
            entries.setElementAt(value, i);
        }
        // Recomputed after every change, so items always mirrors the selected entry.
        items = selectedValue();
    }

    /** Adds a folder (last), or puts it in place of the folder with the same id. */
    public final synchronized void addMailbox(Mailbox box) {
        // Matched by folder id, not by name, because names may repeat; a match keeps its place and
        // the selection.
        for (int i = 0; i < entries.size(); i++) {
            Object o = entries.elementAt(i);
            if (o instanceof Mailbox && ((Mailbox) o).folderId.equals(box.folderId)) {
                entries.setElementAt(box, i);
                labels.setElementAt(box.name, i);
                items = selectedValue();
                return;
            }
        }
        labels.addElement(box.name);
        entries.addElement(box);
        if (index < 0)
            index = 0;
        items = selectedValue();
    }

    /** Makes box the selected folder (adding it if needed). */
    public final synchronized void add(Mailbox box) {
        if (indexOf(box) < 0) {
            addMailbox(box);
        }
        // Looked up again because addMailbox may just have appended it.
        index = indexOf(box);
        items = selectedValue();
    }

    /** Remembers box to be opened once the folder being fetched is done. */
    public final synchronized void enqueue(Mailbox box) {
        // A folder already waiting is not queued twice.
        if (!pending.contains(box)) {
            pending.addElement(box);
        }
    }

    /** The next folder waiting to be opened, or null. */
    public final synchronized Mailbox dequeue() {
        if (pending.isEmpty()) {
            return null;
        }
        Mailbox box = (Mailbox) pending.elementAt(0);
        pending.removeElementAt(0);
        return box;
    }

    public final synchronized Mailbox getByType(short type) {
        for (int i = 0; i < entries.size(); i++) {
            Object o = entries.elementAt(i);
            if (o instanceof Mailbox && ((Mailbox) o).type == type) {
                return (Mailbox) o;
            }
        }
        return null;
    }

    private Object selectedValue() {
        return index >= 0 && index < entries.size() ? entries.elementAt(index) : null;
    }

    public final synchronized Mailbox current() {
        Object o = selectedValue();
        return o instanceof Mailbox ? (Mailbox) o : null;
    }

    public final Mailbox getCurrent() {
        return current();
    }

    public final Mailbox getMailbox() {
        return current();
    }

    public final synchronized Mailbox first() {
        Object o = entries.isEmpty() ? null : entries.elementAt(0);
        return o instanceof Mailbox ? (Mailbox) o : null;
    }

    public final int count() {
        return entries.size();
    }

    public final synchronized String[] getNames() {
        String[] names = new String[labels.size()];
        labels.copyInto(names);
        return names;
    }

    public final String[] labels() {
        return getNames();
    }

    /** The entries' values: a folder's id (two folders may have the same name), else the label. */
    public final synchronized String[] values() {
        String[] values = getNames();
        for (int i = 0; i < values.length; i++) {
            if (entries.elementAt(i) instanceof Mailbox) {
                values[i] = ((Mailbox) entries.elementAt(i)).folderId;
            }
        }
        return values;
    }

    public final int getIndex() {
        return index;
    }

    public final int selectedIndex() {
        return index;
    }

    /** Index of an entry's value, label or entry. */
    public final synchronized int indexOf(Object o) {
        // Folder ids are checked first, then labels, then the entries themselves, so a label equal
        // to another folder's id finds that folder.
        String[] values = values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(o)) {
                return i;
            }
        }
        int i = labels.indexOf(o);
        return i > -1 ? i : entries.indexOf(o);
    }

    /** Moves the selection by n entries, round the ends. */
    public final synchronized void moveBy(int n) {
        int size = entries.size();
        if (size == 0) {
            return;
        }
        // The double modulo keeps a negative sum in range: index 0, n -1, size 3 gives ((-1 % 3) +
        // 3) % 3 = 2.
        index = ((index + n) % size + size) % size;
        items = selectedValue();
    }

    public final void shift(int n) {
        moveBy(n);
    }

    /** Selects the entry with that label. */
    public final synchronized void select(String label) {
        int i = labels.indexOf(label);
        // An unknown label leaves the selection unchanged.
        if (i > -1) {
            index = i;
            items = selectedValue();
        }
    }
}
