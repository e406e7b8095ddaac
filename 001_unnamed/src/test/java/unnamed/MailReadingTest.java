package unnamed;

import static org.junit.Assert.*;
import static unnamed.PhoneHarness.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

// Issue 6, jobs 3-6: open an account (list, paging, folders, refresh), read (pages, read/unread, wrong password),
// an image attachment (view, save), delete (one, marked, with the confirmation the settings ask for).
public class MailReadingTest
{
    @After
    public void tearDown()
    {
        stop();
    }

    // the gateway's messages of a folder: {subject, flags}
    static List<Object[]> mails(String user, String folder)
    {
        List<Object[]> out = new ArrayList<Object[]>();
        // Read under the gateway's lock, because its folders change while the MIDlet talks to it.
        synchronized (mailGateway)
        {
            Object f = ((Map) get(((Map) get(mailGateway, "users")).get(user), "folders")).get(folder);
            for (Object m : (List) get(f, "msgs"))
            {
                String raw = (String) get(m, "raw");
                // 11 is the length of "\r\nSubject: ". Every stored message is expected to have a
                // Subject line.
                int i = raw.indexOf("\r\nSubject: ") + 11;
                // The flags set itself is returned, so callers can change the gateway's state
                // through it.
                out.add(new Object[] { raw.substring(i, raw.indexOf("\r\n", i)), get(m, "flags") });
            }
        }
        return out;
    }

    static Set<String> flags(String user, String subject)
    {
        for (Object[] m : mails(user, "INBOX")) if (m[0].equals(subject)) return (Set<String>) m[1];
        // Null when no message has this subject, which the tests read as deleted.
        return null;
    }

    static String focused()
    {
        FormItem2 f = ((Menu) screen()).focusItem;
        return f instanceof FormItem ? ((FormItem) f).getText() : f instanceof TextItem ? ((TextItem) f).text : null;
    }

    // moves the focus with key until the focused item's text contains s
    static void focus(int key, String s)
    {
        // At most 80 presses, then the assertion reports the screen.
        for (int i = 0; i < 80 && (focused() == null || !focused().contains(s)); i++) press(key);
        assertTrue(s + " not focused in " + texts(), focused() != null && focused().contains(s));
    }

    // opens the focused message, downloading it when asked
    static void open(String text)
    {
        press(SELECT);
        // A message not yet downloaded asks first; the left soft key accepts.
        if (texts().stream().anyMatch(t -> t != null && t.contains("Continue?"))) press(SOFT_LEFT);
        waitFor(text, 10000);
    }

