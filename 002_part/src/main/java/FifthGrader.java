import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// "Are You Smarter Than A 5th Grader?": holds the game's state, tables and resources; GameCanvas runs it
public final class FifthGrader extends MIDlet
{
    GameCanvas canvas;

    // states
    static final int stateIntro = 1, stateMainMenu = 2, stateOptions = 3, stateHelp = 4, stateAbout = 5, stateText = 6,
      stateNewGame = 7, stateStudentSelect = 8, stateSubjectBoard = 9, stateQuestion = 10, stateGameOver = 11,
      stateSoundPrompt = 12, stateQuitPrompt = 13, stateDataError = 14, stateConfirming = 15, stateSubscriptionError = 16;
    int state, nextState;
    boolean running, paintPending, repaintNeeded, paused, questionsLoaded, firstMenuVisit = true, freePlay;
    int promptChoice;
    static Random random;

    // screen wipe, timing, intro fade
    static final int transitionIdle = 1, transitionCovering = 2, defaultTransitionSpeed = 12;
    int transitionState, transitionOffset, transitionSpeed, transitionDelay;
    boolean transitionFooter;
    long pauseTimerStart, activationTime;
    static final int blinkPeriod = 30, introHoldTime = 250, fadeStep = 6;
    int blinkCounter, introPhase, introTimer;
    boolean blinkOn;
    int[] fadeColor = new int[3], fadeStart = new int[3], fadeTarget = new int[3];

    // keys: the device codes are MIDP's usual soft, centre and clear keys
    static final int keyUp = 1, keyDown = 6, keyLeft = 2, keyRight = 5, keyMenu = 100, keyMenuAlt = 101, keySelect = 102, keyBack = 104;
    static final int keyCodeSoftLeft = -6, keyCodeSoftRight = -7, keyCodeCenter = -5, keyCodeCenterAlt = -20, keyCodeClear = -8, keyCodeClearAlt = -16;
    int keyAction, rawKey;

    // screen and layout
    int screenWidth, screenHeight, centerX, centerY, layout, screenVariant, tilesAcross, tilesDown;
    static final int layoutMedium = 1, layoutSmall = 2, variantTall = 1, variantTiny = 2, variantShort = 3;
    static final int footerHeight = 20, tileWidth = 24, tileHeight = 18, questionTop = 18, finalQuestionTop = 26;
    boolean showSoftkeys;
    int menuTop, menuHeight, popupMaxWidth, popupMaxHeight, studentGridX, studentGridY, studentTitleY, studentBioY;
    int barWidth, barHeight, barGap, textVisibleLines, textHeight, dividerY, answersTop, answersHeight;
    int[] barY = new int[5];
    String spriteImageName, logoImageName;

    // fonts: FontLib flags, bit 4 = proportional, 0x20 = centre, 0x40 = right
    FontLib font;
    int[] fontHeights = { 7, 17, 12, 12, 7 };
    static final int alignTop = 4, alignLeft = 16, alignCenter = 32, alignRight = 64;
    int textFont, legalFont, menuFont, popupFont, popupTitleFont, answerFont, answerListFont, resultFont, sloganFont,
      pauseFont, questionFont, studentFont, studentTextFont, barFont;

    // images: type 0 is the sprite sheet multi.png, spriteSheetType the logo
    static Image offscreenImage, backgroundImage, logoImage;
    Graphics buffer;
    static final int spriteType = 0, spriteSheetType = 1, logoType = 1;
    int[] logoWidths = { 120, 120, 90 }, logoHeights = { 56, 56, 36 };

