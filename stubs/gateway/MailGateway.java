/*
 * Stand-in for the operator's mail gateway ("CMV") that the mail client (001_unnamed, MailService/ImapClientMsg)
 * talks to and that cannot be had here. One program, on the host names the client names (stubs/hosts maps them
 * to loopback; give it to the JVM with -Djdk.net.hosts.file=stubs/hosts):
 *  - XML account provisioning at http://http.mail.example:80/cpg/cpg (EmailAccountAdd, EmailAccountDelete),
 *  - IMAP at imap.mail.example:143 (only the commands and forms ImapClientMsg renders),
 *  - SMTP submission at smtp.mail.example:25 (EHLO, AUTH LOGIN, MAIL FROM with APARAMS, RCPT TO, BDAT, BURL, QUIT),
 *  - the new-mail SMS "n:m=<slot>=<count>" to the phone's port 3721: one UDP datagram to loopback port 3721
 *    whose payload is the SMS text in UTF-8 (the SMS stand-in in stubs/javax/wireless/messaging receives it).
 * Accounts and passwords come from a plain users file (stubs/users.txt: "address password [tou]" per line, "tou"
 * = the user has not yet accepted the terms of use); mailboxes live in memory, seeded with a few messages each.
 * Start: java -Djdk.net.hosts.file=stubs/hosts -cp target/classes gateway.MailGateway stubs/users.txt
 * In a test: MailGateway g = MailGateway.start(new File("stubs/users.txt")); ... g.stop();
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class MailGateway
{
  public static final int SMS_PORT = 3721;

  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<Integer, Reg> slots = new TreeMap<>();
  private final Map<String, Object[]> urls = new HashMap<>();   // issued GENURLAUTH url -> {Folder, Msg, section}
  private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
  private final SecureRandom random = new SecureRandom();
  private final long uidValidity = System.currentTimeMillis() / 1000;
  private ServerSocket imap, smtp;
  private HttpServer http;

  static final class User
  {
    String address, password;
    boolean touPending;
    final Map<String, Folder> folders = new LinkedHashMap<>();
  }

  static final class Folder
  {
    String name;
    int nextUid = 1;
    final List<Msg> msgs = new ArrayList<>();

    Msg add(String raw, String... flags)
    {
      Msg m = new Msg();
      m.uid = nextUid++;
      m.raw = raw;
      Collections.addAll(m.flags, flags);
      msgs.add(m);
      return m;
    }
  }

  static final class Msg
  {
    int uid;
    String raw;   // the message octets, one char per byte (ISO-8859-1)
    final Set<String> flags = new TreeSet<>();
  }

  static final class Reg
  {
    int slot;
    User user;
    String token, digest;
    boolean notify;
  }

  static final class Part
  {
    String head = "", body = "", type = "text", sub = "plain", enc = "7bit";
    final Map<String, String> params = new LinkedHashMap<>();
    List<Part> parts;
  }

  //
  // start / stop
  //

  public static MailGateway start(File usersFile) throws IOException
  {
    MailGateway g = new MailGateway();
    g.load(usersFile);
    try
    {
      g.imap = g.listen("imap.mail.example", 143, true);
      g.smtp = g.listen("smtp.mail.example", 25, false);
      g.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("http.mail.example"), 80), 0);
    }
    catch (IOException e)
    {
      g.stop();
      throw e;
    }
    g.http.createContext("/cpg/cpg", g::provisioning);
    g.http.start();
    return g;
  }

  public void stop()
  {
    if (http != null)
    {
      http.stop(0);
    }
    close(imap);
    close(smtp);
    synchronized (open)
    {
      for (Socket s : new ArrayList<>(open))
      {
        close(s);
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    File file = new File(args.length > 0 ? args[0] : "stubs/users.txt");
    MailGateway g = start(file);
    System.out.println("Mail gateway: http://http.mail.example:80/cpg/cpg, imap.mail.example:143, " +
                       "smtp.mail.example:25, SMS to loopback UDP " + SMS_PORT + "; users " + g.users.keySet());
    Thread.currentThread().join();
  }

  private ServerSocket listen(String host, int port, final boolean isImap) throws IOException
  {
    final ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
    Thread t = new Thread(() -> {
      while (!server.isClosed())
      {
        try
        {
          final Socket s = server.accept();
          open.add(s);
          Thread session = new Thread(() -> {
            try
            {
              InputStream in = new java.io.BufferedInputStream(s.getInputStream());
              OutputStream out = s.getOutputStream();
              if (isImap)
              {
                new Imap().run(in, out);
              }
              else
              {
                new Smtp().run(in, out);
              }
            }
            catch (IOException e)
            {
              // the peer went away
            }
            finally
            {
              open.remove(s);
              close(s);
            }
          }, host + " session");
          session.setDaemon(true);
          session.start();
        }
        catch (IOException e)
        {
          // closed by stop()
        }
      }
    }, host + ":" + port);
    t.setDaemon(true);
    t.start();
    return server;
  }

  private static void close(java.io.Closeable c)
  {
    try
    {
      if (c != null)
      {
        c.close();
      }
    }
    catch (IOException e)
    {
      // already closed
    }
  }

  //
  // users and seed mail
  //

  private void load(File usersFile) throws IOException
  {
    for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8))
    {
      String[] f = line.trim().split("\\s+");
      if (f.length < 2 || f[0].startsWith("#"))
      {
        continue;
      }
      User u = new User();
      u.address = f[0].toLowerCase();
      u.password = f[1];
      u.touPending = f.length > 2 && f[2].equalsIgnoreCase("tou");
      for (String name : new String[] {"INBOX", "Drafts", "Sent", "Trash"})
      {
        Folder folder = new Folder();
        folder.name = name;
        u.folders.put(name, folder);
      }
      users.put(u.address, u);
    }
    List<User> all = new ArrayList<>(users.values());
    for (int i = 0; i < all.size(); i++)
    {
      seed(all.get(i), all.size() > 1 ? all.get((i + 1) % all.size()).address : "postmaster@mail.example");
    }
  }

  private void seed(User u, String peer)
  {
    long now = System.currentTimeMillis(), hour = 3600000L;
    StringBuilder guide = new StringBuilder("Welcome to your mobile mailbox.\r\n\r\n");
    for (int i = 1; i <= 30; i++)
    {
      guide.append("Tip ").append(i).append(": new mail is announced by SMS, and long messages are read page by page.\r\n");
    }
    String text = "text/plain; charset=utf-8";
    Folder inbox = u.folders.get("INBOX");
    for (int i = 1; u.address.startsWith("bob@") && i <= 22; i++)   // a long list, older than the rest, for paging
    {
      inbox.add(mail(peer, u.address, "Newsletter " + i, now - (100 - i) * hour, text, "Issue " + i + " of the newsletter.\r\n"), "\\Seen");
    }
    inbox.add(mail("Mail Service <postmaster@mail.example>", u.address, "Welcome", now - 48 * hour, text,
                   guide.toString()), "\\Seen");
    inbox.add(mail(peer, u.address, "Lunch tomorrow?", now - 5 * hour, text,
                   "Hi,\r\n\r\nshall we meet for lunch tomorrow at noon?\r\n\r\nCheers\r\n"));
    String png = Base64.getMimeEncoder().encodeToString(image());
    inbox.add(mail(peer, u.address, "Holiday photo", now - hour, "multipart/mixed; boundary=\"=_cmv_part\"",
                   "--=_cmv_part\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" +
                   "Here is the photo from the trip.\r\n" +
                   "--=_cmv_part\r\nContent-Type: image/png; name=\"photo.png\"\r\n" +
                   "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"photo.png\"\r\n\r\n" +
                   png + "\r\n--=_cmv_part--\r\n"));
    u.folders.get("Sent").add(mail(u.address, peer, "Meeting notes", now - 24 * hour, text,
                                   "Notes from today's meeting are attached to the wiki.\r\n"), "\\Seen");
  }

  private String mail(String from, String to, String subject, long when, String type, String body)
  {
    return "X-OriginalTo: " + to + "\r\nFrom: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: " +
           date(when) + "\r\nMessage-ID: <" + token() + "@mail.example>\r\nMIME-Version: 1.0\r\nContent-Type: " +
           type + "\r\n\r\n" + body;
  }

  private static byte[] image()
  {
    BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(90, 160, 230));
    g.fillRect(0, 0, 48, 20);
    g.setColor(new Color(230, 200, 120));
    g.fillRect(0, 20, 48, 12);
    g.setColor(Color.YELLOW);
    g.fillOval(32, 4, 10, 10);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      ImageIO.write(img, "png", out);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  private static String date(long when)
  {
    SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(when));
  }

  private String token()
  {
    byte[] b = new byte[8];
    random.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte x : b)
    {
      s.append(String.format("%02x", x & 0xff));
    }
    return s.toString();
  }

  /** The user named by a full address or by the part before "@" (the phone's provider domains stand for ours). */
  private User find(String name)
  {
    if (name == null)
    {
      return null;
    }
    User u = users.get(name.trim().toLowerCase());
    for (User v : users.values())
    {
      if (u == null && v.address.startsWith(name.trim().toLowerCase().split("@")[0] + "@"))
      {
        u = v;
      }
    }
    return u;
  }

  /** The account behind a login: "CMV" with a registration's MobileToken, or an address with its password. */
  private User identify(String name, String slot, String password)
  {
    if ("CMV".equals(name))
    {
      for (Reg r : slots.values())
      {
        if (r.token.equals(password) && (slot == null || slot.equals("" + r.slot)))
        {
          return r.user;
        }
      }
      return null;
    }
    User u = find(name);
    return u != null && u.password.equals(password) ? u : null;
  }

  //
  // HTTP provisioning
  //

  private void provisioning(HttpExchange x) throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    InputStream in = x.getRequestBody();
    for (int c; (c = in.read()) != -1; )
    {
      body.write(c);
    }
    String reply;
    synchronized (this)
    {
      reply = provision(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    x.sendResponseHeaders(200, bytes.length);
    x.getResponseBody().write(bytes);
    x.close();
  }

  private String provision(String req)
  {
    String cmd = xml(req, "Command");
    String slotText = xml(req, "SlotNumber");
    int slot;
    try
    {
      slot = slotText == null ? 0 : Integer.parseInt(slotText.trim());
    }
    catch (NumberFormatException e)
    {
      return failure(cmd, 8052, "Malformed slot number", null);
    }
    if ("EmailAccountAdd".equals(cmd))
    {
      User u = find(xml(req, "EmailAccountLoginName"));
      u = u != null ? u : find(xml(req, "EmailAccountAddress"));
      String password = xml(req, "EmailAccountPassword");
      Reg old = slots.get(slot);
      if (slot < 1 || slot > 5)
      {
        return failure(cmd, 8052, "Slot number must be 1 to 5", null);
      }
      if (u == null || (password == null || password.isEmpty() ? old == null || old.user != u : !u.password.equals(password)))
      {
        return failure(cmd, 8000, "The login name or password is not correct", null);
      }
      if (u.touPending && !"1".equals(xml(req, "AcceptTOU")))
      {
        return failure(cmd, 8011, "The terms of use must be accepted", null).replace("</Error>",
               "<TermsOfUse>Mail is kept on the operator's gateway and announced by SMS.</TermsOfUse>" +
               "<Privacy>Your address and password are used only to deliver your mail.</Privacy></Error>");
      }
      if (old != null && old.user != u)
      {
        for (int free = 1; free <= 5; free++)
        {
          if (!slots.containsKey(free))
          {
            return failure(cmd, 8053, "Slot " + slot + " is taken", "" + free);
          }
        }
        return failure(cmd, 8051, "All slots are taken", null);
      }
      u.touPending = false;
      Reg r = new Reg();
      r.slot = slot;
      r.user = u;
      r.token = token();
      r.digest = xml(req, "EmailAccountDigest");
      r.notify = "1".equals(xml(req, "EmailAccountNotificationOn"));
      slots.put(slot, r);
      return "<?xml version=\"1.0\"?><ProvisioningResponse><Header><Command>" + cmd + "</Command><ResponseStatus>" +
             "Success</ResponseStatus></Header><Data><MobileToken>" + r.token + "</MobileToken><EmailAddress>" +
             escape(u.address) + "</EmailAddress><SlotNumber>" + slot + "</SlotNumber></Data></ProvisioningResponse>";
    }
    else if ("EmailAccountDelete".equals(cmd))
    {
      String digest = xml(req, "EmailAccountDigest");
      for (Reg r : slots.values())
      {
        if (r.slot == slot || digest != null && (digest.equals(r.digest) || digest.equalsIgnoreCase(r.user.address)))
        {
          slots.remove(r.slot);
          return "<?xml version=\"1.0\"?><ProvisioningResponse><Header><Command>" + cmd + "</Command>" +
                 "<ResponseStatus>Success</ResponseStatus></Header><Data><SlotNumber>" + r.slot +
                 "</SlotNumber></Data></ProvisioningResponse>";
        }
      }
      return failure(cmd, 8040, "No such registration", slotText);
    }
    return failure(cmd, 8052, "Unknown command", null);
  }

  private static String failure(String cmd, int code, String text, String slot)
  {
    return "<?xml version=\"1.0\"?><ProvisioningResponse><Header><Command>" + escape(cmd) + "</Command>" +
           "<ResponseStatus>Failure</ResponseStatus></Header><Error><Code>" + code + "</Code><Description>" + text +
           "</Description>" + (slot == null ? "" : "<SlotNumber>" + escape(slot) + "</SlotNumber>") +
           "</Error></ProvisioningResponse>";
  }

  private static String xml(String s, String tag)
  {
    int i = s.indexOf("<" + tag + ">"), j = s.indexOf("</" + tag + ">");
    if (i < 0 || j < i)
    {
      return null;
    }
    return s.substring(i + tag.length() + 2, j).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
  }

  private static String escape(String s)
  {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  //
  // delivery and the new-mail SMS
  //

  private void deliver(User from, Set<User> rcpts, String data)
  {
    Map<Integer, Integer> news = new TreeMap<>();
    int end = data.indexOf("\r\n\r\n");
    String date = header(end < 0 ? data : data.substring(0, end + 2), "Date") != null ? "" :
                  "Date: " + date(System.currentTimeMillis()) + "\r\n";
    for (User u : rcpts)
    {
      // a copy the sender addressed to itself ("save a copy") is filed in its Sent folder
      boolean self = u == from;
      u.folders.get(self ? "Sent" : "INBOX").add("X-OriginalTo: " + u.address + "\r\n" + date + data,
                                                  self ? new String[] {"\\Seen"} : new String[0]);
      for (Reg r : slots.values())
      {
        if (!self && r.user == u && r.notify)
        {
          news.merge(r.slot, 1, Integer::sum);
        }
      }
    }
    if (!news.isEmpty())
    {
      StringBuilder sms = new StringBuilder("n:m=");
      for (Map.Entry<Integer, Integer> e : news.entrySet())
      {
        sms.append(sms.length() > 4 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
      }
      sendSms(sms.toString());
    }
  }

  private static void sendSms(String text)
  {
    byte[] payload = text.getBytes(StandardCharsets.UTF_8);
    try (DatagramSocket ds = new DatagramSocket())
    {
      ds.send(new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), SMS_PORT));
      System.out.println("Mail gateway: SMS " + text);
    }
    catch (IOException e)
    {
      System.out.println("Mail gateway: SMS not sent: " + e);
    }
  }

  //
  // MIME
  //

  private static Part parse(String raw)
  {
    Part p = new Part();
    int i = raw.startsWith("\r\n") ? 0 : raw.indexOf("\r\n\r\n");
    p.head = i < 0 ? raw : raw.substring(0, i == 0 ? 0 : i + 2);
    p.body = i < 0 ? "" : raw.substring(i == 0 ? 2 : i + 4);
    String type = header(p.head, "Content-Type");
    if (type != null)
    {
      String[] f = type.split(";");
      String[] ts = f[0].trim().toLowerCase().split("/");
      p.type = ts[0];
      p.sub = ts.length > 1 ? ts[1] : "";
      for (int k = 1; k < f.length; k++)
      {
        int eq = f[k].indexOf('=');
        if (eq > 0)
        {
          p.params.put(f[k].substring(0, eq).trim().toLowerCase(), f[k].substring(eq + 1).trim().replace("\"", ""));
        }
      }
    }
    String enc = header(p.head, "Content-Transfer-Encoding");
    p.enc = enc == null ? "7bit" : enc.toLowerCase();
    String boundary = p.params.get("boundary");
    if (p.type.equals("multipart") && boundary != null)
    {
      p.parts = new ArrayList<>();
      String d = "\r\n--" + boundary, b = "\r\n" + p.body;
      for (int pos = b.indexOf(d); pos >= 0 && !b.startsWith(d + "--", pos); )
      {
        int start = b.indexOf("\r\n", pos + d.length()), next = start < 0 ? -1 : b.indexOf(d, start + 2);
        if (next < 0)
        {
          break;
        }
        p.parts.add(parse(b.substring(start + 2, next)));
        pos = next;
      }
    }
    return p;
  }

  private static String header(String head, String name)
  {
    String value = null;
    for (String line : head.split("\r\n"))
    {
      if (value != null && (line.startsWith(" ") || line.startsWith("\t")))
      {
        value += " " + line.trim();
      }
      else if (value != null)
      {
        break;
      }
      else if (line.toLowerCase().startsWith(name.toLowerCase() + ":"))
      {
        value = line.substring(name.length() + 1).trim();
      }
    }
    return value;
  }

  private static boolean hasAttachment(Part p)
  {
    boolean any = p.parts == null && !p.type.equals("text") && !p.type.equals("multipart");
    for (Part c : p.parts == null ? Collections.<Part>emptyList() : p.parts)
    {
      any |= hasAttachment(c);
    }
    return any;
  }

  private static String structure(Part p)
  {
    StringBuilder s = new StringBuilder("(");
    if (p.parts != null)
    {
      for (Part c : p.parts)
      {
        s.append(structure(c));
      }
      return s.append(" \"").append(p.sub).append("\")").toString();
    }
    s.append('"').append(p.type).append("\" \"").append(p.sub).append("\" ");
    StringBuilder params = new StringBuilder();
    for (Map.Entry<String, String> e : p.params.entrySet())
    {
      params.append(params.length() == 0 ? "(" : " ").append('"').append(e.getKey()).append("\" \"")
            .append(e.getValue()).append('"');
    }
    s.append(params.length() == 0 ? "NIL" : params.append(')')).append(" NIL NIL \"").append(p.enc).append("\" ")
     .append(p.body.length());
    if (p.type.equals("text"))
    {
      s.append(' ').append(p.body.split("\r\n", -1).length - (p.body.endsWith("\r\n") ? 1 : 0));
    }
    return s.append(')').toString();
  }

  /** The octets of a BODY[section] of a message; null when the message has no such section. */
  private static String section(Msg m, String section)
  {
    Part p = parse(m.raw);
    String s = section.toUpperCase();
    if (s.startsWith("HEADER.FIELDS"))
    {
      Set<String> names = new HashSet<>();
      for (String n : s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).trim().split("\\s+"))
      {
        names.add(n);
      }
      StringBuilder out = new StringBuilder();
      boolean keep = false;
      for (String line : p.head.split("\r\n"))
      {
        int colon = line.indexOf(':');
        keep = line.startsWith(" ") || line.startsWith("\t") ? keep :
               colon > 0 && names.contains(line.substring(0, colon).trim().toUpperCase());
        out.append(keep ? line + "\r\n" : "");
      }
      if (names.contains("X-HAS-ATTACH") && header(p.head, "X-Has-Attach") == null && hasAttachment(p))
      {
        out.append("X-Has-Attach: yes\r\n");
      }
      return out.append("\r\n").toString();
    }
    if (s.isEmpty())
    {
      return m.raw;
    }
    Part q = p;
    for (String bit : s.split("\\."))
    {
      if (bit.matches("\\d+"))
      {
        int n = Integer.parseInt(bit);
        if (q.parts == null && n == 1)
        {
          continue;
        }
        if (q.parts == null || n < 1 || n > q.parts.size())
        {
          return null;
        }
        q = q.parts.get(n - 1);
      }
      else
      {
        return bit.equals("MIME") || bit.equals("HEADER") ? q.head : bit.equals("TEXT") ? q.body : null;
      }
    }
    return q.body;
  }

  //
  // IO helpers (one char per octet)
  //

  private static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
    {
      b.write(c);
    }
    if (c == -1 && b.size() == 0)
    {
      return null;
    }
    String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

  private static String read(InputStream in, int n) throws IOException
  {
    byte[] b = new byte[n];
    new DataInputStream(in).readFully(b);
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  private static void write(OutputStream out, String s) throws IOException
  {
    out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /** A quoted string (with \\ escapes) or an atom at the start of s: {value, rest}. */
  private static String[] word(String s)
  {
    s = s.trim();
    if (!s.startsWith("\""))
    {
      int sp = s.indexOf(' ');
      return sp < 0 ? new String[] {s, ""} : new String[] {s.substring(0, sp), s.substring(sp + 1).trim()};
    }
    StringBuilder v = new StringBuilder();
    int i = 1;
    for (; i < s.length() && s.charAt(i) != '"'; i++)
    {
      v.append(s.charAt(i) == '\\' && i + 1 < s.length() ? s.charAt(++i) : s.charAt(i));
    }
    return new String[] {v.toString(), i + 1 < s.length() ? s.substring(i + 1).trim() : ""};
  }

  //
  // IMAP
  //

  private final class Imap
  {
    private User user;
    private Folder selected;

    void run(InputStream in, OutputStream out) throws IOException
    {
      write(out, "* OK IMAP4rev1 CMV gateway ready\r\n");
      for (String line; (line = readLine(in)) != null; )
      {
        String[] tw = word(line);
        String tag = tw[0], reply;
        if (user != null && word(tw[1])[0].equalsIgnoreCase("APPEND"))
        {
          reply = append(tag, word(tw[1])[1], in, out);
        }
        else
        {
          synchronized (MailGateway.this)
          {
            try
            {
              reply = command(tag, tw[1]);
            }
            catch (RuntimeException e)
            {
              reply = tag + " BAD Syntax error in arguments\r\n";
            }
          }
        }
        write(out, reply);
        if (reply.startsWith("* BYE"))
        {
          return;
        }
      }
    }

    private String append(String tag, String args, InputStream in, OutputStream out) throws IOException
    {
      String[] fw = word(args);
      Matcher size = Pattern.compile("^\\{(\\d+)\\}$").matcher(fw[1]);
      Folder folder;
      synchronized (MailGateway.this)
      {
        folder = user.folders.get(fw[0].equalsIgnoreCase("INBOX") ? "INBOX" : fw[0]);
      }
      if (!size.matches())
      {
        return tag + " BAD APPEND needs a mailbox and a literal\r\n";
      }
      if (folder == null)
      {
        return tag + " NO [TRYCREATE] No such mailbox\r\n";
      }
      write(out, "+ Ready for literal data\r\n");
      String data = read(in, Integer.parseInt(size.group(1)));
      readLine(in);
      synchronized (MailGateway.this)
      {
        folder.add(data);
      }
      return tag + " OK APPEND completed\r\n";
    }

    private String command(String tag, String line)
    {
      String[] cw = word(line);
      String cmd = cw[0].toUpperCase(), args = cw[1];
      boolean uid = cmd.equals("UID");
      if (uid)
      {
        cw = word(args);
        cmd = cw[0].toUpperCase();
        args = cw[1];
      }
      StringBuilder r = new StringBuilder();
      if (cmd.equals("LOGIN") && !uid && user == null)
      {
        // LOGIN CMV\<user>\<slot> CMV\<password>
        int sp = args.indexOf(' '), last = args.lastIndexOf('\\', sp);
        if (!args.startsWith("CMV\\") || sp < 0 || last < 4 || !args.startsWith("CMV\\", sp + 1))
        {
          return tag + " BAD LOGIN CMV\\user\\slot CMV\\password expected\r\n";
        }
        String slot = args.substring(last + 1, sp);
        user = identify(args.substring(4, last), slot.isEmpty() ? null : slot, args.substring(sp + 5));
        return tag + (user == null ? " NO [AUTHENTICATIONFAILED] 1002 Invalid credentials\r\n" : " OK LOGIN completed\r\n");
      }
      if (cmd.equals("LOGOUT") && !uid)
      {
        return "* BYE CMV gateway closing connection\r\n" + tag + " OK LOGOUT completed\r\n";
      }
      if (user == null)
      {
        return tag + " BAD Command unknown or not allowed before LOGIN\r\n";
      }
      if (cmd.equals("LIST") && !uid)
      {
        for (String name : user.folders.keySet())
        {
          r.append("* LIST (\\HasNoChildren) \"/\" \"").append(name).append("\"\r\n");
        }
        return r.append(tag).append(" OK LIST completed\r\n").toString();
      }
      if (cmd.equals("SELECT") && !uid)
      {
        String name = word(args)[0];
        selected = user.folders.get(name.equalsIgnoreCase("INBOX") ? "INBOX" : name);
        if (selected == null)
        {
          return tag + " NO No such mailbox\r\n";
        }
        int unseen = 0;
        for (int i = selected.msgs.size(); i > 0; i--)
        {
          unseen = selected.msgs.get(i - 1).flags.contains("\\Seen") ? unseen : i;
        }
        return "* FLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft)\r\n* " + selected.msgs.size() + " EXISTS\r\n" +
               "* 0 RECENT\r\n" + (unseen > 0 ? "* OK [UNSEEN " + unseen + "] First unseen\r\n" : "") +
               "* OK [UIDVALIDITY " + uidValidity + "] UIDs valid\r\n* OK [UIDNEXT " + selected.nextUid +
               "] Predicted next UID\r\n" + tag + " OK [READ-WRITE] SELECT completed\r\n";
      }
      if (cmd.equals("GENURLAUTH") && !uid)
      {
        return genurlauth(tag, args);
      }
      if (selected == null || !(uid ? cmd.matches("FETCH|STORE|COPY") : cmd.matches("FETCH|SEARCH|EXPUNGE")))
      {
        return tag + " BAD Command unknown or not allowed in this state\r\n";
      }
      if (cmd.equals("EXPUNGE"))
      {
        for (int i = 0; i < selected.msgs.size(); )
        {
          if (selected.msgs.get(i).flags.contains("\\Deleted"))
          {
            selected.msgs.remove(i);
            r.append("* ").append(i + 1).append(" EXPUNGE\r\n");
          }
          else
          {
            i++;
          }
        }
        return r.append(tag).append(" OK EXPUNGE completed\r\n").toString();
      }
      if (cmd.equals("SEARCH"))
      {
        r.append("* SEARCH");
        for (int i = 0; i < selected.msgs.size(); i++)
        {
          if (matches(selected.msgs.get(i), i + 1, args.toUpperCase().split("\\s+")))
          {
            r.append(' ').append(i + 1);
          }
        }
        return r.append("\r\n").append(tag).append(" OK SEARCH completed\r\n").toString();
      }
      String[] sw = word(args);
      List<Msg> set = messages(sw[0], uid);
      if (cmd.equals("FETCH"))
      {
        List<String> items = items(sw[1]);
        for (Msg m : set)
        {
          r.append(fetch(m, items, uid));
        }
        return r.append(tag).append(" OK FETCH completed\r\n").toString();
      }
      if (cmd.equals("COPY"))
      {
        String name = word(sw[1])[0];
        Folder to = user.folders.get(name.equalsIgnoreCase("INBOX") ? "INBOX" : name);
        if (to == null)
        {
          return tag + " NO [TRYCREATE] No such mailbox\r\n";
        }
        for (Msg m : set)
        {
          to.add(m.raw, m.flags.toArray(new String[0]));
        }
        return tag + " OK COPY completed\r\n";
      }
      // STORE <set> [+|-]FLAGS[.SILENT] (<flags>)
      String[] fw = word(sw[1]);
      String op = fw[0].toUpperCase();
      if (!op.matches("[+-]?FLAGS(\\.SILENT)?") || !fw[1].startsWith("(") || !fw[1].endsWith(")"))
      {
        return tag + " BAD STORE needs FLAGS and a flag list\r\n";
      }
      List<String> flags = new ArrayList<>();
      for (String f : fw[1].substring(1, fw[1].length() - 1).trim().split("\\s+"))
      {
        if (!f.isEmpty())
        {
          flags.add(f.startsWith("\\") ? "\\" + f.substring(1, 2).toUpperCase() + f.substring(2).toLowerCase() : f);
        }
      }
      for (Msg m : set)
      {
        if (op.startsWith("FLAGS"))
        {
          m.flags.clear();
        }
        if (op.startsWith("-"))
        {
          m.flags.removeAll(flags);
        }
        else
        {
          m.flags.addAll(flags);
        }
        if (!op.endsWith(".SILENT"))
        {
          r.append("* ").append(selected.msgs.indexOf(m) + 1).append(" FETCH (FLAGS (")
           .append(String.join(" ", m.flags)).append(") UID ").append(m.uid).append(")\r\n");
        }
      }
      return r.append(tag).append(" OK STORE completed\r\n").toString();
    }

    private List<Msg> messages(String set, boolean uid)
    {
      List<Msg> out = new ArrayList<>(), all = selected.msgs;
      long max = uid ? (all.isEmpty() ? 0 : all.get(all.size() - 1).uid) : all.size();
      for (String range : set.split(","))
      {
        String[] ab = range.split(":");
        long a = ab[0].equals("*") ? max : Long.parseLong(ab[0]);
        long b = ab.length < 2 ? a : ab[1].equals("*") ? max : Long.parseLong(ab[1]);
        for (int i = 0; i < all.size(); i++)
        {
          long key = uid ? all.get(i).uid : i + 1;
          if (key >= Math.min(a, b) && key <= Math.max(a, b) && !out.contains(all.get(i)))
          {
            out.add(all.get(i));
          }
        }
      }
      return out;
    }

    private boolean matches(Msg m, int seq, String[] keys)
    {
      boolean ok = true;
      for (int i = 0; i < keys.length; i++)
      {
        String k = keys[i];
        boolean not = k.startsWith("UN");
        String flag = "\\" + (not ? k.substring(2, 3) + k.substring(3).toLowerCase() : k.charAt(0) + k.substring(1).toLowerCase());
        if (k.equals("ALL"))
        {
          continue;
        }
        else if (k.matches("(UN)?(SEEN|DELETED|ANSWERED|FLAGGED|DRAFT)"))
        {
          ok &= m.flags.contains(flag) != not;
        }
        else if (k.equals("UID"))
        {
          ok &= messages(keys[++i], true).contains(m);
        }
        else if (k.matches("[0-9*:,]+"))
        {
          ok &= messages(k, false).contains(m);
        }
        else
        {
          throw new IllegalArgumentException(k);
        }
      }
      return ok;
    }

    /** The fetch items of "(UID FLAGS BODY.PEEK[HEADER.FIELDS (...)])", "(BODYSTRUCTURE)", "(BODY[1]<0.1248>)". */
    private List<String> items(String list)
    {
      if (!list.startsWith("(") || !list.endsWith(")"))
      {
        throw new IllegalArgumentException(list);
      }
      List<String> items = new ArrayList<>();
      Matcher m = Pattern.compile("(UID|FLAGS|BODYSTRUCTURE|BODY(\\.PEEK)?\\[[^\\]]*\\](<\\d+\\.\\d+>)?)( |$)",
                                  Pattern.CASE_INSENSITIVE).matcher(list.substring(1, list.length() - 1));
      int end = 0;
      while (m.find() && m.start() == end)
      {
        items.add(m.group(1));
        end = m.end();
      }
      if (end != list.length() - 2 || items.isEmpty())
      {
        throw new IllegalArgumentException(list);
      }
      return items;
    }

    private String fetch(Msg m, List<String> items, boolean uid)
    {
      StringBuilder r = new StringBuilder("* ").append(selected.msgs.indexOf(m) + 1).append(" FETCH (");
      boolean uidShown = false;
      for (String item : items)
      {
        String up = item.toUpperCase();
        r.append(item == items.get(0) ? "" : " ");
        if (up.equals("UID"))
        {
          r.append("UID ").append(m.uid);
          uidShown = true;
        }
        else if (up.equals("FLAGS"))
        {
          r.append("FLAGS (").append(String.join(" ", m.flags)).append(')');
        }
        else if (up.equals("BODYSTRUCTURE"))
        {
          r.append("BODYSTRUCTURE ").append(structure(parse(m.raw)));
        }
        else
        {
          String spec = item.substring(item.indexOf('[') + 1, item.indexOf(']'));
          String data = section(m, spec);
          data = data == null ? "" : data;
          String origin = "";
          Matcher p = Pattern.compile("<(\\d+)\\.(\\d+)>$").matcher(item);
          if (p.find())
          {
            int start = (int) Math.min(Long.parseLong(p.group(1)), data.length());
            data = data.substring(start, (int) Math.min(start + Long.parseLong(p.group(2)), data.length()));
            origin = "<" + p.group(1) + ">";
          }
          if (!up.startsWith("BODY.PEEK"))
          {
            m.flags.add("\\Seen");
          }
          r.append("BODY[").append(spec).append(']').append(origin).append(" {").append(data.length()).append("}\r\n")
           .append(data);
        }
      }
      if (uid && !uidShown)
      {
        r.append(" UID ").append(m.uid);
      }
      return r.append(")\r\n").toString();
    }

    // GENURLAUTH "imap://CMV-<slot>@host/<mailbox>/;uid=<uid>/;section=<section>;urlauth=submit+CMV@java.client" INTERNAL
    private String genurlauth(String tag, String args)
    {
      String[] uw = word(args);
      Matcher m = Pattern.compile("^imap://[^/]*/([^;]*)/;uid=(\\d+)(/;section=([^;]*))?;urlauth=[^:]+$").matcher(uw[0]);
      if (!m.matches() || !uw[1].equalsIgnoreCase("INTERNAL"))
      {
        return tag + " BAD GENURLAUTH needs an IMAP URL with urlauth and INTERNAL\r\n";
      }
      String name = m.group(1).replace("%20", " ");
      Folder folder = user.folders.containsKey(name) ? user.folders.get(name) :
                      name.equalsIgnoreCase("INBOX") ? user.folders.get("INBOX") : selected;
      for (Msg msg : folder == null ? Collections.<Msg>emptyList() : folder.msgs)
      {
        String section = m.group(4) == null ? "" : m.group(4);
        if (msg.uid == Integer.parseInt(m.group(2)) && section(msg, section.toUpperCase()) != null)
        {
          String url = uw[0] + ":internal:" + token() + token();
          urls.put(url, new Object[] {folder, msg, section});
          return "* GENURLAUTH \"" + url + "\"\r\n" + tag + " OK GENURLAUTH completed\r\n";
        }
      }
      return tag + " NO [BADURL] No such message or section\r\n";
    }
  }

  //
  // SMTP
  //

  private final class Smtp
  {
    private User authed, from;
    private final Set<User> rcpts = new LinkedHashSet<>();
    private final StringBuilder data = new StringBuilder();

    void run(InputStream in, OutputStream out) throws IOException
    {
      write(out, "220 smtp.mail.example ESMTP CMV gateway ready\r\n");
      for (String line, reply; (line = readLine(in)) != null; write(out, reply))
      {
        try
        {
          reply = command(line, in, out);
        }
        catch (RuntimeException e)
        {
          reply = "501 5.5.4 Syntax error in parameters\r\n";
        }
        if (reply.startsWith("221"))
        {
          write(out, reply);
          return;
        }
      }
    }

    private String command(String line, InputStream in, OutputStream out) throws IOException
    {
      String cmd = line.toUpperCase(), reply;
      if (cmd.startsWith("EHLO "))
      {
        reply = "250-smtp.mail.example\r\n250-AUTH LOGIN\r\n250-CHUNKING\r\n250-BURL imap\r\n250 8BITMIME\r\n";
      }
      else if (cmd.equals("AUTH LOGIN"))
      {
        write(out, "334 VXNlcm5hbWU6\r\n");
        String name = decode(readLine(in));
        write(out, "334 UGFzc3dvcmQ6\r\n");
        String password = decode(readLine(in));
        synchronized (MailGateway.this)
        {
          authed = identify(name, null, password);
        }
        reply = authed == null ? "535 5.7.8 Authentication credentials invalid\r\n" : "235 2.7.0 Authentication successful\r\n";
      }
      else if (cmd.startsWith("MAIL FROM:"))
      {
        reply = mailFrom(line.substring(10).trim());
      }
      else if (cmd.startsWith("RCPT TO:"))
      {
        String address = word(line.substring(8).trim())[0].replaceAll("^<|>$", "");
        User u;
        synchronized (MailGateway.this)
        {
          u = find(address.contains("@") ? address : null);
        }
        reply = from == null ? "503 5.5.1 MAIL first\r\n" : u == null ? "550 5.1.1 No such user here\r\n" :
                "250 2.1.5 Recipient OK\r\n";
        if (from != null && u != null)
        {
          rcpts.add(u);
        }
      }
      else if (cmd.matches("BDAT \\d+( LAST)?"))
      {
        data.append(read(in, Integer.parseInt(word(line.substring(5))[0])));
        reply = chunk(cmd.endsWith(" LAST"));
      }
      else if (cmd.matches("BURL \\S.*"))
      {
        String[] uw = word(line.substring(5));
        Object[] target;
        synchronized (MailGateway.this)
        {
          target = urls.get(uw[0]);
          String content = target == null || !((Folder) target[0]).msgs.contains(target[1]) ? null :
                           section((Msg) target[1], ((String) target[2]).toUpperCase());
          data.append(content == null ? "" : content);
          target = content == null ? null : target;
        }
        reply = target == null ? "554 5.6.3 URL resolution failed\r\n" : chunk(uw[1].equalsIgnoreCase("LAST"));
      }
      else if (cmd.equals("QUIT"))
      {
        reply = "221 2.0.0 Bye\r\n";
      }
      else
      {
        reply = "500 5.5.2 Command not recognized\r\n";
      }
      return reply;
    }

    // MAIL FROM: <addr> APARAMS=hex(user)\hex(slot)\hex(password) MSISDN=CMV
    private String mailFrom(String args)
    {
      User u = authed;
      Matcher m = Pattern.compile("APARAMS=([0-9a-fA-F]*)\\\\([0-9a-fA-F]*)\\\\([0-9a-fA-F]*)").matcher(args);
      if (m.find())
      {
        String slot = unhex(m.group(2));
        synchronized (MailGateway.this)
        {
          u = identify(unhex(m.group(1)), slot.isEmpty() ? null : slot, unhex(m.group(3)));
        }
      }
      if (u == null)
      {
        return "530 5.7.0 Authentication required\r\n";
      }
      from = u;
      rcpts.clear();
      data.setLength(0);
      return "250 2.1.0 Sender OK\r\n";
    }

    private String chunk(boolean last)
    {
      if (!last)
      {
        return "250 2.0.0 " + data.length() + " octets received\r\n";
      }
      if (from == null || rcpts.isEmpty())
      {
        data.setLength(0);
        return "554 5.5.1 No valid recipients\r\n";
      }
      synchronized (MailGateway.this)
      {
        deliver(from, rcpts, data.toString().endsWith("\r\n") ? data.toString() : data + "\r\n");
      }
      String reply = "250 2.0.0 Message accepted for delivery (" + data.length() + " octets)\r\n";
      from = null;
      rcpts.clear();
      data.setLength(0);
      return reply;
    }

    private String decode(String line)
    {
      return line == null ? null : new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8);
    }

    // MailTextHelper.stringToHex writes Integer.toHexString(byte): two digits, or "ffffffxx" for bytes >= 0x80
    private String unhex(String hex)
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int i = 0; i + 1 < hex.length(); i += 2)
      {
        i += hex.startsWith("ffffff", i) && i + 8 <= hex.length() ? 6 : 0;
        b.write(Integer.parseInt(hex.substring(i, i + 2), 16));
      }
      return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
