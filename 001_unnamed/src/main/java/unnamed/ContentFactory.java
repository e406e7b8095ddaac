/*
 * Picks content by formatter type: if the first formatter is an ImapClientMsg, an ImapResponse is
 * built, and otherwise null is returned.
 */
package unnamed;

public abstract class ContentFactory {
    public static ContentFactory fromBytes(byte[] bytes, TemplateFormatter[] formats) {
        return (formats[0] instanceof ImapClientMsg) ? new ImapResponse(bytes) : null;
    }

    public static ContentFactory fromString(String str, TemplateFormatter[] formats) {
        // The cast needs the array itself to be an ImapClientMsg[], not just its first element.
        return (formats[0] instanceof ImapClientMsg) ? new ImapResponse(str, (ImapClientMsg[]) formats) : null;
    }
}
