package unnamed;

import static org.junit.Assert.*;
import static unnamed.PhoneHarness.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Issue 8, jobs 1-3: the phone's contacts (PIM), the new-mail SMS, compose from a file command; then the SMS rules.
public class PhoneServicesTest
{
    @Before
    public void noContactsLoaded()
    {
        set(ContactEditor.class, "entries", new Vector());
    }

    @After
    public void tearDown()
    {
        stop();
    }

    // signed in, the newest message (bob's "Holiday photo") downloaded and its sender's address focused
    static void openBobsMessage() throws InterruptedException
    {
        signIn("alice@mail.example", "alice123");
        // Opens the newest message; it is not downloaded yet, so the phone asks before continuing.
        press(SELECT);
        waitFor("Continue?", 5000);
        press(SOFT_LEFT);
        waitFor("Here is the photo", 10000);
        Thread.sleep(1000);   // the reader is built again once the image is in
        focusSender();
    }

    static void focusSender()
    {
        // At most nine presses: DOWN while nothing with text is focused, UP otherwise.
        for (int i = 0; i < 9 && !"bob@mail.example".equals(focus()); i++) press(focus() == null ? DOWN : UP);
    }

    static String focus()
    {
        FormItem2 f = ((Menu) screen()).focusItem;
        return f instanceof TextItem ? ((TextItem) f).text : f instanceof FormItem ? ((FormItem) f).getText() : null;
    }

