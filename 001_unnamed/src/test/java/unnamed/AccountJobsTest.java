package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneHarness.*;

import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Issue 6, jobs 1, 2 and 7: add, edit, delete, set default and sign out of accounts, pressed as a user does,
// against the gateway replacement; then the rules they rest on (gateway codes, account storage).
public class AccountJobsTest
{
    /**
     * Bounds each test, since the harness waits on screens and the gateway.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * Each test starts a fresh phone, so state never leaks between tests.
     */
    @After
    public void stopPhone()
    {
        stop();
    }

    // the gateway's registration of an address (slot -> registration), or null
    static Object registration(String address)
    {
        for (Object r : ((Map<?, ?>) get(mailGateway, "slots")).values())
            if (get(get(r, "user"), "address").equals(address)) return r;
        return null;
    }

    // from the provider chooser: a provider without a domain picker, its terms, the login form, the inbox
    static void addAccount(int provider, String user, String password, String inboxText)
    {
        // provider is the entry's position in the chooser, counted from the top.
        for (int i = 0; i < provider; i++) press(DOWN);
        press(SELECT);
        // Only some providers show terms, so either screen may come first.
        waitFor(() -> texts().toString().contains("you accept?") || texts().contains("Sign in automatically"), 5000);
        if (texts().toString().contains("you accept?")) press(SELECT);
        waitFor("Sign in automatically", 5000);
        type(user);
        press(DOWN);
        type(password);
        press(SELECT);
        waitFor(inboxText, 15000);
        press(SOFT_RIGHT);
        waitFor("Add account", 5000);
    }

    // on the account list: focus the account, open its Menu and choose the entry
    static void menu(int account, String entry)
    {
        // Moves to the top of the list, assuming at most six entries above; the focused label must
        // equal the account index.
        press(UP, UP, UP, UP, UP, UP);
        for (int i = 0; i < account; i++) press(DOWN);
        assertEquals("" + account, ((FormItem2) ((Menu) screen()).focusItem).label);
        press(SOFT_LEFT);
        // Tries up to 8 entries, and the assert fails if the entry is not found.
        for (int i = 0; i < 8 && !focused().equals(entry); i++) press(DOWN);
        assertEquals(entry, focused());
        press(SELECT);
    }

    static String focused()
    {
        Object f = ((Menu) screen()).focusItem;
        return f instanceof TextItem ? ((TextItem) f).text : f instanceof FormItem ? ((FormItem) f).getText() : "";
    }

    @Test
    public void addAccountsRefusingEmptyFieldsAcceptingTermsUpToFive() throws Exception
    {
        start();
        press(DOWN, DOWN, DOWN, SELECT);             // Comcast: its terms, then its domains
        waitFor("you accept?", 5000);
        press(SELECT);
        waitFor("@attbi.net", 5000);
        press(SELECT);
        press(SELECT);                               // Sign in with nothing filled in
        waitFor("Please enter your e-mail address.", 5000);
        press(SELECT);
        type("alice");
        press(SELECT);
        waitFor("Please enter your password.", 5000);
        // A refused form stores no account.
        assertEquals(0, EmailAccounts.getAccountCount());
        press(SELECT);
        type("alice9");
        press(SELECT);                               // the gateway refuses the password (8000)
        waitFor("Your account could not be", 15000);
        // A refused password leaves nothing registered at the gateway.
        assertEquals(null, registration("alice@mail.example"));
        press(SELECT);
        waitFor("alice9", 5000);
        type("alice123");
        press(SELECT);
        waitFor("Holiday photo", 15000);
        press(SOFT_RIGHT);
        waitFor("Add account", 5000);
        press(DOWN, SELECT);                         // Add account: carol at Yahoo! must accept the terms of use (8011)
        addAccount(2, "carol", "carol123", "alice@mail.example");
        assertTrue(texts().toString(), texts().contains("alice*") && texts().contains("carol"));
        assertEquals("1", get(registration("alice@mail.example"), "slot").toString());
        assertEquals("2", get(registration("carol@mail.example"), "slot").toString());
        // Field 18 is "1" while signed in and "0" after sign out, as signOutOfAnAccount checks.
        assertEquals("1", EmailAccounts.getAccountField(1, 18));
        // Three more accounts make five, so the next Add account is refused.
        for (int i = 0; i < 3; i++)
            EmailAccounts.addAccount(8, "user" + i, "user" + i, "pw", true, "", "", -1, "", "", "");
        restart();
        assertTrue(texts().toString(), texts().contains("user2"));
        while (!"Add account".equals(((FormItem) ((Menu) screen()).focusItem).getText())) press(DOWN);
        press(SELECT);
        waitFor("You can set up at most 5 ", 5000);
    }

