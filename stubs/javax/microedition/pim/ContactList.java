// Stand-in for JSR-75 PIM (javax.microedition.pim) on MicroEmulator, which lacks it.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    /**
     * Only createContact is declared; JSR-75 also declares importContact and removeContact.
     */
    Contact createContact();
}
