package javax.wireless.messaging;

/** Stand-in for WMA (JSR-120) javax.wireless.messaging.TextMessage: an SMS with a text payload. */
public interface TextMessage extends Message {
    /**
     * The real TextMessage also declares setPayloadText.
     */
    String getPayloadText();
}
