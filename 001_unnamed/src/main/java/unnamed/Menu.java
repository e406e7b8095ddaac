/*
 * Shows a screen of form items, kept as a doubly linked list, split into a scrolling region above
 * an optional fixed region that sits just over a soft-key footer. Adding items keeps that order
 * and records the focus, cursor, separator and first scrolling item. layoutItems positions the
 * items and sets the scroll window; paint then draws the items, the footer labels and the scroll
 * indicators. onKeyDown offers each key in turn to the focused item, the soft-key commands, the
 * registered item listeners, the digit shortcuts and then focus movement. rebuildCommands merges
 * item, handler and menu commands into the left, middle and right slots, with a popup list when
 * more than one command remains for the left key. The fonts, colours, shared commands, floating
 * overlays and the character-picker popup are static, so the constructor runs initStatic before
 * any instance uses them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implementing ActionHandler lets a Menu act as the handler of the popup command list it creates
 * itself, so the popup's selections come back through onCommand below.
 */
public final class Menu
        extends ScreenView
        implements ActionHandler {

    /**
     * Starting point for the digit-key walk in onKeyDown; it is only read when digitShortcuts is
     * true.
     */
    private FormItem2 firstDigitItem;
    /**
     * When true, onKeyDown treats the keys '0' to '9' as jumps to an item counted from
     * firstDigitItem.
     */
    private boolean digitShortcuts = false;
    /**
     * While true, invalidateCommands leaves the soft-key slots and visibleCommands untouched, so a
     * popup being built from those commands cannot have them cleared underneath it.
     */
    private boolean buildingSubMenu = false;

    /**
     * Items added through addItemInternal are capped at 500; later ones are dropped without
     * notice.
     */
    public int itemCount = 0;
    /**
     * focusItem only ever takes a selectable item in the add and navigation paths, while
     * cursorItem may also rest on an enabled item that is not selectable, which lets arrow keys
     * scroll through plain text between selectable items.
     */
    public FormItem2 focusItem;
    public FormItem2 cursorItem;
    public FormItem2 firstItem;
    public FormItem2 lastItem;
    public FormItem2 headerItem;
    /**
     * onKeyDown compares this with commandModeSub when it holds an Integer, and then sends the
     * keys -3 and -4 to the handler as previous and next message commands.
     */
    public Object mode;
    public ActionHandler listener;

    /**
     * Step in pixels by which scrollIfNeeded scrolls for each arrow press; initStatic sets it from
     * the default font.
     */
    public static int fontHeight;

    public FormItem2 firstScrollItem; // first item that can scroll
    public FormItem2 separatorItem; // first item of the fixed area below the scrolling part
    /**
     * layoutItems returns at once while this is false; markLayoutDirty and invalidateCommands set
     * it.
     */
    public boolean layoutDirty = true;
    /**
     * Set by layoutItems when the scrolling content is taller than the window and scrolling is
     * enabled; paint and scrollToItem narrow the item width by the scrollbar margin while it is
     * true.
     */
    public boolean hasScrollbar = false;
    public boolean scrollEnabled = true;
    /**
     * When true and no fixed width is set, getViewWidth always subtracts the scrollbar margin,
     * whether or not a scrollbar is shown.
     */
    public boolean reserveScrollbar = false;
    /**
     * Read once in initialize: 0 adds a title image when one is configured, and 1 or 2 add a
     * banner with titleText.
     */
    public int kind = defaultKind;

    public static short defaultKind = 0;
    private static String defaultLabel = "E-Mail";
    /**
     * setTitleText replaces this for menus constructed afterwards; initialize reads it at
     * construction time.
     */
    private static String titleText = defaultLabel;

    /**
     * 0 draws up and down arrows scrollbarWidth pixels wide; 1 draws a 5-pixel scrollbar through
     * drawScrollbar. getScrollbarMargin gives 12 and 7 pixels for these with the default width,
     * and 0 for any other value.
     */
    public int alignMode = defaultAlign;

    /**
     * Passed to drawScrollbar as its arrowed flag, which adds small arrow heads at both ends of
     * the track.
     */
    public static boolean showScroll = false;
    public static int scrollbarWidth = 10;
    /**
     * Height in pixels of the triangles that drawArrow paints.
     */
    public static int arrowHeight = 6;
    public static int spacing = 2;

    public static short defaultAlign = 0;
    /**
     * viewTop and viewBottom bound the scrolling window on screen; layoutItems recomputes them,
     * and viewTop stays -1 only until the first layout.
     */
    public int viewTop = -1;
    public int viewBottom = 0;
    /**
     * Subtracted from the y of each enabled item when painting and testing visibility; an item
     * laid out at y 300 with scrollOffset 120 is drawn at y 180.
     */
    public int scrollOffset = 0;
    /**
     * Set by updateMoreFlag when the bottom of the scrolling content lies below viewBottom; paint
     * uses it to draw the down arrow.
     */
    public boolean hasMoreBelow;
    public boolean scrollDirty = false;
    /**
     * When arrow navigation finds no further candidate, true restarts the search from the opposite
     * end of the list.
     */
    public boolean wrapAround = false;
    /**
     * centerItems centres each row horizontally and the content vertically; with it off,
     * spreadItems centres rows only and padBottom centres vertically only.
     */
    public boolean centerItems = true;
    public boolean padBottom = false;
    public boolean spreadItems = false;
    /**
     * Icon id drawn centred behind the items; -1 means no image. initialize copies defaultImage
     * into it.
     */
    public int imageId = -1;

    public int textColor = defaultTextColor;
    /**
     * rebuildCommands compares this against the constants below: at commandModeOne or above the
     * handler's first command can become the preferred one, and at commandModeAll or above the
     * menu's own first command can too.
     */
    public short commandMode = commandModeAll;

    public static short commandModeAll = 2;
    public static short commandModeOne = 1;
    public static short commandModeNone = 0;
    public static short commandModeSub = 3;

    /**
     * The menu's own commands in insertion order; addCommandAt can leave null slots in it, and
     * rebuildCommands copies them into visibleCommands as they are.
     */
    private Vector commands;
    /**
     * Shown on the right soft key unless the focused item supplies its own default command.
     */
    private Command defaultCommand;
    /**
     * Priority handed to the next command created by newCommand or newLongCommand; it starts at 1
     * and grows by one each time.
     */
    private int commandCounter;
    private Menu subMenu;
    /**
     * Merged list from the last rebuildCommands; null means it is stale and must be rebuilt. The
     * popup list indexes into it by position.
     */
    private Vector visibleCommands;
    /**
     * Command that the -5 key runs when the middle slot is not locked.
     */
    private Command preferredCommand;
    private Command leftCommand;
    private Command rightCommand;
    private boolean commandsReady;
    private Command middleCommand; // centre soft key command
    /**
     * While true, neither invalidateCommands nor setSlotCommand change middleCommand, and -5 runs
     * middleCommand instead of preferredCommand.
     */
    private boolean middleLocked = false;
    /**
     * Lets a locked middle slot still consume the first merged command, which shifts what the left
     * key receives.
     */
    private boolean showFirst = false;

    /**
     * When true at the end of onKeyDown with the cursor unchanged, cmdEmpty is dispatched.
     */
    private boolean pendingRepaint;
    /**
     * Holds the relative timeout from setTimeout until the first onShow adds the current time to
     * it; 0 disables the timeout.
     */
    private long deadline;
    private boolean deadlineFresh = true;
    /**
     * Once clearCommands has run, onKeyDown skips its arrow-key focus movement for this menu;
     * nothing in this class sets it back.
     */
    private boolean commandsCleared = false;

    /**
     * Items that get a key after the focused item and the commands have passed on it; see
     * addListener.
     */
    private FormItem2[] listeners = null;
    /**
     * fixedWidth and fixedHeight replace the measured view and clip sizes when they are not -1.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    /**
     * Chooses altTextColor instead of normalColor in applyTextColor.
     */
    private boolean useAltColor = false;
    public boolean floatingEnabled = true;
    /**
     * A single static overlay list shared by all menus; it reuses the items' next and previous
     * links, so an item in it must not also be linked into a menu's item list.
     */
    private static FormItem2 floatingHead = null;
    private static FormItem2 floatingTail = null;
    /**
     * staticInit guards the one-time symbol table merge; fontsInit guards initStatic.
     */
    private static boolean staticInit;
    private static boolean fontsInit;
    private static int defaultImage;
    private static int titleImageId = -1;
    /**
     * Suffix appended by truncate and truncateFont.
     */
    private static String ellipsis = "...";
    /**
     * When true, truncateWithEllipsis keeps the end of the string as well as the start.
     */
    private static boolean truncateStart;
    private static boolean wideLayout = false;

    /**
     * Shared commands that initStatic creates; they stay null until it has run, and the soft-key
     * logic compares against cmdMenu by identity.
     */
    public static Command cmdMenu;
    public static Command cmdSelect;
    public static Command cmdBack;
    public static Command cmdExit;
    public static Command cmdOk;
    public static Command cmdCancel;
    public static Command cmdEdit;
    public static Command cmdCall;
    public static Command cmdWriteEmail;
    public static Command cmdSymbols;
    public static Command cmdNextMessage;
    public static Command cmdPreviousMessage;
    public static Command cmdMark;
    public static Command cmdUnmark;
    /**
     * cmdEmpty has an empty label and is dispatched on timeout and from onKeyDown when
     * pendingRepaint is set.
     */
    public static Command cmdContinue;
    public static Command cmdEmpty;

    /**
     * If set when onCommand runs, the popup reference survives that call; onCommand clears the
     * flag each time.
     */
    public static boolean reopenFlag = false;

    /**
     * Colour table filled by setColors; every entry is 0 until then.
     */
    public static int backColor = 0;
    public static int normalColor = 0;
    public static int borderColor = 0;
    public static int markerColor = 0;
    public static int accentColor = 0;
    public static int scrollColor = 0;
    public static int shadowColor = 0;
    public static int highlightColor = 0;
    public static int dividerColor = 0;
    public static int iconColor = 0;
    public static int disabledColor = 0;
    public static int selectedColor = 0;
    public static int pressedColor = 0;
    public static int hoverColor = 0;
    public static int altTextColor = 0;
    public static int selectionColor = 0;
    public static int focusedTextColor = 0;
    public static int titleBgColor = 0;
    public static int titleLineColor = 0;
    public static int linkColor = 0;
    public static int errorColor = 0;

    public static int highlightTextColor = 0;
    public static int bannerAltColor = 0;
    public static int pressedFillColor = 0;
    public static int pressedBorderColor = 0;
    public static int inputModeColor = 0;
    public static int arrowColor = 0;
    public static int defaultTextColor = 0;
    public static int floatingColor = 0;
    public static int tintColor = 0;
    public static int bannerColor = 0;
    public static int iconGap = 0;
    public static int choiceIconColor = 0;
    public static int carouselLineColor = 0;
    public static int lineGap = 0;

    /**
     * Font table filled by setFonts or by initStatic, which falls back to one small proportional
     * font for all slots.
     */
    public static Font smallFont;
    public static Font bodyFont;
    public static Font titleFont;
    public static Font boldFont;
    public static Font defaultFont;
    public static Font captionFont;
    public static Font monoFont;
    public static Font hintFont;

    /**
     * Summed height of the enabled rows from the last layout; a scrollbar appears when it exceeds
     * the window height.
     */
    public int hiddenHeight = 0;
    /**
     * onKeyDown records the time and code of each key; onKeyUp ignores releases within 250 ms of
     * that time, and drawScrollbar reads lastKeyCode.
     */
    public long lastKeyTime = 0;
    public int lastKeyCode = -1;

    /**
     * Extra pixels added to the footer height and to the soft-key text inset.
     */
    public static int gapPixels = 0;
    /**
     * 10000 means no soft key is pending. onKeyDown stores -5, -6 or -7 here so the next paint can
     * draw that key pressed; paint reads it and resets it.
     */
    private int pendingKey = 10000;
    /**
     * When true, key 10000 runs defaultCommand instead of cmdMenu; the popup command list sets
     * this.
     */
    public boolean useDefaultCmd = false;


    /**
     * paint draws everything while holding this monitor.
     */
    public final Object lock = new Object();

    /**
     * paint returns at once while this is true.
     */
    public boolean hidden = false;
    public boolean noFooter = false; // true = no command bar

    /**
     * The open character picker; isCharPickerShowing tests this reference.
     */
    private static Menu activeMenu;

    public Menu parentMenu;
    public FormItem parentItem;

    /**
     * starKeyChars, poundKeyChars, symbolChars and symbolCommandChars are selected by the kind
     * argument of showCharPicker (0 to 3).
     */
    public static char[] starKeyChars = null;
    public static char[] poundKeyChars = null;
    public static char[] symbolChars = {
            '.', ',', '-', '!', '?', '@', '~', ':', '_', '\\', '/',
            '&', '"', '\'', ';', '^', '|', '\u00a7', '(', ')',
            '<', '{', '}', '>', '[', ']', '=', '\u20ac', '$',
            '\u00a3', '\u00a4', '%', '\u00a5', '*', '+', '#'
    };
    public static char[] symbolCommandChars = null;

    /**
     * Runs no static setup and leaves commands null, so the command methods need a menu built with
     * the handler constructor.
     */
    public Menu() {
    }

    /**
     * Static setup runs first so that fonts and shared commands exist before initialize adds a
     * header item; the symbol tables are merged only once per run through staticInit.
     */
    public Menu(ActionHandler handler) {
        if (!fontsInit) {
            initStatic(false);
        }
        if (!staticInit) {
            FormItem.mergeSymbolTables();
            staticInit = true;
        }
        initialize(handler);
    }

    /**
     * The command, change and timer paths call listener without a null check, so after this the
     * menu must not receive input or onShow calls that reach them.
     */
    public final void releaseListener() {
        listener = null;
    }

    /**
     * The header depends on kind, which was copied from defaultKind when the instance was created,
     * so setDefaultKind only affects menus constructed later.
     */
    private void initialize(ActionHandler handler) {
        listener = handler;
        imageId = defaultImage;

        if (kind == 0) {
            if (titleImageId != -1) {
                headerItem = FormItem.newStaticImage(
                        this, titleImageId, null, false);
                addItem(headerItem);
            }
        } else if (kind == 1 || kind == 2) {
            addItem(FormItem.newTitleBanner(this, titleText));
        }

        // The command vector is created after the header is added; addItem never touches it, so
        // this order holds.
        commands = new Vector();
        commandCounter = 1;
    }

    public final int getViewHeight() {
        // A fixed height set on the menu overrides the height the parent view reports.
        if (fixedHeight != -1) {
            return fixedHeight;
        }
        return super.getViewHeight();
    }

    /**
     * Centring excludes the other two placement modes, so turning it on clears padBottom and
     * spreadItems; turning it off leaves them as they were.
     */
    public final void setCentered(boolean centered) {
        centerItems = centered;
        if (centerItems) {
            padBottom = false;
            spreadItems = false;
        }
    }

    /**
     * Forgets every item and the image without unlinking the items, so their next and previous
     * links still point at each other; the popup builders call it to drop the header the
     * constructor added.
     */
    public final void reset() {
        imageId = -1;
        firstScrollItem = null;
        separatorItem = null;
        cursorItem = null;
        focusItem = null;
        lastItem = null;
        firstItem = null;
        itemCount = 0;
    }

    public final void clearImage() {
        imageId = -1;
    }

    /**
     * A null array is ignored, but a null element would fail inside addItemInternal.
     */
    public final void addItems(FormItem2[] items, boolean refresh) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            addItemInternal(items[i], refresh);
        }
    }

    public final void addItem(FormItem2 item) {
        addItemInternal(item, true);
    }

    /**
     * Keeps the list as scrolling items followed by the fixed area: an enabled item added after a
     * separator exists is spliced in just before the separator instead of being appended. With [A
     * enabled, S fixed], adding enabled B gives A, B, S, while a fixed item is appended after S.
     */
    public final void addItemInternal(FormItem2 item, boolean refresh) {
        if (itemCount >= 500) {
            return;
        }
        // The cursor starts on the first item that is enabled or selectable.
        if (cursorItem == null && (item.enabled || item.selectable)) {
            cursorItem = item;
        }
        // The first non-enabled item whose alignment is 1 starts the fixed area; otherwise the
        // first enabled item becomes the top of the scroll window.
        if (separatorItem == null && !item.enabled && item.alignment == 1) {
            separatorItem = item;
        } else if (firstScrollItem == null && item.enabled) {
            firstScrollItem = item;
        }
        if (lastItem == null) {
            lastItem = item;
            firstItem = item;
        } else if (item.enabled && separatorItem != null) {
            // scrolling items go in front of the fixed area
            FormItem2 before;
            // If the separator is the head of the list, the new scrolling item becomes the new
            // head.
            if ((before = separatorItem.previous) == null) {
                item.next = firstItem;
                firstItem.previous = item;
                firstItem = item;
            } else {
                before.next = item;
                item.previous = before;
                item.next = separatorItem;
                separatorItem.previous = item;
            }
        } else {
            lastItem.next = item;
            item.previous = lastItem;
            lastItem = item;
        }
        itemCount++;
        // A timed item asks for an update after its own delay when that delay is shorter than the
        // inherited throttle interval, or when no positive throttle is set.
        if (item.timedOut
                && ((item.delayMs < throttleMs) || (throttleMs <= 0))) {
            scheduleUpdate(item.delayMs);
        }
        // With refresh the first selectable item takes focus and the soft keys are rebuilt later;
        // addItems with refresh false adds silently and leaves the focus unset.
        if (refresh) {
            if (focusItem == null && item.selectable) {
                focusItem = item;
                invalidateCommands();
            }
            markLayoutDirty();
        }
    }

    /**
     * Linear walk from the head using equals; the cost grows with the list length.
     */
    public final boolean containsItem(FormItem2 item) {
        boolean found = false;
        for (FormItem2 current = firstItem; current != null; current = current.next) {
            if (current.equals(item)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * before must already be in the list. The new item takes over the head, the separator or the
     * first scrolling position when before held it and the new item has the matching enabled flag;
     * the 500-item cap is not applied here.
     */
    public final void insertItemBefore(FormItem2 newItem, FormItem2 before) {
        newItem.next = before;
        newItem.previous = before.previous;
        if (before.previous != null) {
            before.previous.next = newItem;
        }
        before.previous = newItem;
        if (before == firstItem) {
            firstItem = newItem;
        }
        if (before == separatorItem && !newItem.enabled) {
            separatorItem = newItem;
        }
        if (before == firstScrollItem && newItem.enabled) {
            firstScrollItem = newItem;
        }
        itemCount++;
        markLayoutDirty();
        focusAndRepaint(newItem, true);
    }

    /**
     * Unlike reset, this breaks every link and clears each item's screen and side neighbours, so
     * the items can be added elsewhere; the image and commands stay.
     */
    public final void removeAllItems() {
        FormItem2 current = firstItem;
        while (current != null) {
            FormItem2 item = current;
            current = current.next;
            item.next = null;
            item.previous = null;
            item.parentScreen = null;
            item.leftNeighbor = null;
            item.rightNeighbor = null;
        }
        firstItem = lastItem = cursorItem = focusItem = separatorItem = firstScrollItem = null;
        itemCount = 0;
    }

    /**
     * The count drops only if the item is found, but the splice runs regardless. Focus and cursor
     * move to the next item, or to the previous one at the end of the list.
     */
    public final void removeItem(FormItem2 item) {
        FormItem2 neighbor = null;
        if (containsItem(item)) {
            itemCount--;
        }
        if (item.next != null) {
            item.next.previous = item.previous;
            // neighbor is overwritten by the previous item below when one exists, so the repaint
            // targets the item before the removed one first.
            neighbor = item.next;
        }
        if (item.previous != null) {
            item.previous.next = item.next;
            neighbor = item.previous;
        }
        if (separatorItem == item) {
            separatorItem = item.next;
        }
        if (firstItem == item) {
            firstItem = item.next;
        }
        if (firstScrollItem == item) {
            // The following item keeps the first scrolling position only if it is enabled;
            // otherwise no first scrolling item remains.
            if (item.next != null && item.next.enabled) {
                firstScrollItem = item.next;
            } else {
                firstScrollItem = null;
            }
        }
        if (lastItem == item) {
            lastItem = item.previous;
        }
        if (cursorItem == item) {
            if (item.next != null) {
                cursorItem = item.next;
            } else {
                cursorItem = item.previous;
            }
        }
        if (focusItem == item) {
            if (item.next != null) {
                focusItem = item.next;
            } else {
                focusItem = item.previous;
            }
        }
        item.next = null;
        item.previous = null;
        // Side-by-side neighbour links are joined around the removed item so a row group stays
        // connected.
        FormItem2 right = item.rightNeighbor;
        FormItem2 left = item.leftNeighbor;
        if (right != null) {
            right.leftNeighbor = left;
        }
        if (left != null) {
            left.rightNeighbor = right;
        }
        item.rightNeighbor = null;
        item.leftNeighbor = null;
        // When the item had no list neighbours, the head is used; an empty list skips the layout
        // mark and the repaint.
        if (neighbor == null) {
            neighbor = firstItem;
        }
        if (neighbor != null) {
            markLayoutDirty();
            focusAndRepaint(neighbor, false);
        }
    }

    /**
     * Sends -2 for down or -1 for up through onKeyDown, so the focused item can consume the key
     * before focus moves.
     */
    public final void moveFocus(boolean down) {
        int keyCode = -2;
        if (!down) {
            keyCode = -1;
        }
        onKeyDown(keyCode);
    }

    /**
     * null clears focus and invalidates the soft keys; a non-selectable item is ignored. The old
     * item gets onHide before the new one gets onShow.
     */
    public final void setFocus(FormItem2 item) {
        if (item == null) {
            if (focusItem != null) {
                focusItem.onHide();
            }
            focusItem = null;
            invalidateCommands();
            return;
        }
        if (item.selectable) {
            if (focusItem != null) {
                focusItem.onHide();
            }
            focusItem = item;
            cursorItem = item;
            item.onShow();
            scrollToItem(focusItem);
        }
    }

    /**
     * The margin is taken from the current scrollbar state; if laying out changes whether a
     * scrollbar is needed, layout runs again. Only enabled items are scrolled into view, because
     * fixed items do not move with scrollOffset.
     */
    public final void scrollToItem(FormItem2 item) {
        if (item != null) {
            cursorItem = item;
            if (item.selectable) {
                focusItem = item;
            }
            boolean oldScroll = hasScrollbar;
            int margin = 0;
            if (hasScrollbar) {
                margin = getScrollbarMargin() + 2;
            }
            layoutItems(getViewWidth() - margin, getViewHeight());
            if (oldScroll != hasScrollbar) {
                layoutItems(getViewWidth() - margin, getViewHeight());
            }
            if (item.enabled) {
                ensureVisible(item.column, item.column + item.getPreferredHeight());
            }
        }
    }

    /**
     * Font height plus 3, never less than 18: a 12-pixel font gives 18, a 20-pixel font gives 23.
     */
    private static int computeRowHeight(Font font) {
        return Math.max(font.getHeight() + 3, 18);
    }

    /**
     * The value stays relative until onShow adds the current time; a nonzero timeout asks for
     * updates every 500 ms so onShow can check it, and 0 disables it.
     */
    public final void setTimeout(int ms) {
        deadlineFresh = true;
        deadline = ms;
        if (ms != 0) {
            scheduleUpdate(500);
        }
    }

    /**
     * 99 always takes the append branch of addCommandAt.
     */
    public final Command addCommand(Command command) {
        return addCommandAt(command, 99);
    }

    /**
     * An index below the size inserts; one equal to the size or 99 and above appends. Between
     * these the vector is padded with nulls: at size 2, index 5 gives nulls at 2 to 4 and the
     * command at 5, for a size of 6.
     */
    public final Command addCommandAt(Command command, int index) {
        if (index >= commands.size()) {
            if (index >= 99 || index <= commands.size()) {
                commands.addElement(command);
            } else {
                commands.setSize(index);
                commands.insertElementAt(command, index);
            }
        } else {
            commands.insertElementAt(command, index);
        }
        invalidateCommands();
        return command;
    }

    public final void removeNullCommands() {
        // Walks backwards so removing an element does not shift one that has not been checked yet.
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (commands.elementAt(i) == null) {
                commands.removeElementAt(i);
            }
        }
    }

    /**
     * The right soft key gets this command unless the focused item returns its own default.
     */
    public final Command setDefaultCommand(Command command) {
        this.defaultCommand = command;
        invalidateCommands();
        return command;
    }

    /**
     * Replaces the list and the default; the soft keys are invalidated only when keep is true, and
     * arrow navigation stays disabled from then on.
     */
    public final void clearCommands(boolean keep) {
        commands = new Vector();
        defaultCommand = null;
        commandsCleared = true;
        if (keep) {
            invalidateCommands();
        }
    }

    /**
     * Only builds a command with type 1 (SCREEN) and the next priority; it appears only after
     * being passed to addCommand or setDefaultCommand.
     */
    public final Command addTextCommand(String label) {
        return newCommand(label, 1);
    }

    public final Command addLongCommand(String label, String longLabel) {
        return newLongCommand(label, longLabel, 1);
    }

    /**
     * Type 8 is ITEM; like the text commands, the result is not added to the menu.
     */
    public final Command addSecondaryCommand(String label) {
        return newCommand(label, 8);
    }

    public final Command addSecondaryLongCommand(String label, String longLabel) {
        return newLongCommand(label, longLabel, 8);
    }

    /**
     * Type 2 is BACK; the caller still has to register it, usually with setDefaultCommand.
     */
    public final Command addBackCommand(String label) {
        return newCommand(label, 2);
    }

    /**
     * Draws the background, the items, the footer, the scroll indicators and the floating
     * overlays, in that order. A soft key that onKeyDown left pending is drawn pressed for this
     * one paint.
     */
    public final void paint(Graphics graphics) {
        int clipW;
        FormItem2 walk;
        if (hidden) {
            return;
        }
        int savedPending = pendingKey;
        pendingKey = 10000;

        synchronized (lock) {
            // A custom-size menu draws a frame one pixel outside its box, then clips and
            // translates so that the rest of the drawing uses box-relative coordinates.
            if (useCustomSize) {
                applyBackColor(graphics);
                graphics.drawRect(offsetX - 1, offsetY - 1, customWidth + 1, customHeight + 1);
                graphics.setClip(offsetX, offsetY, customWidth, customHeight);
                graphics.translate(offsetX, offsetY);
            }
            int clipH;
            if (fixedWidth != -1 && fixedHeight != -1) {
                clipW = fixedWidth;
                clipH = fixedHeight;
            } else {
                clipW = graphics.getClipWidth();
                clipH = graphics.getClipHeight();
            }
            int itemW = clipW;
            graphics.setClip(0, 0, clipW, clipH);
            // The background is filled in the text-colour slot (normalColor or altTextColor);
            // backColor then becomes the drawing colour for the image and the custom frame.
            applyTextColor(graphics);
            if (useCustomSize) {
                graphics.fillRect(0, 0, customWidth, customHeight);
            } else {
                graphics.setClip(0, 0, clipW, clipH);
                graphics.fillRect(0, 0, clipW, clipH);
            }
            applyBackColor(graphics);
            if (imageId != -1) {
                // Anchor 3 is HCENTER|VCENTER, so the icon is centred on the clip area.
                graphics.drawImage(MailTextHelper.getIcon(imageId),
                        clipW / 2,
                        clipH / 2 + 0,
                        3);
            }
            // Without items only the background is drawn; the footer is skipped as well.
            if (itemCount <= 0) {
                return;
            }
            boolean oldScroll = hasScrollbar;
            // Items are narrowed by the scrollbar plus 2 pixels: with clipW 176 and alignMode 0
            // using the default width 10, items get 164 pixels.
            if (alignMode == 1) {
                itemW = hasScrollbar ? (clipW - 5) - 2 : clipW;
            } else if (alignMode == 0) {
                itemW = hasScrollbar ? (clipW - scrollbarWidth) - 2 : clipW;
            }
            int firstArrowY = -1;
            int lastArrowY = -1;
            // If laying out flips the need for a scrollbar, the width is recomputed and layout
            // runs again.
            if (layoutItems(itemW, clipH) && hasScrollbar != oldScroll) {
                if (alignMode == 1) {
                    itemW = hasScrollbar ? (clipW - 5) - 2 : clipW;
                } else if (alignMode == 0) {
                    itemW = hasScrollbar ? (clipW - scrollbarWidth) - 2 : clipW;
                }
                layoutItems(itemW, clipH);
            }
            walk = firstItem;
            boolean hasCursorBelow = false;
            // firstArrowY and lastArrowY record the on-screen top of the first enabled item and
            // the bottom of the last one, which drawScrollbar uses as the content span.
            while (walk != null) {
                boolean scrolls;
                if (scrolls = walk.enabled) {
                    if (firstArrowY == -1) {
                        firstArrowY = walk.column - scrollOffset;
                    }
                    lastArrowY = (walk.column - scrollOffset) + walk.getContentHeight();
                }
                int walkX = walk.row;
                int walkY = scrolls ? (walk.column - scrollOffset) : walk.column;
                if (!isVisible(walk, clipW, clipH)) {
                    walk = walk.next;
                    continue;
                }
                // Scrolling items are clipped to the window between viewTop and viewBottom; fixed
                // items get the full clip and their unshifted position.
                if (scrolls) {
                    graphics.clipRect(0, viewTop, itemW, (viewBottom - viewTop) + 1);
                } else {
                    graphics.setClip(0, 0, clipW, clipH);
                }
                graphics.translate(walkX, walkY);
                boolean focused;
                // An item in a side-by-side group paints as focused when any member of its chain
                // holds focus.
                if (!(focused = focusItem == walk) && (walk.rightNeighbor != null || walk.leftNeighbor != null)) {
                    focused = isFocusAdjacent(walk);
                }
                boolean pressed = false;
                if (focused) {
                    if (savedPending == -5) {
                        pressed = true;
                    }
                }
                walk.paint(graphics, focused, pressed);
                graphics.translate(-walkX, -walkY);
                // hasCursorBelow becomes true when focus is on the last item, which lets
                // drawScrollbar pin the thumb to the end.
                if (walk.enabled && lastItem == focusItem) {
                    hasCursorBelow = true;
                }
                walk = walk.next;
            }
            graphics.setClip(0, 0, clipW, clipH);
            // The footer is drawn in full-canvas coordinates even for a custom-size box, so the
            // translation is undone and the clip widened.
            if (useCustomSize) {
                graphics.translate(-offsetX, -offsetY);
                int width = ((Displayable)ScreenManager.getCanvas()).getWidth();
                int height = ((Displayable)ScreenManager.getCanvas()).getHeight();
                graphics.setClip(0, 0, width, height);
                clipH = height;
                clipW = width;
            }
            // The footer height is the body row height plus gapPixels: a 14-pixel body font gives
            // 18, so the divider is drawn at clipH - 18 and the bar is filled below it.
            if (!noFooter) {
                Font previousFont = graphics.getFont();
                graphics.setFont(bodyFont);
                buildCommands(false);
                int barH;
                int footerH = (barH = computeRowHeight(bodyFont)) + gapPixels;
                graphics.setColor(titleBgColor);
                graphics.fillRect(0, (clipH - footerH) + 1, clipW, footerH);
                graphics.setColor(titleLineColor);
                graphics.drawLine(0, clipH - footerH, clipW, clipH - footerH);
                int leftX = 0;
                int textX = 1 + gapPixels;
                int textY = 1 + gapPixels;
                int extraW = 0;
                int extraX = -1;
                // The pressed key gets a selectionColor block sized to its label width plus 3
                // pixels, or plus 4 for the bold middle label, centred on screen.
                if (savedPending != 10000) {
                    if (savedPending == -6 && leftCommand != null) {
                        extraW = bodyFont.stringWidth(leftCommand.getLabel()) + 3;
                        extraX = textX - 1;
                    } else if (savedPending == -7 && rightCommand != null) {
                        extraW = bodyFont.stringWidth(rightCommand.getLabel()) + 3;
                        extraX = (clipW - extraW) - textX + 1;
                    } else {
                        int isMiddle;
                        if ((isMiddle = savedPending == -5 ? 1 : 0) != 0 && middleCommand != null) {
                            int pad = 0;
                            extraW = boldFont.stringWidth(middleCommand.getLabel()) + 4;
                            extraX = (clipW / 2) - (extraW / 2);
                        }
                    }
                    if (extraX >= 0) {
                        graphics.setColor(selectionColor);
                        graphics.fillRect(extraX, (clipH - footerH) + 1, extraW, footerH);
                    }
                }
                graphics.setColor(textColor);
                Command leftCmd;
                if ((leftCmd = leftCommand) != null) {
                    if (savedPending == -6) {
                        graphics.setColor(focusedTextColor);
                    }
                    // Anchors 36 (BOTTOM|LEFT), 40 (BOTTOM|RIGHT) and 33 (BOTTOM|HCENTER) place
                    // the three labels along the bottom edge, inset by 1 + gapPixels.
                    graphics.drawString(leftCmd.getLabel(), textX, clipH - textY, 36);
                    graphics.setColor(textColor);
                }
                Command rightCmd;
                if ((rightCmd = rightCommand) != null) {
                    if (savedPending == -7) {
                        graphics.setColor(focusedTextColor);
                    }
                    graphics.drawString(rightCmd.getLabel(), clipW - textX, clipH - textY, 40);
                    graphics.setColor(textColor);
                }
                graphics.setFont(boldFont);
                Command midCmd;
                if ((midCmd = middleCommand) != null) {
                    if (savedPending == -5) {
                        graphics.setColor(focusedTextColor);
                    }
                    graphics.drawString(midCmd.getLabel(), clipW / 2, clipH - textY, 33);
                    graphics.setColor(textColor);
                }
                graphics.setFont(previousFont);
            }
            // Back inside the custom box, the scroll indicators use box coordinates and the box
            // size.
            if (useCustomSize) {
                graphics.translate(offsetX, offsetY);
                graphics.setClip(0, 0, customWidth, customHeight);
                clipW = graphics.getClipWidth();
                clipH = graphics.getClipHeight();
            }
            int scrollX = (clipW - scrollbarWidth) - 2;
            // alignMode 0 draws an up arrow once the content is scrolled and a down arrow while
            // more lies below; other modes draw a bar only when one is needed.
            if (alignMode == 0) {
                if (scrollOffset > 0) {
                    drawArrow(graphics, scrollX, firstScrollItem.column + 2, true);
                }
                if (hasMoreBelow) {
                    drawArrow(graphics, scrollX, (viewBottom - scrollbarWidth) - 2, false);
                }
            } else if (hasScrollbar) {
                drawScrollbar(graphics,
                        (clipW - 5) - 2,
                        viewTop,
                        viewBottom,
                        firstArrowY,
                        lastArrowY,
                        showScroll,
                        hasCursorBelow);
            }
            // The translation is reset to the origin so overlays position against the whole clip
            // area.
            graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
            graphics.setClip(0, 0, clipW, clipH);
            if (floatingEnabled && !useCustomSize) {
                for (FormItem2 floating = floatingHead; floating != null; floating = floating.next) {
                    graphics.setColor(floatingColor);
                    int fx = floating.row;
                    int fy = floating.column;
                    // Negative overlay coordinates count from the right or bottom edge: x -4 on a
                    // 176-wide screen with a 40-wide overlay gives x 132.
                    if (fx < 0) {
                        fx = (fx + clipW) - floating.getPreferredWidth();
                    }
                    if (fy < 0) {
                        fy = (fy + clipH) - floating.getPreferredHeight();
                    }
                    graphics.translate(fx, fy);
                    floating.paint(graphics, focusItem == floating, false);
                    graphics.translate(-fx, -fy);
                }
            }
            return;
        }
    }

    /**
     * Walks the side-by-side chain in both directions looking for the focused item.
     */
    private boolean isFocusAdjacent(FormItem2 item) {
        if (item == null) {
            return false;
        }
        for (FormItem2 s = item.rightNeighbor; s != null; s = s.rightNeighbor) {
            if (focusItem == s) {
                return true;
            }
        }
        for (FormItem2 r1 = item.leftNeighbor; r1 != null; r1 = r1.leftNeighbor) {
            if (focusItem == r1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fixed item counts as visible when either its x is inside the width or its y is inside the
     * height. A scrolling item must overlap the window: at y 200, offset 150, height 20 it spans
     * 50 to 70, which is visible for a window of 20 to 140.
     */
    private boolean isVisible(FormItem2 item, int w, int h) {
        if (item == null) {
            return false;
        }
        boolean visible;
        if (!item.enabled) {
            visible = item.row < w || item.column < h;
        } else {
            int itemTop;
            visible = (itemTop = item.column - scrollOffset) + item.getPreferredHeight() > viewTop && itemTop < viewBottom;
        }
        return visible;
    }

    /**
     * A key goes in turn to the focused item, the sub-mode message keys, the soft-key commands,
     * the item listeners, the digit shortcuts and arrow navigation, stopping at the first that
     * handles it.
     */
    public final synchronized void onKeyDown(int keyCode) {
        // For soft keys a repaint is forced and the thread sleeps 50 ms, so the pressed label is
        // shown before the command runs.
        if (pendingKey == 10000 && (
                keyCode == -6 || keyCode == -7 ||
                        keyCode == -5 || keyCode == 10000)) {
            pendingKey = keyCode;
            repaintIfCurrent();
            serviceRepaintsIfCurrent();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        boolean handled = false;
        lastKeyCode = keyCode;
        lastKeyTime = System.currentTimeMillis();
        if (focusItem != null) {
            handled = focusItem.handleKeyPress(keyCode);
        }
        if (!handled) {
            Command command = null;
            Object modeValue;
            // In sub mode the -3 and -4 keys become previous and next message commands for the
            // handler and end the key handling here.
            if ((modeValue = mode) instanceof Integer && ((Integer) modeValue).intValue() == commandModeSub && (keyCode == -3 || keyCode == -4)) {
                if (keyCode == -3) {
                    listener.onCommand(cmdPreviousMessage, focusItem, this);
                } else if (keyCode == -4) {
                    listener.onCommand(cmdNextMessage, focusItem, this);
                }
                pendingRepaint = false;
                return;
            }
            // The slots are rebuilt on every unhandled key so that they match the current focus.
            buildCommands(true);
            if (keyCode == -6) {
                command = leftCommand;
            } else if (keyCode == -7) {
                command = rightCommand;
            } else if (keyCode == -5) {
                // -5 runs the locked middle command, or else the preferred command if any commands
                // are visible.
                if (middleLocked) {
                    command = middleCommand;
                } else {
                    if (visibleCommands == null) {
                        buildCommands(true);
                    }
                    if (visibleCommands.size() > 0 && preferredCommand != null) {
                        command = preferredCommand;
                    }
                }
            } else if (keyCode == 10000) {
                if (middleCommand != null) {
                    command = cmdMenu;
                    if (useDefaultCmd) {
                        command = defaultCommand;
                    }
                }
            } else if (keyCode == -11) {
                command = defaultCommand;
            }
            if (command != null) {
                handled = true;
                // cmdMenu with commands available opens a popup list; a custom-size menu runs it
                // as an ordinary command instead, so popups never nest.
                if (command == cmdMenu
                        && visibleCommands.size() > 0
                        && !useCustomSize) {
                    // The popup is a framed, non-centred, wrapping list: reset drops the header
                    // its constructor added, and a banner titled with the menu label goes first.
                    subMenu = new Menu(this);
                    subMenu.useCustomSize = true;
                    subMenu.reset();
                    subMenu.useDefaultCmd = true;
                    subMenu.alignMode = 0;
                    subMenu.setCentered(false);
                    subMenu.wrapAround = true;
                    subMenu.addItem(FormItem.newBanner(
                            subMenu, cmdMenu.getLabel(), 1));
                    // Held during the rebuild and while the popup is shown, so this menu's
                    // visibleCommands keeps the order the popup items refer to.
                    buildingSubMenu = true;
                    rebuildCommands(true);
                    subMenu.addCommand(cmdSelect);
                    subMenu.setDefaultCommand(cmdBack);
                    for (int idx = 0; idx < visibleCommands.size(); idx++) {
                        Command entry;
                        if ((entry = commandAt(visibleCommands, idx)) != null) {
                            String longLabel;
                            // Each entry shows the long label, or the short one when the long
                            // label is blank; the item label stores the index as a string for
                            // onCommand to parse.
                            if (MailTextHelper.isBlank(longLabel = entry.getLongLabel())) {
                                longLabel = entry.getLabel();
                            }
                            FormItem2 item = FormItem.newSingleRichText(subMenu, longLabel);
                            item.label = String.valueOf(idx);
                            subMenu.addItem(item);
                        }
                    }
                    // Height fits the banner plus four rows of the first command item and 4
                    // pixels: with a 20-pixel banner and 18-pixel rows it is 96; this reads the
                    // banner's next item, so at least one entry must exist.
                    int totalH = 4 + (
                            subMenu.firstItem.getContentHeight()
                                    + subMenu.firstItem.next.getContentHeight() * 4);
                    // Places the popup just above the footer: a 208-pixel view, a 96-pixel popup
                    // and a 14-pixel body font give y = 208 - 96 - 3 - 14 - 1 = 94, in a 160-wide
                    // box at x 40.
                    int y = (((getViewHeight() - totalH) - 3) - bodyFont.getHeight()) - 1 - gapPixels;
                    subMenu.setBounds(40, y, 160, totalH);
                    MidletBase.instance.handleScreen(subMenu);
                    buildingSubMenu = false;
                } else {
                    dispatchCommand(command);
                }
            }
        }
        if (!handled && listeners != null) {
            FormItem2 listItem;
            // Each listener gets the key in registration order until one reports it handled.
            for (int idx = 0; idx < listeners.length && !(handled = (listItem = listeners[idx]).handleKeyPress(keyCode)); idx++) {
            }
        }
        if (!handled) {
            // Codes 48 to 57 are the characters '0' to '9'. '1' selects firstDigitItem, '3' the
            // item two steps on, and '0' the item nine steps on; focus is set directly and the
            // handler receives the middle command.
            if (keyCode == 48 || keyCode == 49 || keyCode == 50 || keyCode == 51 || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 55 || keyCode == 56 || keyCode == 57) {
                if (digitShortcuts) {
                    handled = true;
                    FormItem2 digit = firstDigitItem;
                    int target = keyCode - 49;
                    if (keyCode == 48) {
                        target = 9;
                    }
                    for (int step = 0; step != target && digit != null; digit = digit.next, step++) {
                    }
                    focusItem = digit;
                    listener.onCommand(middleCommand, focusItem, this);
                }
            }
        }
        // Arrow navigation runs only while a cursor exists and commandsCleared is false; the
        // cursor change check below runs in both cases.
        if (!handled && cursorItem != null) {
            FormItem2 prevFocus = focusItem;
            FormItem2 prevCursor = cursorItem;
            boolean up = keyCode == -1 || keyCode == -3;
            if (!commandsCleared
                    && (keyCode == -3 || keyCode == -1
                    || keyCode == -2 || keyCode == -4)) {
                // If the focused item is visible, the cursor is pulled back to it when it has
                // drifted the other way, so movement starts from the focus.
                if (focusItem != null) {
                    if (focusItem.enabled) {
                        if (isVisible(focusItem, getViewWidth(), getViewHeight())) {
                            if (!up && cursorItem.column <= focusItem.column) {
                                cursorItem = focusItem;
                            } else {
                                if (up) {
                                    if (cursorItem.column > focusItem.column) {
                                        cursorItem = focusItem;
                                    }
                                }
                            }
                        }
                    }
                }
                int moved = 0;
                FormItem2 cand = cursorItem;
                // Inside a side-by-side chain the candidate keeps stepping while it has a
                // neighbour in the direction of travel and stays visible; moved makes sure at
                // least one step is taken.
                while ((up && cand.leftNeighbor != null || !up && cand.rightNeighbor != null)
                        && isVisible(cand, getViewWidth(), getViewHeight())) {
                    cand = findNextFocus(keyCode, cand);
                    moved = 1;
                }
                if (moved == 0) {
                    cand = findNextFocus(keyCode, cand);
                }
                // A selectable candidate is accepted; an enabled but non-selectable one is
                // accepted only if it has to be scrolled into view, so plain text scrolls one step
                // at a time; anything else is passed over.
                while (cand != null) {
                    boolean ok = false;
                    if (cand.selectable) {
                        ok = true;
                    } else if (cand.enabled) {
                        ok = scrollIfNeeded(up, cand);
                    }
                    if (!ok) {
                        cand = findNextFocus(keyCode, cand);
                        continue;
                    }
                    cursorItem = cand;
                    if (cand.selectable) {
                        focusItem = cand;
                    }
                    break;
                }
                // Wrapping restarts from the last item going up or from the first going down, and
                // the downward case also resets the scroll to the top.
                if (cand == null && wrapAround) {
                    FormItem2 start;
                    if (up) {
                        start = lastItem;
                    } else {
                        start = firstItem;
                        scrollOffset = 0;
                    }
                    for (; start != null; start = findNextFocus(keyCode, start)) {
                        if (start.selectable) {
                            focusItem = start;
                            cursorItem = start;
                            break;
                        }
                    }
                }
                // onHide and onShow are sent only when focus really changed.
                if (prevFocus != focusItem) {
                    if (prevFocus != null) {
                        prevFocus.onHide();
                    }
                    if (focusItem != null) {
                        focusItem.onShow();
                    }
                }
            }
            // A moved cursor is scrolled into view, and the more flag, soft keys and screen are
            // refreshed before returning.
            if (prevCursor != cursorItem) {
                if (cursorItem.enabled) {
                    int q = cursorItem.column;
                    ensureVisible(q, q + cursorItem.getPreferredHeight());
                }
                updateMoreFlag();
                invalidateCommands();
                repaintIfCurrent();
                return;
            }
            if (pendingRepaint) {
                dispatchCommand(cmdEmpty);
            }
        }
    }

    /**
     * Scrolls fontHeight pixels toward an item that sticks out of the window, without leaving the
     * content range. Going up from offset 10 with a 14-pixel step gives -4; if the first scrolling
     * item is at y 20 and viewTop is 20, it is clamped back to 0. Returns false when no scroll was
     * needed.
     */
    private boolean scrollIfNeeded(boolean up, FormItem2 item) {
        if (up) {
            if (item.column - scrollOffset < viewTop) {
                scrollOffset -= fontHeight;
                FormItem2 anchor;
                int q;
                if ((q = (anchor = firstScrollItem == null ? firstItem : firstScrollItem).column) - scrollOffset > viewTop) {
                    scrollOffset = q - viewTop;
                }
                return true;
            }
            return false;
        }
        if (item.column + item.getPreferredHeight() - scrollOffset > viewBottom) {
            scrollOffset += fontHeight;
            FormItem2 anchor;
            int end;
            // Going down, the offset is capped so that the bottom of the last scrolling item, the
            // one just above the separator, sits at viewBottom.
            if ((end = (anchor = separatorItem == null ? lastItem : separatorItem.previous).column + anchor.getPreferredHeight()) - scrollOffset < viewBottom) {
                scrollOffset = end - viewBottom;
            }
            return true;
        }
        return false;
    }

    /**
     * -3 and -4 step to the previous or next list item. -1 and -2 look for the neighbouring row:
     * -2 moves on until it reaches an item lower down and not left of the start, a full-width
     * item, or an item followed by a non-selectable one or by nothing; -1 mirrors this upwards.
     */
    private static FormItem2 findNextFocus(int dir, FormItem2 from) {
        if (from == null) {
            return null;
        }
        FormItem2 next = null;
        if (-3 == dir && from.previous != null) {
            next = from.previous;
        } else if (-1 == dir && from.previous != null) {
            for (next = from.previous;
                 next.previous != null && next.previous.selectable && !next.fullWidth
                         && (next.column >= from.column || next.row > from.row);
                 next = next.previous) {
            }
        } else if (-4 == dir && from.next != null) {
            next = from.next;
        } else if (-2 == dir && from.next != null) {
            for (next = from.next;
                 next.next != null && next.next.selectable && !next.fullWidth
                         && (next.column <= from.column || next.row < from.row);
                 next = next.next) {
            }
        }
        return next;
    }

    /**
     * Releases within 250 ms of the last press are ignored; a later release the focused item does
     * not handle is replayed as a press, which also updates lastKeyTime.
     */
    public final synchronized void onKeyUp(int keyCode) {
        if (System.currentTimeMillis() - lastKeyTime >= 250L) {
            boolean handled = false;
            if (focusItem != null) {
                handled = focusItem.handleKeyRelease(keyCode);
            }
            if (!handled) {
                onKeyDown(keyCode);
            }
        }
    }

    /**
     * Uses the last scrolling item (the one before the separator, or the tail): with its bottom at
     * 400, offset 100 and viewBottom 280, 300 > 280 sets the flag.
     */
    private void updateMoreFlag() {
        hasMoreBelow = false;
        FormItem2 bottom = lastItem;
        if (separatorItem != null) {
            bottom = separatorItem.previous;
        }
        if (bottom != null
                && bottom.column + bottom.getPreferredHeight() - scrollOffset > viewBottom) {
            hasMoreBelow = true;
        }
    }

    /**
     * Periodic tick: resets the focus state of timed items whose deadline has passed, checks the
     * menu timeout, and lets the handler request a repaint every tickInterval milliseconds.
     */
    public final void onShow() {
        long now = System.currentTimeMillis();
        for (FormItem2 item = firstItem; item != null; item = item.next) {
            if (item.timedOut && item.deadline <= now) {
                item.resetDeadline();
                item.setFocused(focusItem == item);
            }
        }
        // The first call after setTimeout turns the relative value into an absolute time; once
        // that time is reached cmdEmpty is dispatched and the tick stops there.
        if (deadline != 0) {
            if (deadlineFresh) {
                deadline += now;
                deadlineFresh = false;
            }
            if (now >= deadline) {
                dispatchCommand(cmdEmpty);
                return;
            }
        }
        boolean repaint = false;
        if (tickInterval > -1 && lastTick < now) {
            repaint = listener.startTimer();
            lastTick = now + tickInterval;
        }
        if (repaint) {
            repaintIfCurrent();
        }
    }

    /**
     * As handler of its own popup: cmdSelect turns the item label back into an index, so "2" runs
     * the third visible command; any other command just shows this menu again. The popup reference
     * is dropped unless reopenFlag was set.
     */
    public final void onCommand(Command command, FormItem2 item, Menu parent) {
        if (parent == subMenu && command == cmdSelect) {
            int parsed = Integer.parseInt(item.label);
            dispatchCommand(commandAt(visibleCommands, parsed));
        } else {
            MidletBase.instance.handleScreen(this);
        }
        buildCommands(false);
        if (!reopenFlag) {
            subMenu = null;
        }
        reopenFlag = false;
    }

    /**
     * Handler callbacks for the popup: it gets no extra commands, ignores item changes, and never
     * asks for a timer repaint.
     */
    public final Command[] getCommands(FormItem2 item, Menu parent) {
        return null;
    }

    public final void onItemChanged(FormItem2 item) {
    }

    public final boolean startTimer() {
        return false;
    }

    public final void markLayoutDirty() {
        layoutDirty = true;
    }

    public final void focusAndRepaint(FormItem2 item, boolean refresh) {
        updateFocus(item, refresh, false);
        repaintIfCurrent();
    }

    public final void focusAndRepaintNow(FormItem2 item, boolean refresh) {
        updateFocus(item, refresh, true);
    }

    /**
     * With refresh the handler is told the item changed, and only the repainting variant also
     * invalidates the soft keys.
     */
    public final void updateFocus(FormItem2 item, boolean refresh,
                                  boolean repaint) {
        if (refresh) {
            listener.onItemChanged(item);
            if (repaint) {
                invalidateCommands();
            }
        }
        if (layoutDirty) {
            getViewHeight();
            return;
        }
        item.getPreferredHeight();
    }

    /**
     * The top is brought into view first, then the bottom, so a range taller than the window ends
     * up bottom-aligned. With the window 20 to 180, range 300 to 330 and offset 100, 330 - 100 =
     * 230 > 180 sets the offset to 150.
     */
    public final void ensureVisible(int top, int bottom) {
        if (top - scrollOffset < viewTop) {
            scrollOffset = top - viewTop;
            scrollDirty = true;
        }
        if (bottom - scrollOffset > viewBottom) {
            scrollOffset = bottom - viewBottom;
            scrollDirty = true;
        }
        if (scrollDirty) {
            updateMoreFlag();
            repaintIfCurrent();
        }
    }

    /**
     * An item below the window top is scrolled toward the top by the smaller of the content
     * overflow and its distance from the top: content ending at 500 with viewBottom 200 and the
     * item at 120 with viewTop 20 adds 100 to the offset. Other items go through scrollToItem.
     */
    public final void focusAndScroll(FormItem2 item) {
        layoutItems(getViewWidth(), getViewHeight());
        int itemTop = item.column;
        item.getPreferredHeight();
        cursorItem = item;
        if (item.selectable) {
            focusItem = item;
        }
        if (itemTop > viewTop) {
            int end = lastItem.column + lastItem.getPreferredHeight();
            int bottom = viewBottom;
            int delta = 0;
            if (end - bottom > 0) {
                delta = Math.min(end - bottom, itemTop - viewTop);
            }
            scrollOffset += delta;
            scrollDirty = true;
            updateMoreFlag();
            repaintIfCurrent();
            return;
        }
        scrollToItem(item);
    }

    /**
     * An open popup is replaced by this menu and painted before the command runs. The focused item
     * gets the command first; only if it declines does the handler receive it, after which garbage
     * collection is requested.
     */
    private void dispatchCommand(Command command) {
        if (focusItem != null) {
            if (subMenu != null) {
                MidletBase.instance.handleScreen(this);
                serviceRepaintsIfCurrent();
            }
            if (focusItem.handleCommand(command)) {
                focusAndRepaint(focusItem, true);
                return;
            }
        }
        listener.onCommand(command, focusItem, this);
        System.gc();
    }

    private void applyTextColor(Graphics graphics) {
        if (useAltColor) {
            graphics.setColor(altTextColor);
            return;
        }
        graphics.setColor(normalColor);
    }

    private static void applyBackColor(Graphics graphics) {
        graphics.setColor(backColor);
    }

    /**
     * The thumb length scales with the window-to-content ratio: with the track from 22 to 190 and
     * content spanning 477 pixels, the thumb is 168 * 168 / 477 = 59 pixels, and an offset of 100
     * places it at 22 + 168 * 100 / 477 = 57.
     */
    private void drawScrollbar(Graphics graphics, int x, int y, int viewEnd, int top, int bottom,
                               boolean arrowed, boolean active) {
        applyTextColor(graphics);
        applyBackColor(graphics);
        int arrowPad = arrowed ? 3 : 0;
        y += 2;
        int trackEnd = viewEnd - (1 + gapPixels);
        int trackBottom = bottom - (3 + arrowPad);
        int trackTop = top + arrowPad;
        int thumbSpan;
        int thumbH = ((thumbSpan = trackEnd - y - arrowPad * 2 - (arrowed ? 1 : 0)) * thumbSpan / (trackBottom - trackTop)) - (arrowed ? 1 : 0);
        int thumbY;
        // A thumb that would run past the track end is shortened to fit.
        if ((thumbY = y + ((trackEnd - y - arrowPad) * scrollOffset / (trackBottom - trackTop)) + arrowPad) + thumbH >= trackEnd - 1) {
            thumbH = trackEnd - thumbY - 1 * (arrowPad + 1);
        }
        // Arrow heads are three stacked lines of 2, 4 and 6 pixels at each end of the track.
        if (arrowed) {
            graphics.drawLine(x + 2, y - 1, x + 3, y - 1);
            graphics.drawLine(x + 1, y, x + 4, y);
            graphics.drawLine(x, y + 1, x + 5, y + 1);
            graphics.drawLine(x, trackEnd - 3, x + 5, trackEnd - 3);
            graphics.drawLine(x + 1, trackEnd - 2, x + 4, trackEnd - 2);
            graphics.drawLine(x + 2, trackEnd - 1, x + 3, trackEnd - 1);
        }
        graphics.setColor(scrollColor);
        // When focus is on the last item after a -2 key and the thumb falls short of the end, it
        // is pinned to the track end so the bar reads as fully scrolled.
        if (active && (thumbY + thumbH < y + (arrowPad - 1) + thumbSpan ? 1 : 0) != 0 && lastKeyCode == -2) {
            thumbY = trackEnd - thumbH;
        }
        graphics.fillRect(x + 1, thumbY, 4, thumbH);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y + arrowPad - 1, 5, thumbSpan);
    }

    /**
     * A fixed width wins; otherwise the parent width, minus the scrollbar margin when one is
     * reserved.
     */
    public final int getViewWidth() {
        int width;
        if (fixedWidth != -1) {
            width = fixedWidth;
        } else {
            width = super.getViewWidth();
            if (reserveScrollbar) {
                width -= getScrollbarMargin();
            }
        }
        return width;
    }

    /**
     * Unlike getViewWidth, this ignores a fixed width and subtracts the margin only while a
     * scrollbar is actually shown.
     */
    public final int getInnerWidth() {
        int width = super.getViewWidth();
        if (hasScrollbar) {
            return width - getScrollbarMargin();
        }
        return width;
    }

    public static void setDefaultAlign(short align) {
        defaultAlign = align;
    }

    /**
     * 7 is the 5-pixel bar plus 2 pixels of gap; arrows need their width plus 2, which is 12 by
     * default.
     */
    public final int getScrollbarMargin() {
        if (alignMode == 1) {
            return 7;
        }
        if (alignMode == 0) {
            return scrollbarWidth + 2;
        }
        return 0;
    }

    /**
     * Draws an outer triangle in the text colour and a one-pixel smaller one in borderColor. With
     * width 10 and height 6, an up arrow at (x, y) has its apex at (x + 5, y) and its base at y +
     * 6, and the inner apex moves to y + 1.
     */
    private void drawArrow(Graphics graphics, int x, int y, boolean up) {
        int half = scrollbarWidth / 2;
        applyTextColor(graphics);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        if (up) {
            x1 = x + half;
            y1 = y;
            x2 = x;
            x3 = x + scrollbarWidth;
            y2 = y3 = y + arrowHeight;
        } else {
            x1 = x;
            y2 = y;
            y1 = y;
            x2 = x + scrollbarWidth;
            x3 = x + half;
            y3 = y + arrowHeight;
        }
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        // shrink the triangle by one pixel for the inner fill
        if (up) {
            y1++;
            y3--;
            y2 = y3;
            x2++;
            x3--;
        } else {
            y2++;
            y1 = y2;
            y3--;
            x1++;
            x2--;
        }
        graphics.setColor(borderColor);
        if (up) {
            fillArrow(graphics, x2, y2, x3, y3, x1, y1);
            return;
        }
        fillArrow(graphics, x1, y1, x2, y2, x3, y3);
    }

    private static void fillArrow(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Positions every item and derives the scroll window; returns false without work when the
     * layout is not dirty. Fixed items are stacked upward from the footer, and scrolling items
     * flow left to right in rows.
     */
    private boolean layoutItems(int w, int h) {
        if (!layoutDirty) {
            return false;
        }
        viewTop = -1;
        viewBottom = 0;
        int runX = 0;
        int runY = 0;
        int rowH = 0;
        // The footer row uses the taller of the bold and body fonts, since the middle label is
        // drawn in bold.
        if (!noFooter) {
            int footer;
            if (boldFont.getHeight() > bodyFont.getHeight()) {
                footer = computeRowHeight(boldFont);
            } else {
                footer = computeRowHeight(bodyFont);
            }
            rowH = footer + gapPixels;
        }
        // With a 208-pixel height, an 18-pixel footer and two 20-pixel fixed items, the last item
        // goes to y 170 and the separator to y 150.
        if (separatorItem != null) {
            // the fixed area is stacked upwards from the footer
            FormItem2 walk = lastItem;
            int availY = h - rowH;
            for (; walk != separatorItem.previous; walk = walk.previous) {
                availY -= walk.getPreferredHeight();
                walk.row = 0;
                walk.column = availY;
            }
        }
        FormItem2 cur = firstItem;
        int maxH = 0;
        hiddenHeight = 0;
        // Items flagged selected are skipped and keep their old position.
        while (cur != separatorItem) {
            if (cur.selected) {
                cur = cur.next;
                continue;
            }
            int itemW;
            if ((itemW = cur.fullWidth ? w : cur.getPreferredWidth()) > w) {
                itemW = w;
            }
            short fa = cur.spacing;
            // An item that does not fit wraps: y advances by the previous item's height and that
            // item is marked as ending a line. runX > 0 here implies an earlier item on the row,
            // so previous exists.
            if (runX + itemW > w) {
                runY += cur.previous.getPreferredHeight();
                if (cur.enabled) {
                    hiddenHeight += cur.previous.getPreferredHeight();
                }
                runX = 0;
                cur.previous.lineBreak = true;
            }
            // Without centring, an item's spacing value 3 centres it on its own and 2 right-aligns
            // it.
            if (!centerItems) {
                if (fa == 3) {
                    runX = (w - cur.getPreferredWidth()) / 2;
                } else if (fa == 2) {
                    runX = w - cur.getPreferredWidth();
                }
            }
            cur.row = runX;
            cur.column = runY;
            // A normal item that is not the last continues the row; a full-width item, a line end
            // or the last item closes the row, advancing y by the tallest item in it.
            if ((!cur.fullWidth && !cur.lineBreak)
                    && (cur.next != null)) {
                runX += itemW;
                if (cur.getPreferredHeight() > maxH) {
                    maxH = cur.getPreferredHeight();
                }
            } else {
                if (cur.getPreferredHeight() > maxH) {
                    maxH = cur.getPreferredHeight();
                }
                runY += maxH;
                if (cur.enabled) {
                    hiddenHeight += maxH;
                }
                maxH = 0;
                runX = 0;
            }
            cur = cur.next;
        }
        // The window runs from the first scrolling item down to just above the separator, or to
        // the view bottom minus the footer, which a custom-size box does not subtract.
        if (firstScrollItem != null) {
            getViewHeight();
            viewTop = firstScrollItem.column;
            int viewH;
            int vb;
            if (separatorItem != null) {
                viewH = separatorItem.column;
                vb = 1;
            } else {
                viewH = getViewHeight();
                vb = useCustomSize ? 0 : rowH;
            }
            viewBottom = viewH - vb;
            // A scrollbar is needed when the enabled rows are taller than a window of positive
            // height and scrolling is allowed.
            hasScrollbar = viewBottom - viewTop > 0 && hiddenHeight > viewBottom - viewTop && scrollEnabled;
            // Each row is shifted right by half its spare width: a run from x 0 to 100 in a width
            // of 160 moves by 30. Spare height below the content is then split, moving scrolling
            // items down by half and extending the window by the same amount.
            if (centerItems) {
                FormItem2 sc = firstScrollItem;
                while (sc != separatorItem) {
                    if (!sc.fullWidth) {
                        int sp = sc.row;
                        FormItem2 run;
                        for (run = sc;
                             run != separatorItem
                                     && !run.lineBreak
                                     && run.next != null
                                     && run.column == run.next.column;
                             run = run.next) {
                        }
                        FormItem2 runEnd = run;
                        int offX = (w - (run.row + runEnd.getPreferredWidth() - sp)) / 2;
                        for (FormItem2 member = sc;
                             member != runEnd.next;
                             member = member.next) {
                            member.row += offX;
                        }
                        sc = runEnd.next;
                        continue;
                    }
                    sc = sc.next;
                }
                FormItem2 bottomItem;
                int bottomY;
                if (separatorItem != null) {
                    bottomItem = separatorItem.previous;
                    bottomY = separatorItem.column;
                } else {
                    bottomItem = lastItem;
                    bottomY = getViewHeight() - rowH;
                }
                int extra;
                if ((extra = bottomY - (bottomItem.column + bottomItem.getPreferredHeight())) > 0) {
                    int half = extra / 2;
                    viewBottom += half;
                    for (FormItem2 sh = firstScrollItem; sh != separatorItem; sh = sh.next) {
                        sh.column += half;
                    }
                }
            } else {
                FormItem2 sc = firstScrollItem;
                if (spreadItems) {
                    while (sc != separatorItem) {
                        if (!sc.fullWidth) {
                            int sp = sc.row;
                            FormItem2 run;
                            for (run = sc;
                                 run != separatorItem
                                         && !run.lineBreak
                                         && run.next != null
                                         && run.column == run.next.column;
                                 run = run.next) {
                            }
                            FormItem2 runEnd = run;
                            int offX = (w - (run.row + runEnd.getPreferredWidth() - sp)) / 2;
                            for (FormItem2 member = sc;
                                 member != runEnd.next;
                                 member = member.next) {
                                member.row += offX;
                            }
                            sc = runEnd.next;
                            continue;
                        }
                        sc = sc.next;
                    }
                }
                // Vertical padding measures spare height from the bottom of the content to the
                // footer, never below zero, and shifts by half of it.
                if (padBottom) {
                    int base = separatorItem != null ? separatorItem.column - 1 : lastItem.column + lastItem.getPreferredHeight();
                    int slack;
                    if ((slack = getViewHeight() - rowH - base) < 0) {
                        slack = 0;
                    }
                    if (slack > 0) {
                        int half = slack / 2;
                        viewBottom += half;
                        for (FormItem2 sh = firstScrollItem; sh != separatorItem; sh = sh.next) {
                            sh.column += half;
                        }
                    }
                }
            }
        }
        if (viewTop < 0) {
            viewTop = 0;
        }
        // With a scrollbar, the soft keys are built here if they are stale, so the command slots
        // are ready for the paint that follows.
        if (hasScrollbar) {
            buildCommands(false);
        }
        updateMoreFlag();
        return true;
    }

    private static Command commandAt(Vector vector, int index) {
        return (Command) vector.elementAt(index);
    }

    /**
     * Priorities count up from commandCounter, so later commands get larger numbers.
     */
    private Command newCommand(String label, int type) {
        return new Command(label, type, commandCounter++);
    }

    private Command newLongCommand(String label, String longLabel, int type) {
        return new Command(label, longLabel, type, commandCounter++);
    }

    /**
     * Clears the soft-key slots except a locked middle and marks the list stale; the layout is
     * marked dirty too, because rebuilding commands can depend on it.
     */
    private void invalidateCommands() {
        if (!buildingSubMenu) {
            commandsReady = false;
            leftCommand = null;
            if (!middleLocked) {
                middleCommand = null;
            }
            rightCommand = null;
            visibleCommands = null;
            layoutDirty = true;
        }
    }

    public final boolean buildCommands(boolean force) {
        return rebuildCommands(force);
    }

    /**
     * Returns false when not forced and still valid. Commands from the focused item are used only
     * if it is visible. The merge order is item commands, handler commands, then the menu's own
     * commands.
     */
    private boolean rebuildCommands(boolean force) {
        if (!force) {
            if (visibleCommands != null) {
                return false;
            }
        }
        Command leftPick = null;
        Command middlePick = null;
        visibleCommands = null;
        Command[] itemCommands = null;
        Command itemDefault = null;
        int slot = 0;
        if (focusItem != null) {
            if (isVisible(focusItem, getViewWidth(), getViewHeight())) {
                itemCommands = focusItem.getCommands();
                itemDefault = focusItem.getDefaultCommand();
            }
        }
        if (!middleLocked) {
            slot++;
        }
        Command defaultOut;
        // Shortcut that keeps cmdMenu on the left and the default on the right without merging; it
        // is possible only with a locked middle, own commands present and no item default.
        if (commandsReady && !force && slot == 0
                && commands != null && commands.size() > 0
                && itemDefault == null) {
            leftPick = cmdMenu;
            defaultOut = defaultCommand;
        } else {
            visibleCommands = new Vector();
            preferredCommand = null;
            if (focusItem != null) {
                addAllUnique(itemCommands, visibleCommands, true);
                if (preferredCommand == null
                        && itemCommands != null && itemCommands.length > 0) {
                    preferredCommand = itemCommands[0];
                }
                if (listener != null) {
                    if (isVisible(focusItem, getViewWidth(), getViewHeight())) {
                        Command[] extra = listener.getCommands(focusItem, this);
                        // A handler command with the same label as one already merged replaces it;
                        // the index steps back so the element after a removed one is not skipped.
                        if (visibleCommands != null && !visibleCommands.isEmpty()) {
                            if (extra != null) {
                                for (int i0 = 0; i0 < extra.length; i0++) {
                                    for (int i1 = 0; i1 < visibleCommands.size(); i1++) {
                                        if (extra[i0].getLabel().compareTo(((Command) visibleCommands.elementAt(i1)).getLabel()) == 0) {
                                            visibleCommands.removeElementAt(i1--);
                                        }
                                    }
                                }
                            }
                        }
                        addAllUnique(extra, visibleCommands, true);
                        if (commandMode >= commandModeOne && preferredCommand == null && extra != null && extra.length > 0) {
                            preferredCommand = extra[0];
                        }
                    }
                }
            }
            for (int i1 = 0; i1 < commands.size(); i1++) {
                visibleCommands.addElement(commands.elementAt(i1));
                if (commandMode >= commandModeAll && preferredCommand == null && i1 == 0) {
                    preferredCommand = (Command) commands.elementAt(i1);
                }
            }
            int size = visibleCommands.size();
            int consumed = 0;
            // The first merged command goes to the middle key unless the middle is locked without
            // showFirst. With three merged commands the middle gets the first and two remain, so
            // the left key becomes cmdMenu; with two, the left key gets the second.
            if (!middleLocked || showFirst) {
                if (size > 0 && visibleCommands.size() > 0) {
                    middlePick = commandAt(visibleCommands, 0);
                    consumed++;
                }
            }
            if (size - consumed > 1) {
                leftPick = cmdMenu;
            } else if (size - consumed == 1) {
                leftPick = commandAt(visibleCommands, consumed);
            }
            // When the item provides its own default for the right key, the menu's default is
            // appended to the list so it can still be reached from the popup.
            if (itemDefault != null) {
                defaultOut = itemDefault;
                visibleCommands.addElement(defaultCommand);
            } else {
                defaultOut = defaultCommand;
            }
        }
        setSlotCommand(middlePick, -5);
        setSlotCommand(defaultOut, -7);
        setSlotCommand(leftPick, -6);
        commandsReady = true;
        return true;
    }

    /**
     * Key 10000 is treated as the middle slot; the middle is never overwritten while locked.
     */
    private void setSlotCommand(Command command, int slot) {
        switch (slot) {
            case -7:
                rightCommand = command;
                return;
            case -6:
                leftCommand = command;
                return;
            case -5:
            case 10000:
                if (!middleLocked) {
                    middleCommand = command;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends items not already present by equals, skipping nulls when asked.
     */
    private static void addAllUnique(Object[] items, Vector target, boolean skipNull) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if ((skipNull && items[i] == null)
                        || target.indexOf(items[i]) != -1) {
                    continue;
                }
                target.addElement(items[i]);
            }
        }
    }

    /**
     * Used by initialize, so it affects menus created afterwards.
     */
    public static void setDefaultImage(int image) {
        defaultImage = image;
    }

    /**
     * Only items flagged selected are accepted; an item already in the list is not added twice.
     */
    public static void addFloating(FormItem2 floating) {
        if (floating == null) {
            return;
        }
        if (!floating.selected) {
            return;
        }
        if (floatingHead == null) {
            floatingHead = floating;
            floatingTail = floating;
            floatingTail.next = null;
            return;
        }
        for (FormItem2 f = floatingHead; f != null; f = f.next) {
            if (f == floating) {
                return;
            }
        }
        floatingTail.next = floating;
        floating.previous = floatingTail;
        floatingTail = floating;
    }

    /**
     * Unlinks the overlay from the shared list and clears its links, updating the head and tail if
     * it was at an end.
     */
    public static void removeFloating(FormItem2 floating) {
        if (floating == null) {
            return;
        }
        if (floatingHead == floating) {
            floatingHead = floating.next;
        }
        if (floatingTail == floating) {
            floatingTail = floating.previous;
        }
        if (floating.next != null) {
            floating.next.previous = floating.previous;
        }
        if (floating.previous != null) {
            floating.previous.next = floating.next;
        }
        floating.next = null;
        floating.previous = null;
    }

    /**
     * Read at paint time, so it affects every menu at once.
     */
    public static void setShowScroll(boolean show) {
        showScroll = show;
    }

    public static void setTitleText(String text) {
        titleText = text;
    }

    /**
     * Read through the kind field when a menu is created; existing menus keep their kind.
     */
    public static void setDefaultKind(short value) {
        defaultKind = value;
    }

    public static void setTitleImage(int image) {
        titleImageId = image;
    }

    /**
     * Arguments are positional and their order differs from the field order, so callers must
     * follow the parameter list exactly; paint reads the values on every frame.
     */
    public static void setColors(int back, int normal, int border, int marker, int accent, int scroll,
            int shadow, int highlight, int divider, int icon, int disabled, int selected, int link,
            int error, int pressed, int hover, int spareColor, int altText, int focusedText,
            int selection, int titleBg, int titleLine, int pressedFill, int pressedBorder, int inputMode, int spareValue1,
            int arrow, int defaultText, int floating, int tint, int banner, int spareValue2,
            int iconGapValue, int choiceIcon, int carouselLine, int spareValue3, int spareValue4,
            int lineGapValue, int bannerAlt, int highlightText) {
        backColor = back;
        normalColor = normal;
        borderColor = border;
        markerColor = marker;
        accentColor = accent;
        scrollColor = scroll;
        shadowColor = shadow;
        highlightColor = highlight;
        dividerColor = divider;
        iconColor = icon;
        disabledColor = disabled;
        selectedColor = selected;
        pressedColor = pressed;
        hoverColor = hover;
        altTextColor = altText;
        focusedTextColor = focusedText;
        selectionColor = selection;
        titleBgColor = titleBg;
        titleLineColor = titleLine;
        linkColor = link;
        errorColor = error;
        pressedFillColor = pressedFill;
        pressedBorderColor = pressedBorder;
        inputModeColor = inputMode;
        arrowColor = arrow;
        defaultTextColor = defaultText;
        floatingColor = floating;
        tintColor = tint;
        bannerColor = banner;
        iconGap = iconGapValue;
        choiceIconColor = choiceIcon;
        carouselLineColor = carouselLine;
        lineGap = lineGapValue;
        highlightTextColor = highlightText;
        bannerAltColor = bannerAlt;
    }

    /**
     * Fonts set here survive initStatic, which only builds defaults while defaultFont is null.
     */
    public static void setFonts(Font defaultF, Font titleF, Font smallF, Font bodyF, Font boldF, Font captionF, Font monoF, Font hintF, Font unusedFont) {
        defaultFont = defaultF;
        titleFont = titleF;
        smallFont = smallF;
        bodyFont = bodyF;
        boldFont = boldF;
        captionFont = captionF;
        monoFont = monoF;
        hintFont = hintF;
    }

    /**
     * When true, constructors skip initStatic, so the shared commands and fontHeight are not
     * created there.
     */
    public static void setStaticReady(boolean ready) {
        fontsInit = ready;
    }

    public static void setWide(boolean wide) {
        if (wide) {
            wideLayout = true;
            return;
        }
        wideLayout = false;
    }

    public static boolean isWide() {
        return wideLayout;
    }

    public static void setTruncateStart(boolean start) {
        truncateStart = start;
    }

    public static String truncate(String s, int width) {
        return truncateFont(defaultFont, s, width);
    }

    public static String truncateFont(Font font, String s, int width) {
        return truncateWithEllipsis(font, s, width, ellipsis);
    }

    /**
     * null gives "" and a string that fits is returned unchanged. Otherwise the longest prefix
     * narrower than the remaining room is kept: with 6-pixel characters, width 60 and a suffix of
     * 18, the room is 42, so six letters fit and the result is the first six characters plus the
     * suffix.
     */
    public static String truncateWithEllipsis(Font font, String s, int width, String suffix) {
        if (s == null) {
            return "";
        }
        int stringWidth;
        if ((stringWidth = font.stringWidth(s)) <= width) {
            return s;
        }
        int end = s.length() - 1;
        if (s.length() == 0) {
            return "";
        }
        String tail;
        // In start mode the string's end is kept as well, grown backwards until it is at least a
        // quarter of the width, and the result becomes prefix, suffix, end.
        if (truncateStart) {
            int quarter = width / 4;
            String head = s.substring(end);
            for (; end > 0 && font.stringWidth(head) < quarter; end--, head = s.substring(end)) {
            }
            tail = suffix + head;
        } else {
            tail = suffix;
        }
        int room = width - font.stringWidth(tail);
        String kept = s;
        for (int i3 = 1; i3 <= s.length(); i3++) {
            if (font.stringWidth(s.substring(0, i3)) >= room) {
                kept = s.substring(0, i3 - 1);
                break;
            }
        }
        return kept + tail;
    }

    /**
     * Synchronized so that concurrent constructors build the shared state once. It creates default
     * fonts only if none exist; the localized commands use MIDP types 4 (OK), 3 (CANCEL), 2
     * (BACK), 7 (EXIT) and 1 (SCREEN). A failure while building the commands is swallowed, and
     * fontHeight is still set.
     */
    private static synchronized void initStatic(boolean force) {
        if (!fontsInit || force) {
            if (defaultFont == null) {
                Font font = Font.getFont(64, 0, 8); // FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL
                defaultFont = font;
                hintFont = font;
                monoFont = font;
                captionFont = font;
                titleFont = font;
                smallFont = font;
                bodyFont = font;
                boldFont = font;
            }
            try {
                cmdSelect = new Command(Lang.getString(210), 4, 1);
                cmdCancel = new Command(Lang.getString(197), 3, 9);
                cmdBack = new Command(Lang.getString(195), 2, 1);
                cmdOk = new Command(Lang.getString(207), 4, 1);
                cmdExit = new Command(Lang.getString(201), 7, 14);
                cmdMark = new Command(Lang.getString(204), 1, 1);
                cmdUnmark = new Command(Lang.getString(212), 1, 1);
                new Command(Lang.getString(198), 2, 1);
                cmdContinue = new Command(Lang.getString(210), 1, 1);
                cmdMenu = new Command(Lang.getString(208), 1, 1);
                cmdEdit = new Command(Lang.getText(Lang.tableP), 1, 1);
                cmdCall = new Command(Lang.getString(196), 1, 1);
                cmdWriteEmail = new Command(Lang.getString(211), 1, 1);
                cmdSymbols = new Command(Lang.getString(215), 1, 1);
                cmdNextMessage = new Command(Lang.getString(166), 1, 1);
                cmdPreviousMessage = new Command(Lang.getString(167), 1, 1);
                cmdEmpty = new Command("", 1, 1);
            } catch (Exception e) {
            }
            fontHeight = defaultFont.getHeight();
            fontsInit = true;
        }
    }

    /**
     * The array grows by one copy for each listener added; onKeyDown polls them in this order.
     */
    public final void addListener(FormItem2 listener) {
        if (listeners == null) {
            listeners = new FormItem2[]{listener};
            return;
        }
        FormItem2[] grown = new FormItem[listeners.length + 1];
        System.arraycopy(listeners, 0, grown, 0, listeners.length);
        grown[grown.length - 1] = listener;
        listeners = grown;
    }

    /**
     * Opens a character grid as a custom-size popup above the footer. With a 14-pixel font and a
     * 10-pixel 'W' each cell is 18, giving 8 per row and at most 8 rows; 36 characters need 5
     * rows.
     */
    public static void showCharPicker(Menu owner, FormItem ownerItem, int kind, boolean silent) {
        int scrollbarPad = 0;
        int titleRowHeight = 0;
        int cellIndex = 0;
        int partialRow = 0;
        activeMenu = new Menu(owner);
        activeMenu.useCustomSize = true;
        activeMenu.parentMenu = owner;
        activeMenu.parentItem = ownerItem;
        activeMenu.reset();
        activeMenu.setCentered(false);
        activeMenu.wrapAround = true;
        activeMenu.alignMode = 1;
        // The flag stops the picker's own command additions from clearing its soft keys; it is
        // released and the keys rebuilt only after the picker is shown.
        activeMenu.buildingSubMenu = true;
        activeMenu.addCommand(cmdSelect);
        activeMenu.setDefaultCommand(cmdBack);
        char[] text;
        switch (kind) {
            case 0:
                text = starKeyChars;
                break;
            case 1:
                text = poundKeyChars;
                break;
            case 2:
                text = symbolChars;
                break;
            case 3:
                text = symbolCommandChars;
                break;
            default:
                text = new char[]{'E', 'R', 'R', 'O', 'R'};
                break;
        }
        // Unless silent, the first newline is removed from the character set and from the title.
        if (!silent) {
            StringBuffer buffer;
            (buffer = new StringBuffer(text.length)).append(text);
            int newline;
            if ((newline = buffer.toString().indexOf('\n')) >= 0) {
                buffer.deleteCharAt(newline);
                text = buffer.toString().toCharArray();
            }
        }
        int max;
        int cellW = max = Math.max(defaultFont.getHeight() + 4, defaultFont.charWidth('W') + 4);
        int perRow = (160 - 160 % max) / max;
        int rowsNeeded;
        int rowsFit = rowsNeeded = (146 - 146 % cellW) / cellW;
        if (text.length > 0) {
            rowsNeeded = Math.min(rowsNeeded, text.length / perRow);
            if (text.length % perRow > 0) {
                rowsNeeded++;
            }
        }
        int minRows = Math.min(rowsFit, rowsNeeded);
        String title;
        if (MailTextHelper.isBlank(title = MidletBase.instance.getTitle())) {
            title = "";
        }
        if (title.length() > perRow) {
            title = title.substring(0, perRow);
        }
        if (!silent) {
            StringBuffer buffer;
            (buffer = new StringBuffer(title.length())).append(title);
            int newline;
            if ((newline = buffer.toString().indexOf('\n')) >= 0) {
                buffer.deleteCharAt(newline);
                title = buffer.toString();
            }
        }
        if (text.length > 0) {
            FormItem[] cells;
            if (title.length() > 0) {
                cells = new FormItem[text.length + title.length() + 1];
            } else {
                cells = new FormItem[text.length];
            }
            if (text.length % perRow > 0) {
                partialRow = 1;
            }
            // The 7-pixel pad matches the 5-pixel scrollbar of alignMode 1 and is added when the
            // rows, counting a title row, exceed the visible rows.
            if (text.length / perRow + partialRow > minRows) {
                scrollbarPad = 7;
            } else if (title.length() > 0 && text.length / perRow + partialRow + 1 > minRows) {
                scrollbarPad = 7;
            }
            // Title characters become cells, followed by a blank full-row spacer; the title row
            // adds 2 pixels to the box height.
            if (title.length() > 0) {
                for (int index = 0; index < title.length(); index++) {
                    Character character = new Character(title.charAt(index));
                    cells[cellIndex] = FormItem.newCharacter(activeMenu, character, true, false, cellW, max, false);
                    cellIndex++;
                }
                cells[cellIndex] = FormItem.newBlank(activeMenu, 2, perRow * max + scrollbarPad + 1, false);
                titleRowHeight = 2;
                cellIndex++;
            }
            for (int index = 0; index < text.length; index++) {
                Character character = new Character(text[index]);
                cells[cellIndex + index] = FormItem.newCharacter(activeMenu, character, true, false, cellW, max, true);
            }
            activeMenu.addItems(cells, true);
        }
        // Centred horizontally and placed above the footer: a 176 by 208 canvas with 8 cells of 18
        // gives x 16, and 5 rows with an 18-pixel footer give y = 208 - 18 - 90 - 0 - 1 = 99.
        int originX = (ScreenManager.getCanvasWidth() - (perRow * max + scrollbarPad)) / 2;
        int originY = ScreenManager.getCanvasHeight() - computeRowHeight(bodyFont) - minRows * cellW - titleRowHeight - 1;
        activeMenu.setBounds(originX, originY, perRow * max + scrollbarPad + 2, minRows * cellW + titleRowHeight);
        MidletBase.instance.handleScreen(activeMenu);
        activeMenu.buildingSubMenu = false;
        activeMenu.buildCommands(true);
    }

    /**
     * Returns to the owning menu and forgets the picker; activeMenu must be set when this is
     * called.
     */
    public static void closeCharPicker() {
        if (activeMenu.parentMenu != null) {
            MidletBase.instance.handleScreen(activeMenu.parentMenu);
            activeMenu = null;
        }
    }

    /**
     * Forgets the picker without changing the current screen.
     */
    public static void clearCharPicker() {
        if (activeMenu.parentMenu != null) {
            activeMenu = null;
        }
    }

    /**
     * Reports whether a picker reference is held, not what is on screen.
     */
    public static boolean isCharPickerShowing() {
        if (activeMenu == null) {
            return false;
        }
        return true;
    }
}
