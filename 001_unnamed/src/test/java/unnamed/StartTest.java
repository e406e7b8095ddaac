package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneHarness.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;

// The start chain: MobileClient -> SplashCanvas -> MailController.onStart -> the first screen.
public class StartTest
{
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @After
    public void stopPhone()
    {
        stop();
    }

    @Test
    public void firstStartShowsTheSplashThenTheProviderChooser() throws Exception
    {
        Vector<Throwable> died = new Vector<Throwable>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Every thread's uncaught exception is collected, and the old handler is restored in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        boolean[] splash = { false };
        // The splash may be up only briefly, so it is polled for the whole start.
        Thread watch = new Thread(() -> {
            while (!Thread.interrupted())
            {
                try
                {
                    MIDlet m = MIDletBridge.getCurrentMIDlet();
                    if (MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() instanceof SplashCanvas
                        && get(SplashCanvas.class, "logo") != null) splash[0] = true;
                }
                catch (RuntimeException e) { } // no MIDlet or display yet
            }
        });
        watch.start();
        try
        {
            start();
        }
        finally
        {
            watch.interrupt();
            // join() comes before splash[0] is read, so the watcher's write is visible here.
            watch.join();
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertTrue("the splash was shown with its logo", splash[0]);
        assertEquals("[]", died.toString());
        List<String> t = texts();
        assertEquals("Choose your e-mail provider:", t.get(0));
        assertTrue(t.toString(), t.contains("Gmail") && t.contains("Yahoo! Mail") && t.contains("AOL"));
        // A first start stores no account.
        assertEquals(0, EmailAccounts.getAccountCount());
    }

    @Test
    public void withAnAccountTheStartShowsTheAccountList() throws Exception
    {
        start();
        EmailAccounts.addAccount(8, "alice@gmail.com", "alice", "secret", true, "", "", -1, "", "", "");
        // The restart makes the start chain run again with the stored account present.
        restart();
        List<String> t = texts();
        assertTrue(t.toString(), t.contains("alice@gmail.com*"));
        assertTrue(t.toString(), t.contains("Add account"));
        assertFalse(t.contains("Choose your e-mail provider:"));
    }
}
