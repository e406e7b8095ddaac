package javax.wireless.messaging;

/** Stand-in for WMA (JSR-120) javax.wireless.messaging.Message, which MicroEmulator 2.0.4 lacks: a received SMS. */
public interface Message {
}
