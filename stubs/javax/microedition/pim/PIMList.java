// Stand-in for JSR-75 PIM (javax.microedition.pim) on MicroEmulator, which lacks it.
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Subset only; the real PIMList also declares getName.
 */
public interface PIMList {
    int[] getSupportedFields();
    boolean isSupportedField(int field);
    int getFieldDataType(int field);
    int stringArraySize(int field);
    Enumeration items() throws PIMException;
    void close() throws PIMException;
}
