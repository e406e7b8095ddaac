package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The network transport of the mail sessions (MailWorker.store). A low priority thread of the
 * Scheduler takes the posted requests (Cell) in order, writes the rendered commands to
 * http:// (one POST each) or socket:// (one connection per session and host, kept open),
 * reads the reply and hands it to the request's listener, if any, and to its owner.
 */
public final class Ticker implements Runnable {
    /**
     * Requests are taken from the front, so they are processed in the order they were posted.
     */
    private final Vector queue = new Vector();
    /** owner session -> (host -> Object[]{StreamConnection, InputStream, OutputStream}) */
    private final Hashtable links = new Hashtable();
    private Thread thread;
    private boolean stopped;
    /**
     * Count of open() calls not yet matched by close(); all links are closed when it drops to
     * zero.
     */
    private int users;

    public static Ticker create(Scheduler owner) {
        return new Ticker();
    }

    public final synchronized void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.setPriority(Thread.MIN_PRIORITY);
            this.thread.start();
        }
    }

    /**
     * This only wakes a waiting thread. Once setStopped(true) has ended run(), start() must be
     * called again.
     */
    public final synchronized void resume() {
        this.stopped = false;
        this.notify();
    }

    /** setStopped(true) stops the thread and closes all connections (the MIDlet is destroyed). */
    public final synchronized void setStopped(boolean stop) {
        this.stopped = stop;
        this.notify();
    }

    public final synchronized void open() {
        this.users++;
    }

    /**
     * The count is reset to 0, so extra close() calls never leave it negative.
     */
    public final void close() {
        synchronized (this) {
            if (--this.users > 0) {
                return;
            }
            this.users = 0;
        }
        this.closeAll();
    }

    /**
     * With queued false the request runs on the caller's thread, ahead of the queue, and blocks
     * until the listeners have returned.
     */
    public final void post(Cell cell, boolean queued) {
        if (!queued) {
            this.process(cell);
            return;
        }
        synchronized (this) {
            this.queue.addElement(cell);
            this.notify();
        }
    }

    public final boolean isConnected(Object session, String host) {
        return this.getLink(session, host) != null;
    }

    public final void reset(Object session, String host) {
        Hashtable hosts = (Hashtable) this.links.get(session);
        if (hosts != null) {
            drop((Object[]) hosts.remove(host));
        }
    }

    public final void run() {
        while (true) {
            Cell cell;
            synchronized (this) {
                while (!this.stopped && this.queue.isEmpty()) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Stop is checked before the queue, so cells still queued are dropped unanswered.
                if (this.stopped) {
                    break;
                }
                cell = (Cell) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            // This runs outside the lock, so post() is not blocked during network I/O.
            this.process(cell);
        }
        synchronized (this) {
            this.queue.removeAllElements();
            // Cleared so that start() can create a new thread later.
            this.thread = null;
        }
        this.closeAll();
    }

    /**
     * Any failure, including a bad literal size, yields status 2003 with null content and drops
     * the session's link. Exceptions from the listeners are swallowed so the run loop survives.
     */
    private void process(Cell cell) {
        int status = 200;
        ContentFactory content = null;
        try {
            byte[] data = TemplateFormatter.convertToBytes(cell.items, cell.order);
            String text = cell.kind == 2 ? this.postHttp(cell, data) : this.exchange(cell, data);
            content = ContentFactory.fromString(text, cell.items);
        } catch (Exception e) {
            status = 2003;
            this.reset(cell.owner, cell.url);
        }
        try {
            if (cell.listener != null) {
                cell.listener.onResult(cell.url, status, content, cell.value);
            }
            cell.owner.onResult(status, cell.url, content, cell.value, cell);
        } catch (Exception e) {
        }
    }

    private String postHttp(Cell cell, byte[] data) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(cell.url, Connector.READ_WRITE, true);
        try {
            c.setRequestMethod(HttpConnection.POST);
            if (cell.contentType != null) {
                c.setRequestProperty("Content-Type", cell.contentType);
            }
            if (cell.attributes != null) {
                for (Enumeration e = cell.attributes.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    c.setRequestProperty(key, (String) cell.attributes.get(key));
                }
            }
            c.setRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream out = c.openOutputStream();
            out.write(data);
            out.close();
            // A reply other than 200 ends up as status 2003.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                body.write(b);
            }
            in.close();
            return new String(body.toByteArray());
        } finally {
            c.close();
        }
    }

    /** One command/reply on the session's socket: IMAP (binding 6) or SMTP (binding 7). */
    private String exchange(Cell cell, byte[] data) throws IOException {
        ImapClientMsg msg = (ImapClientMsg) cell.items[0];
        boolean connect = msg.isPlainMsg() || msg.isGreetingMsg();
        if (connect) {
            this.reset(cell.owner, cell.url);
        }
        Object[] link = this.getLink(cell.owner, cell.url);
        if (link == null) {
            if (!connect) {
                throw new IOException("not connected");
            }
            StreamConnection c = (StreamConnection) Connector.open(cell.url, Connector.READ_WRITE, true);
            link = new Object[]{c, c.openInputStream(), c.openOutputStream()};
            Hashtable hosts = (Hashtable) this.links.get(cell.owner);
            if (hosts == null) {
                hosts = new Hashtable();
                this.links.put(cell.owner, hosts);
            }
            hosts.put(cell.url, link);
        }
        if (data.length > 0) {
            OutputStream out = (OutputStream) link[2];
            out.write(data);
            out.flush();
        }
        String text = cell.order == 7 ? readSmtp((InputStream) link[1]) : readImap((InputStream) link[1], msg.getTag());
        // The link is closed only after the reply to LOGOUT or QUIT has been read.
        if (msg.isLogoutMsg() || msg.msgType == ImapClientMsg.QUIT_MSG) {
            this.reset(cell.owner, cell.url);
        }
        return text;
    }

    /** Reads up to the line tagged with tag, a "+" continuation, or one line when there is no tag. */
    private static String readImap(InputStream in, String tag) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in, all)) != null) {
            int open = line.lastIndexOf('{');
            if (line.endsWith("}\r\n") && open >= 0) {
                // For a line ending in "{5}\r\n" the size is 5. Those 5 bytes are copied raw, so a
                // tag inside a literal never ends the reply.
                int size = Integer.parseInt(line.substring(open + 1, line.length() - 3));
                for (int i = 0; i < size; i++) {
                    int b = in.read();
                    if (b == -1) {
                        throw new IOException("EOF");
                    }
                    all.write(b);
                }
                continue;
            }
            // With no tag, the first line read is the whole reply.
            if (tag == null || line.startsWith("+") || line.startsWith(tag + " ")) {
                return new String(all.toByteArray());
            }
        }
        throw new IOException("EOF");
    }

    /** Reads one SMTP reply: lines "nnn-..." up to the last one "nnn ...". */
    private static String readSmtp(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in, all)) != null) {
            // "250-SIZE" goes on; "250 OK" or a line shorter than 4 chars ends the reply.
            if (line.length() < 4 || line.charAt(3) != '-') {
                return new String(all.toByteArray());
            }
        }
        throw new IOException("EOF");
    }

    /**
     * Copies one line with its CRLF to all and returns it, bytes as chars, for the framing checks;
     * null at EOF before it.
     */
    private static String readLine(InputStream in, ByteArrayOutputStream all) throws IOException {
        // EOF in the middle of a line is an error, while EOF at the start of a line returns null.
        StringBuffer sb = new StringBuffer();
        int b;
        while ((b = in.read()) != -1) {
            all.write(b);
            sb.append((char) b);
            if (b == '\n') {
                return sb.toString();
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        throw new IOException("EOF");
    }

    private Object[] getLink(Object session, String host) {
        Hashtable hosts = (Hashtable) this.links.get(session);
        // A null host never matches a link.
        return hosts == null || host == null ? null : (Object[]) hosts.get(host);
    }

    private void closeAll() {
        for (Enumeration e = this.links.elements(); e.hasMoreElements();) {
            for (Enumeration l = ((Hashtable) e.nextElement()).elements(); l.hasMoreElements();) {
                drop((Object[]) l.nextElement());
            }
        }
        this.links.clear();
    }

    private static void drop(Object[] link) {
        if (link == null) {
            return;
        }
        try {
            ((InputStream) link[1]).close();
            ((OutputStream) link[2]).close();
            ((StreamConnection) link[0]).close();
        } catch (IOException e) {
        }
    }
}
