// Stand-in for JSR-75 PIM (javax.microedition.pim) on MicroEmulator, which lacks it.
package javax.microedition.pim;

/**
 * Declares only four field IDs; JSR-75 Contact defines many more, such as ADDR and NOTE.
 */
public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
}
