import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.log.Logger;

// The game's jobs, run in MicroEmulator's headless mode: FifthGrader starts GameCanvas as on a phone,
// the keys go to the canvas, and the billing stand-in answers the subscription check.
public class FifthGraderTest
{
    /**
     * Key codes as the tests hand them to GameCanvas.keyPressed.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, SOFT = -6, CLEAR = -8;
    static BillingServer billing;
    static boolean started;
    static final List<String> log = new ArrayList<String>();
    FifthGrader g;

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startBilling() throws Exception
    {
        billing = new BillingServer(80);
        // The purchase request shows only in the emulator log. The appender runs on emulator
        // threads, so every use of the list locks it.
        Logger.addAppender(e -> { synchronized (log) { log.add(e.getMessage()); } });
    }

    @AfterClass
    public static void stopAll()
    {
        Object m = MIDletBridge.getCurrentMIDlet();
        // This ends the game loop the last test left running.
        if (m instanceof FifthGrader) ((FifthGrader) m).running = false;
        billing.stop();
    }

    // a fresh start: the settings as on a first run
    FifthGrader start(boolean paid) throws Exception
    {
        // The running game is ended first so that it cannot rewrite the settings record while it
        // is being reset.
        stop();
        // Before the first start there is no emulator yet, so whatever the store holds is kept.
        if (started)
        {
            RecordStore rs = RecordStore.openRecordStore("LDC", true);
            // This is 28 bytes. The three leading digits become raw byte values 6, 1, 1 rather
            // than characters, and six-character counters sit at 16 (games played) and 22 (games
            // won).
            byte[] r = "611            0     0     0".getBytes("US-ASCII");
            for (int i = 0; i < 3; i++) r[i] -= '0';
            // Record id 1 is the first record added to an empty store.
            if (rs.getNumRecords() == 0) rs.addRecord(r, 0, r.length);
            else rs.setRecord(1, r, 0, r.length);
            rs.closeRecordStore();
        }
        return restart(paid);
    }

    // ends the MIDlet that runs and starts a new one on the same emulator and record stores
    FifthGrader restart(boolean paid)
    {
        stop();
        BillingServer.setActive(paid);
        if (!started)
        {
            started = true;
            // With the system class loader the test and the game share the FifthGrader class.
            // Without it the instanceof and the casts below would fail.
            Headless.main(new String[] { "--usesystemclassloader", "FifthGrader", "--propertiesjad", "002_part/fifthgrader.jad" });
        }
        else
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // The old instance can still be reported for a while, so this waits for a different one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof FifthGrader && MIDletBridge.getCurrentMIDlet() != g);
        g = (FifthGrader) MIDletBridge.getCurrentMIDlet();
        // Keys sent before the subscription check and the opening wipe end would be lost.
        waitFor(() -> g.subscriptionChecked && g.transitionState == g.transitionIdle);
        return g;
    }

    // ends the game; its thread then starts the emulator's launcher, which must be up before the next start
    void stop()
    {
        Object old = MIDletBridge.getCurrentMIDlet();
        if (old instanceof FifthGrader) ((FifthGrader) old).running = false;
        // The launcher counts as up only once it is the current MIDlet both for the bridge and for
        // itself.
        if (started) waitFor(() -> { Launcher l = ((Common) MIDletBridge.getMicroEmulator()).getLauncher(); return l != null && MIDletBridge.getCurrentMIDlet() == l && l.getCurrentMIDlet() == l; });
    }

    void waitFor(BooleanSupplier ok)
    {
        // Each wait gives up after 10 s, well inside the 60 s rule timeout, so a hang fails with
        // the game's state in the message.
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) fail("timed out, state " + (g == null ? -1 : g.state));
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
    }

    // presses the keys one by one and waits until the game has taken each and finished its wipe
    void press(int... keys)
    {
        for (int k : keys)
        {
            g.canvas.keyPressed(k);
            // The game thread clears keyAction and rawKey once it has taken the key.
            waitFor(() -> g.keyAction == 0 && g.rawKey == 0);
            // Without this pause the wipe a key starts may not have begun yet, and the idle check
            // would pass at once.
            try { Thread.sleep(30); } catch (InterruptedException e) { }
            // An open pause menu also counts as done, because the game is paused rather than idle.
            waitFor(() -> g.transitionState == g.transitionIdle || g.paused);
        }
    }

    void menu(String label)
    {
        press(UP, UP, UP, UP, UP, UP);
        while (!g.menuLabels[g.menuCursor].equals(label)) press(DOWN);
        press(SELECT);
    }

    String text()
    {
        return new String(g.textBuffer, 0, g.textLength);
    }

    // main menu, Start, first student, first subject: the question is up
    void toQuestion() throws Exception
    {
        start(true);
        menu("Start");
        assertEquals(g.stateStudentSelect, g.state);
        press(SELECT);
        assertEquals(g.stateSubjectBoard, g.state);
        press(SELECT);
        assertEquals(g.stateQuestion, g.state);
    }

    void answer(boolean right)
    {
        // This picks the next answer as the wrong one, wrapping around. For example, correct
        // answer 3 of 4 gives 0.
        int target = right ? g.correctAnswer : (g.correctAnswer + 1) % g.answerCount;
        while (g.selectedAnswer > target) press(UP);
        while (g.selectedAnswer < target) press(DOWN);
        press(SELECT);
    }

    @Test
    public void startChecksTheSubscriptionAndStaysLockedUntilPaid() throws Exception
    {
        start(false);
        assertEquals(g.stateText, g.state);
        assertTrue(g.locked);
        assertTrue(text().startsWith("SUBSCRIPTION_"));
        assertEquals("http://billing.example/servlet/CheckSubscription?xup=4470000000001&appid=fifthgrader", g.checkUrl);
        press(CLEAR, UP, UP);
        assertEquals(g.stateText, g.state);
        // A locked game's pause menu must offer no way back to the main menu.
        g.canvas.pause(); // as the phone pausing the MIDlet: no way out of the lock
        for (int i = 0; i < g.pauseCount; i++) assertFalse(g.pauseIds[i] == g.pauseMainMenu);
        press(CLEAR);

        restart(true);
        assertFalse(g.locked);
        assertEquals(g.stateMainMenu, g.state);
    }

    @Test
    public void soundPromptIntroAndMainMenu() throws Exception
    {
        start(true);
        assertArrayEquals(new String[] { "Start", "Purchase Game", "Options", "Help", "About", "Quit" }, g.menuLabels);
        g.canvas.startSoundPrompt();
        // DOWN then SELECT picks the prompt's second choice, which turns sound off.
        press(DOWN, SELECT);
        assertEquals(0, g.soundOn);
        assertEquals(g.stateIntro, g.state);
        press(SELECT);
        assertEquals(g.stateMainMenu, g.state);
        assertEquals(6, g.menuCount);
    }

    @Test
    public void optionsAreKeptAcrossRestarts() throws Exception
    {
        start(true);
        menu("Options");
        assertEquals("Sound:On", g.menuLabels[0]);
        press(SELECT, DOWN, SELECT);
        assertEquals("Sound:Off", g.menuLabels[0]);
        assertEquals("Effects:Off", g.menuLabels[1]);
        press(DOWN, SELECT);
        assertEquals(g.stateMainMenu, g.state);

        restart(true);
        assertEquals(0, g.soundOn);
        assertEquals(0, g.effectsOn);
        menu("Options");
        assertEquals("Sound:Off", g.menuLabels[0]);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndLinks() throws Exception
    {
        start(true);
        menu("Help");
        assertEquals(g.stateText, g.state);
        assertTrue(text().startsWith("HELP_"));
        assertEquals(1, g.textLinkCount);
        for (int i = 0; i < g.textLineCount; i++) press(DOWN);
        press(SELECT);
        assertEquals(g.stateMainMenu, g.state);

        menu("About");
        assertTrue(text().contains("ABOUT_~v1.0.0"));
        press(CLEAR);
        assertEquals(g.stateMainMenu, g.state);
    }

    @Test
    public void aGameFromHelperToGameOverKeepsItsStatistics() throws Exception
    {
        toQuestion();
        // start() reset the counter to 0, so reaching the first question makes it 1.
        assertEquals(1, g.gamesPlayed);
        answer(true);
        assertEquals(g.popupCorrect, g.popupType);
        press(SELECT);
        assertEquals(1, g.grade);
        assertEquals(g.stateSubjectBoard, g.state);
        g.cheatsAvailable[2] = 0; // no save: the wrong answer counts
        press(SELECT);
        answer(false);
        assertEquals(g.popupWrong, g.popupType);
        press(SELECT);
        assertEquals(g.stateGameOver, g.state);
        assertEquals(g.flunkedGrade, g.grade);

        RecordStore rs = RecordStore.openRecordStore("LDC", false);
        // Games played is stored as six ASCII characters at offset 16 and trimmed here.
        String played2 = new String(rs.getRecord(1), 16, 6).trim();
        rs.closeRecordStore();
        assertEquals("1", played2);
    }

    @Test
    public void cheatsPeekCopySaveAndDropOut() throws Exception
    {
        toQuestion();
        // Five DOWN presses move past the answers, and RIGHT then moves focus into the cheat
        // column.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT);
        assertTrue(g.cheatFocus);
        assertEquals(g.cheatPeek, g.selectedCheat);
        press(SELECT);
        assertEquals(g.popupPeek, g.popupType);
        // Peek shows the helper's answer, which is the student's answer.
        assertEquals(new String(g.answers[g.studentAnswer]).trim(), new String(g.classmateAnswerLines[0]).trim());
        press(SELECT, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT);
        assertEquals(g.cheatCopy, g.selectedCheat);
        press(SELECT);
        assertEquals(g.popupCopy, g.popupType);
        press(SELECT);
        assertEquals(g.studentAnswer == g.correctAnswer ? g.popupCorrect : g.popupWrong, g.popupType);

        toQuestion();
        g.studentAnswer = g.correctAnswer; // the helper knows it: the first wrong answer is saved
        answer(false);
        assertEquals(g.popupSaved, g.popupType);
        assertEquals(0, g.cheatsAvailable[2]);
        // After both popups the same keys land on cheat 0, the drop-out, which ends the game at
        // grade 0.
        press(SELECT, SELECT, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(0, g.selectedCheat);
        press(SELECT);
        assertEquals(g.stateGameOver, g.state);
        assertEquals(0, g.grade);
    }

    @Test
    public void millionDollarDecisionAndQuestion() throws Exception
    {
        toQuestion();
        g.grade = 9; // the demo stops at the third answer; the full game gets here
        answer(true);
        press(SELECT);
        assertEquals(g.popupQualify, g.popupType);
        assertEquals(1, g.dropoutChoice);
        // SELECT takes the preset choice of 1 and goes on to the final question.
        press(SELECT);
        assertEquals(g.stateQuestion, g.state);
        assertEquals(g.finalGrade, g.grade);
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        // In the final question the cheats cannot be reached.
        assertFalse(g.cheatFocus);
        int won = g.gamesWon;
        answer(true);
        press(SELECT);
        assertEquals(g.stateGameOver, g.state);
        assertEquals(won + 1, g.gamesWon);
    }

    @Test
    public void pauseMenuResumesTogglesAndLeaves() throws Exception
    {
        toQuestion();
        press(SOFT);
        assertTrue(g.paused);
        String[] labels = new String[g.pauseCount];
        System.arraycopy(g.pauseLabels, 0, labels, 0, g.pauseCount);
        assertArrayEquals(new String[] { "Resume", "Sound:On", "Effects:On", "Main Menu" }, labels);
        press(DOWN, SELECT);
        assertEquals(0, g.soundOn);
        press(UP, SELECT);
        assertFalse(g.paused);
        assertEquals(g.stateQuestion, g.state);
        // The cursor was left on Resume, so UP wraps to Main Menu, the last entry.
        press(SOFT, UP, SELECT);
        assertEquals(g.stateMainMenu, g.state);
    }

    @Test
    public void demoEndsAtThePurchaseScreenWhichAsksTheBillingServer() throws Exception
    {
        toQuestion();
        for (int i = 0; i < 3; i++)
        {
            answer(true);
            press(SELECT);
            // After a popup the game may stop at the student or subject choice. SELECT takes the
            // first one, as toQuestion does.
            if (g.state == g.stateStudentSelect) press(SELECT);
            if (g.state == g.stateSubjectBoard) press(SELECT);
        }
        assertEquals(g.stateText, g.state);
        assertTrue(text().startsWith("PURCHASE_"));
        for (int i = 0; i < g.textLineCount; i++) press(DOWN);
        press(UP, SELECT);
        waitFor(() -> { synchronized (log) { return log.stream().anyMatch(m -> m != null && m.contains("http://billing.example/servlet/Purchase?")); } });
        assertTrue(g.running);
    }

    @Test
    public void quitPromptEndsTheMidlet() throws Exception
    {
        start(true);
        press(CLEAR);
        assertEquals(g.stateQuitPrompt, g.state);
        // DOWN then SELECT answers no to the quit prompt.
        press(DOWN, SELECT);
        assertEquals(g.stateMainMenu, g.state);
        FifthGrader quitting = g;
        menu("Quit");
        press(UP, SELECT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != quitting);
        assertFalse(quitting.running);
    }

    @Test
    public void questionFileIndexesEveryGradeAndRejectsABrokenRecord() throws Exception
    {
        start(true);
        // The game thread is stopped so that it cannot use the question index while it is rebuilt
        // here.
        stop();
        Method index = GameCanvas.class.getDeclaredMethod("indexQuestions");
        index.setAccessible(true);
        assertEquals(true, index.invoke(g.canvas));
        for (int c = 0; c < 6; c++)
        {
            // Every grade needs more questions than the history holds.
            assertTrue(g.gradeQuestionCounts[c] > g.historySize);
            int first = g.questionSubjects[g.gradeQuestions[c][0]];
            int other = 0;
            for (int i = 0; i < g.gradeQuestionCounts[c]; i++) if (g.questionSubjects[g.gradeQuestions[c][i]] != first) other++;
            // Outside the final category, both the first subject and the other subjects must each
            // have more questions than the history holds.
            assertTrue(c == g.finalCategory || (other > g.historySize && g.gradeQuestionCounts[c] - other > g.historySize));
        }
        // n is read big-endian from bytes 10 and 11.
        int n = ((g.questionData[10] & 255) << 8) + (g.questionData[11] & 255);
        // This adds a 16-byte start, 3 bytes per n, and a 24-bit value from bytes 16 to 18. For
        // example, n = 2 with bytes 00 01 00 gives d = 16 + 6 + 256 = 278.
        int d = 16 + 3 * n + ((g.questionData[16] & 255) << 16) + ((g.questionData[17] & 255) << 8) + (g.questionData[18] & 255);
        g.questionData[d] = '#';
        try
        {
            assertEquals(false, index.invoke(g.canvas));
        }
        finally
        {
            // The byte is put back so the data is left as it was loaded.
            g.questionData[d] = '*';
        }
    }

    @Test
    public void settingsRecordIsReadBackAtStart() throws Exception
    {
        start(true);
        RecordStore rs = RecordStore.openRecordStore("LDC", false);
        byte[] r = rs.getRecord(1);
        // A record of 28 bytes is the layout start() writes.
        assertEquals(28, r.length);
        byte[] s = "0 0         1234    42     7".getBytes("US-ASCII");
        // The first three bytes are raw values, not digit characters.
        s[0] = 0;
        s[1] = 0;
        s[2] = 1;
        rs.setRecord(1, s, 0, s.length);
        rs.closeRecordStore();

        restart(true);
        assertEquals(0, g.effectsOn);
        assertEquals(1, g.soundOn);
        assertEquals(42, g.gamesPlayed);
        assertEquals(7, g.gamesWon);
        assertEquals(7, g.settingsRecord[0]); // the launch counter wraps below 0
    }

    @Test
    public void billingResponseDecidesLockAndFailsClosed() throws Exception
    {
        start(true);
        stop(); // the game thread stays out of the way
        Method process = GameCanvas.class.getDeclaredMethod("processSubscriptionResponse");
        process.setAccessible(true);
        String[] bodies = { "<?xml version=\"1.0\"?><Response><Status>Active</Status></Response>", "<Status>Dead</Status>", "<html>busy</html>" };
        // Active and Dead both lead to text states. Any other body leads to the subscription
        // error.
        int[] states = { g.stateText, g.stateText, g.stateSubscriptionError };
        for (int i = 0; i < bodies.length; i++)
        {
            // Clearing the buffer keeps a longer earlier body from leaving bytes behind the
            // shorter one.
            java.util.Arrays.fill(g.textBuffer, (byte) 0);
            byte[] b = bodies[i].getBytes("US-ASCII");
            System.arraycopy(b, 0, g.textBuffer, 0, b.length);
            // Resetting the lock and the next state shows each body's effect on its own.
            g.locked = false;
            g.nextState = 0;
            process.invoke(g.canvas);
            assertEquals(bodies[i], states[i], g.state);
            assertEquals(bodies[i], i == 1, g.locked);
            // Active unlocks and continues to the main menu. Dead locks the game and stays on the
            // text. An unreadable body leaves no next state.
            assertEquals(bodies[i], i == 0 ? g.stateMainMenu : i == 1 ? g.stateText : 0, g.nextState);
        }
    }
}
