package unnamed;

public final class ContactEntry {

    public final String name;
    public final String email;
    public final String note;

    public ContactEntry(String name, String email, String note)
    {
        this.name = name;
        this.email = email;
        this.note = note;
    }
}
