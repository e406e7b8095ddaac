package javax.wireless.messaging;

/** Stand-in for WMA (JSR-120) javax.wireless.messaging.BinaryMessage: an SMS with a binary payload. */
public interface BinaryMessage extends Message {
    /**
     * The real BinaryMessage also declares setPayloadData.
     */
    byte[] getPayloadData();
}