    // sprite sheet coordinates (multi.png)
    static final int arrowUpWidth = 8, arrowUpHeight = 5, arrowUpSrcX = 162, arrowUpSrcY = 36;
    static final int arrowDownWidth = 8, arrowDownHeight = 5, arrowDownSrcX = 172, arrowDownSrcY = 36;
    static final int iconWidth = 12, iconHeight = 10, iconSrcY = 56;
    static final int buttonWidth = 40, buttonHeight = 12, buttonSrcX = 40, buttonSrcY = 56;
    static final int actionButtonWidth = 40, actionButtonHeight = 12, actionButtonSrcY = 66;
    static final int actionButtonSmallWidth = 30, actionButtonSmallHeight = 10, actionButtonSmallSrcY = 90;
    static final int correctWidth = 40, correctHeight = 20, correctSrcX = 34, correctSrcY = 0;
    static final int correctSmallWidth = 20, correctSmallHeight = 12, correctSmallSrcX = 76, correctSmallSrcY = 0;
    static final int wrongWidth = 40, wrongHeight = 20, wrongSrcX = 98;
    static final int wrongSmallWidth = 20, wrongSmallHeight = 12, wrongSmallSrcX = 140, wrongSmallSrcY = 0;
    static final int cheatSlotWidth = 22, cheatSlotHeight = 16, cheatSlotSrcX = 130, cheatSlotSrcY = 54;
    static final int cheatSlotSmallWidth = 16, cheatSlotSmallHeight = 12, cheatSlotSmallSrcX = 154, cheatSlotSmallSrcY = 54;
    static final int cheatIconWidth = 14, cheatIconHeight = 10, cheatIconSrcX = 172, cheatIconSrcY = 54;
    static final int cheatIconSmallWidth = 10, cheatIconSmallHeight = 8, cheatIconSmallSrcX = 188, cheatIconSmallSrcY = 54;
    static final int millionIconWidth = 16, millionIconHeight = 16, millionIconSrcX = 82, millionIconSrcY = 36;
    static final int millionTitleWidth = 60, millionTitleHeight = 10, millionTitleSrcX = 100, millionTitleSrcY = 36;
    int[] barLeftSrcX = { 106, 106, 106, 106, 106 }, barLeftSrcY = { 54, 54, 54, 54, 54, 54, 80 };
    /**
     * These four names refer to the same two arrays, so writing through one changes them all.
     */
    int[] barMiddleSrcX = barLeftSrcX, barMiddleSrcY = barLeftSrcY, barRightSrcX = barLeftSrcX, barRightSrcY = barLeftSrcY;
    static final int gradeBadgeWidth = 30, gradeBadgeHeight = 34, gradeBadgeSrcX = 162;
    static final int gradeBadgeSmallWidth = 14, gradeBadgeSmallHeight = 14, gradeBadgeSmallSrcX = 194, gradeBadgeSmallSrcY = 0;
    static final int highlightWidth = 6, highlightHeight = 24, highlightSrcX = 82, highlightSrcY = 54;
    static final int highlightSmallWidth = 4, highlightSmallHeight = 12, highlightSmallSrcX = 96, highlightSmallSrcY = 54;
    /**
     * The five students sit in two rows: x = 0, 40, 80 at y = 0, then x = 20, 60 at y = 34.
     */
    int[] studentOffsetX = { 0, 40, 80, 20, 60 }, studentOffsetY = { 0, 0, 0, 34, 34 };
    static final int deskWidth = 30, deskHeight = 16, deskSrcX = 0, deskSrcY = 112, deskOffsetY = 12;
    static final int faceWidth = 20, faceHeight = 14, faceSrcX = 30, faceSrcY = 112, faceOffsetX = 5, faceOffsetY = 0;
    static final int cursorWidth = 30, cursorHeight = 4, cursorSrcX = 50, cursorSrcY = 112, cursorOffsetY = 29;
    static final int nameWidth = 30, nameHeight = 5, nameSrcX = 50, nameSrcY = 120, nameOffsetX = 0, nameOffsetY = 22;
    static final int availableWidth = 6, availableHeight = 6, availableSrcX = 80, availableSrcY = 112, availableOffsetX = 24, availableOffsetY = 0;
    static final int usedWidth = 6, usedHeight = 6, usedSrcX = 86, usedSrcY = 112, usedOffsetX = 24, usedOffsetY = 0;
    static final int tagWidth = 6, tagHeight = 6, tagSrcX = 92, tagSrcY = 112, tagOffsetX = 0, tagOffsetY = 0;
    static final int slideSpeed = 8;
    int[] cheatSlotX = new int[3];

