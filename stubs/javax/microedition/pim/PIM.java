// Stand-in for JSR-75 PIM (javax.microedition.pim) on MicroEmulator, which lacks it.
// The phone's address book: one contact list, "Contacts", kept in the file ~/.microemulator/contacts.ser
// (user.home), so that the contacts outlast an emulator run as on a phone.
package javax.microedition.pim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;
    static final String LIST_NAME = "Contacts";
    static final File FILE = new File(System.getProperty("user.home"), ".microemulator/contacts.ser");
    private static final PIM instance = new PIM();
    /** Committed contacts: one Hashtable (Integer field -> Vector of String / String[]) each. */
    final Vector records = load();

    protected PIM() {}

    public static PIM getInstance() { return instance; }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[]{LIST_NAME} : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, LIST_NAME);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) throw new PIMException("No such list: " + name);
        if (mode < READ_ONLY || mode > READ_WRITE) throw new IllegalArgumentException("mode " + mode);
        return new Book(mode);
    }

    private static Vector load() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(FILE))) {
            return (Vector) in.readObject();
        } catch (Exception e) {
            return new Vector();
        }
    }

    private void save() throws PIMException {
        FILE.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(FILE))) {
            out.writeObject(records);
        } catch (Exception e) {
            throw new PIMException("cannot write " + FILE + ": " + e);
        }
    }

    private static Hashtable copy(Hashtable from) {
        Hashtable to = new Hashtable();
        for (Enumeration e = from.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            Vector v = new Vector();
            for (Enumeration f = ((Vector) from.get(k)).elements(); f.hasMoreElements();) v.addElement(f.nextElement());
            to.put(k, v);
        }
        return to;
    }

    /** An open view of the contact list. */
    final class Book implements ContactList {
        final int mode;
        private boolean closed;

        Book(int mode) { this.mode = mode; }

        public int[] getSupportedFields() { return new int[]{Contact.EMAIL, Contact.FORMATTED_NAME, Contact.NAME, Contact.TEL}; }

        public boolean isSupportedField(int field) {
            int[] f = getSupportedFields();
            for (int i = 0; i < f.length; i++) if (f[i] == field) return true;
            return false;
        }

        public int getFieldDataType(int field) {
            if (!isSupportedField(field)) throw new IllegalArgumentException("field " + field);
            return field == Contact.NAME ? PIMItem.STRING_ARRAY : PIMItem.STRING;
        }

        public int stringArraySize(int field) {
            if (getFieldDataType(field) != PIMItem.STRING_ARRAY) throw new IllegalArgumentException("field " + field);
            return 5;
        }

        public Enumeration items() throws PIMException {
            check();
            if (mode == WRITE_ONLY) throw new SecurityException("list is write-only");
            Vector v = new Vector();
            synchronized (records) {
                for (int i = 0; i < records.size(); i++) v.addElement(new Card(this, (Hashtable) records.elementAt(i)));
            }
            return v.elements();
        }

        public Contact createContact() { return new Card(this, null); }

        public void close() throws PIMException { check(); closed = true; }

        void check() throws PIMException { if (closed) throw new PIMException("list is closed"); }
    }

    /** A contact: a working copy of its record until commit(). */
    final class Card implements Contact {
        private final Book list;
        private Hashtable record;
        private final Hashtable data;

        Card(Book list, Hashtable record) {
            this.list = list;
            this.record = record;
            this.data = record == null ? new Hashtable() : copy(record);
        }

        public PIMList getPIMList() { return list; }

        public void commit() throws PIMException {
            list.check();
            if (list.mode == READ_ONLY) throw new SecurityException("list is read-only");
            synchronized (records) {
                if (record == null) records.addElement(record = new Hashtable());
                record.clear();
                Hashtable c = copy(data);
                for (Enumeration e = c.keys(); e.hasMoreElements();) { Object k = e.nextElement(); record.put(k, c.get(k)); }
                save();
            }
        }

        private Vector values(int field, boolean create) {
            list.getFieldDataType(field);
            Vector v = (Vector) data.get(new Integer(field));
            if (v == null && create) data.put(new Integer(field), v = new Vector());
            return v == null ? new Vector() : v;
        }

        public int countValues(int field) { return values(field, false).size(); }

        public String getString(int field, int index) { return (String) values(field, false).elementAt(index); }

        public String[] getStringArray(int field, int index) { return (String[]) values(field, false).elementAt(index); }

        public void setString(int field, int index, int attributes, String value) { values(field, false).setElementAt(value, index); }

        public void addString(int field, int attributes, String value) { values(field, true).addElement(value); }

        public void addStringArray(int field, int attributes, String[] value) { values(field, true).addElement(value); }

        public void removeValue(int field, int index) { values(field, false).removeElementAt(index); }
    }
}
