package unnamed;

import static org.junit.Assert.*;
import static unnamed.PhoneHarness.*;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.device.impl.ui.CommandManager;

// Issue 7: writing and sending mail (new, reply, reply-all, forward, drafts, recipients, links), as alice on the
// gateway replacement; then the rules they rest on (address rules, drafts limit, message assembly).
public class SendMailTest
{
    /**
     * Each test gets 90 seconds, enough for the sign-in plus waits of up to 10 seconds per step.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(90);

    @Before
    public void signInAlice() throws Exception
    {
        start();
        // Gmail (its composer offers "Save a copy in Sent"), terms accepted, the log-in form
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
        type("alice");
        press(DOWN);
        type("alice123");
        press(SELECT);
        // The folder list is the proof that sign-in worked; settle() then lets the screen finish
        // before a test presses keys.
        waitFor("Mail Service", 10000);
        settle();
    }

    @After
    public void tearDown()
    {
        stop();
    }

    // the raw texts of a gateway folder, oldest first
    static String[] mails(String user, String folder)
    {
        // The walk through users, folders and msgs happens while holding mailGateway's monitor, so
        // the copy is taken in one piece against any code that locks the same object.
        synchronized (mailGateway)
        {
            Object f = ((Map) get(((Map) get(mailGateway, "users")).get(user), "folders")).get(folder);
            List msgs = (List) get(f, "msgs");
            String[] out = new String[msgs.size()];
            for (int i = 0; i < out.length; i++) out[i] = (String) get(msgs.get(i), "raw");
            return out;
        }
    }

    static String last(String user, String folder)
    {
        String[] m = mails(user, folder);
        // An empty folder throws ArrayIndexOutOfBoundsException here, since the index is -1.
        return m[m.length - 1];
    }

    static MessageComposer composer()
    {
        // idle() runs first so that the composer the last action opened is already stored in
        // downloadTask.
        idle();
        return (MessageComposer) get(MidletBase.instance, "downloadTask");
    }

    static void fill(Object field, String text)
    {
        // The text is set on the display's event thread, and idle() then waits so the next step
        // sees it.
        display().getDisplay().callSerially(() -> ((TextField) field).setString(text));
        idle();
    }

    static void command(Command c)
    {
        display().commandAction(c, current());
        idle();
    }

    // chooses an entry of MicroEmulator's own menu (its Menu soft key, the entry, Select), as a user does
    static void emulatorMenu(String label)
    {
        display().getDisplay().callSerially(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
        idle();
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) current();
        // If no entry matches the label, the selection is left as it was and that entry gets
        // selected.
        for (int i = 0; i < menu.size(); i++) if (menu.getString(i).equals(label)) menu.setSelectedIndex(i, true);
        display().getDisplay().callSerially(() -> display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu));
        idle();
    }

    // Send, then "Continue?" (data charges) answered with the left soft key; waits until the folder is back
    static void send(MessageComposer m, String to)
    {
        send(m, to, "Mail Service");
    }

    static void send(MessageComposer m, String to, String then)
    {
        // The inbox size is counted before sending, so arrival is detected even when the inbox
        // already holds mail.
        int before = mails(to, "INBOX").length;
        command(m.sendCommand);
        waitFor("Continue?", 5000);
        press(SOFT_LEFT);
        // The message must reach the gateway before the screen named by then is awaited.
        waitFor(() -> mails(to, "INBOX").length > before, 10000);
        waitFor(then, 10000);
    }

    static void focus(String text)
    {
        // This gives up after 30 presses, and the assertion then lists the screen's texts.
        for (int i = 0; i < 30 && !text.equals(focused()); i++) press(DOWN);
        assertEquals(texts().toString(), text, focused());
    }

    static String focused()
    {
        FormItem2 f = ((Menu) screen()).focusItem;
        // Items other than FormItem and TextItem report null.
        return f instanceof FormItem ? ((FormItem) f).getText() : f instanceof TextItem ? ((TextItem) f).text : null;
    }

    static MailWorker session()
    {
        return ((MailController) MidletBase.instance).screenManager.view;
    }

    // opens the current message in the reader (answering the download question)
    static void read(String text)
    {
        press(SELECT);
        waitFor("Continue?", 5000);
        press(SOFT_LEFT);
        waitFor(text, 10000);
    }

    @Test
    public void newMessageGoesToToAndCcAndACopyToOwnSentFolder()
    {
        choose("Write");
        MessageComposer m = composer();
        emulatorMenu("Add Cc/Bcc");
        press(DOWN); // the composer takes keys again
        fill(m.toField, "bob@mail.example");
        fill(m.ccField, "carol@mail.example");
        fill(m.bodyField, "Hello Bob");
        fill(m.extraField, "First line\nsecond line");
        // This ticks "Save a copy in Sent", which is what puts the copy checked in alice's Sent
        // folder.
        display().getDisplay().callSerially(() -> ((ChoiceGroup) m.saveCopyCheckbox).setSelectedIndex(0, true));
        send(m, "bob@mail.example");
        String got = last("bob@mail.example", "INBOX");
        // Here bodyField carries the Subject header and extraField the text, and headers end in
        // CRLF.
        assertTrue(got, got.contains("To: bob@mail.example\r\nCc: carol@mail.example\r\nSubject: Hello Bob\r\n"));
        // A newline inside the text is sent as a bare \n; only the final line end is CRLF.
        assertTrue(got, got.endsWith("\r\n\r\nFirst line\nsecond line\r\n"));
        assertTrue(last("carol@mail.example", "INBOX").contains("Subject: Hello Bob"));
        assertTrue("bcc to self", last("alice@mail.example", "Sent").contains("Subject: Hello Bob"));
        assertFalse(got.contains("Bcc"));
    }

    @Test
    public void replyAllLeavesOutOwnAddressAndTheGatewayQuotesTheOriginal()
    {
        read("Here is the photo from the trip.");
        choose("Reply all");
        MessageComposer m = composer();
        // For a reply, subjectField holds the recipient and bodyField the "Re:" subject.
        assertEquals("bob@mail.example", ((TextField) m.subjectField).getString());
        assertEquals("Re: Holiday photo", ((TextField) m.bodyField).getString());
        command(m.addressCommand);
        // The address list shows only bob, because alice's own address is left out of reply-all.
        assertEquals("[Gmail, To:, bob@mail.example]", texts().toString());
        press(SOFT_RIGHT);
        fill(m.extraField, "Nice one");
        send(m, "bob@mail.example");
        String got = last("bob@mail.example", "INBOX");
        assertTrue(got, got.contains("Subject: Re: Holiday photo\r\n"));
        // The composer sends only "Nice one"; the quoted original in the delivered mail comes from
        // the gateway.
        assertTrue(got, got.contains("\r\n\r\nNice one\r\n\r\n") && got.contains("Here is the photo from the trip."));
    }

    @Test
    public void forwardCarriesTheOriginalWithItsAttachmentThroughTheGateway()
    {
        choose("Forward");
        MessageComposer m = composer();
        assertEquals("Fwd: Holiday photo", ((TextField) m.bodyField).getString());
        fill(m.toField, "carol@mail.example");
        fill(m.extraField, "Look at this");
        send(m, "carol@mail.example");
        String got = last("carol@mail.example", "INBOX");
        assertTrue(got, got.contains("Look at this\r\n--") && got.contains("Content-Type: message/rfc822"));
        assertTrue(got, got.contains("Subject: Holiday photo") && got.contains("filename=\"photo.png\""));
    }

    @Test
    public void aDraftIsSavedOpenedAgainEditedAndSent()
    {
        choose("Write");
        MessageComposer m = composer();
        fill(m.toField, "bob@mail.example");
        fill(m.bodyField, "Later");
        fill(m.extraField, "Send me later");
        // attachCommand saves the composer's contents to Drafts instead of sending.
        command(m.attachCommand);
        MailWorker w = session();
        waitFor("saved in Drafts", 5000);
        press(SELECT);
        waitFor("Mail Service", 5000);
        assertEquals(1, w.lastDraft.store.count);
        // the Drafts folder kept on the phone, opened from the folder list: its row is after the server's Drafts
        choose("Folders");
        // The first "Drafts" row is the server's; DOWN moves past it so the next search finds the
        // phone's own row.
        focus("Drafts");
        press(DOWN);
        focus("Drafts");
        press(SELECT);
        waitFor("Later", 5000);
        assertSame(w.lastDraft, w.primaryFolder.current());
        assertTrue(texts().toString(), texts().contains("bob@mail.example"));   // the draft's row: recipient, subject
        press(SELECT);
        MessageComposer d = composer();
        assertEquals(4, d.mode);
        assertEquals("bob@mail.example", ((TextField) d.toField).getString());
        assertEquals("Send me later", ((TextField) d.extraField).getString());
        fill(d.extraField, "Send me later, edited");
        // After a draft is sent the client reports "Drafts updated." instead of returning to the
        // folder.
        send(d, "bob@mail.example", "Drafts updated.");
        assertTrue(last("bob@mail.example", "INBOX").contains("\r\n\r\nSend me later, edited"));
        // The draft is removed from the store after the send, so this waits rather than asserting
        // at once.
        waitFor(() -> w.lastDraft.store.count == 0, 5000);
    }

    @Test
    public void recentRecipientsAreKeptAndAPickedAddressGoesIntoTheField()
    {
        choose("Write");
        MessageComposer m = composer();
        fill(m.toField, "carol@mail.example");
        fill(m.bodyField, "Hi");
        send(m, "carol@mail.example");
        choose("Write");
        MessageComposer c = composer();
        command(c.editToCommand);
        assertArrayEquals(new String[] { "carol@mail.example" }, session().recentSent);
        assertTrue(texts().toString(), texts().contains("bob@mail.example"));
        focus("postmaster@mail.example");
        press(SELECT);
        // A picked address is written with a trailing ";" so another can follow.
        assertEquals("postmaster@mail.example;", ((TextField) c.toField).getString());
        press(DOWN);
    }

    @Test
    public void aMailtoLinkOpensTheComposerAndAWebLinkGoesToThePhone() throws Exception
    {
        try (java.net.Socket s = new java.net.Socket("smtp.mail.example", 25))
        {
            String data = "From: bob@mail.example\r\nTo: alice@mail.example\r\nSubject: Links\r\n\r\nWrite to carol@mail.example or see http://www.mail.example/ today\r\n";
            // The BDAT size comes from data.length(); data is plain ASCII, so characters equal
            // bytes.
            s.getOutputStream().write(("EHLO t\r\nMAIL FROM: <bob@mail.example> APARAMS=626f62\\\\626f62313233 MSISDN=CMV\r\nRCPT TO: <alice@mail.example>\r\nBDAT "
                    + data.length() + " LAST\r\n" + data + "QUIT\r\n").getBytes("UTF-8"));
            // Reading until the server closes makes sure every reply is consumed and the message
            // is stored.
            while (s.getInputStream().read() >= 0) { }
        }
        waitFor("new messages", 10000);                         // the gateway's SMS about it: closed, then checked by hand
        press(SOFT_RIGHT);
        choose("Check mail");
        waitFor("Links", 10000);
        read("today");
        focus("carol@mail.example");
        press(SELECT);
        MessageComposer m = composer();
        assertEquals(0, m.mode);
        assertEquals("carol@mail.example", ((TextField) m.toField).getString());
        command(m.backCommand);
        waitFor("Discard this message?", 5000);
        press(SELECT);
        waitFor("today", 5000);
        // the phone's platformRequest, as MicroEmulator hands it to its context
        Object common = org.microemu.MIDletBridge.getMicroEmulator();
        Object context = get(common, "emulatorContext");
        List<String> requested = new java.util.ArrayList<String>();
        set(common, "emulatorContext", java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { org.microemu.EmulatorContext.class }, (px, mt, args) -> {
                    if (mt.getName().equals("platformRequest")) return requested.add((String) args[0]);
                    return mt.invoke(context, args);
                }));
        focus("http://www.mail.example/");
        press(SELECT);
        waitFor("opened outside", 5000);
        press(SELECT);
        assertEquals("[http://www.mail.example/]", requested.toString());
        // When the request is accepted, the current MIDlet is replaced.
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 5000); // the client closes for the browser
    }

    // rules: a recipient is needed, each address needs a name, an @ and a dotted domain; nothing is sent otherwise
    @Test
    public void missingOrMalformedRecipientsAreRefused()
    {
        int before = mails("carol@mail.example", "INBOX").length;
        choose("Write");
        MessageComposer m = composer();
        fill(m.extraField, "text");
        command(m.sendCommand);
        waitFor("Please enter a recipient.", 5000);
        press(SELECT);
        for (String bad : new String[] { "bob@mail", "bob mail.example", "@mail.example", "bob@.example" })
        {
            // Each bad address follows a valid one, so a single bad entry refuses the whole list.
            fill(m.toField, "carol@mail.example, " + bad);
            command(m.sendCommand);
            // The data-charge question comes before the address check.
            waitFor("Continue?", 5000);
            press(SOFT_LEFT);
            waitFor("Invalid e-mail address", 5000);
            press(SELECT);
        }
        assertEquals(before, mails("carol@mail.example", "INBOX").length);
    }

    // rules: Drafts holds at most 10 messages
    @Test
    public void theEleventhDraftIsRefused()
    {
        for (int i = 1; i <= 11; i++)
        {
            choose("Write");
            MessageComposer m = composer();
            fill(m.toField, "bob@mail.example");
            fill(m.bodyField, "draft " + i);
            command(m.attachCommand);
            waitFor(i <= 10 ? "saved in Drafts" : "Drafts is full", 5000);
            press(SELECT);
            // The refused eleventh draft leaves no folder to wait for.
            if (i > 10) break;
            waitFor("Mail Service", 5000);
        }
        assertEquals(10, session().lastDraft.store.count);
    }

    // rules: how the SMTP commands are put together (byte count of BDAT, the recent: prefix, BURL, GENURLAUTH)
    @Test
    public void smtpCommandsAreAssembledAsTheGatewayReadsThem() throws Exception
    {
        // "Grüße" is 5 characters but 7 UTF-8 bytes, so BDAT counts 7 + 2 for CRLF = 9.
        assertEquals("BDAT 9 LAST\r\nGr\u00fc\u00dfe\r\n", render(ImapClientMsg.createBdat(null, "Gr\u00fc\u00dfe", new Boolean(true)), 7));
        // "ab" gives 2 + 2 = 4, and without the flag there is no LAST.
        assertEquals("BDAT 4\r\nab\r\n", render(ImapClientMsg.createBdat(null, "ab", new Boolean(false)), 7));
        // The "recent:" prefix is stripped from the address.
        assertEquals("RCPT TO: <bob@mail.example>\r\n", render(ImapClientMsg.createRcptTo(null, "recent:bob@mail.example"), 7));
        assertEquals("BURL \"imap://x/;urlauth=a\" LAST\r\n", render(ImapClientMsg.createBurl(null, "imap://x/;urlauth=a", new Boolean(true)), 7));
        assertEquals("YWxpY2U=\r\n", render(ImapClientMsg.createAuthUser(null, "alice"), 7));
        String[] p = ((MailService) session()).saveFolderNames();
        String url = render(ImapClientMsg.createUrlAuth(null, p, "My Folder", "7", "1"), 6);
        // The space in the folder name is encoded as %20 in the URL.
        assertTrue(url, url.endsWith(" GENURLAUTH \"imap://CMV-" + p[MailService.MODE_SMTP]
                + "@imap.example:50143/My%20Folder/;uid=7/;section=1;urlauth=submit+CMV@java.client\" INTERNAL\r\n"));
        String from = render(ImapClientMsg.createMailFrom(null, p), 7);
        assertTrue(from, from.startsWith("MAIL FROM: <" + p[MailService.MODE_PLAIN] + "> APARAMS=") && from.endsWith(" MSISDN=CMV\r\n"));
    }

    static String render(ImapClientMsg m, int binding) throws Exception
    {
        return new String(TemplateFormatter.convertToBytes(new ImapClientMsg[] { m }, (short) binding), "UTF-8");
    }
}
