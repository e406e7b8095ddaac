// Stand-in for JSR-75 PIM (javax.microedition.pim) on MicroEmulator, which lacks it.
package javax.microedition.pim;

/**
 * Subset only; the real PIMItem also declares getInt, addBinary and more.
 */
public interface PIMItem {
    int STRING = 4;
    int STRING_ARRAY = 5;
    int ATTR_NONE = 0;

    PIMList getPIMList();
    void commit() throws PIMException;
    int countValues(int field);
    String getString(int field, int index);
    String[] getStringArray(int field, int index);
    void setString(int field, int index, int attributes, String value);
    void addString(int field, int attributes, String value);
    void addStringArray(int field, int attributes, String[] value);
    void removeValue(int field, int index);
}