    // main menu, options and pause menu
    int[] menuIds = new int[6];
    String[] menuLabels = new String[6];
    int menuCount, menuCursor, menuScroll, menuVisible;
    static final int itemPurchase = 1, itemOptions = 2, itemHelp = 3, itemAbout = 4, itemQuit = 5, itemDone = 6,
      itemSoundOn = 7, itemSoundOff = 8, itemEffectsOn = 9, itemEffectsOff = 10;
    int[] pauseIds = new int[5];
    String[] pauseLabels = new String[5];
    int pauseCount, pauseCursor;
    static final int pauseMainMenu = 1, pauseSoundOn = 2, pauseSoundOff = 3, pauseEffectsOn = 4, pauseEffectsOff = 5;

    // popups
    boolean popupVisible;
    int popupType, popupWidth, popupHeight;
    static final int popupGrowSpeed = 8, popupCorrect = 1, popupWrong = 2, popupPeek = 3, popupCopy = 4, popupSaved = 5,
      popupQualify = 6, popupNoStudents = 7;

    // text screens
    byte[] textBuffer = new byte[4096], textBytes, textLinkIds = new byte[16];
    int textLength, textLineCount, textLinkCount, textLinkCursor, textScroll;
    /**
     * A text screen has at most 256 lines.
     */
    int[] textLineStarts = new int[256], textLineLengths = new int[256], textLineTypes = new int[256];
    boolean textDirty;
    static final int lineHeading = 1, lineLink = 2;
    InputStream resourceStream;
    String version;

    // questions
    String questionFile = "/data/questions.dat";
    byte[] questionData = new byte[8192];
    /**
     * There are up to 1000 questions in total, and each of the 6 grade rows in gradeQuestions
     * holds up to 500.
     */
    static final int questionCount = 1000, finalCategory = 5, subjectCount = 10, historySize = 2;
    int[] questionSubjects = new int[questionCount], gradeQuestionCounts = new int[6], subjectUseCount = new int[subjectCount];
    /**
     * Each of the historySize rows keeps 11 question numbers.
     */
    int[][] gradeQuestions = new int[6][500], questionHistory = new int[historySize][11];
    String[] subjectNames = { "SPELLING", "MATH", "SCIENCE", "HISTORY", "ANIMALS", "GEOGRAPHY", "MUSIC", "ART", "HEALTH", "ENGLISH" };
    int historyIndex, questionLineCount, answerCount, correctAnswer, selectedAnswer, answerScroll, visibleAnswers, finalQuestion;
    char[][] questionLines = new char[10][96], answers = new char[5][64];
    String finalSubjectName;

    // game progress: grades, prizes, board, students, cheats
    int grade, dropoutChoice, selectedColumn, selectedSubject, studentCursor, currentStudent, studentAnswer, helperQuestionsLeft;
    static final int finalGrade = 10, flunkedGrade = -1;
    /**
     * There are 11 prizes, indexed 0 up to finalGrade.
     */
    String[] prizeLabels = { "$1,000", "$2,000", "$5,000", "$10,000", "$25,000", "$50,000", "$100,000", "$175,000", "$300,000", "$500,000", "$1,000,000" };
    String[] gradeLabels = { "5TH", "4TH", "3RD", "2ND", "1ST" };
    int[][] barX = new int[2][5], barAvailable = new int[2][5], barQuestions = new int[2][5], barSubjects = new int[2][5];
    boolean[] barArrived = new boolean[5];
    String[][] barSubjectNames = new String[2][5];
    int[] studentAvailable = new int[5];
    String[][] studentBios = {
        { "MAYA", "AGE: 10", "GRADE: 5", "LIKES:", "BOOKS", "SPELLING" },
        { "LEO", "AGE: 9", "GRADE: 4", "LIKES:", "NUMBERS", "MATH" },
        { "ZOE", "AGE: 11", "GRADE: 5", "LIKES:", "PLANTS", "SCIENCE" },
        { "SAM", "AGE: 10", "GRADE: 5", "LIKES:", "MAPS", "HISTORY" },
        { "NINA", "AGE: 9", "GRADE: 4", "LIKES:", "PETS", "ANIMALS" } };
    /**
     * Skill rises by student index, from 50 up to 90.
     */
    int[] studentSkill = { 50, 60, 70, 80, 90 };
    /**
     * Each student has two indices into subjectNames; {0, 9} is SPELLING and ENGLISH.
     */
    int[][] studentSubjects = { { 0, 9 }, { 1, 6 }, { 2, 8 }, { 3, 5 }, { 4, 7 } };
    boolean helperExpired, cheatFocus;
    char[] classmateAnswer = new char[96];
    char[][] classmateAnswerLines = new char[5][96];
    int classmateAnswerLineCount, selectedCheat;
    int[] cheatsAvailable = new int[3];
    static final int cheatPeek = 1, cheatCopy = 2;

