package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for WMA (JSR-120) javax.wireless.messaging.MessageConnection, the server connection
 * Connector.open("sms://:port") returns (see org.microemu.cldc.sms.Connection).
 */
public interface MessageConnection extends Connection {
    /**
     * The real MessageConnection also declares send and newMessage.
     */
    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
