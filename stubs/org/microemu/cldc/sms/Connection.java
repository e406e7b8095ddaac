package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS (WMA "sms://" protocol), which MicroEmulator 2.0.4 lacks. MicroEmulator's
 * Connector looks up org.microemu.cldc.&lt;protocol&gt;.Connection, so Connector.open("sms://:port") lands here.
 * An SMS arriving on the port is one UDP datagram to 127.0.0.1:port whose payload is the text in UTF-8;
 * it is handed to the MessageListener and to receive().
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private DatagramSocket socket;
    private final LinkedList<Message> inbox = new LinkedList<>();
    private volatile MessageListener listener;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.socket = new DatagramSocket(Integer.parseInt(name.substring(name.lastIndexOf(':') + 1)), InetAddress.getLoopbackAddress());
        Thread t = new Thread(c::listen, "sms " + name);
        t.setDaemon(true);
        t.start();
        return c;
    }

    private void listen() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                break;
            }
            final String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
            synchronized (inbox) {
                inbox.add((TextMessage) () -> text);
                inbox.notifyAll();
            }
            MessageListener l = listener;
            if (l != null) {
                l.notifyIncomingMessage(this);
            }
        }
        synchronized (inbox) {
            inbox.notifyAll();
        }
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (socket.isClosed()) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return inbox.removeFirst();
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public void close() throws IOException {
        socket.close();
    }
}
