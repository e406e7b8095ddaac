package unnamed;

/**
 * Holds one contact; all three fields are final and are stored exactly as given, null included.
 */
public final class ContactEntry {

    public final String name;
    public final String email;
    public final String phone;

    public ContactEntry(String name, String email, String phone)
    {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }
}