    static Contact contact(String email) throws Exception
    {
        for (Enumeration e = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items(); e.hasMoreElements();)
        {
            Contact c = (Contact) e.nextElement();
            // Only the first e-mail value of each contact is compared.
            if (c.countValues(Contact.EMAIL) > 0 && email.equals(c.getString(Contact.EMAIL, 0))) return c;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void senderAddedToContactsIsLoadedForTheAddressPickerAtTheNextStart() throws Exception
    {
        start();
        openBobsMessage();
        choose("Add to contacts");
        waitFor("<New contact>", 5000);
        press(DOWN, SELECT);
        type("Bob");
        press(SELECT);
        waitFor("Here is the photo", 5000);
        assertEquals("Bob", contact("bob@mail.example").getStringArray(Contact.NAME, 0)[0]);

        set(ContactEditor.class, "entries", new Vector());   // a phone loads the classes afresh
        restart();
        // The next start loads the phone contacts' addresses for the address picker.
        waitFor(() -> ContactEditor.getUniqueEmails().contains("bob@mail.example"), 5000);
    }

    @Test(timeout = 60000)
    public void aPhoneContactGetsTheSendersAddressThenLosesIt() throws Exception
    {
        start();
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
        Contact carol = list.createContact();
        carol.addStringArray(Contact.NAME, Contact.ATTR_NONE, new String[] { "Carol", "", "", "", "" });
        carol.addString(Contact.EMAIL, Contact.ATTR_NONE, "carol@old.example");
        carol.addString(Contact.TEL, Contact.ATTR_NONE, "555-0100");
        carol.commit();
        // Restarted so the new MIDlet finds Carol when it starts.
        restart();
        openBobsMessage();
        choose("Add to contacts");
        // Each phone contact is shown as name, <address> and number.
        waitFor("Carol <carol@old.example> 555-0100", 5000);
        press(DOWN, DOWN);
        assertEquals("Save to contact", softKeys()[1]);
        press(SELECT);
        waitFor("Here is the photo", 5000);
        assertNotNull(contact("bob@mail.example"));

        focusSender();
        choose("Add to contacts");
        waitFor("Carol <bob@mail.example> 555-0100", 5000);
        press(DOWN, DOWN);
        // For a contact that already holds the sender's address, the left soft key removes it.
        assertEquals("Remove e-mail address", softKeys()[0]);
        press(SOFT_LEFT);
        waitFor("Here is the photo", 5000);
        assertNull(contact("bob@mail.example"));
        // Carol is the only contact.
        assertEquals(0, ((Contact) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items().nextElement()).countValues(Contact.EMAIL));
    }

    // bob sends alice a mail through the gateway's SMTP, as any other mail user would
    static void mailFromBob(String subject) throws Exception
    {
        try (Socket s = new Socket("smtp.mail.example", 25))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            String msg = "From: bob@mail.example\r\nTo: alice@mail.example\r\nSubject: " + subject + "\r\n\r\nHi Alice\r\n";
            Base64.Encoder b = Base64.getEncoder();
            // The greeting is read but not checked.
            in.readLine();
            // The BDAT line and its data go out in one write. The loop's own "\r\n" ends the data,
            // so cutting the last two characters here keeps the data at exactly msg.length()
            // bytes.
            for (String c : new String[] { "EHLO phone.test", "AUTH LOGIN", b.encodeToString("bob@mail.example".getBytes()), b.encodeToString("bob123".getBytes()),
                "MAIL FROM:<bob@mail.example>", "RCPT TO:<alice@mail.example>", "BDAT " + msg.length() + " LAST\r\n" + msg.substring(0, msg.length() - 2) })
            {
                out.write(c + "\r\n");
                out.flush();
                String l;
                while ((l = in.readLine()).charAt(3) == '-');
                // AUTH LOGIN's prompts are 334, so a 3xx reply counts as success as well as 2xx.
                assertTrue(c + " -> " + l, l.charAt(0) == '2' || l.charAt(0) == '3');
            }
        }
    }

    @Test(timeout = 60000)
    public void newMailSmsShowsTheNoticeBadgeAndUnreadCount() throws Exception
    {
        start();
        signIn("alice@mail.example", "alice123");
        // Field 13 of account 0 is "1" once signed in; the notices below use it as the account's
        // slot.
        assertEquals("1", EmailAccounts.getAccountField(0, 13));
        mailFromBob("News for you");
        waitFor("1 new message", 10000);
        // Field 11 holds the unread count the notice reported.
        assertEquals("1", EmailAccounts.getAccountField(0, 11));
        assertEquals("(1)", ((FormItem) get(MailController.instance2, "headerItem")).getText());
        press(SELECT);
        waitFor(() -> texts().stream().filter("bob@mail.example"::equals).count() == 3, 10000);
    }

    @Test(timeout = 60000)
    public void fileCommandStartsComposingToItsAddress() throws Exception
    {
        start();
        signIn("alice@mail.example", "alice123");
        press(SOFT_RIGHT);
        File cmd = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/mailcmd.txt");
        cmd.getParentFile().mkdirs();
        Files.write(cmd.toPath(), "ozmailcmd = composeto = bob@mail.example".getBytes());
        restart();   // the harness gives the emulator 001_unnamed/mail.jad, whose "file" property names this file
        waitFor(() -> current() instanceof Form, 10000);
        assertEquals("bob@mail.example", ((TextField) get(get(MailController.instance2, "downloadTask"), "toField")).getString());
        // The MIDlet deletes the file after reading it.
        assertFalse("read once", cmd.exists());
    }

    @Test(timeout = 60000)
    public void smsPayloadRules() throws Exception
    {
        // The "n:m" prefix is matched without regard to case, and spaces around the text are
        // ignored; a pair may hold -1.
        Vector pairs = ServerCodes.parseMapping(" N:M=1=2,3=-1 ");
        assertArrayEquals(new int[] { 1, 2 }, (int[]) pairs.elementAt(0));
        assertArrayEquals(new int[] { 3, -1 }, (int[]) pairs.elementAt(1));
        // An "m:n" prefix, a pair without a second number, and a non-number are each refused with
        // IllegalArgumentException.
        for (String bad : new String[] { "m:n=1=2", "n:m=1", "n:m=1=x" })
            try
            {
                ServerCodes.parseMapping(bad);
                fail(bad);
            }
            catch (IllegalArgumentException e) { }

        start();
        EmailAccounts.addAccount(8, "ann@gmail.com", "ann", "secret", true, "", "", -1, "", "", "");
        EmailAccounts.addAccount(3, "al@aim.com", "al", "secret", true, "", "", -1, "", "", "");
        // Account 0 takes slot 1 and account 1 takes slot 2; both start with a count of 3.
        EmailAccounts.setAccountField(0, 13, "1", true);
        EmailAccounts.setAccountField(1, 13, "2", true);
        EmailAccounts.setAccountField(0, 11, "3", true);
        EmailAccounts.setAccountField(1, 11, "3", true);
        MailController c = MailController.instance2;
        // Slot 1 gives 3 + 2 = 5; for slot 2, the 3 is replaced by 2.
        c.showMessage("n:m=1=2,2=2");   // Gmail adds to its count, AIM takes the reported count as is
        assertEquals("5", EmailAccounts.getAccountField(0, 11));
        assertEquals("2", EmailAccounts.getAccountField(1, 11));
        c.showMessage("n:m=9=4");       // a slot with no account on this phone
        // Adding 0 leaves the count at 5.
        c.showMessage("n:m=1=0");
        c.showMessage("hello");         // not a notice
        assertEquals("5", EmailAccounts.getAccountField(0, 11));
        c.showMessage("n:m=1=-1");      // count unknown: cleared
        assertEquals("0", EmailAccounts.getAccountField(0, 11));
    }
}