    @Test(timeout = 60000)
    public void openAccountListsInboxPagesSwitchesFoldersAndRefreshes() throws Exception
    {
        start();
        signIn("bob@mail.example", "bob123");
        // Each row lists the sender, then the subject.
        assertEquals("Holiday photo", texts().get(texts().indexOf("carol@mail.example") + 1)); // sender, subject, date
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("Thu, ") || t.matches("\\w{3}, .*")));
        MessageStore st = ((MailWorker) get(get(MailController.instance2, "screenManager"), "view")).primaryFolder.current().store;
        assertEquals(10, st.count);
        assertArrayEquals(new int[] { 0, 0, 1 }, new int[] { st.readState[0], st.readState[1], st.readState[2] }); // unread marks
        focus(DOWN, "More messages");
        press(SELECT);
        waitFor("Newsletter 15", 10000);
        focus(UP, "Previous messages");
        press(SELECT);
        waitFor("Holiday photo", 10000);
        // Two RIGHTs move to another folder, which asks whether to update it.
        press(RIGHT, RIGHT);
        waitFor("Update it now?", 5000);
        press(SELECT);
        waitFor("Meeting notes", 10000);
        // Back in the inbox, the list is shown again without a question.
        press(LEFT, LEFT);
        waitFor("Holiday photo", 5000);
        synchronized (mailGateway)
        {
            Object inbox = ((Map) get(((Map) get(mailGateway, "users")).get("bob@mail.example"), "folders")).get("INBOX");
            // The method is private to the gateway, so it is reached by reflection.
            Method add = inbox.getClass().getDeclaredMethod("add", String.class, String[].class);
            add.setAccessible(true);
            add.invoke(inbox, "From: alice@mail.example\r\nTo: bob@mail.example\r\nSubject: Fresh news\r\n" +
                       "Date: Fri, 11 Dec 2026 00:40:00 +0000\r\n\r\nHello.\r\n", new String[0]);
        }
        choose("Check mail");
        waitFor("Fresh news", 10000);
    }

    @Test(timeout = 60000)
    public void readingPagesMarksReadAndUnreadAndAWrongPasswordIsRefused() throws Exception
    {
        start();
        // The message is made unread on the gateway, so opening it has to set \Seen again.
        flags("bob@mail.example", "Welcome").remove("\\Seen");
        signIn("bob@mail.example", "bob123");
        focus(DOWN, "Mail Service");
        open("Welcome to your mobile mailbox.");
        // The first page stops before "Tip 30".
        assertFalse(texts().toString(), texts().stream().anyMatch(t -> t.contains("Tip 30")));
        waitFor(() -> flags("bob@mail.example", "Welcome").contains("\\Seen"), 5000);
        focus(DOWN, "Next page");
        press(SELECT);
        waitFor("Tip 30", 10000);
        focus(DOWN, "Previous page");
        press(SELECT);
        waitFor("Tip 1:", 10000);
        choose("Mark as unread");
        waitFor(() -> !flags("bob@mail.example", "Welcome").contains("\\Seen"), 5000);
        waitFor("More messages", 5000);   // back in the list
        choose("Sign out");
        waitFor("Add account", 5000);
        synchronized (mailGateway)
        {
            set(((Map) get(mailGateway, "users")).get("bob@mail.example"), "password", "changed"); // changed on the web
        }
        press(SELECT);
        waitFor("Please check your user", 10000);
    }

    @Test(timeout = 60000)
    public void imageAttachmentIsShownAndSavedToThePicturesFolder() throws Exception
    {
        start();
        // The emulator keeps its e: root under user.home.
        File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/photo.png");
        signIn("alice@mail.example", "alice123");
        open("Here is the photo");
        focus(DOWN, "photo.png");
        press(SELECT);
        waitFor(() -> screen() == get(MailController.instance2, "thumbnailScreen"), 10000);
        press(SOFT_RIGHT);
        waitFor("Here is the photo", 10000);
        assertEquals("Reply", softKeys()[1]); // back in the message, the centre key does what it says
        press(SELECT);
        assertEquals("bob@mail.example", ((TextField) ((MessageComposer) get(MidletBase.instance, "downloadTask")).toField).getString());
        byte[] png = Files.readAllBytes(saved.toPath());
        // Bytes 1 to 3 of a PNG file's signature read "PNG".
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        // user.home stays the same for every test in this JVM, so the file is removed.
        saved.delete();
    }

    @Test(timeout = 60000)
    public void deletesOneMessageThenMarkedOnesAsTheConfirmationSettingAsks() throws Exception
    {
        start();
        signIn("bob@mail.example", "bob123");
        choose("Delete");
        waitFor("Delete this message?", 5000);
        // Ticks "Don't ask again" before confirming with the left soft key.
        press(SELECT);          // "Don't ask again"
        press(SOFT_LEFT);
        waitFor(() -> flags("bob@mail.example", "Holiday photo") == null, 10000);
        waitFor("Lunch tomorrow?", 10000);
        choose("Mark");
        press(DOWN);
        choose("Mark");
        choose("Delete marked");   // no question: the setting says not to ask again
        waitFor(() -> flags("bob@mail.example", "Lunch tomorrow?") == null && flags("bob@mail.example", "Welcome") == null, 10000);
        // Three of the inbox's messages are gone and 22 are left.
        assertEquals(22, mails("bob@mail.example", "INBOX").size());
    }
}
