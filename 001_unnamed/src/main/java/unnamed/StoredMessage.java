package unnamed;

/** The text of a message kept on the phone (a draft or an outbox message). */
public final class StoredMessage {
    public String body;
}
