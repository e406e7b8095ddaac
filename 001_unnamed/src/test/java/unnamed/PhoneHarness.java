package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pim.PIM;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.oz.mobile.libraries.application.MobileClient;

// Test harness: the gateway replacement and the mail MIDlet in MicroEmulator's headless mode, in this JVM.
// start() gives a fresh phone (empty record stores in memory, empty address book, its files in a new
// temporary user.home), restart() a new MIDlet on the same stores.
public class PhoneHarness
{
    /**
     * Negative codes, the values Menu.onKeyDown reads for the non-character keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    public static gateway.MailGateway mailGateway;
    public static MobileClient midlet;

    static
    {
        // Set once per JVM, before any phone file is written; every later start() uses the same
        // directory.
        try { System.setProperty("user.home", Files.createTempDirectory("phone").toString()); } // the phone's files
        catch (IOException e) { throw new ExceptionInInitializerError(e); }
    }

    public static MobileClient start() throws Exception
    {
        // Ends the previous test's MIDlet and gateway first.
        stop();
        ((Vector<?>) get(PIM.getInstance(), "records")).clear(); // an empty address book too
        ((File) get(PIM.class, "FILE")).delete();
        // A new gateway from users.txt, so every start() sees the mailboxes as that file lists
        // them.
        mailGateway = gateway.MailGateway.start(new File("stubs/users.txt"));
        // Runs before the MIDlet class starts, so it finds its statics as on a first start.
        reset();
        Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", MobileClient.class.getName(),
            "--propertiesjad", "001_unnamed/mail.jad" }); // JAD properties (pictures path)
        return started();
    }

    public static MobileClient restart()
    {
        // The gateway, record stores and files stay; only the MIDlet is new.
        stopMidlet();
        reset();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    public static void stop()
    {
        // The gateway is stopped even when waiting for the MIDlet's end fails.
        try { stopMidlet(); }
        finally
        {
            if (mailGateway != null) mailGateway.stop();
            mailGateway = null;
        }
    }

    // the statics one run of the MIDlet leaves behind (a phone loads the classes afresh each start)
    static void reset()
    {
        MobileClient.initialized = false;
        SplashCanvas.lock = new Object();
        SplashCanvas.stopRequested = false;
        set(MidletBase.class, "started", false);
        set(MailController.class, "firstRun", true);
        set(MessageListScreen.class, "initFlag", true);
        ScreenManager.destroy();
        MidletBase.resourceManager = null; // its transport and session slots belong to the last run
    }

    // a field of o, or a static one where o is a Class (private ones too)
    public static void set(Object o, String name, Object value)
    {
        try { field(o, name).set(o instanceof Class ? null : o, value); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    public static Object get(Object o, String name)
    {
        try { return field(o, name).get(o instanceof Class ? null : o); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static Field field(Object o, String name) throws NoSuchFieldException
    {
        // Walks up the superclasses; the NoSuchFieldException from the topmost class is the one
        // thrown.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass())
        {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException e) { if (c.getSuperclass() == null) throw e; }
        }
    }

    static MobileClient started()
    {
        // A restart must wait for a different MIDlet object rather than accept the old one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MobileClient && MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        midlet = (MobileClient) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> SplashCanvas.stopRequested && screen() != null && current() == ScreenManager.getCanvas()
            && get(MailController.instance2, "screenManager") != null && get(MidletBase.class, "thread") == null, 10000); // onStop ran
        return midlet;
    }

    static void stopMidlet()
    {
        // Read before the destroy, so the wait checks this run's worker.
        MailController c = MailController.instance2;
        // Destroyed only while it is still current; one that exited by itself is only waited for.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
            ((Common) MIDletBridge.getMicroEmulator()).notifyDestroyed(MIDletBridge.getMIDletContext(midlet));
        if (midlet != null) waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet && c.worker == null, 10000); // SMS port closed (also when it exited itself)
        midlet = null;
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current()
    {
        return display().getCurrent();
    }

    // the client's own screen (a Menu, or a DisplayableWrapper round a native screen)
    public static ScreenView screen()
    {
        return ScreenManager.getScreen();
    }

    // waits until the transport has no request queued or running (results shown), then for the events they posted
    public static void settle()
    {
        Ticker t = MidletBase.resourceManager.ticker;
        // Idle means an empty queue and a thread parked in WAITING; both are read while holding
        // the ticker.
        waitFor(() -> { synchronized (t) { return ((Vector<?>) get(t, "queue")).isEmpty() && ((Thread) get(t, "thread")).getState() == Thread.State.WAITING; } }, 15000);
        idle();
    }

    // presses and releases the keys one by one (key codes as Menu.onKeyDown reads them) on the screen shown
    // last, and lets the events run
    public static void press(int... keys)
    {
        idle();
        for (int k : keys)
        {
            // Each key is pressed, released and its events run before the next key, so every key
            // acts on the screen the previous one led to.
            display().keyPressed(k);
            display().keyReleased(k);
            idle();
        }
    }

    // waits until the event queue has run what came before, and the screen changes that asked for
    public static void idle()
    {
        final boolean[] done = { false };
        Display d = display().getDisplay();
        // The outer call runs after every event queued before it; the inner one is queued behind
        // whatever those events queued in turn, such as a screen change.
        d.callSerially(() -> d.callSerially(() -> { synchronized (done) { done[0] = true; } }));
        // A MIDlet that has ended runs no more events, so its end also stops the wait.
        waitFor(() -> { synchronized (done) { return done[0] || MIDletBridge.getCurrentMIDlet() != midlet; } }, 5000); // or it ended
    }

    // types into the focused text field: FormItem.setText, as the field's own TextBox editor commits it
    public static void type(String s)
    {
        FormItem f = (FormItem) ((Menu) screen()).focusItem;
        // Runs on the event thread, as the editor's commit would.
        display().getDisplay().callSerially(() -> f.setText(s));
        idle();
    }

    // the texts of the current screen: title and items of the Menu (and of its message popup), or the native screen's text
    public static List<String> texts()
    {
        List<String> t = new ArrayList<String>();
        Displayable d = current();
        if (d != null && d.getTitle() != null) t.add(d.getTitle());
        if (d instanceof TextBox) t.add(((TextBox) d).getString());
        if (screen() instanceof Menu) add(t, (Menu) screen());
        // An open popup's items follow the screen's own items.
        if (get(Menu.class, "activeMenu") != null) add(t, (Menu) get(Menu.class, "activeMenu"));
        return t;
    }

    // the labels on the soft keys of the current Menu: left, middle, right (null where none)
    public static String[] softKeys()
    {
        String[] k = { "leftCommand", "middleCommand", "rightCommand" };
        for (int i = 0; i < 3; i++) { Command c = (Command) get(screen(), k[i]); k[i] = c == null ? null : c.getLabel(); }
        return k;
    }

    static void add(List<String> t, Menu m)
    {
        for (FormItem2 i = m.firstItem; i != null; i = i.next)
        {
            if (i instanceof TextItem) t.add(((TextItem) i).text);
            if (!(i instanceof FormItem)) continue;
            FormItem f = (FormItem) i;
            if (f.label != null) t.add(f.label);
            if (f.text != null && f.text.length() > 0) t.add(f.text.toString());
            if (f.choices != null) for (String c : f.choices) t.add(c);
            if (f.cells != null) for (StringBuffer c : f.cells) if (c != null) t.add(c.toString());
            if (f.details != null) for (String d : f.details) t.add(d); // a message row's subject and date
        }
    }

    // signs in as a user does on a fresh phone: first provider (AIM), its terms, the log-in form, "password stored" notice
    public static void signIn(String user, String password)
    {
        // The first SELECT picks the first provider; the second accepts its terms.
        press(SELECT, SELECT);
        type(user);
        press(DOWN);
        type(password);
        press(SELECT);
        waitFor("stored", 5000);
        press(SELECT);
        waitFor("Mail Service", 10000);
        // Waits until the first fetch of the list has been shown.
        settle();
    }

    // opens the options popup (left soft key) and picks the entry with this label
    public static void choose(String label)
    {
        settle();
        press(SOFT_LEFT);
        // Looks at up to 20 entries, pressing DOWN after each miss.
        for (int i = 0; i < 20; i++, press(DOWN))
            if (label.equals(((FormItem) ((Menu) screen()).focusItem).getText()))
            {
                press(SELECT);
                return;
            }
        fail(label + " not in " + texts());
    }

    // waits until a text on the screen contains s
    public static void waitFor(String s, long ms)
    {
        waitFor(() -> texts().stream().anyMatch(x -> x != null && x.contains(s)), ms);
    }

    public static void waitFor(BooleanSupplier ok, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean())
        {
            // Shows "-" when the MIDlet has gone, since its screen can no longer be read.
            if (System.currentTimeMillis() > end) fail("timed out; screen: " + (MIDletBridge.getCurrentMIDlet() != midlet ? "-" : texts()));
            // Polls every 20 ms. An interrupt does not end the wait; only the deadline does.
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }
}