    @Test
    public void editDeleteAndSetTheDefaultAccount() throws Exception
    {
        start();
        addAccount(6, "alice", "alice123", "Holiday photo");      // Gmail
        press(DOWN, SELECT);
        addAccount(6, "bob", "bob123", "Lunch tomorrow?");
        assertTrue(texts().toString(), texts().contains("alice*") && texts().contains("bob"));
        menu(1, "Set as default");
        waitFor("bob*", 5000);
        set(EmailAccounts.class, "dirty", false);                 // ended as by the emulator's File > Exit: no destroyApp
        restart();                                                // to store what is left
        waitFor("bob*", 5000);
        // Index 1 is bob, the second account added.
        assertEquals(1, EmailAccounts.getCurrentAccountIndex());
        assertTrue((Boolean) get(registration("alice@mail.example"), "notify"));
        menu(0, "Edit account");                                  // fetch mode off: registered again without notifications
        waitFor("Edit account", 5000);
        assertTrue(texts().toString(), texts().contains("Port:"));
        press(DOWN, DOWN, DOWN, DOWN, DOWN, UP);
        press(SELECT, SOFT_LEFT);
        // The edit is saved only once the gateway re-registration has finished, hence the wait.
        waitFor(() -> "off".equals(EmailAccounts.getAccountField(0, 19)), 15000);
        waitFor("Add account", 5000);
        assertFalse((Boolean) get(registration("alice@mail.example"), "notify"));
        menu(1, "Delete account");                                // bob goes, and his registration at the gateway
        waitFor("Delete the account bob?", 5000);
        press(SELECT);
        // Deletion reaches the gateway asynchronously.
        waitFor(() -> registration("bob@mail.example") == null, 15000);
        assertEquals(1, EmailAccounts.getAccountCount());
        assertEquals("alice", EmailAccounts.getAccountField(0, 4));
        restart();                                                // all of it is stored
        assertTrue(texts().toString(), texts().contains("alice*") && !texts().toString().contains("bob"));
        assertEquals("off", EmailAccounts.getAccountField(0, 19));
    }

    @Test
    public void signOutOfAnAccount() throws Exception
    {
        start();
        addAccount(2, "carol", "carol123", "alice@mail.example");   // Yahoo!: logs in with the gateway's token
        press(SELECT);
        waitFor("Holiday photo", 15000);
        settle();
        press(SOFT_LEFT, UP);
        assertEquals("Sign out", focused());
        press(SELECT);
        waitFor("Add account", 5000);
        assertEquals("0", EmailAccounts.getAccountField(0, 18));
        // Pressing before the view is released would hit the old screen.
        waitFor(() -> ((ScreenController) get(MailController.instance2, "screenManager")).view == null, 5000);
        settle();
        press(SELECT);                                            // opening it again asks the password, signs in again
        waitFor("Sign in automatically", 5000);
        type("carol123");
        press(SELECT);
        waitFor("Holiday photo", 15000);
        assertEquals("1", EmailAccounts.getAccountField(0, 18));
    }

    @Test
    public void gatewayCodesAreClassified()
    {
        assertTrue(ServerCodes.isAuthRequired(8000) && !ServerCodes.isAuthRequired(8001));
        // Retry and busy codes are disjoint.
        for (int c : new int[] { 8010, 8020, 8021 }) assertTrue(ServerCodes.isRetryCode(c) && !ServerCodes.isBusyCode(c));
        for (int c : new int[] { 8019, 8022, 8023, 8024, 8030, 8031, 8032 }) assertTrue(ServerCodes.isBusyCode(c) && !ServerCodes.isRetryCode(c));
        // 8011 (terms of use) is neither retry nor busy.
        assertFalse(ServerCodes.isBusyCode(8011) || ServerCodes.isRetryCode(8011) || ServerCodes.isBusyCode(8053));
        assertTrue(ServerCodes.isNotFound(8040) && ServerCodes.isTimeout(8041) && ServerCodes.isDenied(8050));
        assertTrue(ServerCodes.isOverLimit(8051) && ServerCodes.isMalformed(8052) && ServerCodes.isServerError(8053));
    }

    @Test
    public void accountStorage() throws Exception
    {
        start();
        int a = EmailAccounts.addAccount(8, "alice@gmail.com", "alice", "secret", true, "", "", -1, "", "", "");
        int b = EmailAccounts.addAccount(8, "bob@gmail.com", "bob", "", false, "", "", -1, "", "", "");
        EmailAccounts.setAccountField(a, 13, "1", true);
        // Two accounts fill slots 0 and 1.
        assertEquals(2, EmailAccounts.getFreeSlotIndex());
        // A user name is a duplicate only for the same provider. Passing the account's own index
        // excludes it, as an edit does.
        assertTrue(EmailAccounts.isDuplicateAccount("alice", 8, -1, ""));
        assertFalse(EmailAccounts.isDuplicateAccount("alice", 8, a, ""));
        assertFalse(EmailAccounts.isDuplicateAccount("alice", 2, -1, ""));
        EmailAccounts.setDefaultAccountIndex(b);
        // Without a flush the default index would not survive the restart.
        EmailAccounts.flushGlobalConfig();
        restart();                                              // record stores kept: the accounts come back
        assertEquals(2, EmailAccounts.getAccountCount());
        assertEquals("secret", EmailAccounts.getAccountPassword(EmailAccounts.getAccount(0)));
        assertFalse("the password is not stored in clear", EmailAccounts.getAccount(0)[6].contains("secret"));
        assertEquals(1, EmailAccounts.getDefaultAccountIndex());
        EmailAccounts.removeAccount(1);                         // the default index stays within the list
        assertEquals(0, EmailAccounts.getDefaultAccountIndex());
        restart();
        assertEquals(1, EmailAccounts.getAccountCount());
        assertEquals("alice@gmail.com", EmailAccounts.getAccountField(0, 4));
    }
}
