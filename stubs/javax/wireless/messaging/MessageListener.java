package javax.wireless.messaging;

/** Stand-in for WMA (JSR-120) javax.wireless.messaging.MessageListener: told when an SMS arrives. */
public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}
