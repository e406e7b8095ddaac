package unnamed;

import static org.junit.Assert.*;
import static unnamed.PhoneHarness.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mobile.libraries.application.MobileClient;

// Issue 8, jobs 4-7: quick texts, settings, help/about, idle timeout and exit; then the quick-text and settings storage rules.
public class MailExtrasTest
{
    @After
    public void tearDown()
    {
        stop();
    }

    /**
     * Finds the item on the current Menu whose label matches, and fails with the screen's texts
     * when none does.
     */
    static FormItem choiceGroup(String label)
    {
        for (FormItem2 i = ((Menu) screen()).firstItem; i != null; i = i.next)
            if (i instanceof FormItem && label.equals(((FormItem) i).label)) return (FormItem) i;
        throw new AssertionError(label + " not in " + texts());
    }

    // the first line of each row of the message list
    static java.util.List<String> firstLines()
    {
        java.util.List<String> t = new java.util.ArrayList<String>();
        for (FormItem2 i = ((Menu) screen()).firstItem; i != null; i = i.next)
            if (i instanceof FormItem && ((FormItem) i).cells != null) t.add(((FormItem) i).cells[0].toString());
        return t;
    }

    /**
     * The MIDlet counts as gone once the emulator's current MIDlet is no longer the one that was
     * running when this was called.
     */
    static void gone()
    {
        MobileClient m = midlet;
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != m, 5000);
    }

    // an account on the phone and a new start: the account list
    static void withAccount()
    {
        // The account is written straight to the store, so only a newly started MIDlet starts from
        // it.
        EmailAccounts.addAccount(0, "alice@mail.example", "alice", "alice123", true, "", "", -1, "", "", "");
        restart();
    }

    @Test(timeout = 60000)
    public void quickTextsAreEditedDeletedAndInsertedIntoTheMessage() throws Exception
    {
        start();
        signIn("alice@mail.example", "alice123");
        choose("Write");
        MessageComposer c = (MessageComposer) get(MailController.instance2, "downloadTask");
        TextField body = (TextField) get(c, "extraField");
        // Runs on the event thread, as a key press would; the composer itself listens for the
        // message field's commands.
        display().getDisplay().callSerially(() -> ((ItemCommandListener) c).commandAction(c.addReplyCommand, body)); // "Insert quick text" on the message field
        waitFor("10. Please call me back.", 5000);
        press(DOWN);
        choose("Edit");
        waitFor(() -> current() instanceof Form, 5000);
        Form f = (Form) current();
        ((TextField) f.get(0)).setString("Back at five.");
        display().commandAction((Command) get(CommandForm.class, "okCommand"), f);
        // One DOWN moved to the second entry, so the edit shows as "2.".
        waitFor("2. Back at five.", 5000);
        press(DOWN, DOWN);
        choose("Delete");
        waitFor(Lang.getString(52), 5000);
        press(SELECT);
        // The deleted third entry keeps its place and its number, shown as "<empty>".
        waitFor("3. <empty>", 5000);
        press(DOWN, SELECT);
        // The message field was empty, so after the second entry is inserted it holds exactly that
        // text.
        waitFor(() -> "Back at five.".equals(body.getString()), 5000);
        assertSame(get(c, "screen"), current());
        press(DOWN);
    }

    @Test(timeout = 60000)
    public void settingsShowSubjectsFirstAndStayAfterRestart() throws Exception
    {
        start();
        signIn("alice@mail.example", "alice123");
        choose("Preferences"); // AIM's name for the settings
        press(DOWN, SELECT, SOFT_LEFT); // "Subject" first, Save
        waitFor(() -> firstLines().contains("Welcome"), 5000);
        restart();
        choose("Settings");
        // Choice 1 is "Subject"; reading it after a restart shows that the setting was stored.
        assertTrue(choiceGroup(Lang.getString(10)).isChecked(1));
    }

    @Test(timeout = 60000)
    public void aboutShowsTheVersion() throws Exception
    {
        start();
        withAccount();
        choose("About");
        waitFor("Mobile E-mail", 5000);
        assertTrue(texts().toString(), texts().contains(midlet.getAppProperty("MIDlet-Version")));
    }

    @Test(timeout = 60000)
    public void idleAlertThenExit() throws Exception
    {
        start();
        set(MidletBase.class, "lastActivityTime", System.currentTimeMillis() - 600500); // ten minutes without a key
        waitFor("idle", 5000);
        set(MidletBase.class, "lastActivityTime", System.currentTimeMillis() - 660500); // and one more
        gone();
    }

    @Test(timeout = 60000)
    public void exitAsksFirst() throws Exception
    {
        start();
        press(SOFT_LEFT);
        waitFor(Lang.getString(48), 5000);
        display().keyPressed(SOFT_LEFT); // Yes
        gone();
    }

    // the settings form writes the switches the way the screens read them: "No" everywhere, then exit asks nothing
    @Test(timeout = 60000)
    public void settingsNoMeansNoPrompt() throws Exception
    {
        start();
        withAccount();
        choose("Settings");
        press(DOWN); // past "Subject"
        for (int i = 0; i < 4; i++) press(DOWN, DOWN, SELECT); // "No" of the four yes/no settings
        press(SOFT_LEFT);
        // "No" is stored as 1 in globals 2 and 9, and as 0 in globals 3 and 8.
        assertEquals(Arrays.asList(1, 0, 0, 1), Arrays.asList(EmailAccounts.getGlobalInt((short) 2), EmailAccounts.getGlobalInt((short) 3),
            EmailAccounts.getGlobalInt((short) 8), EmailAccounts.getGlobalInt((short) 9)));
        restart();
        assertEquals(1, EmailAccounts.getGlobalInt((short) 9));
        // With global 9 at 1, Exit ends the MIDlet without asking.
        choose("Exit");
        gone();
    }

    // QUICKTEXT: ten defaults; a delete leaves "<empty>" in its place; edits are kept; additions stop at 500 bytes
    @Test(timeout = 60000)
    public void quickTextStorage() throws Exception
    {
        start();
        String[] t = EmailAccounts.getQuickTexts();
        assertEquals(10, t.length);
        assertEquals(Lang.getString(182), t[0]);
        assertTrue(EmailAccounts.removeQuickText(0));
        // Only indexes 0 to 9 exist, so 10 is refused.
        assertFalse(EmailAccounts.removeQuickText(10));
        t = EmailAccounts.getQuickTexts();
        // A removal leaves a placeholder instead of shifting the list, so entry 1 is still the
        // second default.
        assertEquals("<empty>", t[0]);
        assertEquals(Lang.getString(183), t[1]);
        t[0] = "Home soon.";
        EmailAccounts.setQuickTexts(t);
        restart();
        assertEquals("Home soon.", EmailAccounts.getQuickTexts()[0]);
        char[] big = new char[400];
        Arrays.fill(big, 'x');
        // 400 bytes on top of the ten stored texts go past the 500-byte limit, so the add is
        // refused and nothing is appended.
        assertFalse(EmailAccounts.addQuickText(new String(big)));
        assertTrue(EmailAccounts.addQuickText("Bye."));
        // An accepted addition goes after the ten entries, at index 10.
        assertEquals("Bye.", EmailAccounts.getQuickTexts()[10]);
    }
}
