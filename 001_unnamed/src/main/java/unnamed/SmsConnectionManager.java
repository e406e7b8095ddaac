/*
 * Listens for incoming SMS on numbered ports through the wireless messaging API and shows each
 * received text through the midlet. Each open port gets a SmsConnection worker on its own
 * minimum-priority thread. The MessageConnection calls back notifyIncomingMessage, which raises a
 * shared pending count and wakes the workers; each worker loop takes one from the count, receives
 * one message and pauses once the count is used up. Writes to the count and the connection list
 * happen under the manager's monitor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsConnectionManager implements MessageListener {
    private Scheduler sink;
    private MidletBase controller;
    private Vector connections;
    /**
     * Bit flags: 0 opens nothing, and bit 2 or bit 8 opens the port.
     */
    public int mode;
    /**
     * Messages signalled but not yet received.
     */
    private int pendingCount;

    static {
        String[] modeLabels = {"SS", "SSMS"};
    }

    public SmsConnectionManager(MidletBase midlet, Scheduler sink) {
        new Object();
        this.controller = midlet;
        this.sink = sink;
        this.connections = new Vector();
    }

    /**
     * Example: mode 10 has bit 2 set and opens the port; mode 4 has neither bit and returns true
     * without opening anything.
     */
    public final synchronized boolean setModeAndOpen(int mode, String phoneNumber, String text, int port) {
        boolean success = true;
        this.mode = mode;
        // Recreates the list that closeConnections discards.
        if (this.connections == null) {
            this.connections = new Vector();
        }
        if (this.mode == 0) {
            return true;
        }
        if ((this.mode & 2) != 0 || (this.mode & 8) != 0) {
            success = openSmsPort(phoneNumber, text, port);
        }
        return success;
    }

    public final synchronized void closeConnections(int type, int port) {
        if (this.connections != null) {
            // Walks backwards because closeConnection removes entries from the vector; going
            // forwards would skip the element after each removal.
            for (int i = this.connections.size() - 1; i >= 0; i--) {
                SmsConnection worker = (SmsConnection) this.connections.elementAt(i);
                // Bit 2 closes every worker; bit 8 closes only the workers on the given port.
                if ((type & 2) != 0 || ((type & 8) != 0 && worker.port == port)) {
                    closeConnection(worker);
                }
                worker.start();
            }
        }
        // The list is dropped whatever was closed; setModeAndOpen builds a new one.
        this.connections = null;
    }

    private void displayText(String text, String fromAddress) {
        this.controller.showMessage(text);
    }

    private boolean openSmsPort(String phoneNumber, String text, int port) {
        SmsConnection worker = null;
        boolean success = true;
        for (int i = 0; i < this.connections.size(); i++) {
            worker = (SmsConnection) this.connections.elementAt(i);
            // A port that already has a receiving worker is not opened twice.
            if (worker.priority == 12 && worker.port == port) {
                return true;
            }
        }
        try {
            // Raising the count first makes the new worker's first pass call receive, which blocks
            // until a message arrives, instead of pausing.
            this.pendingCount++;
            worker = createConnection(12, phoneNumber, text, port, false);
            // A URL with no host opens a server connection that listens on the port.
            MessageConnection conn = (MessageConnection) Connector.open("sms://:" + port, Connector.READ);
            worker.connection = conn;
            this.connections.addElement(worker);
            worker.startThread();
            // The listener is set last, once the worker is tracked and running.
            conn.setMessageListener(this);
        } catch (Exception e) {
            success = false;
            if (worker != null && this.connections != null) {
                this.connections.removeElement(worker);
            }
        }
        return success;
    }

    private void closeConnection(SmsConnection worker) {
        try {
            if (worker.connection != null) {
                if (this.connections != null) {
                    this.connections.removeElement(worker);
                }
                // The listener is removed before closing so no callback reaches a closed
                // connection; errors while closing are ignored.
                worker.connection.setMessageListener((MessageListener) null);
                ((Connection) worker.connection).close();
                worker.connection = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only counts and wakes; the receiving itself is left to the worker threads.
     */
    public final synchronized void notifyIncomingMessage(MessageConnection connection) {
        this.pendingCount++;
        for (int i = 0; this.connections != null && i < this.connections.size(); i++) {
            SmsConnection worker = (SmsConnection) this.connections.elementAt(i);
            if (worker.priority == 12) {
                worker.wake();
            }
        }
    }

    /**
     * Text payloads are used as they are and binary payloads are decoded; any other message, or
     * none, leaves text null, which is still passed on.
     */
    public final void receiveMessage(SmsConnection worker) {
        String text = null;
        try {
            Message msg = worker.connection.receive();
            if (msg != null) {
                if (msg instanceof TextMessage) {
                    text = ((TextMessage) msg).getPayloadText();
                } else if (msg instanceof BinaryMessage) {
                    text = MailTextHelper.decodeString(((BinaryMessage) msg).getPayloadData());
                }
            }
        } catch (Exception e) {
            // a failed receive still reports whatever text was read
        } finally {
            displayText(text, worker.address);
        }
    }

    private SmsConnection createConnection(int priority, String phoneNumber, String text, int port, boolean startImmediately) {
        SmsConnection worker = new SmsConnection(priority);
        worker.address = phoneNumber;
        worker.port = port;
        worker.thread = new Thread(worker);
        // openSmsPort passes false, so the thread starts only after the worker has been
        // registered.
        worker.thread.setPriority(Thread.MIN_PRIORITY);
        if (startImmediately) {
            worker.thread.start();
        }
        return worker;
    }

    /**
     * The priority value doubles as the worker kind; only 12 runs the receive loop.
     */
    private final class SmsConnection extends Worker {
        public String address;
        public int port;
        public MessageConnection connection;
        public Thread thread;
        private final SmsConnectionManager manager;

        SmsConnection(int priority) {
            super(priority);
            manager = SmsConnectionManager.this;
            this.connection = null;
        }

        public final void startThread() {
            if (this.thread != null) {
                this.thread.start();
            }
        }

        public final void run() {
            switch (this.priority) {
                case 12:
                    // Loops until the manager's sink is null or the worker is signalled, pausing
                    // once no messages are pending; notifyIncomingMessage calls wake on it.
                    while (SmsConnectionManager.getSink(this.manager) != null && !this.signalled) {
                        SmsConnectionManager.decrementPending(this.manager);
                        this.manager.receiveMessage(this);
                        if (SmsConnectionManager.getPending(this.manager) <= 0) {
                            pause(0);
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public static Scheduler getSink(SmsConnectionManager manager) {
        return manager.sink;
    }

    /**
     * Locks the manager, the same monitor its synchronized methods use, and returns the value from
     * before the decrement.
     */
    public static int decrementPending(SmsConnectionManager manager) {
        synchronized (manager) {
            int i = manager.pendingCount;
            manager.pendingCount = i - 1;
            return i;
        }
    }

    /**
     * Reads the count without locking.
     */
    public static int getPending(SmsConnectionManager manager) {
        return manager.pendingCount;
    }
}