    // sound
    // MIDP 2.0 phones play audio/x-wav through javax.microedition.media; where a phone cannot, playSound fails quietly
    int soundSupported = 1, effectsSupported = 1, soundOn = 1, effectsOn = 1;
    static final int soundCheer = 1, soundLose = 2, soundAnswer = 3, soundQuestion = 4, soundWipe = 5;
    static Player player;
    static InputStream soundStream;

    // settings (record store "LDC") and statistics
    RecordStore settingsStore;
    /**
     * The settings record is a fixed 28 bytes.
     */
    byte[] settingsRecord = new byte[28];
    int gamesPlayed, gamesWon;

    // subscription check
    int networkState, parsePosition;
    String subscriberId, appId, checkUrl;
    HttpConnection connection;
    InputStream connectionStream;
    byte[] tagBytes, valueBytes, compareBuffer;
    boolean locked, subscriptionChecked;

    protected void startApp()
    {
        // startApp runs again after a pause; this keeps the canvas and game thread from being
        // built twice.
        if (canvas != null) return;

        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // setupLayout needs the screen sizes above, and it runs before the images, whose names are
        // read just after it.
        canvas.setupLayout();

        try
        {
            backgroundImage = Image.createImage("/data/" + spriteImageName);
            logoImage = Image.createImage("/data/" + logoImageName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        buffer = offscreenImage.getGraphics();
        // Rounding up covers the screen with whole tiles: 176 wide gives (176 + 23) / 24 = 8, and
        // 208 high gives (208 + 17) / 18 = 12.
        tilesAcross = (screenWidth + tileWidth - 1) / tileWidth;
        tilesDown = (screenHeight + tileHeight - 1) / tileHeight;

        font = new FontLib();
        random = new Random();
        String v = getAppProperty("MIDlet-Version");
        // Without the attribute the version text is empty; otherwise it is "v" followed by the
        // attribute.
        version = v == null ? "" : "v" + v;
        subscriberId = getAppProperty("xup");
        appId = getAppProperty("appid");

        // The slots start at -1 instead of the 0 a new array holds, so no slot matches question 0.
        for (int i = 0; i < historySize; i++)
        {
            for (int j = 0; j < 11; j++) questionHistory[i][j] = -1;
        }

        // the subscription check runs first, on the game thread
        state = stateConfirming;
        networkState = 0;
        // running must be true before the thread starts; destroyApp and purchase clear it to end
        // the game.
        running = true;
        canvas.startGameThread();
    }

    protected void pauseApp()
    {
        // There is nothing to pause before startApp has built the canvas, or after running has
        // been cleared.
        if (canvas != null && running) canvas.pause();
    }

    protected void destroyApp(boolean unconditional)
    {
        // Sound is stopped before running is cleared.
        GameCanvas.stopSound();
        running = false;
    }

    // hands the purchase to the phone's browser or billing, at the billing server
    void purchase()
    {
        try
        {
            // In MIDP, a true result means the MIDlet must exit before the request can go ahead,
            // so the game stops; an exception leaves it running.
            if (platformRequest(new StringBuffer("http://billing.example/servlet/Purchase?xup=").append(subscriberId).append("&appid=").append(appId).toString()))
            {
                running = false;
            }
        }
        catch (Exception e)
        {
        }
    }
}
