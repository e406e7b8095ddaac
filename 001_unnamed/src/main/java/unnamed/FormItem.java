/*
 * Implements one configurable form widget. Its painting, sizing, key handling and commands all
 * switch on the inherited kind value. That lets one class act as a banner, single-line input,
 * labelled field, wrapped multi-line editor, choice group, image or animation, progress gauge,
 * icon-and-text row, tab carousel, spacer, picker key or filled block. Static factory methods fill
 * the relevant fields and set kind; the owning Menu then calls paint, setFocused, handleKeyPress,
 * handleKeyRelease, getCommands and handleCommand, and each dispatches to a private routine for
 * that kind. Sizes are computed lazily by measure while width or height still hold -2. Text entry
 * is multi-tap, driven by the static keyChars and keyCharSets tables, with caret state in
 * caretLine, caretColumn and caretX and editor row offsets in lineStarts, which layoutLines
 * rebuilds after each edit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so that commandAction receives the OK or Cancel result from the
 * shared native TextBox that openTextBox puts on screen.
 */
public final class FormItem extends FormItem2 implements CommandListener {

    public String label;
    public StringBuffer text;
    /**
     * Banner text already cut to the paint width. Null means paintBanner must compute it again;
     * setTextInternal sets it back to null whenever the text changes, so a changed banner is
     * truncated afresh.
     */
    public String truncatedText = null;
    /**
     * The value -2 marks "no icon". paintField and measure test for it before asking
     * MailTextHelper for an image. focusedIconId uses the same marker and, when set, replaces
     * iconId in paintContent while the item is focused.
     */
    public int iconId = -2;
    public String iconText = null;
    public int focusedIconId = -2;
    public Font labelFont = Menu.defaultFont;
    public Font textFont = Menu.defaultFont;
    /**
     * Both sizes start at -2, so the first getPreferredWidth or getPreferredHeight call runs
     * measure. The spacer, picker-key and block factories assign the sizes directly, so the -2
     * test fails and measure does not overwrite them.
     */
    public int height = -2;
    public int width = -2;
    /**
     * cells holds the text of each text column of a kind 9 row. displayCells is the same list with
     * the main column cut to the available width. It is built on the first paint and set back to
     * null when the first cell's text is replaced, which forces a rebuild.
     */
    public StringBuffer cells[];
    public StringBuffer displayCells[];
    /**
     * Per-column data for kind 9 rows. A cellTypes entry of 0 or 1 marks a text column and 2 an
     * icon column. Icon columns consume cellIcons in order, and an icon id of -1 draws nothing.
     */
    public int cellIcons[] = null;
    public int cellTypes[] = null;
    public int iconGap = 0;
    public boolean showDetails = false;
    /**
     * -1 means the theme colour is used. paintRichText uses focusedTextColor on the focused row
     * and textColor otherwise; setTint assigns one value to both.
     */
    public int textColor = -1;
    public int focusedTextColor = -1;
    /**
     * Packs two Graphics anchor choices. The low byte aligns text (8 right, 1 centred) and the
     * high byte aligns icons (0x800 right, 0x100 centred). The default 4 matches neither test, so
     * cells flow from the left edge.
     */
    public short cellAlign = 4;
    public Font cellFont = Menu.titleFont;
    public Font detailFont = Menu.titleFont;
    /**
     * Added to the text width in the default case of measure, e.g. text 40 px wide with extraWidth
     * 10 reports 50.
     */
    public int extraWidth = 0;
    /**
     * Number of editor rows shown inside the box; measure multiplies the row height by it, and
     * caret movement scrolls firstVisibleLine so the caret row stays within this many rows.
     */
    public int visibleLines = 2;
    /**
     * Character offsets (as Integer) at which each wrapped editor row begins, in increasing order;
     * row i spans up to the next entry or the end of text. Only kind 16 uses it.
     */
    public Vector lineStarts = null;
    /**
     * Index of the topmost editor row on screen; the caret routines keep caretLine between it and
     * firstVisibleLine + visibleLines - 1.
     */
    public int firstVisibleLine = 0;
    /**
     * For the editor, caretLine indexes lineStarts and caretColumn counts characters from that
     * row's start. For single-line kinds caretLine stays 0 and caretColumn is the offset in the
     * whole text. caretX is the caret's pixel x inside the field, 3 being the left text padding.
     */
    public int caretLine = 0;
    public int caretColumn = 0;
    public int caretX = 3;
    /**
     * Toggled by tickCursor to blink the caret. It is cleared right after a character is typed so
     * the caret is hidden while the new character is drawn in the pressed colour.
     */
    public boolean caretVisible = true;
    /**
     * Cleared by the soft key -7, by delete and by '*', so paintField masks the last password
     * character immediately instead of showing it briefly.
     */
    public boolean showLastChar = true;
    /**
     * Set after a left or right move in a field with flag 0x10000, letting paintTextField show the
     * last character while the key is recent.
     */
    public boolean revealPassword = false;
    /**
     * Focus state passed to the previous paintField call; together with the current one it shows
     * whether the field stayed focused between two paints.
     */
    public boolean wasFocused = false;
    /**
     * Position in the current key's candidate list during multi-tap; each repeat of the same key
     * within the timeout advances it and wraps back to 0.
     */
    public int keyCharIndex = 0;
    /**
     * -9999 matches no key code, so the first press after creation never counts as a repeat of an
     * earlier key.
     */
    public int lastKeyCode = -9999;
    /**
     * Times in milliseconds. The constructor sets lastKeyTime and lastEditTime to the creation
     * time. revealTime of -1 makes isKeyRecent false, since the difference from the current time
     * is far above 3000.
     */
    public long lastKeyTime = -1L;
    public long lastEditTime = -1L;
    public long revealTime = -1L;
    /**
     * Bit set tested with hasFlag and changed with setFlag; the bits select masking, label layout,
     * allowed input modes and word wrap in the routines that read them.
     */
    public int flags;
    /**
     * Set by newField when flag 0x80000 was requested. The field is then shown fully masked
     * whenever 0x80000 is on, and tickCursor turns masking back on after 30 s without edits.
     */
    public boolean autoMask = false;
    public int labelIndent = 0;
    /**
     * Counts a pending capital letter from automatic capitalization. The next different key, or
     * the same key after the timeout, clears it and returns to lower case.
     */
    public int autoCapCount = 0;
    /**
     * Index into modeLabels. Mode 1 gives lower-case letters and 3 digits only. Mode 4 opens the
     * native TextBox, 5 opens the character picker, and any other mode upper-cases the key
     * characters.
     */
    public int inputMode;
    /**
     * Set to 0 when leaving the one-capital mode 0. handleKey then capitalizes the next letter
     * typed after '.', '!' or '?' and the two inverted marks.
     */
    public int previousMode = -1;
    /**
     * Default limit before setMaxLength clamps it to 1..999; both setText and character insertion
     * stop at this length.
     */
    public int maxLength = 50;
    /**
     * Set for password fields; it blocks the '*', '#' and symbol-mode shortcuts to the character
     * picker and hides the symbols command.
     */
    public boolean restrictedInput = false;
    /**
     * Static, so all items share one open TextBox; commandAction acts only while it is non-null.
     */
    public static TextBox textBox = null;
    /**
     * Text drawn right after the content by paintField. suffixScroll is a pixel shift applied to
     * both text and suffix so the suffix can be scrolled into view, and suffixEnd is the suffix's
     * right edge from the last paint.
     */
    public String suffix;
    public int suffixScroll;
    public int suffixEnd;
    /**
     * Inner width of the field computed by paintField; deleteChar and the right-key handling
     * compare the text and suffix widths against it.
     */
    public int fieldWidth;
    /**
     * Set when the user cycles the mode with '*'; while set, emptying the text or moving the caret
     * to the start does not reset the mode.
     */
    public boolean modeChosen = false;
    /**
     * Index of the highlighted carousel tab; scrollCarousel moves it one step per key, and
     * paintCarousel derives firstVisibleTab from it.
     */
    public short selectedTab;
    /**
     * When true, paintCarousel draws no arrows and scrollCarousel ignores keys.
     */
    public boolean tabsLocked = false;
    public String tabs[];
    public int selectedTabIcon;
    public int tabIcon;
    public short firstVisibleTab;
    /**
     * -1 or 1 right after a carousel move and 0 otherwise; drawArrow shows the arrow of the
     * matching direction in the scroll colour until stopScroll clears it.
     */
    public short scrollDirection = 0;
    public short arrowMargin = 1;
    /**
     * Multi-tap characters for digit keys 0..9, indexed by key code minus 48; the last entry of
     * each row except key 0 is the digit itself. Row 1 is replaced by mergeSymbolTables, since
     * only the outer array is final.
     */
    public static final char keyChars[][] = {
        {
            '+', '0'
        }, {
            '.', ',', '?', '!', '\'', '@', ':', ';', '/', '(',
            ')', '1', '_', '-', '~', '%', '$', '\\', '=', '[',
            ']', '&', '*', '#', '\"', '<', '>', '\u00a3', '\u00a5'
        }, {
            'a', 'b', 'c', '2'
        }, {
            'd', 'e', 'f', '3'
        }, {
            'g', 'h', 'i', '4'
        }, {
            'j', 'k', 'l', '5'
        }, {
            'm', 'n', 'o', '6'
        }, {
            'p', 'q', 'r', 's', '7'
        }, {
            't', 'u', 'v', '8'
        }, {
            'w', 'x', 'y', 'z', '9'
        }
    };
    /**
     * Null, so getKeyChars returns null for '*' and the key falls through to the navigation
     * branch, where it cycles the input mode.
     */
    public static char starKeyChars[] = null;
    /**
     * The '#' key produces a space.
     */
    public static char hashKeyChars[] = {
        ' '
    };
    /**
     * For each digit key, three index lists into that key's keyChars row. handleKey uses entry [0]
     * for letter modes, where null means every character, and entry [2] for digit mode. For key 2,
     * entry [2] is {3}, which selects '2', so digit mode offers a single candidate.
     */
    public static final int keyCharSets[][][] = {
        {
            null, {
                1
            }, {
                1
            }
        },
        {
            null, {
                0, 5, 11, 12, 13
            }, {
                11
            }
        },
        {
            null, {
                0, 1, 2, 3
            }, {
                3
            }
        },
        {
            null, {
                0, 1, 2, 3
            }, {
                3
            }
        },
        {
            null, {
                0, 1, 2, 3
            }, {
                3
            }
        },
        {
            null, {
                0, 1, 2, 3
            }, {
                3
            }
        },
        {
            null, {
                0, 1, 2, 3
            }, {
                3
            }
        },
        {
            null, {
                0, 1, 2, 3, 4
            }, {
                4
            }
        },
        {
            null, {
                0, 1, 2, 3
            }, {
                3
            }
        },
        {
            null, {
                0, 1, 2, 3, 4
            }, {
                4
            }
        }
    };
    /**
     * Symbols merged into key 1 by mergeSymbolTables. extraSymbolSets mirrors the three-list
     * layout of keyCharSets, which mergeKeySets requires.
     */
    public static char extraSymbols[] = {
        '.', ',', '-', '!', '?', '@', '~', ':', '_', '\\',
        '/', '&', '\"', '\'', ';', '^', '|', '\u00a7', '(', ')',
        '<', '{', '}', '>', '[', ']', '=', '\u20AC', '$', '\u00a3',
        '\u00a4', '%', '\u00a5', '*', '+', '#'
    };
    public static int extraSymbolSets[][] = {
        null, null, new int[0]
    };
    /**
     * basicSymbols and moreSymbols hold the same characters; mergeSymbolTables adds those not yet
     * present to key 1 and to extraSymbols.
     */
    public static final char basicSymbols[] = {
        '!', '@', '#', '$', '%', '^', '&', '*', '-', '_',
        '+', '=', '[', ']', '{', '}', '|', '\\', ':', '\'',
        ',', '.', '?', '/', '`', '~', '\"', '<', '>', '(',
        ')', ';', ' '
    };
    public static final int basicSymbolSets[][] = {
        null, null, new int[0]
    };
    public static final char moreSymbols[] = {
        '!', '@', '#', '$', '%', '^', '&', '*', '-', '_',
        '+', '=', '[', ']', '{', '}', '|', '\\', ':', '\'',
        ',', '.', '?', '/', '`', '~', '\"', '<', '>', '(',
        ')', ';', ' '
    };
    public static final int moreSymbolSets[][] = {
        null, null, new int[0]
    };
    /**
     * Short names drawn in the input-mode box of focused fields, one row per inputMode value.
     */
    public static final char modeLabels[][] = {
        {
            'A', 'b', 'c'
        }, {
            'a', 'b', 'c'
        }, {
            'A', 'B', 'C'
        }, {
            '1', '2', '3'
        }, {
            'T', '9'
        }, {
            's', 'y', 'm'
        }
    };
    /**
     * Six modes here; nextInputMode wraps the mode index when it reaches this count.
     */
    public static final int modeCount = modeLabels != null ? modeLabels.length : 0;
    /**
     * 1 shows radio icons and 2 checkbox icons. Type 2 lets each choice be toggled on its own; any
     * other type keeps exactly one choice checked after a command.
     */
    public int choiceType;
    public String choices[];
    public int choiceIcons[];
    public boolean checked[];
    /**
     * Index of the highlighted choice, moved by moveChoiceFocus and used by handleCommand and the
     * marquee.
     */
    public int focusedChoice = 0;
    /**
     * Graphics anchor bits: 1 centres horizontally, 4 anchors left, 8 anchors right; the
     * static-image factory uses 1 and the animation factory 4.
     */
    public int imageAlign = 1;
    public int textAlign = 4;
    /**
     * When positive, paintContent anchors the text left at this x instead of applying textAlign.
     */
    public int textX = 0;
    public boolean highlightText = false;
    /**
     * When non-blank, paintContent draws this named background instead of the icon, and measure
     * takes its height from MailTextHelper.peekCachedImage.
     */
    public String backgroundName;
    /**
     * Makes measure report a fixed 30 by 30 size without loading any image.
     */
    public boolean placeholder;
    /**
     * The icon is treated as a horizontal strip of frameCount equal frames. frame is the one
     * drawn, loopStartFrame is where the loop restarts, and holdFrames is the number of trailing
     * frames cut from the loop.
     */
    public int frameCount = 1;
    public int loopStartFrame = 0;
    public int holdFrames = 0;
    public int frame = 0;
    private boolean playOnce = false;
    /**
     * Fill colour of the focus rectangle in paintContent, taken from Menu.scrollColor when the
     * item is created.
     */
    private int focusColor = Menu.scrollColor;
    /**
     * Gauge bar height as 60 percent of the default font height, e.g. a 15 px font gives 9 px.
     */
    public static final int gaugeHeight = 60 * Menu.defaultFont.getHeight() / 100;
    /**
     * Progress in percent, clamped to 0..100 by updateGauge; while gaugeLocked is true,
     * updateGauge leaves it unchanged but still replaces the message lines.
     */
    public short gaugeValue = 0;
    public boolean gaugeLocked = false;
    public String gaugeLine1;
    public String gaugeLine2;
    /**
     * Enables horizontal scrolling of the focused text, set for choice groups and rich rows
     * created with itemFormat.
     */
    private boolean marquee = false;
    /**
     * Height of one kind 9 row, set by measure and used to centre icons and text vertically.
     */
    private int rowHeight = 0;
    private boolean marqueeActive = false;
    /**
     * marqueeOffset is the number of leading characters skipped when drawing; marqueeStep is +1 or
     * -1 so the text scrolls to its end and then back.
     */
    private int marqueeStep = 1;
    private int marqueeOffset = 0;
    /**
     * Pixels subtracted from the tab icon width to get the space for the tab caption.
     */
    private static short tabTextPadding = 4;
    /**
     * Static, so the count is shared by every animated item.
     */
    private static int frameTicks;
    /**
     * 2 selects the taller banner with alternate colours and vertically centred text; other values
     * give the standard banner.
     */
    private int bannerStyle = 0;
    /**
     * Detail lines under a kind 9 row. They are shown while showDetails is set by onShow, or while
     * setExpanded has set detailsExpanded; measure adds their height.
     */
    public boolean hasDetails = false;
    public boolean detailsExpanded = false;
    public String details[] = null;

    /**
     * The second argument selects the focused look and the third the pressed look, which only rich
     * text rows use. Kind 18 spacers and kinds without a case draw nothing.
     */
    public final void paint(Graphics graphics, boolean flag, boolean flag1) {
        switch (super.kind) {
            case 1:
                paintBanner(graphics);
                return;

            case 2:
                paintTextField(graphics, flag);
                return;

            case 3:
                paintField(graphics, flag);
                return;

            case 5:
                paintChoice(graphics, flag);
                return;

            case 6:
                paintContent(graphics, flag);
                return;

            case 8:
                paintGauge(graphics);
                return;

            case 9:
                paintRichText(graphics, flag, flag1);
                return;

            case 16:
                paintWrappedText(graphics, flag);
                return;

            case 17:
                paintCarousel(graphics);
                return;

            case 18:
                return;

            case 19:
                paintButton(graphics, flag);
                return;

            case 20:
                paintFilled(graphics);
                break;

            default:
                break;
        }
    }

    /**
     * Routes the focus state to the periodic routine of each kind: caret blink for inputs, marquee
     * step for choices and rich rows, arrow reset for the carousel. Animations advance a frame
     * whatever the flag is, and other kinds do nothing.
     */
    public final void setFocused(boolean flag) {
        switch (super.kind) {
            case 2:
            case 3:
            case 16:
                tickCursor(flag);
                break;

            case 5:
                updateChoiceMarquee(flag);
                break;

            case 9:
                updateMarquee(flag);
                break;

            case 17:
                stopScroll();
                break;

            case 6:
                advanceFrame();
                break;
        }
    }

    public final int getPreferredWidth() {
        return getWidthInternal();
    }

    /**
     * Measures once when width still holds the -2 marker and then returns the cached value;
     * callers that change content must call measure again themselves.
     */
    private int getWidthInternal() {
        if (width == -2) {
            measure();
        }
        return width;
    }

    public final int getPreferredHeight() {
        return getContentHeight();
    }

    public final int getContentHeight() {
        if (height == -2) {
            measure();
        }
        return height;
    }

    /**
     * Returns true when the key was consumed, so the owning screen can decide whether to treat it
     * as navigation. Kinds without key handling return false.
     */
    public final boolean handleKeyPress(int i) {
        if (super.kind == 2 || super.kind == 3 || super.kind == 16) {
            return handleKey(i, false);
        }
        if (super.kind == 5) {
            return moveChoiceFocus(i);
        }
        if (super.kind == 17) {
            return scrollCarousel(i);
        }
        if (super.kind == 19) {
            return handleSelectKey(i);
        } else {
            return false;
        }
    }

    /**
     * Release events reach handleKey only for input kinds, with its second argument true, which
     * takes the repeat paths there.
     */
    public final boolean handleKeyRelease(int i) {
        if (super.kind == 2 || super.kind == 3 || super.kind == 16) {
            return handleKey(i, true);
        } else {
            return false;
        }
    }

    /**
     * A checkbox group offers Mark while nothing at all is checked and Unmark once any choice is,
     * regardless of which choice has focus. Input fields get the symbols command only when
     * Menu.symbolCommandChars is non-null and the field is not restricted; all other cases return
     * null.
     */
    public final Command[] getCommands() {
        if (super.kind == 5) {
            if (choiceType == 2) {
                if (firstCheckedIndex() < 0) {
                    return (new Command[]{
                        Menu.cmdMark
                    });
                } else {
                    return (new Command[]{
                        Menu.cmdUnmark
                    });
                }
            } else {
                return (new Command[]{
                    Menu.cmdContinue
                });
            }
        }
        if ((super.kind == 2 || super.kind == 3 || super.kind == 16) && Menu.symbolCommandChars != null && !restrictedInput) {
            return (new Command[]{
                Menu.cmdSymbols
            });
        } else {
            return null;
        }
    }

    public final Command getDefaultCommand() {
        return null;
    }

    /**
     * A kind 9 row with details expands and remeasures before repainting; input kinds are
     * repainted as changed. In every case updateViewport then scrolls the screen to the item.
     */
    public final void onShow() {
        if (hasDetails && details != null) {
            switch (super.kind) {
                case 9:
                    showDetails = true;
                    measure();
                    super.parentScreen.focusAndRepaint(this, false);
                    break;

                default:
                    break;
            }
        } else if (super.kind == 16 || super.kind == 3 || super.kind == 4 || super.kind == 2) {
            super.parentScreen.focusAndRepaint(this, true);
        }
        updateViewport();
    }

    /**
     * Disabled items never scroll the screen. For a choice group only the focused row is brought
     * into view, since the group may be taller than the screen.
     */
    private void updateViewport() {
        if (!super.enabled) {
            return;
        }
        switch (super.kind) {
            case 5:
                int choiceHeight = getChoiceRowHeight();
                int top = 2;
                if (!MailTextHelper.isBlank(label)) {
                    top += labelFont.getHeight() + 2;
                }
                // super.column is the item's vertical position. Example: label font 12, row height
                // 16, focusedChoice 2 gives top 2 + 12 + 2 = 16 and focusedTop 16 + 2 * 18 = 52,
                // so rows column + 50 to column + 70 are made visible.
                int focusedTop = top + focusedChoice * (choiceHeight + 2);
                super.parentScreen.ensureVisible(super.column + focusedTop - 2, super.column + focusedTop + choiceHeight + 2);
                break;
            default:
                if (super.enabled) {
                    super.parentScreen.markLayoutDirty();
                    super.parentScreen.scrollToItem(this);
                }
                break;
        }
    }

    /**
     * For choice groups any of the three choice commands toggles the focused checkbox, or for
     * other types checks the focused choice and clears the rest; re-selecting an already checked
     * exclusive choice changes nothing but is still reported as handled. Picker keys commit or
     * close the picker, and input kinds open the picker on the symbols command.
     */
    public final boolean handleCommand(Command command) {
        boolean handled = false;
        if (super.kind == 5) {
            boolean selectionChanged = false;
            if (command == Menu.cmdMark || command == Menu.cmdUnmark || command == Menu.cmdContinue) {
                if (choiceType == 2) {
                    checked[focusedChoice] = !checked[focusedChoice];
                    selectionChanged = true;
                } else if (!checked[focusedChoice]) {
                    for (int i = 0; i < checked.length; i++) {
                        checked[i] = false;
                    }
                    checked[focusedChoice] = true;
                    selectionChanged = true;
                }
                if (selectionChanged) {
                    super.parentScreen.updateFocus(this, true, true);
                }
                handled = true;
            }
        } else if (super.kind != 2 && super.kind != 3 && super.kind != 16) {
            if (super.kind == 19) {
                if (command == Menu.cmdSelect) {
                    handled = commitCharacter();
                } else if (command == Menu.cmdBack) {
                    Menu.closeCharPicker();
                }
            }
        } else if (command == Menu.cmdSymbols) {
            // Mode 3 is passed to the picker, and the last argument tells it whether the target is
            // the multi-line editor.
            Menu.showCharPicker(super.parentScreen, this, 3, super.kind == 16);
            handled = true;
        }
        return handled;
    }

    /**
     * Receives OK or Cancel from the native TextBox. OK copies the edited string back with
     * setText; both commands then restore idle handling and the item's screen. OK also maps the
     * TextBox caret back into this item's caret position.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (textBox != null) {
            if (super.kind == 2 || super.kind == 3 || super.kind == 4) {
                if (command == Menu.cmdOk) {
                    setText(textBox.getString());
                }
            } else if (super.kind == 16 && command == Menu.cmdOk) {
                setText(textBox.getString());
            }
            MidletBase.instance.resumeIdle();
            MidletBase.instance.handleScreen(super.parentScreen);
            // setText moves the caret to the end, so the TextBox caret is applied afterwards to
            // leave the caret where the user left it.
            if (command == Menu.cmdOk) {
                int cursorPos = textBox.getCaretPosition();
                if (cursorPos >= 0) {
                    setCaretPosition(cursorPos);
                }
            }
        }
    }

    /**
     * The parent menu is not passed to the segment; only the text and the two flags are.
     */
    public static TextItem newSegment(Menu parent, String text, boolean selectable,
            boolean lineBreak) {
        return new TextItem(text, selectable, lineBreak);
    }

    public static TextItem newStyledSegment(Menu parent, String text, boolean selectable,
            boolean lineBreak, int customColor, boolean bold, boolean drawAsButton) {
        return buildSegment(parent, text, 0, selectable, lineBreak,
                customColor, bold, drawAsButton);
    }

    /**
     * Builds a text segment and styles it by formatTag. Tags 10, 11 and 12 choose bold, caption or
     * mono fonts and use the accent colour unless a colour of 0 or more is given. Tag 21 forces
     * the accent colour. Any other tag gives a plain default-font segment without underline. Bold
     * is then added on top of whatever style the font already has.
     */
    public static TextItem buildSegment(Menu parent, String text, int formatTag, boolean selectable,
            boolean lineBreak, int customColor, boolean bold,
            boolean drawAsButton) {

        TextItem seg = newSegment(parent, text, selectable, lineBreak);

        if (customColor >= 0) {
            seg.color = customColor;
        }
        if (drawAsButton) {
            // Button-style segments get an indent of 19, the same extra width that layoutWord adds
            // for buttons when wrapping.
            seg.indent = 19;
        }
        // Set before the switch so that every tagged kind is underlined; only the default case
        // turns it off again.
        seg.underlined = true;

        switch (formatTag) {
            case 10:
                seg.kind = 10;
                seg.font = Menu.boldFont;
                if (customColor < 0) {
                    seg.color = Menu.accentColor;
                }
                break;

            case 11:
                seg.kind = 11;
                seg.font = Menu.captionFont;
                if (customColor < 0) {
                    seg.color = Menu.accentColor;
                }
                break;

            case 12:
                seg.kind = 12;
                seg.font = Menu.monoFont;
                if (customColor < 0) {
                    seg.color = Menu.accentColor;
                }
                break;

            case 21:
                seg.kind = 21;
                seg.font = Menu.monoFont;
                seg.color = Menu.accentColor;
                break;

            default:
                seg.kind = 0;
                seg.font = Menu.defaultFont;
                seg.underlined = false;
                break;
        }

        if (bold) {
            int style = seg.font.getStyle();
            style |= Font.STYLE_BOLD;
            seg.font = Font.getFont(seg.font.getFace(), style, seg.font.getSize());
        }

        return seg;
    }

    public static FormItem newTitleBanner(Menu parent, String label) {
        return newBanner(parent, label, parent.kind);
    }

    /**
     * Banners are full-width, unfocusable and disabled, and timedOut is cleared. Style 2 uses the
     * default font and measure gives it a fixed height of 24; other styles use the body font.
     */
    public static FormItem newBanner(Menu parent, String text, int style) {
        FormItem item = new FormItem(parent);
        item.enabled = false;
        item.fullWidth = true;
        item.selectable = false;
        item.setTextInternal(text);

        switch (style) {
            case 2:
                item.textFont = Menu.defaultFont;
                break;

            default:
                item.textFont = Menu.bodyFont;
                break;
        }
        item.kind = 1;
        item.timedOut = false;
        item.bannerStyle = style;
        return item;
    }

    /**
     * Builds a multi-line editor of kind 16. setText runs while kind is still 0, so the initial
     * text is only wrapped once lineStarts exists and layoutLines(0) is called; the caret is then
     * put at row 0, column 0.
     */
    public static FormItem newEditor(Menu parent, String label, String text, int flags,
            int maxLength, int maxLines) {
        FormItem item = new FormItem(parent);
        item.selectable = true;
        item.enabled = true;
        item.fullWidth = true;
        item.label = label;
        item.maxLength = maxLength;
        item.setText(text);
        item.kind = 16;
        // Delay of 700 ms for the item, with the screen asked to refresh after 250 ms, as for the
        // single-line inputs.
        item.setDelay(700);
        parent.scheduleUpdate(250);
        item.inputMode = 1;
        item.previousMode = -1;
        item.setFlagsInternal(flags);
        item.visibleLines = maxLines;
        item.lineStarts = new Vector();
        item.layoutLines(0);
        item.firstVisibleLine = 0;
        item.caretColumn = 0;
        return item;
    }

    /**
     * Recomputes lineStarts from row last_line onward, reusing earlier rows, with 0 meaning a full
     * rebuild. Each row starts as a guess of inner width divided by the width of 'w', is grown or
     * shrunk until its pixel width fits, and is cut at a newline. With flag 0x8000000 it is also
     * wrapped at the last space, comma or semicolon. Afterwards the caret row and column are
     * clamped or recomputed to stay on the same character.
     */
    private synchronized void layoutLines(int last_line) {
        System.currentTimeMillis();
        int char_space = textFont.charWidth('w');
        int inner_width = super.parentScreen.getInnerWidth() - 6 - 5;
        int max_nr_of_chars_in_line = inner_width / char_space;
        String s = text.toString();
        int words_and_charsinfront = 0;
        int last_char = -1;
        // In word-wrap mode the caret's absolute character offset is saved first, because rows
        // before it may shift and the caret is placed back on that character at the end.
        if (hasFlag(0x8000000) && caretLine < lineStarts.size()) {
            last_char = ((Integer) lineStarts.elementAt(caretLine)).intValue() + caretColumn;
        }
        // With word wrap the rebuild starts one row earlier, since a word can move back onto the
        // previous row when text before it changes.
        if (last_line > 0 && last_line < lineStarts.size()) {
            if (hasFlag(0x8000000)) {
                last_line--;
                if (last_line < 0) {
                    last_line = 0;
                }
            }
            words_and_charsinfront = ((Integer) lineStarts.elementAt(last_line)).intValue();
            // Drops the row starts from last_line on, and s keeps only the text from that row's
            // first character.
            lineStarts.setSize(last_line);
            s = s.substring(words_and_charsinfront);
        } else {
            lineStarts = new Vector();
        }
        while (!MailTextHelper.isBlank(s)) {
            lineStarts.addElement(new Integer(words_and_charsinfront));
            int breakpos = -1;
            if (s.length() > 0) {
                breakpos = s.indexOf("\n");
            }
            String line;
            if (breakpos > -1) {
                line = s.substring(0, breakpos + 1);
                s = s.substring(breakpos + 1);
            } else if (max_nr_of_chars_in_line < s.length()) {
                line = s.substring(0, max_nr_of_chars_in_line);
                s = s.substring(max_nr_of_chars_in_line);
            } else {
                line = s;
                s = "";
            }
            int length = textFont.stringWidth(line);
            // A row narrower than the box is extended from the remainder. When more than 15 px are
            // free, several characters are taken at once, e.g. 20 px free with 'w' 10 px takes 2.
            // Otherwise one character is taken, and also when the estimate would swallow the whole
            // remainder.
            if (length < inner_width && breakpos < 0) {
                // pull characters from the remainder while they still fit
                while (!MailTextHelper.isBlank(s) && (length + textFont.charWidth(s.charAt(0))) < inner_width) {
                    int words_length = 1;
                    if (inner_width - length > 15) {
                        words_length = (inner_width - length) / char_space;
                        if (words_length >= s.length()) {
                            words_length = 1;
                        }
                    }
                    line = line + s.substring(0, words_length);
                    length = textFont.stringWidth(line);
                    if (s.length() > 1) {
                        s = s.substring(words_length);
                    } else {
                        s = "";
                    }
                }
            } else if (length > inner_width) {
                // push characters back to the remainder until the line fits
                while (length > inner_width) {
                    int line_length = line.length();
                    int words_length = 1;
                    // A row too wide is shortened from its end by the same estimate, e.g. 40 px
                    // too wide gives 4 characters back, or one at a time within 15 px, until it
                    // fits.
                    if (length - inner_width > 15) {
                        words_length = (length - inner_width) / char_space;
                        if (line_length - words_length >= line.length()) {
                            words_length = 1;
                        }
                    }
                    s = line.substring(line_length - words_length) + s;
                    line = line.substring(0, line_length - words_length);
                    length = textFont.stringWidth(line);
                }
            }
            // Only rows ended by the width limit are wrapped, and only when the row ends mid-word
            // and the next row does not start with a space; a row without any space, comma or
            // semicolon is left cut mid-word.
            if (hasFlag(0x8000000) && breakpos < 0 && line.length() > 0) {
                // word wrap: move a cut-off word to the next line
                char c_lastchar = line.charAt(line.length() - 1);
                if (s.length() > 0) {
                    char c_nextfirstchar = s.charAt(0);
                    if (c_lastchar != ' ' && c_lastchar != ',' && c_lastchar != ';'
                            && c_nextfirstchar != ' ') {
                        String back_str = line.substring(0);
                        int spaces_in_line = back_str.lastIndexOf(' ');
                        if (spaces_in_line == -1) {
                            spaces_in_line = back_str.lastIndexOf(',');
                        }
                        if (spaces_in_line == -1) {
                            spaces_in_line = back_str.lastIndexOf(';');
                        }
                        if (spaces_in_line > -1 && (spaces_in_line + 1) < back_str.length()) {
                            line = back_str.substring(0, spaces_in_line + 1);
                            s = back_str.substring(spaces_in_line + 1) + s;
                        }
                    }
                }
            }
            textFont.stringWidth(line);
            int nr_of_chars_in_line = line.length();
            // The next row start is advanced by at least 1 even for an empty row, which keeps the
            // offsets strictly increasing and the loop finite.
            words_and_charsinfront += nr_of_chars_in_line > 0 ? nr_of_chars_in_line : 1;
        }
        // An empty result or text ending in a newline gets one more row start, giving the caret an
        // empty row to sit on. The size test comes first, so charAt is not reached when no rows
        // were produced.
        if (lineStarts.size() == 0 || text.toString().charAt(text.toString().length() - 1) == '\n') {
            lineStarts.addElement(new Integer(words_and_charsinfront));
        }
        // Finds the last row starting at or before the saved offset. Example: rows start at 0, 12
        // and 25 and the offset is 14, so the loop stops at row 2, steps back to row 1, and the
        // column becomes 14 - 12 = 2.
        if (hasFlag(0x8000000)) {
            int lastchar = 0;
            int size = lineStarts.size();
            int row;
            for (row = 0; row < size; row++) {
                int nextchar = ((Integer) lineStarts.elementAt(row)).intValue();
                if (nextchar > last_char) {
                    break;
                }
                lastchar = nextchar;
            }
            row--;
            if (row < 0) {
                row = 0;
            }
            caretLine = row;
            caretColumn = last_char - lastchar;
            if (caretColumn < 0) {
                caretColumn = 0;
            }
        } else {
            // Without word wrap the caret keeps its row and column but is clamped: a row past the
            // end moves to the last row, with column 0 turned into the end of the text, and the
            // column is limited to the row's length.
            if (caretLine >= lineStarts.size()) {
                caretLine = lineStarts.size() - 1;
                if (caretColumn == 0) {
                    caretColumn = text.length() - ((Integer) lineStarts.elementAt(caretLine)).intValue();
                    if (caretColumn < 0) {
                        caretColumn = 0;
                    }
                }
            }

            int rowchar0 = ((Integer) lineStarts.elementAt(caretLine)).intValue();
            int nextrowchar0 = text.length();
            if (caretLine + 1 < lineStarts.size()) {
                nextrowchar0 = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue();
            }

            int laterchars = nextrowchar0 - rowchar0;
            if (caretColumn >= laterchars) {
                caretColumn = laterchars;
            }
        }
        // At an empty text or the very start, the mode is reset automatically unless the user
        // picked one with '*'.
        if ((text.length() <= 0 || caretLine == 0 && caretColumn == 0) && !modeChosen) {
            nextInputMode(true);
        }
    }

    /**
     * Does nothing on empty text, leaving the caret as it is.
     */
    public final void moveCaretHome() {
        if (text.length() > 0) {
            caretLine = 0;
            caretColumn = 0;
            firstVisibleLine = 0;
            caretX = 3;
        }
    }

    /**
     * Places the caret after the last character and scrolls so the last row is at the bottom of
     * the box, e.g. 7 rows with visibleLines 3 give caretLine 6 and firstVisibleLine 4.
     */
    public final void moveCaretEnd() {
        if (text.length() > 0) {
            caretLine = lineStarts.size() - 1;
            int linechar0 = ((Integer) lineStarts.elementAt(caretLine)).intValue();
            caretColumn = text.length() - linechar0;
            firstVisibleLine = caretLine - (visibleLines - 1);
            if (firstVisibleLine < 0) {
                firstVisibleLine = 0;
            }
        } else if (text.length() == 0) {
            caretColumn = 0;
            caretLine = 0;
        }
    }

    /**
     * Draws the editor: label, mode box when focused, framed field, then visibleLines rows from
     * firstVisibleLine, clipped to the box. On the caret row the character just before the caret
     * is drawn separately, in the pressed colour for one second after a key, and the caret line is
     * drawn last.
     */
    private void paintWrappedText(Graphics g, boolean flag) {
        g.setColor(Menu.backColor);
        g.setFont(labelFont);
        g.drawString(label, 3, 2, 20);
        int k = 2 + (labelFont.getHeight() + 2);
        g.setFont(textFont);
        if (super.selectable && flag) {
            char inputmode[] = modeLabels[inputMode];
            int keychars_width = textFont.charsWidth(inputmode, 0, inputmode.length);
            g.setColor(Menu.hoverColor);
            // The mode box sits at the right edge, bottom-aligned with the label row, one pixel
            // wider than its text.
            g.fillRoundRect(g.getClipWidth() - keychars_width - 3 - 1, k - textFont.getHeight() - 1, keychars_width + 1, textFont.getHeight() + 1, 2, 2);
            g.setColor(Menu.inputModeColor);
            g.drawChars(inputmode, 0, inputmode.length, g.getClipWidth() - keychars_width - 3 + 0, k - textFont.getHeight(), 20);
        }
        g.setFont(textFont);
        int textHeight = textFont.getHeight();
        int fieldwidth = g.getClipWidth() - 1 - 4;
        // Each row takes the font height plus 2 px, e.g. font 14 and 3 visible rows give (16 * 3)
        // + 2 = 50 px.
        int fieldheight = (textHeight + 2) * visibleLines + 2;
        if (super.selectable && flag) {
            g.setColor(Menu.dividerColor);
            g.fillRoundRect(2, k, fieldwidth, fieldheight + 4, 2, 2);
            g.setColor(Menu.iconColor);
            g.drawRoundRect(2, k, fieldwidth, fieldheight + 4, 2, 2);
            g.drawRoundRect(1, k - 1, fieldwidth + 2, fieldheight + 4 + 2, 2, 2);
        } else {
            g.setColor(Menu.disabledColor);
            g.fillRoundRect(2, k, fieldwidth, fieldheight + 4, 2, 2);
            g.setColor(Menu.selectedColor);
            g.drawRoundRect(2, k, fieldwidth, fieldheight + 4, 2, 2);
        }
        int xold = g.getClipX();
        int yold = g.getClipY();
        int wold = g.getClipWidth();
        int hold = g.getClipHeight();
        g.clipRect(3, k + 2, fieldwidth + 1, fieldheight);
        int caretwidth = caretX;
        int caretheight = k;
        if (text != null) {
            g.setColor(Menu.linkColor);
            String s1 = text.toString();
            int lastcharpos = -1;
            // Limits the loop to the rows that exist, so a short text draws fewer rows than
            // visibleLines.
            int rows = Math.min(lineStarts.size() - firstVisibleLine, visibleLines);
            for (int i = firstVisibleLine; i < firstVisibleLine + rows; i++) {
                int row = ((Integer) lineStarts.elementAt(i)).intValue();
                if (i + 1 < lineStarts.size()) {
                    lastcharpos = ((Integer) lineStarts.elementAt(i + 1)).intValue();
                }
                String s;
                // A row ends at the next row start when one exists inside the text, otherwise at
                // the end of the text.
                if (lastcharpos > -1 && lastcharpos < s1.length()) {
                    s = s1.substring(row, lastcharpos);
                } else {
                    s = s1.substring(row);
                }
                // The caret row is drawn in two parts around the character before the caret, and
                // caretwidth records the caret's pixel x within the row.
                if (i == caretLine) {
                    if (caretColumn >= s.length()) {
                        caretwidth = textFont.stringWidth(s) + 3;
                    } else {
                        caretwidth = textFont.stringWidth(s.substring(0, caretColumn)) + 3;
                    }
                    if (caretColumn - 1 >= 0) {
                        g.drawString(s.substring(0, caretColumn - 1), 3, k + 2, 20);
                    }
                    if (caretColumn + 1 <= s.length()) {
                        g.drawString(s.substring(caretColumn, s.length()), 3 + textFont.stringWidth(s.substring(0, caretColumn)), k + 2, 20);
                    }
                    if (isCursorRecent(System.currentTimeMillis(), false) && flag && !hasFlag(0x80000)) {
                        g.setColor(Menu.pressedColor);
                    }
                    if (caretColumn - 1 < s.length() && caretColumn - 1 >= 0) {
                        int charx = 3 + textFont.stringWidth(s.substring(0, caretColumn - 1));
                        g.drawChar(s.charAt(caretColumn - 1), charx, k + 2, 20);
                    }
                    // When the caret has just wrapped to column 0 of a blank row, the character
                    // typed last is still at the end of the previous row, so that one is
                    // highlighted there.
                    if (i > firstVisibleLine && isCursorRecent(System.currentTimeMillis(), false)
                            && flag && !hasFlag(0x80000) && caretColumn == 0 && MailTextHelper.isBlank(s)) {
                        // highlight the last character typed on the previous row
                        int j = i - 1;
                        int prevrow = ((Integer) lineStarts.elementAt(j)).intValue();
                        int prevend = -1;
                        if (j + 1 < lineStarts.size()) {
                            prevend = ((Integer) lineStarts.elementAt(j + 1)).intValue();
                        }
                        String prev;
                        if (prevend > -1 && prevend < s1.length()) {
                            prev = s1.substring(prevrow, prevend);
                        } else {
                            prev = s1.substring(prevrow);
                        }
                        g.setColor(Menu.pressedColor);
                        int last_col = prev.length() - 1;
                        int last_x = 3 + textFont.stringWidth(prev.substring(0, last_col));
                        g.drawChar(prev.charAt(last_col), last_x, k - (textHeight + 2) + 2, 20);
                    }
                    g.setColor(Menu.linkColor);
                } else {
                    g.drawString(s, 3, k + 2, 20);
                }
                k += textHeight + 2;
                lastcharpos = -1;
            }
        }
        g.setColor(Menu.backColor);
        if (super.selectable && flag && caretVisible) {
            // Example: rows 16 px apart with the caret two rows below firstVisibleLine put the
            // caret at field top + 2 + 32.
            int caretStartY = caretheight + 2 + (caretLine - firstVisibleLine) * (textHeight + 2);
            g.drawLine(caretwidth, caretStartY, caretwidth, caretStartY + textFont.getHeight());
        }
        g.setClip(xold, yold, wold, hold);
    }

    /**
     * Common setup for single-line inputs of kind 2: label, initial text, inputMode 1 and a 700 ms
     * delay with a 250 ms screen refresh.
     */
    private static FormItem newTextInput(Menu parent, String label, String initialValue,
            boolean focusable) {
        FormItem item = new FormItem(parent);
        item.selectable = focusable;
        item.enabled = true;
        item.fullWidth = true;
        item.label = label;
        item.setText(initialValue);
        item.kind = 2;
        item.setDelay(700);
        parent.scheduleUpdate(250);
        item.inputMode = 1;
        item.previousMode = -1;
        return item;
    }

    /**
     * setText runs again after setMaxLength because the first call in newTextInput used the
     * default limit of 50, e.g. a 60-character value with maxLength 80 is kept whole only by the
     * second call.
     */
    public static FormItem newInputField(Menu parent, String label, String initialValue,
            int flags, int maxLength) {
        FormItem item = newTextInput(parent, label, initialValue, true);
        item.setFlagsInternal(flags);
        item.setMaxLength(maxLength);
        item.setText(initialValue);
        return item;
    }

    /**
     * Flag 0x20000 makes setFlagsInternal choose digit mode 3, and flag 0x10000 makes the field
     * draw asterisks; restrictedInput then blocks the picker and symbols command.
     */
    public static FormItem newPasswordField(Menu parent, String label, String initialValue,
            int maxLength) {
        FormItem item = newTextInput(parent, label, initialValue, true);
        item.setFlagsInternal(0x20000 | 0x10000);
        item.setMaxLength(maxLength);
        item.setText(initialValue);
        item.restrictedInput = true;
        return item;
    }

    public static FormItem newImageField(Menu parent, String label, int iconId,
            String initialValue, int flags, int maxLength) {
        FormItem item = newField(parent, label, initialValue, flags, maxLength, true);
        item.iconId = iconId;
        return item;
    }

    /**
     * Builds a labelled field of kind 3, appending ':' to the label when missing. When masking
     * flag 0x80000 is requested, autoMask is set, and the mask is dropped at once for an empty
     * value so the user can type freely. The label must not be null because endsWith is called on
     * it.
     */
    public static FormItem newField(Menu parent, String label, String value, int flags,
            int maxLength, boolean focusable) {
        if (!label.endsWith(":")) {
            label = label + ":";
        }
        FormItem item = newTextInput(parent, label, value, focusable);
        item.kind = 3;
        item.setFlagsInternal(flags);
        if ((flags & 0x80000) == 0x80000) {
            item.autoMask = true;
            if (MailTextHelper.isBlank(value)) {
                item.setFlag(0x80000, false);
            }
        }
        item.setMaxLength(maxLength);
        item.setText(value);
        item.enabled = true;
        item.alignment = 0;
        return item;
    }

    /**
     * Kind 9 rows keep their text in cells, so the first cell is returned for them.
     */
    public final String getText() {
        if (super.kind != 9) {
            return text.toString();
        } else {
            return cells[0].toString();
        }
    }

    private void openInput() {
        openTextBox();
    }

    /**
     * Flags 0x200000 or 0x400000 start in mode 0, and flag 0x20000 in digit mode 3; other flags
     * leave the mode unchanged.
     */
    private void setFlagsInternal(int newFlags) {
        flags = newFlags;
        if (hasFlag(0x200000) || hasFlag(0x400000)) {
            inputMode = 0;
        } else if (hasFlag(0x20000)) {
            inputMode = 3;
        }
    }

    /**
     * Any value outside 1..999 becomes 999, e.g. 0 or 1200 give 999 and 40 stays 40.
     */
    private int setMaxLength(int length) {
        if (length > 0 && length <= 999) {
            maxLength = length;
        } else {
            maxLength = 999;
        }
        return maxLength;
    }

    /**
     * Null becomes an empty buffer. Kind 9 writes the first cell and drops its display copy, while
     * other kinds replace text and drop the cached banner text.
     */
    private void setTextInternal(String newText) {
        if (super.kind != 9) {
            if (newText == null) {
                text = new StringBuffer();
            } else {
                text = new StringBuffer(newText);
            }
            truncatedText = null;
        } else {
            if (newText == null) {
                cells[0] = new StringBuffer();
            } else {
                cells[0] = new StringBuffer(newText);
            }
            displayCells[0] = null;
        }
    }

    /**
     * newText must not be null, since its length is read first. Longer text is cut to maxLength,
     * e.g. limit 5 keeps "abcde" of "abcdefg", and the caret moves to the end. The editor is
     * rewrapped from the top before its caret is placed.
     */
    public final void setText(String newText) {
        if (newText.length() > maxLength) {
            text = new StringBuffer(newText.substring(0, maxLength));
        } else {
            setTextInternal(newText);
        }
        caretX = 3 + (text.length() != 0 ? textFont.stringWidth(text.toString()) : 0);
        caretColumn = text.length();
        if (super.kind == 16) {
            layoutLines(0);
            moveCaretEnd();
        }
        super.parentScreen.focusAndRepaint(this, true);
    }

    public static FormItem newChoiceGroup(Menu parent, String label, int choiceType,
            String values[], int icons[]) {
        return buildChoiceGroup(parent, label, choiceType, values, icons);
    }

    /**
     * A null values array throws IllegalArgumentException. All choices start unchecked, and the
     * marquee runs on a 1000 ms delay starting now.
     */
    private static FormItem buildChoiceGroup(Menu parent, String label, int choiceType,
            String values[], int icons[]) {
        if (values == null) {
            throw new IllegalArgumentException("Illegal to create empty ChoiceGroup");
        }
        FormItem item = new FormItem(parent);
        item.selectable = true;
        item.enabled = true;
        item.fullWidth = true;
        item.label = label;
        item.choiceType = choiceType;
        item.choices = values;
        item.choiceIcons = icons;
        item.checked = new boolean[item.choices.length];
        item.kind = 5;
        item.marquee = true;
        item.timedOut = true;
        item.delayMs = 1000;
        item.resetDeadline();
        return item;
    }

    /**
     * Returns -1 when nothing is checked, which getCommands uses to choose between Mark and
     * Unmark.
     */
    public final int firstCheckedIndex() {
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                return i;
            }
        }

        return -1;
    }

    public final boolean isChecked(int selectedIndex) {
        return checked[selectedIndex];
    }

    /**
     * A valid index sets that choice and focuses it. An out-of-range index only checks choice 0,
     * and only when nothing is checked yet, e.g. setChecked(-1, false) on an empty group checks
     * the first choice.
     */
    public final void setChecked(int selectedIndex, boolean value) {
        if (selectedIndex >= 0 && selectedIndex < checked.length) {
            checked[selectedIndex] = value;
            focusedChoice = selectedIndex;
        } else if (firstCheckedIndex() < 0) {
            checked[0] = true;
            focusedChoice = 0;
        }
    }

    /**
     * row and column receive the left and top position. The item is neither focusable nor enabled,
     * and it starts on frame 0 of a one-frame strip.
     */
    public static FormItem newAnimation(Menu parent, int iconId, String initialValue,
            int left, int top, boolean highlight) {
        FormItem item = new FormItem(parent);
        item.selectable = false;
        item.enabled = false;
        item.fullWidth = false;
        item.iconId = iconId;
        item.setTextInternal(initialValue);
        item.kind = 6;
        item.selected = true;
        item.row = left;
        item.column = top;
        item.frameCount = 1;
        item.frame = 0;
        item.textAlign = 4;
        item.imageAlign = 4;
        item.textX = 0;
        item.highlightText = highlight;
        return item;
    }

    /**
     * Static images are full-width and centred, with the caption also centred.
     */
    public static FormItem newStaticImage(Menu parent, int iconId, String caption,
            boolean visible) {
        FormItem item = new FormItem(parent);
        item.selectable = false;
        item.enabled = visible;
        item.fullWidth = true;
        item.iconId = iconId;
        item.setTextInternal(caption);
        item.kind = 6;
        item.textAlign = 1;
        item.imageAlign = 1;
        return item;
    }

    public final void setTextAlign(int align) {
        textAlign = align;
        imageAlign = align;
    }

    /**
     * The label is split by parseText, and the texts of the first two resulting segments become
     * the two lines under the bar.
     */
    public static FormItem newGauge(Menu parent, short initialValue, String label) {
        FormItem g = new FormItem(parent);
        g.selectable = false;
        g.enabled = false;
        g.fullWidth = true;
        g.kind = 8;
        g.alignment = 1;
        g.gaugeValue = initialValue;
        FormItem2 tt[] = parseText(parent, label, false, false, -1, false, false);
        if (tt != null) {
            if (tt.length > 0) {
                g.gaugeLine1 = ((TextItem) tt[0]).text.toString();
            }
            if (tt.length > 1) {
                g.gaugeLine2 = ((TextItem) tt[1]).text.toString();
            }
        }
        return g;
    }

    /**
     * Clamps the value to 0..100, e.g. 130 gives 100 and -5 gives 0. A null message keeps the old
     * lines; a message yielding one segment clears the second line.
     */
    public final void updateGauge(short value, String message) {
        if (!gaugeLocked) {
            gaugeValue = value;
            if (gaugeValue < 0) {
                gaugeValue = 0;
            }
            if (gaugeValue > 100) {
                gaugeValue = 100;
            }
        }
        if (message != null) {
            FormItem2 tt[] = parseText(super.parentScreen, message, false, false, -1, false, false);
            if (tt != null) {
                if (tt.length > 0) {
                    gaugeLine1 = ((TextItem) tt[0]).text.toString();
                } else {
                    gaugeLine1 = null;
                }
                if (tt.length > 1) {
                    gaugeLine2 = ((TextItem) tt[1]).text.toString();
                } else {
                    gaugeLine2 = null;
                }
            }
        }
        super.parentScreen.focusAndRepaint(this, false);
    }

    /**
     * One text cell with no icon and type 0, using item format so the marquee is enabled.
     */
    public static FormItem newSingleRichText(Menu menu, String content) {
        return newRichText(menu, new String[]{
                    content
                }, new int[]{
                    -1
                }, new int[]{
                    0
                }, true, true, (short) 4);
    }

    public static FormItem newRichTextIndexed(Menu menu, String content[], int icons[], int styles[], boolean itemFormat, boolean exclusive, short align, int color) {
        FormItem item = newRichText(menu, content, icons, styles, itemFormat, exclusive, align);
        item.textColor = color;
        return item;
    }

    /**
     * icons must hold at least one entry, since icons[0] becomes iconId. A first cell of exactly
     * "-" makes the row unfocusable, which measure turns into a 5 px separator line.
     */
    public static FormItem newRichText(Menu menu, String content[], int icons[], int styles[], boolean itemFormat, boolean exclusive, short align) {
        FormItem item = new FormItem(menu);
        item.selectable = true;
        item.enabled = true;
        item.fullWidth = true;
        item.kind = 9;
        item.cells = new StringBuffer[content.length];
        item.displayCells = null;
        for (int i = 0; i < item.cells.length; i++) {
            item.cells[i] = new StringBuffer(content[i]);
        }
        item.cellIcons = icons;
        item.cellTypes = styles;
        item.iconGap = 0;
        item.iconId = icons[0];
        item.cellAlign = align;
        if (itemFormat) {
            item.marquee = itemFormat;
            item.timedOut = true;
            item.delayMs = 200;
            item.resetDeadline();
        }
        if (item.cells[0].toString().equals("-")) {
            item.selectable = false;
        }
        return item;
    }

    public final void setTint(int tint) {
        focusedTextColor = tint;
        textColor = tint;
    }

    /**
     * The width of Integer.MAX_VALUE makes the spacer take any width offered; nothing is drawn for
     * kind 18.
     */
    public static FormItem newSpacer(Menu menu, int height, boolean visible) {
        FormItem item = new FormItem(menu);
        item.height = height;
        item.width = 0x7fffffff;
        item.selectable = false;
        item.timedOut = false;
        item.kind = 18;
        item.enabled = visible;
        return item;
    }

    /**
     * Carousel tabs are not focusable through selectable; keys reach them through handleKeyPress
     * for kind 17.
     */
    public static FormItem newCarousel(Menu menu, String values[], int selectedIcon,
            int unselectedIcon) {
        FormItem item = new FormItem(menu);
        item.selectable = false;
        item.enabled = false;
        item.fullWidth = true;
        item.kind = 17;
        item.tabs = values;
        item.selectedTabIcon = selectedIcon;
        item.tabIcon = unselectedIcon;
        item.timedOut = false;
        menu.scheduleUpdate(250);
        return item;
    }

    /**
     * Draws the tab strip between two arrows, fitting as many tab icons as the width allows. It
     * scrolls firstVisibleTab so the selected tab is shown, and draws each caption truncated
     * inside its icon, with a baseline across the rest of the width.
     */
    private void paintCarousel(Graphics g) {
        Image tabImage = MailTextHelper.getIcon(tabIcon);
        Image selectedImage = MailTextHelper.getIcon(selectedTabIcon);
        int maxWidth = ScreenManager.getCanvasWidth();
        int yOffsetStart = (selectedImage.getHeight() - 8) / 2;
        if (!tabsLocked && selectedTab > 0) {
            drawArrow(g, (short) -1, 0, yOffsetStart);
        }
        // Example: canvas 240 px wide and arrowMargin 1 give 5 px per arrow and 230 px for tabs,
        // so 50 px icons allow 4 visible tabs.
        int arrowSpace = 4 + arrowMargin;
        int arrowsWidth = arrowSpace * 2;
        int xAvailable = maxWidth - arrowsWidth;
        int iconWidth = tabImage.getWidth();
        int visibleItems = xAvailable / iconWidth;
        if (visibleItems > tabs.length) {
            visibleItems = tabs.length;
            xAvailable = visibleItems * iconWidth + arrowsWidth;
        }
        // Example with 8 tabs and 4 visible: selecting tab 5 while the first visible is 0 sets the
        // first visible to 2, so tabs 2 to 5 are shown with the selected one in the last slot.
        if (selectedTab >= firstVisibleTab + visibleItems - 1) {
            firstVisibleTab = (short) (selectedTab - visibleItems + 1);
            if (firstVisibleTab + visibleItems > tabs.length) {
                firstVisibleTab--;
            }
            if (firstVisibleTab > tabs.length - 1) {
                firstVisibleTab = (short) (tabs.length - 1);
            }
        }
        // Keeps the selected tab out of the first slot when a tab exists to its left, e.g.
        // selecting tab 2 while the first visible is 2 shifts the first visible to 1.
        if (selectedTab <= firstVisibleTab) {
            firstVisibleTab = (short) (selectedTab - 1);
            if (firstVisibleTab < 0) {
                firstVisibleTab = 0;
            }
        }
        if (!tabsLocked && selectedTab < tabs.length - 1) {
            drawArrow(g, (short) 1, arrowSpace + xAvailable, yOffsetStart);
        }
        // Centres the row of visible icons in the space between the arrows.
        int x1 = arrowSpace + (xAvailable - visibleItems * iconWidth) / 2;
        x1++;
        int xCenteringOffset = iconWidth / 2 - 1;
        int yTextOffset = (height - textFont.getHeight()) / 2 + 3 - 0;
        int yLineOffset = selectedImage.getHeight() - 1;
        g.setFont(textFont);
        g.setColor(Menu.carouselLineColor);
        g.drawLine(0, yLineOffset, x1, yLineOffset);
        int xold = g.getClipX();
        int yold = g.getClipY();
        int wold = g.getClipWidth();
        for (int i = 0; i < visibleItems; i++) {
            g.drawImage(selectedTab == firstVisibleTab + i ? selectedImage : tabImage, x1, 0, 20);
            int textLeft = x1 + 1;
            g.setClip(textLeft, 0, iconWidth - tabTextPadding, g.getClipHeight());
            g.drawString(Menu.truncateWithEllipsis(textFont, tabs[firstVisibleTab + i], iconWidth - tabTextPadding, "."),
                    textLeft + xCenteringOffset - 1, yTextOffset, 17);
            x1 = (textLeft - 1) + iconWidth;
            g.setClip(xold, yold, wold, g.getClipHeight());
        }
        g.drawLine(x1 - 1, yLineOffset, g.getClipWidth(), yLineOffset);
    }

    /**
     * Fills a triangle 4 px wide and 8 px tall whose tip points left for direction -1 and right
     * otherwise. The arrow of the last move direction is drawn in the scroll colour.
     */
    private void drawArrow(Graphics g, short direction, int x1, int y1) {
        int x2 = -1 == direction ? x1 : x1 + 4;
        int y2 = y1 + 4;
        int x3 = -1 == direction ? x1 + 4 : x1;
        int y3 = y1;
        int y4 = y1 + 8;
        int oldColor = g.getColor();
        if (scrollDirection == direction) {
            g.setColor(Menu.scrollColor);
        } else {
            g.setColor(Menu.arrowColor);
        }
        g.fillTriangle(x2, y2, x3, y3, x3, y4);
        g.setColor(oldColor);
    }

    /**
     * Clears the highlighted arrow after a move and asks for a repaint; it does nothing when no
     * move is pending.
     */
    private void stopScroll() {
        if (scrollDirection != 0) {
            scrollDirection = 0;
            setDelay(300);
            super.parentScreen.scheduleUpdate(250);
            super.parentScreen.markLayoutDirty();
        }
    }

    /**
     * Key -4 moves to the next tab and -3 to the previous one, stopping at the ends. Each move
     * records the direction for drawArrow and sets an 800 ms delay, after which setFocused calls
     * stopScroll.
     */
    private boolean scrollCarousel(int keyCode) {
        boolean moved = false;
        if (tabsLocked) {
            return false;
        }
        switch (keyCode) {
            case -4:
                if (selectedTab < tabs.length - 1) {
                    selectedTab++;
                    scrollDirection = 1;
                    setDelay(800);
                    super.parentScreen.focusAndRepaintNow(this, true);
                    moved = true;
                }
                break;

            case -3:
                if (selectedTab > 0) {
                    selectedTab--;
                    scrollDirection = -1;
                    setDelay(800);
                    super.parentScreen.focusAndRepaintNow(this, true);
                    moved = true;
                }
                break;

            default:
                break;
        }
        return moved;
    }

    /**
     * Paints nothing for empty text. Style 2 centres the text vertically, e.g. height 24 and a 14
     * px font give a top margin of 5.
     */
    private void paintBanner(Graphics graphics) {
        if (text.length() > 0) {
            int w = graphics.getClipWidth();
            int h = getPreferredHeight();
            int bgcolor = Menu.bannerColor;
            int fgcolor = Menu.markerColor;
            int lmargin = 2;
            if (bannerStyle == 2) {
                bgcolor = Menu.bannerAltColor;
                fgcolor = Menu.highlightTextColor;
                lmargin = (h - textFont.getHeight()) / 2;
            }
            graphics.setColor(bgcolor);
            graphics.fillRect(0, 0, w, h);
            graphics.setColor(fgcolor);
            graphics.setFont(textFont);
            if (truncatedText == null) {
                // Truncated once for the first paint width and then reused until the text changes.
                truncatedText = Menu.truncateFont(textFont, text.toString(), w);
            }
            graphics.drawString(truncatedText, w / 2, lmargin, 17);
        }
    }

    /**
     * Ignored once the text has reached maxLength. For the editor the insert offset is the row
     * start plus the column, and the rows are rewrapped from the caret row before the caret moves
     * right. Single-line fields advance the column and remeasure caretX.
     */
    private void insertChar(char ch) {
        if (text.length() >= maxLength) {
            return;
        }

        int local_editor_caret_position = caretColumn;
        if (super.kind == 16) {
            local_editor_caret_position = ((Integer) lineStarts.elementAt(caretLine)).intValue() + caretColumn;
        }
        if (caretColumn == text.length()) {
            text.append(ch);
        } else {
            text.insert(local_editor_caret_position, ch);
        }
        if (super.kind == 16) {
            layoutLines(caretLine);
            moveCaret(-4, false);
        } else {
            caretColumn++;
            caretX = textFont.stringWidth(text.toString().substring(0, caretColumn)) + 3;
        }
    }

    /**
     * Removes the character before the caret and moves the caret left, returning false at column
     * 0. The suffix scroll is kept only while text plus suffix is still wider than the field and
     * the caret is past its right edge.
     */
    private boolean deleteChar() {
        if (caretColumn > 0) {
            caretX = textFont.stringWidth(text.toString().substring(0, --caretColumn)) + 3;
            text.deleteCharAt(caretColumn);

            int w = text == null ? 0 : textFont.stringWidth(text.toString());
            if (!MailTextHelper.isBlank(suffix) && (w + textFont.stringWidth(suffix) + 3) > fieldWidth && caretX > fieldWidth) {
                suffixScroll = textFont.stringWidth(suffix) + 3;
            } else {
                suffixScroll = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Steps the caret one character left and remeasures its pixel x; nothing happens at column 0.
     */
    private void moveCaretLeft() {
        if (caretColumn > 0) {
            caretX = textFont.stringWidth(text.toString().substring(0, --caretColumn)) + 3;
        }
    }

    private void moveCaretRight() {
        if (caretColumn < text.length()) {
            caretColumn++;
            caretX = textFont.stringWidth(text.toString().substring(0, caretColumn)) + 3;
        }
    }

    /**
     * Picks the next mode, or the starting mode when reset is true. Flags 4 or 0x20000 force
     * digits. Flag 0x40000 toggles digits and lower case. Flag 2 cycles 1, 2, 3, 5, 1 by skipping
     * 0 and 4. Otherwise all six modes cycle, but flags 1 or 0x10000 skip 0 and 4. previousMode is
     * cleared so no automatic capital follows.
     */
    private void nextInputMode(boolean reset) {
        if (hasFlag(4) || hasFlag(0x20000)) {
            inputMode = 3;
        } else if (hasFlag(0x40000)) {
            if (reset || inputMode != 3) {
                inputMode = 3;
            } else {
                inputMode = 1;
            }
        } else if (hasFlag(2)) {
            if (!reset) {
                inputMode++;
                if (inputMode == modeCount) {
                    inputMode = 1;
                }

                // Example for flag 2 starting in mode 3: the step gives 4, which is skipped to 5;
                // from 5 the step reaches modeCount and wraps to 1.
                while (inputMode == 0 || inputMode == 4) {
                    inputMode++;
                    if (inputMode == modeCount) {
                        inputMode = 1;
                    }
                }
            } else {
                inputMode = 1;
            }
        } else if (!reset) {
            inputMode++;
            if (inputMode == modeCount) {
                inputMode = 0;
            }
            // Mode 5 is kept only when Menu.symbolChars is non-null; otherwise the mode advances
            // one more step and the loop ends.
            while ((hasFlag(1) || hasFlag(2) || hasFlag(0x10000)) && (inputMode == 0 || inputMode == 4 || inputMode == 5)) {
                if (inputMode == 5) {
                    if (Menu.symbolChars == null) {
                        inputMode++;
                        if (inputMode == modeCount) {
                            inputMode = 0;
                        }
                    }
                    break;
                }
                inputMode++;
                if (inputMode == modeCount) {
                    inputMode = 0;
                }
            }
        } else if (hasFlag(0x400000)) {
            inputMode = 0;
            modeChosen = false;
        } else if (hasFlag(1) || hasFlag(0x10000) || hasFlag(2)) {
            inputMode = 1;
        } else {
            inputMode = 1;
        }
        previousMode = -1;
    }

    /**
     * Handles a key for input kinds. Picker shortcuts come first. Keys with a character list are
     * then multi-tapped into the text, where the same key within one second replaces the last
     * character with the next candidate. Other keys either move and delete in the editor's rows or
     * move within a single-line field. Finally the key is recorded for timing, and commands and
     * repaint are refreshed.
     */
    private boolean handleKey(int keyCode, boolean keyRepeat) {
        boolean changed = false;
        long l = System.currentTimeMillis();
        int origtextlen = text.length();
        int rowStart = 0;
        int pos = caretColumn;
        int oldCaret = caretColumn;
        boolean keyPending = false;
        showLastChar = true;
        if (!restrictedInput) {
            // Digit keys in symbol mode, '*' when Menu.starKeyChars exists, and '#' when
            // Menu.poundKeyChars exists each open the character picker with a different page
            // number.
            if (inputMode == 5 && keyCode >= 48 && keyCode <= 57 && !Menu.isCharPickerShowing()) {
                Menu.showCharPicker(super.parentScreen, this, 2, super.kind == 16);
                return true;
            }
            if (Menu.starKeyChars != null && keyCode == 42) {
                Menu.showCharPicker(super.parentScreen, this, 0, super.kind == 16);
                return true;
            }
            if (Menu.poundKeyChars != null && keyCode == 35) {
                Menu.showCharPicker(super.parentScreen, this, 1, super.kind == 16);
                return true;
            }
        }

        // Any key hides a revealed password character; the left and right keys below may set it
        // again.
        revealPassword = false;
        revealTime = -1L;

        // In the editor pos becomes an absolute character offset; in single-line fields it stays
        // the caret column.
        if (super.kind == 16) {
            rowStart = ((Integer) lineStarts.elementAt(caretLine)).intValue();
            pos = rowStart + caretColumn;
        }

        // the previous multi-tap key is still waiting for its next press
        if (lastKeyCode - 48 >= 0 && lastKeyCode - 48 < keyChars.length && isCursorRecent(l, false)) {
            keyPending = true;
        }
        // The soft key -7 hides the last password character at once.
        if (keyCode == -7) {
            showLastChar = false;
        }
        boolean handled;
        // keydata is null for keys that are not digits, '*' or '#', which sends them to the
        // navigation branches below. Flag 0x2000000 also sends every key there, so such a field
        // accepts no characters.
        char keydata[] = getKeyChars(keyCode - 48);
        if (keydata != null && !hasFlag(0x2000000)) {
            // Typing into a fully masked field first clears its whole content and turns the mask
            // off.
            if (hasFlag(0x80000)) {
                setFlag(0x80000, false);
                caretColumn = 0;
                caretX = 3;
                text.setLength(0);
            }

            int lKeys[] = null;
            // Digit mode uses only the digit entry of keyCharSets; letter modes use entry [0],
            // which is null for every key and so allows all characters. Mode 4 opens the native
            // TextBox instead of typing.
            if (keyCode != 42 && keyCode != 35) {
                if (inputMode == 3) {
                    lKeys = keyCharSets[keyCode - 48][2];
                } else {
                    if (inputMode == 4) {
                        openInput();
                        return true;
                    }
                    lKeys = keyCharSets[keyCode - 48][0];
                }
            }
            if (super.kind != 16) {
                // single-line fields drop the newline character
                if (lKeys != null) {
                    int sym = -1;
                    for (int a = 0; a < lKeys.length; a++) {
                        if (keydata[lKeys[a]] == '\n') {
                            sym = a;
                            break;
                        }
                    }
                    if (sym != -1) {
                        lKeys = new int[lKeys.length - 1];
                        for (int a = 0; a < lKeys.length; a++) {
                            if (a < sym) {
                                lKeys[a] = a;
                            } else if (a > sym) {
                                lKeys[a] = a + 1;
                            }
                        }
                    }
                } else {
                    int sym = -1;
                    for (int a = 0; a < keydata.length; a++) {
                        if (keydata[a] == '\n') {
                            sym = a;
                            break;
                        }
                    }
                    if (sym != -1) {
                        lKeys = new int[keydata.length - 1];
                        for (int a = 0; a < lKeys.length; a++) {
                            if (a < sym) {
                                lKeys[a] = a;
                            } else if (a > sym) {
                                lKeys[a] = a + 1;
                            }
                        }
                    }
                }
            }

            // v is the number of candidates for this key, e.g. 4 for key 2 in a letter mode and 1
            // in digit mode.
            int v = lKeys != null ? lKeys.length : keydata.length;
            handled = true;
            // Trace for key 2 in mode 1: the first press inserts 'a'. A second press within one
            // second deletes it and inserts 'b' with keyCharIndex 1. The fourth press gives '2',
            // and the fifth wraps the index to 0 and gives 'a' again.
            if (v > 1 && lastKeyCode == keyCode && (keyRepeat || isCursorRecent(l, false))) {
                // same key pressed again: replace the previous character with the next one
                if (super.kind != 16) {
                    deleteChar();
                } else {
                    if (pos - 1 >= 0) {
                        text.deleteCharAt(pos - 1);
                    }
                    moveCaret(-3, false);
                    pos = rowStart + caretColumn;
                }
                // On the repeat path the list switches to the key's digit entry and starts at its
                // first candidate, so that path types the digit.
                if (keyRepeat) {
                    keyCharIndex = 0;
                    if (keyCode != 42 && keyCode != 35) {
                        lKeys = keyCharSets[keyCode - 48][2];
                        v = lKeys.length;
                    }
                } else {
                    keyCharIndex++;
                    if (v == keyCharIndex) {
                        keyCharIndex = 0;
                    }
                }
            } else {
                // A new key starts at the first candidate and may switch case first: in mode 0 it
                // ends a pending capital, and after a sentence end it turns on a one-letter
                // capital.
                keyCharIndex = 0;
                if (inputMode == 0) {
                    // A capital from mode 0 lasts for one letter: a different key, or the same key
                    // after the timeout, returns to lower case and refetches the characters.
                    if (autoCapCount > 0) {
                        if (lastKeyCode != keyCode || !isCursorRecent(l, hasFlag(0x90000))) {
                            autoCapCount = 0;
                            updateInputMode(false);
                            keydata = getKeyChars(keyCode - 48);
                        }
                    } else {
                        autoCapCount++;
                        updateInputMode(true);
                        keydata = getKeyChars(keyCode - 48);
                    }
                } else if (previousMode == 0 && !hasFlag(0x90000) && text.length() > 0 && pos > 0
                        && ".!?\u00bf\u00a1".indexOf(text.charAt(pos - 1)) > -1) {
                    // capitalize after the end of a sentence
                    autoCapCount++;
                    updateInputMode(true);
                    keydata = getKeyChars(keyCode - 48);
                }
            }
            // A full field still reports the key as handled so the screen does not treat it as
            // navigation.
            if (text.length() >= maxLength || v < 1) {
                return true;
            }
            // The editor inserts at the absolute offset, rewraps from the caret row, and moves the
            // caret right in its insertion mode so a character that wrapped to the next row is
            // stepped over.
            if (super.kind == 16) {
                char ch = lKeys != null ? keydata[lKeys[keyCharIndex]] : keydata[keyCharIndex];
                if (text.length() < maxLength) {
                    if (pos >= text.length()) {
                        text.append(ch);
                    } else {
                        text.insert(pos, ch);
                    }
                }
                layoutLines(caretLine);
                moveCaret(-4, true);
            } else {
                insertChar(lKeys != null ? keydata[lKeys[keyCharIndex]] : keydata[keyCharIndex]);
            }
            changed = true;
            caretVisible = false;
        } else if (super.kind != 2 && super.kind != 3 && super.kind != 4) {
            handled = true;
            keyCharIndex = 0;
            switch (keyCode) {
                case -8:
                    if (pos - 1 >= 0) {
                        text.deleteCharAt(pos - 1);
                        changed = true;
                    }
                    // Removes a lone newline when the caret follows it.
                    if (pos == 1 && text.length() == 1 && text.charAt(0) == '\n') {
                        text.deleteCharAt(0);
                        changed = true;
                    }
                    if (changed) {
                        moveCaret(-3, false);
                        layoutLines(caretLine);
                        if (firstVisibleLine > caretLine) {
                            firstVisibleLine = caretLine;
                        }
                    }
                    if (keyRepeat) {
                        handled = true;
                    } else {
                        handled = changed;
                    }
                    caretVisible = true;
                    break;

                case -4:
                    if (keyPending) {
                        keyCharIndex = 0;
                    } else {
                        moveCaret(-4, false);
                    }
                    caretVisible = true;
                    break;

                case -3:
                    if (keyPending) {
                        keyCharIndex = 0;
                    } else {
                        moveCaret(-3, false);
                    }
                    caretVisible = true;
                    break;

                // Moving down past the last row is refused and reported unhandled, so the screen
                // can move focus to the next item.
                case -2: {
                    caretLine++;
                    if (caretLine >= lineStarts.size()) {
                        caretLine--;
                        handled = false;
                        break;
                    }
                    if (caretLine >= firstVisibleLine + visibleLines) {
                        firstVisibleLine++;
                    }
                    caretVisible = true;
                    int laterrowchar0;
                    if (caretLine < lineStarts.size() - 1) {
                        laterrowchar0 = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue();
                    } else {
                        int lastrowchar0 = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                        laterrowchar0 = text.toString().substring(lastrowchar0).length();
                    }
                    int rowchar0 = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                    caretColumn = laterrowchar0 - (pos > laterrowchar0 ? rowchar0 : 0);
                    if (caretLine == lineStarts.size() - 1) {
                        caretColumn = laterrowchar0;
                        break;
                    }
                    if (caretColumn > laterrowchar0 - rowchar0) {
                        caretColumn = laterrowchar0 - ((Integer) lineStarts.elementAt(caretLine)).intValue();
                    }
                    break;
                }

                // Moving up from the first row is likewise reported unhandled; otherwise the
                // column is cut to the end of the new row when the old offset lies beyond it.
                case -1: {
                    caretLine--;
                    if (caretLine < 0) {
                        caretLine++;
                        handled = false;
                        break;
                    }
                    if (firstVisibleLine > caretLine) {
                        firstVisibleLine = caretLine;
                    }
                    caretVisible = true;
                    int lastcharofrow = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue() - 1;
                    if (pos > lastcharofrow) {
                        caretColumn = lastcharofrow - ((Integer) lineStarts.elementAt(caretLine)).intValue() + 1;
                    }
                    break;
                }

                case 42:
                    modeChosen = true;
                    nextInputMode(false);
                    break;

                default:
                    handled = false;
                    break;
            }
            // The caret is never placed just after a newline on its row, e.g. on row "ab\n" column
            // 3 becomes 2.
            if (caretColumn > 0) {
                int linechar0 = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                if (text.charAt(linechar0 + caretColumn - 1) == '\n') {
                    caretColumn--;
                }
            } else {
                caretColumn = 0;
            }
            if (handled) {
                resetDeadline();
            }
        } else {
            handled = true;
            keyCharIndex = 0;
            switch (keyCode) {
                case -8:
                    caretVisible = true;
                    showLastChar = false;
                    if (text.length() > 0 && !hasFlag(0x2000000)) {
                        // Deleting in a masked field clears everything at once, since the hidden
                        // characters cannot be edited one by one.
                        if (hasFlag(0x80000)) {
                            setFlag(0x80000, false);
                            caretColumn = 0;
                            caretX = 3;
                            text.setLength(0);
                            changed = true;
                        } else {
                            changed = deleteChar();
                            caretVisible = false;
                        }
                    }
                    // An emptied field returns to its starting mode unless the user chose one.
                    if (text.length() <= 0 && !modeChosen && !hasFlag(0x80000)) {
                        nextInputMode(true);
                    }
                    if (keyRepeat) {
                        handled = true;
                        break;
                    }
                    handled = changed;
                    break;

                case -4:
                    if (keyPending) {
                        keyCharIndex = 0;
                    } else if (!MailTextHelper.isBlank(suffix) && caretColumn >= text.length()) {
                        if (suffixEnd > fieldWidth) {
                            suffixScroll += textFont.charWidth(suffix.charAt(0));
                        } else {
                            suffixScroll = 0;
                            moveCaretRight();
                        }
                    } else {
                        moveCaretRight();
                    }
                    caretVisible = true;
                    revealPassword = hasFlag(0x10000);
                    resetDeadline();
                    break;

                case -3:
                    if (keyPending) {
                        keyCharIndex = 0;
                    } else if (!MailTextHelper.isBlank(suffix) && suffixScroll > 0 && caretX < suffixScroll + 6) {
                        suffixScroll -= textFont.charWidth(suffix.charAt(0));
                        if (suffixScroll < 0) {
                            suffixScroll = 0;
                        }
                    } else {
                        moveCaretLeft();
                    }
                    caretVisible = true;
                    revealPassword = hasFlag(0x10000);
                    resetDeadline();
                    break;

                case 42:
                    showLastChar = false;
                    modeChosen = true;
                    nextInputMode(false);
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        // Every key counts as recent activity for the multi-tap timeout, caret blinking and
        // password reveal.
        lastKeyTime = l;
        lastEditTime = l;
        lastKeyCode = keyCode;
        // The screen's commands are rebuilt when the text becomes empty or non-empty, or when the
        // caret reaches or leaves column 0.
        if (origtextlen == 0 && text.length() > 0
                || origtextlen > 0 && text.length() == 0 || caretColumn == 0 && oldCaret > 0 || oldCaret == 0 && caretColumn > 0) {
            super.parentScreen.buildCommands(true);
        }
        super.parentScreen.focusAndRepaint(this, changed);
        return handled;
    }

    /**
     * Returns the caret as an offset in the whole text for the editor and kind 2, 0 for other
     * kinds, and -1 if the lookup throws.
     */
    private int getCaretPosition() {
        int r = 0;
        try {
            if (super.kind == 16) {
                r = ((Integer) lineStarts.elementAt(caretLine)).intValue() + caretColumn;
            } else if (super.kind == 2) {
                r = caretColumn;
            }
        } catch (Exception e) {
            r = -1;
        }
        return r;
    }

    /**
     * Maps an absolute offset back to row and column. Example: rows start at 0, 10 and 20, so
     * offset 14 lands on row 1, column 4, and an offset past the last row start stays on the last
     * row. For kind 2 the offset must not exceed the text length.
     */
    private void setCaretPosition(int pos) {
        if (super.kind == 16) {
            for (int row = 0; lineStarts != null && row < lineStarts.size(); row++) {
                int rowStart = ((Integer) lineStarts.elementAt(row)).intValue();
                if (rowStart <= pos) {
                    if (row + 1 >= lineStarts.size()) {
                        caretColumn = pos - rowStart;
                        caretLine = row;
                        return;
                    }
                    int nextRowStart = ((Integer) lineStarts.elementAt(row + 1)).intValue();
                    if (nextRowStart > pos) {
                        caretColumn = pos - rowStart;
                        caretLine = row;
                        return;
                    }
                }
            }
        } else if (super.kind == 2 && text != null && pos <= text.length()) {
            caretX = 3 + (text.length() == 0 ? 0 : textFont.stringWidth(text.toString().substring(0, pos)));
            caretColumn = pos;
        }
    }

    /**
     * Moves the editor caret one character. Left from column 0 goes to the previous row's last
     * character, and right past a row's end goes to the next row. The view scrolls one row when
     * the caret leaves it. A caretLine beyond the rows is first put on the last row's end.
     */
    private void moveCaret(int direction, boolean add) {
        String s;

        if (caretLine >= lineStarts.size()) {
            caretLine = lineStarts.size() - 1;
            s = text.toString();
            caretColumn = s.substring(((Integer) lineStarts.elementAt(caretLine)).intValue()).length();
            return;
        }
        int pos = ((Integer) lineStarts.elementAt(caretLine)).intValue();

        if (direction == -3) {
            caretColumn--;
            if (caretColumn < 0) {
                caretLine--;
                if (caretLine < 0) {
                    caretLine = 0;
                    caretColumn = 0;
                    firstVisibleLine = 0;
                    return;
                }
                int rowpos0 = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                // Example: rows start at 0 and 10, so moving left from row 1, column 0 lands on
                // row 0, column 9.
                caretColumn = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue() - rowpos0 - 1;
                if (caretColumn < 0) {
                    caretColumn = 0;
                } else if (rowpos0 + caretColumn > text.length()) {
                    caretColumn = text.length() - rowpos0;
                }
                // Scrolls one row further up than needed, so the row above the caret is also
                // visible when it exists.
                if (firstVisibleLine >= caretLine) {
                    firstVisibleLine = caretLine - 1;
                }
                if (firstVisibleLine < 0) {
                    firstVisibleLine = 0;
                    return;
                }
            }
        } else {
            caretColumn++;

            if (caretLine + 1 < lineStarts.size()) {
                int rowpos0 = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue() - 1;

                if (pos + caretColumn > rowpos0) {
                    caretColumn = 0;
                    caretLine++;
                    // With add set, the caret lands after the first character of the new row, the
                    // one just typed there.
                    if (add && text.length() > rowpos0 + 1) {
                        caretColumn++;
                    }
                }
            } else {
                s = text.toString();
                String last_row = s.substring(((Integer) lineStarts.elementAt(caretLine)).intValue());
                if (caretColumn > last_row.length()) {
                    caretColumn = last_row.length();
                }
            }
            if (caretLine >= firstVisibleLine + visibleLines) {
                firstVisibleLine++;
            }
        }
    }

    /**
     * Draws a single-line input. The label is placed above by default, to the left with flag
     * 0x800000, and omitted with flag 0x1000000, which moves the mode box inside the row. The text
     * is clipped to the box and shifted left so the caret stays visible.
     */
    private void paintTextField(Graphics g, boolean flag) {
        int labelheight = 2;
        int fieldxoffset = 3;

        boolean lport = hasFlag(0x1000000);
        if (!lport && !hasFlag(0x800000)) {
            g.setColor(Menu.backColor);
            g.setFont(labelFont);
            g.drawString(label, 3, 2, 20);
            labelheight = 2 + (labelFont.getHeight() + 2);
            fieldxoffset = labelIndent + 2;
        } else if (hasFlag(0x800000)) {
            g.setColor(Menu.backColor);
            g.setFont(labelFont);
            int labelwidth = labelFont.stringWidth(label);
            g.drawString(label, 3, 5, 20);
            labelheight += 2;
            fieldxoffset = 3 + (labelIndent + labelwidth);
        }
        char keychars[] = null;
        int keychars_width = 0;
        g.setFont(textFont);
        if (super.selectable && flag && !hasFlag(0x2000000) && modeLabels != null && modeLabels.length > 0) {
            keychars = modeLabels[inputMode];
            if (!lport) {
                keychars_width = textFont.charsWidth(keychars, 0, keychars.length);
            } else {
                keychars_width = textFont.stringWidth("ABC");
            }
        }
        if (super.selectable && flag && !hasFlag(0x2000000)) {
            g.setFont(textFont);
            if (keychars != null) {
                g.setColor(Menu.hoverColor);
                if (!lport) {
                    // The mode box sits above the field row and may start above the current clip,
                    // so the clip is widened upward while it is drawn and restored afterwards.
                    int rect_y = labelheight - textFont.getHeight() - 1;
                    int clipY = g.getClipY();
                    if (rect_y < clipY) {
                        g.setClip(g.getClipX(), rect_y, g.getClipWidth(), g.getClipHeight() - rect_y);
                    }
                    g.fillRoundRect(g.getClipWidth() - keychars_width - 2 - 1,
                            rect_y, keychars_width + 1, textFont.getHeight() + 1, 2, 2);
                    g.setColor(Menu.inputModeColor);
                    g.drawChars(keychars, 0, keychars.length, g.getClipWidth() - keychars_width - 2 + 0, labelheight - textFont.getHeight(), 20);
                    if (rect_y < clipY) {
                        g.setClip(g.getClipX(), clipY, g.getClipWidth(), g.getClipHeight() + rect_y);
                    }
                } else {
                    int rect_w = textFont.charsWidth(keychars, 0, keychars.length) + 1;
                    g.fillRect(g.getClipWidth() - rect_w - 2,
                            labelheight + 2 - 1, rect_w + 1, textFont.getHeight() + 1);
                    g.setColor(Menu.inputModeColor);
                    g.drawChars(keychars, 0, keychars.length, g.getClipWidth() - rect_w - 2 + 1 + 0, labelheight + 2, 20);
                }
            }
        }
        g.setFont(textFont);
        int textHeight = textFont.getHeight();
        int fieldwidth;
        if (!lport) {
            fieldwidth = g.getClipWidth() - 1 - fieldxoffset - 2;
        } else {
            fieldwidth = g.getClipWidth() - 1 - 4 - (keychars_width + 3) - 2;
        }
        // Flag 0x4000000 narrows the box by its left offset once more, so it ends as far from the
        // right edge as it starts from the left.
        if (hasFlag(0x4000000)) {
            fieldwidth -= fieldxoffset;
        }
        if (super.selectable && flag) {
            g.setColor(Menu.dividerColor);
            g.fillRoundRect(fieldxoffset, labelheight, fieldwidth, textHeight + 4, 2, 2);
            g.setColor(Menu.iconColor);
            g.drawRoundRect(fieldxoffset, labelheight, fieldwidth, textHeight + 4, 2, 2);
            g.drawRoundRect(fieldxoffset - 1, labelheight - 1, fieldwidth + 2, textHeight + 4 + 2, 2, 2);
        } else {
            g.setColor(Menu.disabledColor);
            g.fillRoundRect(fieldxoffset, labelheight, fieldwidth, textHeight + 4, 2, 2);
            g.setColor(Menu.selectedColor);
            g.drawRoundRect(fieldxoffset, labelheight, fieldwidth, textHeight + 4, 2, 2);
        }
        int xold = g.getClipX();
        int yold = g.getClipY();
        int wold = g.getClipWidth();
        int hold = g.getClipHeight();
        g.clipRect(fieldxoffset + 2, labelheight + 2, fieldwidth - 2, textHeight);
        g.translate(fieldxoffset, 0);
        int clippedfieldwidth = fieldwidth - 2;
        int caretwidth = caretX;
        int caretcharpos = caretColumn;
        if (hasFlag(0x2000000)) {
            g.setColor(Menu.errorColor);
        } else {
            g.setColor(Menu.linkColor);
        }
        if (text != null) {
            String s;
            // Password text shows all but the last character as asterisks. The last one is
            // readable within a second of a key while focused and the caret is hidden or a reveal
            // was requested.
            if (hasFlag(0x10000) && text.length() > 0) {
                StringBuffer sb = new StringBuffer(text.length());
                for (int i = 0; i < text.length() - 1; i++) {
                    sb.append('*');
                }
                if (flag && (!caretVisible || revealPassword) && isCursorRecent(System.currentTimeMillis(), false)) {
                    sb.append(text.charAt(text.length() - 1));
                } else {
                    sb.append('*');
                }
                s = sb.toString();
                caretwidth = 3 + textFont.stringWidth(s);
            } else {
                s = text.toString();
            }
            // Text holding newlines shows only the line containing the caret, with the caret
            // column made relative to that line. Example: "one\ntwo" with the caret at 5 draws
            // "two" with the caret after 't'.
            int newlinepos = s.indexOf(10);
            if (newlinepos > -1) {
                // show only the line that holds the caret
                if (caretcharpos >= newlinepos) {
                    while (caretcharpos > newlinepos) {
                        s = s.substring(newlinepos + 1);
                        caretcharpos -= newlinepos + 1;
                        newlinepos = s.indexOf(10);
                        if (newlinepos == -1) {
                            break;
                        }
                    }
                    if (newlinepos > -1) {
                        s = s.substring(0, newlinepos);
                    }
                    caretwidth = 3 + textFont.stringWidth(s.substring(0, caretcharpos));
                } else {
                    caretwidth = 3 + textFont.stringWidth(s.substring(0, caretcharpos));
                    s = s.substring(0, newlinepos);
                }
            }
            // Example: a 100 px box with the caret at 130 px shifts the text 30 px left so the
            // caret sits at the right edge.
            int clippedwidth = 0;
            if (caretwidth > clippedfieldwidth) {
                clippedwidth = caretwidth - clippedfieldwidth;
            }
            int fstart = 0;
            if (caretcharpos - 1 >= 0 && s.length() > 0) {
                // Past 255 characters drawing starts at character 127, and the part after the
                // caret is limited to 127 characters, to bound the width measured and drawn.
                if (caretcharpos > 255) {
                    fstart = 127;
                    caretwidth = 3 + textFont.stringWidth(s.substring(127, caretcharpos));
                    clippedwidth = caretwidth - clippedfieldwidth;
                }
                g.drawString(s.substring(fstart, caretcharpos), 3 - clippedwidth, labelheight + 2, 20);
            }
            if (caretcharpos + 1 <= s.length()) {
                int tail = s.length();
                if (caretcharpos + 127 < tail) {
                    tail = caretcharpos + 127;
                }
                g.drawString(s.substring(caretcharpos, tail), caretwidth, labelheight + 2, 20);
            }
            if (isCursorRecent(System.currentTimeMillis(), false) && flag && !hasFlag(0x80000)) {
                g.setColor(Menu.pressedColor);
            }
            if (caretcharpos - 1 < s.length() && caretcharpos - 1 >= 0) {
                int w = 3 + textFont.stringWidth(s.substring(fstart, caretcharpos - 1));
                g.drawChar(s.charAt(caretcharpos - 1), w - clippedwidth, labelheight + 2, 20);
            }
            g.setColor(Menu.backColor);
        }
        if (super.selectable && flag && caretVisible && !hasFlag(0x2000000)) {
            int caretStartY = labelheight + 2;
            // The caret line is kept inside the box even when its computed x lies beyond it.
            int spos = caretwidth > clippedfieldwidth ? clippedfieldwidth : caretwidth;
            g.drawLine(spos, caretStartY, spos, caretStartY + textFont.getHeight());
        }
        g.translate(-fieldxoffset, 0);
        g.setClip(xold, yold, wold, hold);
    }

    /**
     * Clip width minus one, used throughout paintField for the field's outer width.
     */
    private static int clipWidthOf(Graphics g) {
        return g.getClipWidth() - 1;
    }

    /**
     * Draws a labelled field: the label on the left, then an icon or small icon text beside it,
     * the mode box, the framed text row, an optional suffix, and the caret. Password and masking
     * rules pick how much of the text is shown as asterisks.
     */
    private void paintField(Graphics g, boolean flag) {
        // True only when this paint and the previous one were both focused, so briefly shown
        // characters are not revealed on the first paint after gaining focus.
        boolean stillFocused = wasFocused && flag;
        wasFocused = flag;
        int fieldxoffset = 3;
        int textxoffset = 3;
        // The label row is as tall as the larger of the label font and the icon.
        int icontextheight = iconId != -2 ? Math.max(labelFont.getHeight(), MailTextHelper.getIcon(iconId).getHeight()) : labelFont.getHeight();

        if (label != null) {
            g.setColor(Menu.backColor);
            g.setFont(labelFont);
            g.drawString(label, 3, 2, 20);
            textxoffset = 3 + (labelFont.stringWidth(label) + 5);
            fieldxoffset = 2;
        }
        if (iconId != -2) {
            g.drawImage(MailTextHelper.getIcon(iconId), textxoffset, 2 + icontextheight / 2, 6);
        } else if (!MailTextHelper.isBlank(iconText)) {
            Font oldfont = g.getFont();
            Font newfont = Font.getFont(oldfont.getFace(), oldfont.getStyle(), Font.SIZE_SMALL);
            g.setFont(newfont);
            int belowIconGap = icontextheight - newfont.getHeight();
            int topMargin = belowIconGap > 0 ? belowIconGap / 2 : 0;
            g.drawString(iconText, textxoffset, 2 + topMargin, 20);
            g.setFont(oldfont);
        }

        int labelheight = 2 + (icontextheight + 2);

        if (super.selectable && flag && !hasFlag(0x2000000)) {
            if (modeCount > 0) {
                g.setFont(textFont);
                char keychars[] = modeLabels[inputMode];
                int keychars_width = textFont.charsWidth(keychars, 0, keychars.length);
                g.setColor(Menu.hoverColor);
                g.fillRoundRect(g.getClipWidth() - keychars_width - fieldxoffset - 1,
                        labelheight - textFont.getHeight() - 1,
                        keychars_width + 1, textFont.getHeight() + 1, 2, 2);
                g.setColor(Menu.inputModeColor);
                g.drawChars(keychars, 0, keychars.length,
                        g.getClipWidth() - keychars_width - fieldxoffset + 0,
                        labelheight - textFont.getHeight(), 20);
            }
        }
        // The field width is recorded for deleteChar and the key handler, which compare text and
        // suffix widths against it.
        fieldWidth = clipWidthOf(g) - 2 * fieldxoffset;
        g.setFont(textFont);
        int textHeight = textFont.getHeight();
        if (super.selectable && flag) {
            g.setColor(Menu.dividerColor);
            g.fillRoundRect(fieldxoffset, labelheight, clipWidthOf(g) - 2 * fieldxoffset, textHeight + 4, 2, 2);
            g.setColor(Menu.iconColor);
            g.drawRoundRect(fieldxoffset, labelheight, clipWidthOf(g) - 2 * fieldxoffset, textHeight + 4, 2, 2);
            g.drawRoundRect(fieldxoffset - 1, labelheight - 1, clipWidthOf(g) + 2 - 2 * fieldxoffset, textHeight + 4 + 2, 2, 2);
        } else if (super.selectable) {
            g.setColor(Menu.disabledColor);
            g.fillRoundRect(fieldxoffset, labelheight, clipWidthOf(g) - 2 * fieldxoffset, textHeight + 4, 2, 2);
            g.setColor(Menu.selectedColor);
            g.drawRoundRect(fieldxoffset, labelheight, clipWidthOf(g) - 2 * fieldxoffset, textHeight + 4, 2, 2);
        }
        if (hasFlag(0x2000000)) {
            g.setColor(Menu.errorColor);
        } else {
            g.setColor(Menu.linkColor);
        }
        int xold = g.getClipX();
        int yold = g.getClipY();
        int wold = g.getClipWidth();
        int hold = g.getClipHeight();
        int clippedfieldwidth = fieldWidth + fieldxoffset;
        int caretwidth = caretX + 3;
        int clippedwidth = 0;
        int caretcharpos = caretColumn;
        if (text != null) {
            String s;
            if (hasFlag(0x10000) && text.length() > 0) {
                StringBuffer sb = new StringBuffer(text.length());
                // Without autoMask, the last character is readable only while it was typed within
                // three seconds or revealed recently, last-character display is on, the caret is
                // hidden and focus was kept; every other character is an asterisk.
                if (!autoMask) {
                    for (int i = 0; i < text.length() - 1; i++) {
                        sb.append('*');
                    }
                    // the last typed character stays readable for a moment
                    if (!isCursorRecent(System.currentTimeMillis(), true)
                            && !isKeyRecent(System.currentTimeMillis())
                            || !showLastChar) {
                        sb.append('*');
                    } else if (flag && !caretVisible && stillFocused) {
                        sb.append(text.charAt(text.length() - 1));
                    } else {
                        sb.append('*');
                    }
                } else if (hasFlag(0x80000) && text.length() > 0) {
                    for (int i = 0; i < text.length(); i++) {
                        sb.append('*');
                    }
                } else if (flag && stillFocused && isCursorRecent(System.currentTimeMillis(), true)) {
                    sb.append(text);
                } else {
                    for (int i = 0; i < text.length(); i++) {
                        sb.append('*');
                    }
                }
                s = sb.toString();
                caretwidth = 6 + textFont.stringWidth(s.substring(0, caretColumn));
            } else {
                s = text.toString();
            }
            // Only the line holding the caret is drawn. Example: "ab\ncd" with caretColumn 5 finds
            // the newline at 2, so "cd" is drawn with the caret at 2.
            if (s.indexOf(10) > -1) {
                int crlfpos = s.lastIndexOf(10, caretColumn - 1) + 1;
                caretwidth = 6 + textFont.stringWidth(s.substring(crlfpos, caretColumn));
                s = s.substring(crlfpos);
                caretcharpos -= crlfpos;
            }

            // The text is shifted so the caret stays 6 px inside the right edge of the field.
            if (caretwidth > clippedfieldwidth - 6) {
                clippedwidth = caretwidth - clippedfieldwidth + 6;
            }
            // A masked, focused field gets a block in the background colour behind its asterisks.
            if (hasFlag(0x80000) && super.selectable && flag) {
                int cropping = Math.min(clipWidthOf(g) - 12, textFont.stringWidth(s));
                g.setColor(Menu.backColor);
                g.fillRect(6, labelheight, cropping, textHeight + 4);
                g.setColor(Menu.normalColor);
            }
            g.clipRect(6, labelheight + 2, clipWidthOf(g) - 12, textHeight);
            if (caretcharpos - 1 >= 0) {
                g.drawString(s.substring(0, caretcharpos - 1), 6 - clippedwidth - suffixScroll, labelheight + 2, 20);
            }
            if (caretcharpos + 1 <= s.length()) {
                g.drawString(s.substring(caretcharpos, s.length()), 6 - clippedwidth - suffixScroll + textFont.stringWidth(s.substring(0, caretcharpos)), labelheight + 2, 20);
            }
            if (isCursorRecent(System.currentTimeMillis(), false) && flag && !hasFlag(0x80000)) {
                g.setColor(Menu.pressedColor);
            }
            if (caretcharpos - 1 < s.length() && caretcharpos - 1 >= 0) {
                int w = 6 - clippedwidth - suffixScroll + textFont.stringWidth(s.substring(0, caretcharpos - 1));
                g.drawChar(s.charAt(caretcharpos - 1), w, labelheight + 2, 20);
            }

            if (!MailTextHelper.isBlank(suffix)) {
                if (hasFlag(0x2000000)) {
                    g.setColor(Menu.errorColor);
                } else if (flag) {
                    g.setColor(Menu.errorColor);
                } else {
                    g.setColor(Menu.linkColor);
                }
                g.drawString(suffix, 6 - clippedwidth - suffixScroll + textFont.stringWidth(s), labelheight + 2, 20);
                // The suffix's right edge is kept so the right key can tell whether more of the
                // suffix is hidden.
                suffixEnd = 6 - clippedwidth - suffixScroll + textFont.stringWidth(s + suffix);
            }

            g.setColor(Menu.backColor);
        }
        if (super.selectable && flag && caretVisible && !hasFlag(0x80000)) {
            int caretStartY = labelheight + 2;
            // The caret's x is corrected for the same scroll and shift applied to the text, and is
            // capped at the field's right edge.
            int caretpos = (caretwidth - suffixScroll - clippedwidth > clippedfieldwidth ? clippedfieldwidth : caretwidth) - suffixScroll - clippedwidth;
            g.drawLine(caretpos, caretStartY, caretpos, caretStartY + textFont.getHeight());
        }
        g.setClip(xold, yold, wold, hold);
    }

    /**
     * Blinks the caret only after one second without keys, or three seconds for flag 0x10000. A
     * field with autoMask and text is masked again once 30 seconds pass without an edit.
     */
    private void tickCursor(boolean hasFocus) {
        if (hasFocus && !isCursorRecent(System.currentTimeMillis(), hasFlag(0x10000))) {
            caretVisible = !caretVisible;
            super.parentScreen.focusAndRepaint(this, false);
        }
        // hide a password field again after 30 seconds without editing
        if (hasFlag(0x10000) && !hasFlag(0x80000) && text.length() > 0 && autoMask
                && System.currentTimeMillis() - lastEditTime > 30000L) {
            setFlag(0x80000, true);
            super.parentScreen.focusAndRepaint(this, false);
        }
    }

    /**
     * Does nothing in digit mode or mode 4. With increment true it switches to the one-capital
     * mode 0 unless flag 2 forbids it. With false it returns to lower case mode 1 and records
     * whether the capital mode was left, for the sentence-end check.
     */
    private void updateInputMode(boolean increment) {
        if (inputMode == 4 || inputMode == 3) {
            return;
        }
        if (increment) {
            if (hasFlag(2)) {
                return;
            }
            inputMode = 0;
            previousMode = -1;
        } else {
            if (inputMode == 0) {
                previousMode = 0;
            } else {
                previousMode = -1;
            }
            inputMode = 1;
            modeChosen = false;
        }
    }

    /**
     * True only when every bit of the mask is set, so a multi-bit mask needs all of its bits.
     */
    private boolean hasFlag(int flag) {
        if ((flags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Clearing subtracts the bits only when all are set, so a partly set mask is left unchanged.
     * Clearing 0x80000 also restarts the edit clock, so the 30 s re-mask in tickCursor counts from
     * that moment.
     */
    public final void setFlag(int flag, boolean value) {
        if (value) {
            flags |= flag;
        } else if (hasFlag(flag)) {
            flags -= flag;
        }
        if (flag == 0x80000 && !value) {
            lastEditTime = System.currentTimeMillis();
        }
    }

    /**
     * num is the key code minus 48. Digit keys return their keyChars row, upper-cased in every
     * mode but 1, which leaves the digits themselves unchanged. '*' returns starKeyChars, '#'
     * returns hashKeyChars, and any other key null.
     */
    private char[] getKeyChars(int num) {
        if (num >= 0 && num < keyChars.length) {
            if (inputMode == 1) {
                return keyChars[num];
            } else {
                return toUpperCase(keyChars[num], false);
            }
        }
        if (num + 48 == 42) {
            return starKeyChars;
        }
        if (num + 48 == 35) {
            return hashKeyChars;
        } else {
            return null;
        }
    }

    /**
     * True within three seconds after revealTime.
     */
    private boolean isKeyRecent(long currentTime) {
        if ((currentTime - revealTime) < 3000L) {
            return true;
        }
        return false;
    }

    /**
     * True within one second of the last key, or three seconds when longDelay is set; multi-tap,
     * highlighting and blinking all use this window.
     */
    private boolean isCursorRecent(long time, boolean longDelay) {
        int cursorTime = 1000;
        if (longDelay) {
            cursorTime = 3000;
        }
        if (time - lastKeyTime < cursorTime) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new array and leaves the source unchanged; null or empty input returns null. The
     * calls here pass false, so every character is upper-cased.
     */
    private static char[] toUpperCase(char source[], boolean firstChar) {
        if (source == null || source.length == 0) {
            return null;
        }
        int length = source.length;
        char dest[] = new char[length];
        if (firstChar) {
            length = 1;
        }
        for (int i = 0; i < length; i++) {
            dest[i] = Character.toUpperCase(source[i]);
        }

        return dest;
    }

    /**
     * Opens the native TextBox only for input kinds without flag 1 or 0x10000, so password fields
     * are never edited there. Idle handling is suspended until commandAction resumes it.
     */
    private void openTextBox() {
        if ((super.kind == 16 || super.kind == 2 || super.kind == 3) && !hasFlag(1) && !hasFlag(0x10000)) {
            textBox = new TextBox(label, text.toString(), maxLength, TextField.INITIAL_CAPS_SENTENCE);

            int pos = getCaretPosition();
            if (pos != -1) {
                // Inserting an empty string at the caret offset places the TextBox caret there.
                textBox.insert("", pos);
            }

            textBox.addCommand(Menu.cmdOk);
            textBox.addCommand(Menu.cmdCancel);
            textBox.setCommandListener(this);
            MidletBase.suspendIdle();
            MidletBase.instance.handleScreen(new DisplayableWrapper(textBox));
        }
    }

    /**
     * Key -1 moves focus up and -2 down within the choices, stopping at the first and last. Each
     * move restarts the marquee from the start with a 1000 ms delay and scrolls the focused row
     * into view.
     */
    private boolean moveChoiceFocus(int keyCode) {
        boolean moved = false;
        int oldIndex = focusedChoice;
        if (keyCode == -1) {
            if (checked.length > 1 && focusedChoice > 0) {
                focusedChoice--;
                marqueeStep = 1;
                marqueeOffset = 0;
                super.delayMs = 1000;
                resetDeadline();
                updateViewport();
                moved = true;
            }
        } else if (keyCode == -2 && checked.length > 1 && focusedChoice < checked.length - 1) {
            focusedChoice++;
            marqueeStep = 1;
            marqueeOffset = 0;
            super.delayMs = 1000;
            resetDeadline();
            updateViewport();
            moved = true;
        }
        if (focusedChoice != oldIndex) {
            super.parentScreen.focusAndRepaint(this, false);
        }
        return moved;
    }

    /**
     * Draws the label, then one row per choice with the off icon and the choice text, and draws
     * the on icon over the off icon for checked choices. choiceIcons[0] is the off icon and
     * choiceIcons[1] the on icon for radio (type 1) and checkbox (type 2) groups.
     */
    private void paintChoice(Graphics g, boolean flagindex) {
        Image radioOn = null;
        Image radioOff = null;
        Image checkOn = null;
        Image checkOff = null;
        int top = 2;
        g.setColor(Menu.backColor);
        int liconheight = 0;
        int liconwidth = 0;
        if (label != null) {
            g.setFont(labelFont);
            g.drawString(label, 3, 2, 20);
            top = 2 + (labelFont.getHeight() + 2);
        }
        g.setFont(textFont);
        if (choiceType == 1) {
            radioOff = MailTextHelper.getIcon(choiceIcons[0]);
            radioOn = MailTextHelper.getIcon(choiceIcons[1]);
            liconheight = radioOff.getHeight();
            liconwidth = radioOff.getWidth();
        }
        if (choiceType == 2) {
            checkOff = MailTextHelper.getIcon(choiceIcons[0]);
            checkOn = MailTextHelper.getIcon(choiceIcons[1]);
            liconheight = checkOff.getHeight();
            liconwidth = checkOff.getWidth();
        }
        int fontheight = textFont.getHeight();
        int maxheight = Math.max(liconheight, fontheight);
        int rowstep = 2 + maxheight;
        // Centres text and icon in a row, rounding odd leftovers down, e.g. row 16 and font 13
        // give (3 / 2) + (3 % 2) = 2 px from the top.
        int texty = top + (maxheight - fontheight) / 2 + (maxheight - fontheight) % 2;
        int icony = top + (maxheight - liconheight) / 2 + (maxheight - liconheight) % 2;
        int bgy = top - 1;
        int bgheight = rowstep - 1;
        int labelwidth = getLabelWidth();
        for (int i = 0; i < choices.length; i++) {
            if (super.selectable && flagindex && focusedChoice == i) {
                g.setColor(Menu.scrollColor);
                g.fillRect(2, bgy, g.getClipWidth() - 1 - 4, bgheight);
                g.setColor(Menu.shadowColor);
                g.drawRect(2, bgy, g.getClipWidth() - 1 - 4, bgheight);
                g.setColor(Menu.bannerColor);
                if (choiceType == 2) {
                    g.setColor(Menu.choiceIconColor);
                    g.drawImage(checkOff, 5, icony, 20);
                } else {
                    g.setColor(Menu.choiceIconColor);
                    g.drawImage(radioOff, 5, icony, 20);
                }
                g.setColor(Menu.highlightColor);
                // The focused choice scrolls by marqueeOffset characters; other rows are cut to
                // the label width.
                if (flagindex && marquee) {
                    g.drawString(Menu.truncateWithEllipsis(Menu.defaultFont, choices[i].substring(marqueeOffset), labelwidth, ""), 3 + liconwidth + 4, texty, 20);
                } else {
                    g.drawString(Menu.truncateFont(Menu.defaultFont, choices[i], labelwidth), 3 + liconwidth + 4, texty, 20);
                }
                g.setColor(Menu.backColor);
            } else {
                g.setColor(Menu.bannerColor);
                if (choiceType == 2) {
                    g.setColor(Menu.choiceIconColor);
                    g.drawImage(checkOff, 5, icony, 20);
                } else {
                    g.setColor(Menu.choiceIconColor);
                    g.drawImage(radioOff, 5, icony, 20);
                }
                g.drawString(Menu.truncateFont(Menu.defaultFont, choices[i], labelwidth), 3 + liconwidth + 4, texty, 20);
            }

            if (checked[i]) {
                if (choiceType == 2) {
                    g.drawImage(checkOn, 5, icony, 20);
                } else {
                    g.drawImage(radioOn, 5, icony, 20);
                }
            }
            bgy += rowstep;
            icony += rowstep;
            texty += rowstep;
        }
    }

    /**
     * The larger of font height and the first choice icon's height, or just the font height
     * without icons.
     */
    private int getChoiceRowHeight() {
        int fontheight = textFont.getHeight();
        int iconheight = 0;
        Image icon = null;
        if (choiceIcons != null && choiceIcons.length > 0) {
            icon = MailTextHelper.getIcon(choiceIcons[0]);
        }
        if (icon != null) {
            iconheight = icon.getHeight();
        }

        return Math.max(fontheight, iconheight);
    }

    /**
     * When focused, fills a highlight rectangle, placed at the image's aligned x when there is no
     * background. It then draws either the current icon frame or the named background, and finally
     * the text, vertically centred. Example: clip 240 and a 300 px strip of 3 frames give
     * frameWidth 100, so a centred image starts at x 70.
     */
    public final void paintContent(Graphics g, boolean flag) {
        int w = getWidthInternal();
        int h = getContentHeight();
        if (flag) {
            int x = 0;
            if (MailTextHelper.isBlank(backgroundName)) {
                int frameWidth = MailTextHelper.getIcon(iconId).getWidth() / frameCount;
                if (imageAlign == 1) {
                    x = (g.getClipWidth() - frameWidth) / 2;
                } else if (imageAlign == 8) {
                    x = g.getClipWidth() - frameWidth;
                }
            }
            g.setColor(focusColor);
            g.fillRect(x, 0, w, h);
            g.setColor(Menu.shadowColor);
            g.drawRect(x, 0, w, h);
        }
        if (MailTextHelper.isBlank(backgroundName)) {
            if (focusedIconId != -2 && flag) {
                MailTextHelper.drawIcon(focusedIconId, g, frameCount, frame, imageAlign);
            } else {
                MailTextHelper.drawIcon(iconId, g, frameCount, frame, imageAlign);
            }
        } else {
            MailTextHelper.drawBackground(backgroundName, g, frameCount, frame, imageAlign);
        }
        if (text != null && text.length() > 0) {
            Font oldFont = g.getFont();
            g.setFont(textFont);
            int paintXAnchor = 3;
            int anchor = textAlign;
            if (textX > 0) {
                paintXAnchor = textX;
                anchor = 4;
            } else if (textAlign == 1) {
                paintXAnchor = g.getClipWidth() / 2;
            } else if (textAlign == 8) {
                paintXAnchor = g.getClipWidth() - 2;
            } else if (textAlign == 4) {
                // Left-aligned text starts 2 px after the full icon width.
                paintXAnchor = MailTextHelper.getIcon(iconId).getWidth() + 2;
            }
            int y = (h - textFont.getHeight()) / 2;
            if (highlightText) {
                g.setColor(Menu.highlightTextColor);
            } else {
                g.setColor(Menu.backColor);
            }

            g.setFont(textFont);
            g.drawString(text.toString(), paintXAnchor, y, anchor | Graphics.TOP);

            g.setFont(oldFont);
        }
    }

    /**
     * Moves to the next frame and repaints. In the looping mode, reaching frameCount - holdFrames
     * jumps back to loopStartFrame. Example: 6 frames, holdFrames 2 and loopStartFrame 1 show 0,
     * 1, 2, 3, 1, 2, 3 and so on; a single frame stays on 0.
     */
    private void advanceFrame() {
        frame++;
        if (playOnce) {
            frameTicks++;
            if (frame >= frameCount - 1) {
                frameTicks++;
                if (holdFrames > 0 && (frameTicks * super.delayMs) < 3000) {
                    frame = frameCount - 1;
                } else if (holdFrames > 0) {
                    frame = frameCount - 1;
                } else if (frame > frameCount - 1) {
                    frame = loopStartFrame;
                } else {
                    super.timedOut = false;
                }
            }
        } else if (frame == frameCount - holdFrames) {
            frameTicks = 0;
            frame = loopStartFrame;
        }
        super.parentScreen.focusAndRepaint(this, false);
    }

    /**
     * Draws a bar 20 px in from each side and fills it by percent, e.g. width 240 gives a 200 px
     * bar and 40 percent fills 80 px. The two message lines are centred below it.
     */
    private void paintGauge(Graphics g) {
        int width = g.getClipWidth() - 40;
        g.setColor(Menu.normalColor);
        g.fillRect(20, 2, width, gaugeHeight);
        g.setColor(Menu.backColor);
        g.drawRect(20, 2, width, gaugeHeight);
        g.fillRect(20, 2, gaugeValue * width / 100, gaugeHeight);

        int labelHeight = 2 + gaugeHeight + 2;
        g.setFont(textFont);
        if (gaugeLine1 != null) {
            int x = (g.getClipWidth() - textFont.stringWidth(gaugeLine1)) / 2;
            g.drawString(gaugeLine1, x, labelHeight, 20);
        }
        if (gaugeLine2 != null) {
            int y = labelHeight + textFont.getHeight();
            int x = (g.getClipWidth() - textFont.stringWidth(gaugeLine2)) / 2;
            g.drawString(gaugeLine2, x, y, 20);
        }
    }

    /**
     * Collapses the detail lines of a kind 9 row that onShow expanded, remeasures it and repaints.
     */
    public final void onHide() {
        if (hasDetails && details != null) {
            switch (super.kind) {
                case 9:
                    showDetails = false;
                    measure();
                    super.parentScreen.focusAndRepaint(this, false);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Draws a row of icon and text columns. The widths of the other columns are first summed on
     * each side of a main text column, and the main text is cut to the rest, e.g. clip 200, left
     * 30 and right 40 leave 130 px. It then draws the focus or pressed background, the columns in
     * order with their alignment, and any detail lines below the first text.
     */
    private void paintRichText(Graphics g, boolean flag, boolean pressed) {
        int richheight = getContentHeight();
        // A height of exactly 5 comes from measure's separator case.
        if (richheight == 5) {
            // an unfocusable "-" row is a separator line
            g.setColor(Menu.tintColor);
            int w = g.getClipWidth();
            g.drawLine(3, 3, w - 6, 3);
            return;
        }
        g.setFont(cellFont);
        int clipwidth = getWidthInternal();
        if (clipwidth > g.getClipWidth()) {
            clipwidth = g.getClipWidth();
        }
        int x = 0;
        int yshift = 0;
        // The cut texts are computed once and reused until displayCells is set back to null.
        if (displayCells == null) {
            // The main column prefers a cell of type 1 and otherwise takes a type-0 cell.
            int mainCell = 0;
            for (int i = 0; i < cellTypes.length; i++) {
                if (cellTypes[i] == 1) {
                    mainCell = i;
                } else if (cellTypes[i] == 0 && mainCell == 0) {
                    mainCell = i;
                }
            }

            int leftWidth = 0;
            int rightWidth = 0;
            int iconIndex = 0;
            int textIndex = 0;
            int mainText = 0;
            int gap = 0;
            for (int k1 = 0; k1 < cellTypes.length; k1++) {
                if (cellTypes[k1] != 0 && cellTypes[k1] != 1) {
                    if (cellIcons != null && cellIcons[0] != -1) {
                        if (k1 > 0) {
                            gap = iconGap;
                        }
                        int w = MailTextHelper.getIcon(cellIcons[iconIndex]).getWidth() + 2 + gap;
                        if (k1 <= mainCell) {
                            leftWidth += w;
                        } else if (k1 > mainCell) {
                            rightWidth += w;
                        }
                        iconIndex++;
                    }
                } else {
                    int w = cellFont.stringWidth(cells[textIndex].toString()) + 4;
                    if (k1 < mainCell) {
                        leftWidth += w;
                    } else if (k1 > mainCell) {
                        rightWidth += w;
                    }
                    if (k1 == mainCell) {
                        mainText = textIndex;
                    }
                    textIndex++;
                }
            }

            displayCells = new StringBuffer[cells.length];
            for (int i2 = 0; i2 < cells.length; i2++) {
                if (i2 == mainText) {
                    int w = clipwidth - leftWidth - rightWidth;
                    if (w > 0) {
                        displayCells[i2] = new StringBuffer(Menu.truncateFont(cellFont, cells[i2].toString(), w));
                    } else {
                        displayCells[i2] = new StringBuffer("");
                    }
                } else {
                    displayCells[i2] = cells[i2];
                }
            }
        }
        g.getClipWidth();
        int borderColor = Menu.shadowColor;
        int fillColor = Menu.scrollColor;
        int pressedFill = Menu.pressedFillColor;
        int pressedBorder = Menu.pressedBorderColor;
        if (pressed) {
            fillColor = pressedFill;
            borderColor = pressedBorder;
        }
        if (flag) {
            // Wide screens get a one-pixel border around the fill. Otherwise a border offset by
            // one pixel acts as a shadow, and in the pressed state the layers swap and the content
            // shifts one pixel right and down.
            if (Menu.isWide()) {
                g.setColor(borderColor);
                g.fillRect(0, 0, clipwidth, richheight);
                g.setColor(fillColor);
                g.fillRect(1, 1, clipwidth - 1 - 1, richheight - 1 - 1);
            } else {
                int w2 = clipwidth - 1;
                int h = richheight - 1;
                if (!pressed) {
                    g.setColor(borderColor);
                    g.fillRect(1, 1, w2, h);
                    g.setColor(fillColor);
                    g.fillRect(0, 0, w2, h);
                } else {
                    g.setColor(borderColor);
                    g.fillRect(0, 0, w2, h);
                    g.setColor(fillColor);
                    g.fillRect(1, 1, w2, h);
                    x++;
                    yshift++;
                }
            }
            if (focusedTextColor >= 0) {
                g.setColor(focusedTextColor);
            } else {
                g.setColor(Menu.highlightColor);
            }
        } else if (textColor >= 0) {
            g.setColor(textColor);
        } else {
            g.setColor(Menu.backColor);
        }
        x += 2;
        cellFont.getHeight();
        // Centres text in the row, rounding odd leftovers down, e.g. row 20 and a 13 px font give
        // 3 + 1 = 4.
        int texty = ((rowHeight - g.getFont().getHeight()) >> 1) + (rowHeight - g.getFont().getHeight()) % 2 + yshift;
        int textStartX = -1;
        int iconIndex = 0;
        int textIndex = 0;
        for (int k2 = 0; k2 < cellTypes.length; k2++) {
            if (cellTypes[k2] == 2) {
                if (cellIcons != null && cellIcons[iconIndex] != -1) {
                    Image icon = MailTextHelper.getIcon(cellIcons[iconIndex]);
                    int icony = ((rowHeight - icon.getHeight()) >> 1) + (rowHeight - icon.getHeight()) % 2 + yshift;
                    // Compares the whole high byte, so 0x800 right-aligns icons to the clip edge
                    // and 0x100 centres them; other values place them left to right with iconGap
                    // between them.
                    if (((cellAlign & 0xff00) ^ 0x800) == 0) {
                        x = g.getClipWidth() - 1 - iconGap;
                        g.drawImage(icon, x, icony, 24);
                    } else if (((cellAlign & 0xff00) ^ 0x100) == 0) {
                        x = g.getClipWidth() / 2;
                        g.drawImage(icon, x, icony, 17);
                    } else {
                        if (k2 > 0) {
                            x += iconGap;
                        }
                        g.drawImage(icon, x, icony, 20);
                    }
                    x += icon.getWidth() + 2;
                    iconIndex++;
                }
            } else if (cellTypes[k2] == 0 || cellTypes[k2] == 1) {
                if (((cellAlign ^ 8) & 0xFF) == 0) {
                    x = g.getClipWidth();
                    g.drawString(displayCells[textIndex].toString(), x, texty, 24);
                } else if (((cellAlign ^ 1) & 0xFF) == 0) {
                    x = g.getClipWidth() / 2;
                    g.drawString(displayCells[textIndex].toString(), x, texty, 17);
                } else if (flag && marquee) {
                    g.drawString(cells[textIndex].toString().substring(marqueeOffset), x, texty, 20);
                    if (textStartX == -1) {
                        textStartX = x;
                    }
                } else {
                    g.drawString(displayCells[textIndex].toString(), x, texty, 20);
                    if (textStartX == -1) {
                        textStartX = x;
                    }
                }
                x += g.getFont().stringWidth(displayCells[textIndex].toString());
                textIndex++;
            }
        }

        int detailHeight = detailFont.getHeight();
        int k = texty + cellFont.getHeight() + 2;
        // Details start at the x of the first text column, one line per entry, each cut to the
        // remaining width.
        if (showDetails && hasDetails && details != null || detailsExpanded) {
            g.setFont(detailFont);
            for (int j = 0; j < details.length; j++) {
                String s = details[j];
                g.drawString(Menu.truncateFont(detailFont, s, g.getClipWidth() - textStartX), textStartX, k, 20);
                k += detailHeight + 2;
            }
        }
    }

    /**
     * Runs while focused with the display cells built. It switches the delay to 250 ms on the
     * first tick, leaves text that fits unscrolled, and otherwise moves marqueeOffset one
     * character per tick. The step turns back once the visible rest fits, and forward again after
     * passing 0. Losing focus resets the scroll.
     */
    private void updateMarquee(boolean flag) {
        if (marquee && flag && displayCells[0] != null) {
            if (super.delayMs != 250) {
                super.delayMs = 250;
                resetDeadline();
                super.parentScreen.scheduleUpdate(super.delayMs);
            }
            int w = super.parentScreen.getInnerWidth();
            if (Menu.titleFont.stringWidth(cells[0].toString()) < w - 4) {
                marqueeActive = flag;
                marqueeStep = 1;
                marqueeOffset = 0;
                return;
            }
            if (!marqueeActive) {
                marqueeStep = 1;
                marqueeOffset = 0;
            }
            marqueeOffset += marqueeStep;
            if (marqueeOffset < 0) {
                marqueeStep = 1;
                marqueeOffset = 1;
            }
            if (Menu.titleFont.stringWidth(cells[0].toString().substring(marqueeOffset)) < w - 4) {
                marqueeStep = -1;
            }
            marqueeActive = flag;
            super.parentScreen.focusAndRepaint(this, true);
        } else {
            marqueeActive = flag;
            marqueeStep = 1;
            marqueeOffset = 0;
        }
    }

    /**
     * Same bouncing scroll for the focused choice. The first focused tick only switches to a 250
     * ms delay, and the delay returns to 1000 ms when the offset comes back to 1 moving backwards,
     * pausing at the start.
     */
    private void updateChoiceMarquee(boolean flag) {
        if (marquee && flag) {
            if (super.delayMs != 250) {
                super.delayMs = 250;
                resetDeadline();
                super.parentScreen.scheduleUpdate(super.delayMs);
                return;
            }
            if (marqueeOffset == 1 && marqueeStep == -1) {
                super.delayMs = 1000;
                resetDeadline();
            }
            if (Menu.defaultFont.stringWidth(choices[focusedChoice]) < getLabelWidth()) {
                marqueeActive = flag;
                marqueeStep = 1;
                marqueeOffset = 0;
                return;
            }
            marqueeOffset += marqueeStep;
            if (marqueeOffset < 0) {
                marqueeStep = 1;
                marqueeOffset = 0;
            }

            if (Menu.defaultFont.stringWidth(choices[focusedChoice].substring(marqueeOffset)) < getLabelWidth()) {
                marqueeStep = -1;
            }
            marqueeActive = flag;
            super.parentScreen.focusAndRepaint(this, true);
        } else {
            marqueeActive = flag;
            marqueeStep = 1;
            marqueeOffset = 0;
            super.delayMs = 1000;
            resetDeadline();
        }
    }

    /**
     * Width left for choice text after the padding and the first choice icon, e.g. inner width 230
     * and a 12 px icon give 230 - 22 = 208.
     */
    private int getLabelWidth() {
        Image icon = MailTextHelper.getIcon(choiceIcons[0]);
        return super.parentScreen.getInnerWidth() - (6 + icon.getWidth() + 4);
    }

    /**
     * Private, so items come only from the static factories, which also set kind.
     */
    private FormItem(Menu parentScreen) {
        super.parentScreen = parentScreen;
        lastEditTime = lastKeyTime = System.currentTimeMillis();
    }

    public final void setOwner(Menu parent) {
        super.parentScreen = parent;
    }

    /**
     * Sets width to 250 and computes height per kind. A labelled input is 4 + text height + 6 plus
     * the label row, e.g. text 14 and label 12 give 36. The editor adds one text row plus 2 for
     * each visible line. A non-full-width image takes one frame's width. Kinds without a case take
     * one text line's width and height.
     */
    private void measure() {
        width = 250;
        switch (super.kind) {
            case 1:
                if (bannerStyle == 2) {
                    height = 24;
                    return;
                }
                height = textFont.getHeight() + 4;
                return;

            case 2:
            case 3:
                if (!hasFlag(0x800000) && !MailTextHelper.isBlank(label)) {
                    height = 4 + textFont.getHeight() + 6;
                    if (iconId != -2) {
                        height += Math.max(MailTextHelper.getIcon(iconId).getHeight(), labelFont.getHeight());
                        return;
                    }
                    height += labelFont.getHeight();
                    return;
                }
                height = 4 + textFont.getHeight() + 8;
                return;

            case 5: {
                int choiceHeight = getChoiceRowHeight();
                if (MailTextHelper.isBlank(label)) {
                    height = 2 + choices.length * (choiceHeight + 2);
                    return;
                }
                height = 2 + labelFont.getHeight() + 2 + choices.length * (choiceHeight + 2);
                return;
            }

            case 6: {
                if (placeholder) {
                    width = 30;
                    height = 30;
                    return;
                }
                Image loadimage;
                if (MailTextHelper.isBlank(backgroundName)) {
                    loadimage = MailTextHelper.getIcon(iconId);
                } else {
                    loadimage = MailTextHelper.peekCachedImage();
                }
                if (loadimage != null) {
                    height = loadimage.getHeight();
                    if (!super.fullWidth) {
                        width = loadimage.getWidth() / frameCount;
                        return;
                    }
                }
                break;
            }

            case 8:
                height = 2 + gaugeHeight + 2 + 2 * textFont.getHeight() + Menu.gapPixels;
                return;

            case 9:
                rowHeight = 2 + cellFont.getHeight() + 2;
                height = rowHeight;
                if (cellIcons != null) {
                    int iconheight = 0;
                    for (int i = 0; i < cellIcons.length; i++) {
                        Image icon;
                        if (cellIcons[i] != -1 && (icon = MailTextHelper.getIcon(cellIcons[i])) != null && icon.getHeight() > iconheight) {
                            iconheight = icon.getHeight();
                        }
                    }
                    // A tall icon sets the row height to the icon height and the item height one
                    // pixel more.
                    if (iconheight + 1 >= rowHeight) {
                        rowHeight = iconheight;
                        height = iconheight + 1;
                    }
                }
                if (super.selectable && hasDetails && details != null && showDetails || detailsExpanded) {
                    int lh = rowHeight - cellFont.getHeight();
                    int top = (lh >> 1) + lh % 2;
                    int detailsHeight = details.length * (detailFont.getHeight() + 2);
                    int total = top + cellFont.getHeight() + detailsHeight + 2;
                    height = Math.max(height, total);
                }
                // Separator rows are fixed at 5 px high, the value paintRichText tests for.
                if (!super.selectable) {
                    width = 250;
                    height = 5;
                    return;
                }
                break;

            case 16:
                height = 4 + labelFont.getHeight() + (textFont.getHeight() + 2) * visibleLines + 4 + 4;
                return;

            case 17: {
                Image icon = MailTextHelper.getIcon(selectedTabIcon);
                if (icon != null) {
                    height = icon.getHeight();
                }
                width = 250;
                return;
            }

            case 18:
                return;

            default:
                height = textFont.getHeight() + 2;
                width = textFont.stringWidth(text.toString());
                width += extraWidth;
                break;
        }
    }

    /**
     * Merges moreSymbols into extraSymbols, basicSymbols into key 1, and then the enlarged
     * extraSymbols into key 1. Characters already present are skipped, so calling it again adds
     * nothing.
     */
    public static final void mergeSymbolTables() {
        Object o[] = mergeKeySets(extraSymbols, extraSymbolSets, moreSymbols, moreSymbolSets);
        extraSymbols = (char[]) o[0];
        extraSymbolSets = (int[][]) o[1];
        o = mergeKeySets(keyChars[1], keyCharSets[1], basicSymbols, basicSymbolSets);
        keyChars[1] = (char[]) o[0];
        keyCharSets[1] = (int[][]) o[1];
        o = mergeKeySets(keyChars[1], keyCharSets[1], extraSymbols, extraSymbolSets);
        keyChars[1] = (char[]) o[0];
        keyCharSets[1] = (int[][]) o[1];
    }

    /**
     * Appends the characters of keys2 that keys1 lacks, e.g. {'a','b'} with {'b','c'} gives
     * {'a','b','c'}. A new character's index joins each list of sets1 whose matching list in sets2
     * held its old index. The shown symbol sets are null or empty, so with them the lists stay
     * unchanged. Different set counts print a message and throw NullPointerException.
     */
    private static final Object[] mergeKeySets(char keys1[], int sets1[][], char keys2[], int sets2[][]) {
        int keys1len = keys1.length;
        int setCount = sets2.length;
        if (sets1.length != setCount) {
            System.out.println("OZUI_ItemMisc.unionKeysSets: Integrity check failed");
            throw new NullPointerException("Integrity check failed");
        }
        char append_keys[] = new char[keys2.length];
        int append_keys_count = 0;
        boolean kann_appand[][] = new boolean[setCount][];
        for (int i = 0; i < setCount; i++) {
            kann_appand[i] = new boolean[append_keys.length];
        }

        for (int i = 0; i < keys2.length; i++) {
            char c = keys2[i];
            boolean b = true;
            for (int j = 0; j < keys1len; j++) {
                if (c == keys1[j]) {
                    b = false;
                    break;
                }
            }
            if (b) {
                append_keys[append_keys_count] = c;
                for (int j = 0; j < setCount; j++) {
                    if (containsIndex(sets2[j], i)) {
                        kann_appand[j][append_keys_count] = true;
                    }
                }
                append_keys_count++;
            }
        }

        if (append_keys_count > 0) {
            char merged_keys[] = new char[keys1len + append_keys_count];
            for (int i = 0; i < keys1len; i++) {
                merged_keys[i] = keys1[i];
            }
            int merged_sets[][] = new int[setCount][];
            for (int i = 0; i < setCount; i++) {
                merged_sets[i] = sets1[i];
            }
            for (int i = 0; i < append_keys_count; i++) {
                int j = keys1len + i;
                merged_keys[j] = append_keys[i];
                for (int k = 0; k < setCount; k++) {
                    if (kann_appand[k][i]) {
                        merged_sets[k] = appendIndex(merged_sets[k], j);
                    }
                }
            }

            return (new Object[]{
                        merged_keys, merged_sets
                    });
        } else {
            return (new Object[]{
                        keys1, sets1
                    });
        }
    }

    /**
     * A null array contains nothing.
     */
    private static final boolean containsIndex(int a[], int searchVal) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == searchVal) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new array one longer with the index appended, or a one-element array for null
     * input; the argument is not modified.
     */
    private static final int[] appendIndex(int a[], int indexVal) {
        if (a == null) {
            return (new int[]{
                        indexVal
                    });
        }
        int b[] = new int[a.length + 1];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }

        b[a.length] = indexVal;
        return b;
    }

    /**
     * Wraps the string to the screen's inner width in the default font, with no forced first break
     * and no trimming of pieces.
     */
    public static FormItem2[] parseText(Menu menu, String s, boolean selectable,
            boolean lineBreak, int color, boolean bold, boolean asButton) {
        return parseTextWithFont(menu, s, Menu.defaultFont, selectable,
                color, lineBreak, bold, asButton,
                menu.getInnerWidth(), false);
    }

    private static FormItem2[] parseTextWithFont(Menu menu, String s,
            Font font, boolean selectable, int color, boolean lineBreak,
            boolean bold, boolean asButton, int width, boolean forceBreak) {
        return parseTextFull(menu, s, font, selectable, color, lineBreak, bold,
                asButton, width, forceBreak, false);
    }

    /**
     * Splits the string at newlines and each piece at spaces, then lays out the words one by one.
     * The last word of each piece gets a line break, except in the final piece, where the
     * lineBreak argument decides. Returns null when nothing was produced; otherwise the last
     * segment's break is set to lineBreak.
     */
    private static FormItem2[] parseTextFull(Menu menu, String s,
            Font font, boolean selectable, int color,
            boolean lineBreak, boolean bold, boolean asButton,
            int width, boolean forceBreak, boolean trim) {
        Vector labels = new Vector();
        Vector items = new Vector();
        String pieces[];
        if ((pieces = MailTextHelper.splitString(s, '\n', trim)) == null) {
            return null;
        }
        for (int i = 0; i < pieces.length; i++) {
            items.removeAllElements();
            String words[];
            if ((words = MailTextHelper.splitString(pieces[i], ' ', true)) != null) {
                for (int j = 0; j < words.length; j++) {
                    layoutWord(menu, items, font, words[j], selectable, color,
                            (j == words.length - 1) && (lineBreak || i != pieces.length - 1),
                            bold, asButton, 0, false, width, '\0', forceBreak);
                }
            }
            for (int j = 0; j < items.size(); j++) {
                labels.addElement(items.elementAt(j));
            }
        }

        if (labels.size() > 0) {
            TextItem seg[] = new TextItem[labels.size()];
            labels.copyInto(seg);
            seg[seg.length - 1].lineBreak = lineBreak;
            return seg;
        } else {
            return null;
        }
    }

    public static int layoutWord(Menu parent, Vector segs, Font font,
            String word, boolean selectable, int color,
            boolean lineBreak, boolean bold,
            boolean asButton, int indent, boolean noMerge,
            int width, char formatChar, boolean forceBreak) {
        String filteredWord = word;
        String prefix = "";
        int wordFormat = 0;

        if (formatChar == '\uE001' || formatChar == '\uE002' || formatChar == '\uE005') {
            prefix = word;
            switch (formatChar) {
                case '\uE001':
                    wordFormat = 12;
                    break;

                case '\uE002': {
                    wordFormat = 10;
                    width -= 5;
                    int x = filteredWord.indexOf("$");
                    if (x != -1) {
                        prefix = filteredWord.substring(0, x);
                        filteredWord = filteredWord.substring(x + "$".length());
                    }
                    break;
                }

                case '\uE005':
                    wordFormat = 11;
                    break;

                default:
                    break;
            }
        }
        int count = 0;
        int lineWidth = width - 1;
        int wrapWidth = lineWidth - indent;
        FormItem2 lastSegment = null;
        int totalW = 0;
        if (segs != null && segs.size() > 0) {
            lastSegment = (FormItem2) segs.elementAt(segs.size() - 1);
            // totalW is the width already used on the current line, including a following space.
            totalW = 0 + (totalWidth(lastSegment, segs) + font.stringWidth(" "));
        }
        int wordWidth = font.stringWidth(filteredWord) + (asButton ? 19 : 0);
        // split the word into pieces that fit the remaining line width
        for (; !MailTextHelper.isBlank(filteredWord) && wordWidth > wrapWidth - totalW;
                wrapWidth = lineWidth, wordWidth = font.stringWidth(filteredWord) + (asButton ? 19 : 0)) {
            // A word that fits on an empty line starts a new line; a longer word that continues an
            // unbroken line first fills only the space left on it.
            if (wordWidth < wrapWidth && lastSegment != null && !forceBreak) {
                lastSegment.lineBreak = true;
            } else if (wordWidth >= wrapWidth && lastSegment != null && !lastSegment.lineBreak && !lastSegment.fullWidth || forceBreak) {
                wrapWidth -= totalW;
            }
            forceBreak = false;
            String piece = filteredWord;
            int fW = font.stringWidth(piece) + (asButton ? 19 : 0);
            // Estimates where to cut, then trims one character at a time until the piece fits.
            // Example: a 15-character word 150 px wide with 100 px room gives 100 - 50 * 100 / 150
            // = 67 percent, a start of 14 characters, and trimming down to 10 at 10 px per
            // character.
            int truncWidth = 100 - (fW - wrapWidth) * 100 / fW;
            int truncOffset = Math.min(piece.length() * truncWidth / 100 + 4, piece.length() - 1);
            if (truncOffset > 0) {
                do {
                    int end = truncOffset;
                    truncOffset = end - 1;
                    piece = piece.substring(0, end);
                } while (truncOffset > 0 && font.stringWidth(piece) + (asButton ? 19 : 0) > wrapWidth);
            }
            filteredWord = filteredWord.substring(piece.length(), filteredWord.length());
            if (!MailTextHelper.isBlank(piece)) {
                FormItem2 item;
                if (wordFormat != 0 && wordFormat != 21) {
                    item = buildSegment(parent, piece, wordFormat, true, false, color, bold, asButton);
                    item.label = prefix;
                    if (lastSegment != null && lastSegment.kind == wordFormat && lastSegment.label.equals(prefix)) {
                        lastSegment.rightNeighbor = item;
                        item.leftNeighbor = lastSegment;
                    }
                } else {
                    item = newStyledSegment(parent, piece, selectable, false, color, bold, asButton);
                }
                segs.addElement(item);
                lastSegment = item;
                // A line filled within 8 px of its width is broken before the rest of the word.
                if ((totalW = totalWidth(item, segs)) >= lineWidth - 8 && !MailTextHelper.isBlank(filteredWord)) {
                    lastSegment.lineBreak = true;
                    totalW = 0;
                }
            } else {
                // Nothing fit on the current line, so the line is broken and the next loop pass
                // uses the full width.
                lastSegment.lineBreak = true;
                totalW = 0;
            }
            noMerge = false;
            count++;
        }

        if (!MailTextHelper.isBlank(filteredWord)) {
            // Merging requires no break after the previous segment, merging allowed, and either
            // both plain (kind 0 or 21) with the same kind, or the same format kind with an equal
            // label.
            if (lastSegment != null && !lastSegment.lineBreak && !noMerge && segs.size() > 0
                    && ((lastSegment.kind == 0 || lastSegment.kind == 21) && lastSegment.kind == wordFormat
                    || lastSegment.kind == wordFormat && lastSegment.label.equals(prefix))) {
                TextItem last = (TextItem) lastSegment;
                last.text = last.text + filteredWord;
                if (lineBreak) {
                    lastSegment.lineBreak = lineBreak;
                }
            } else {
                FormItem2 item;
                if (wordFormat != 0 && wordFormat != 21) {
                    item = buildSegment(parent, filteredWord, wordFormat, true, false, color, bold, asButton);
                    item.label = prefix;
                    if (lastSegment != null && lastSegment.kind == wordFormat && lastSegment.label.equals(prefix)) {
                        lastSegment.rightNeighbor = item;
                        item.leftNeighbor = lastSegment;
                    }
                } else {
                    item = newStyledSegment(parent, filteredWord, selectable, lineBreak, color, bold, asButton);
                }
                count++;
                // A newline anywhere in the remainder ends the line after this segment.
                for (int i = 0; i < filteredWord.length(); i++) {
                    if (filteredWord.charAt(i) == '\n') {
                        item.lineBreak = true;
                    }
                }
                segs.addElement(item);
            }
        }

        return count;
    }

    /**
     * Sums the widths of the item and of the items before it on the same line, stopping at the
     * first item with a break. Images count their preferred width, and text counts its string
     * width plus indent. With a segments vector it walks the vector backwards; otherwise it
     * follows previous links through text and image kinds.
     */
    public static int totalWidth(FormItem2 item, Vector segments) {
        if (item == null) {
            return 0;
        }
        int units;
        if (item.kind == 6) {
            units = 0 + item.getPreferredWidth();
        } else {
            units = 0 + (((TextItem) item).font.stringWidth(((TextItem) item).text.toString()) + ((TextItem) item).indent);
        }

        FormItem2 prevItem = null;
        if (segments != null && segments.size() > 1) {
            prevItem = (FormItem2) segments.elementAt(segments.size() - 2);
        } else if (item.previous != null
                && (item.previous.kind == 0 || item.previous.kind == 10 || item.previous.kind == 12
                || item.previous.kind == 11 || item.previous.kind == 21 || item.previous.kind == 6)) {
            prevItem = item.previous;
        }
        int steps = 0;
        if (segments != null) {
            steps = segments.size() - 2;
        }

        // add up the widths of the preceding items on the same line
        while (prevItem != null && !prevItem.lineBreak) {
            if (prevItem.kind == 6) {
                units += prevItem.getPreferredWidth();
            } else {
                units += ((TextItem) prevItem).font.stringWidth(((TextItem) prevItem).text.toString()) + ((TextItem) prevItem).indent;
            }
            FormItem2 currentItem = prevItem;
            if (segments != null && segments.size() > 0) {
                if (--steps >= 0) {
                    prevItem = (FormItem2) segments.elementAt(steps);
                    continue;
                }
                prevItem = null;
                continue;
            }
            if (currentItem.previous != null
                    && (currentItem.previous.kind == 0 || currentItem.previous.kind == 10 || currentItem.previous.kind == 12
                    || currentItem.previous.kind == 11 || currentItem.previous.kind == 21 || currentItem.previous.kind == 6)) {
                prevItem = currentItem.previous;
                continue;
            }
            prevItem = null;
        }
        return units;
    }

    /**
     * Shows the details only when there are any. The row is remeasured, the layout marked dirty,
     * and the screen scrolled to it.
     */
    public final void setExpanded(boolean expanded) {
        if (expanded && details != null) {
            detailsExpanded = true;
        } else {
            detailsExpanded = false;
        }
        measure();
        super.parentScreen.markLayoutDirty();
        super.parentScreen.focusAndRepaint(this, true);
        super.parentScreen.scrollToItem(this);
    }

    /**
     * Builds a character-picker key of kind 19 with a given size; the character becomes its
     * one-character text.
     */
    public static FormItem newCharacter(Menu menu, Character c, boolean focusable, boolean lineBreak, int height, int width, boolean visible) {
        FormItem c_item = new FormItem(menu);
        c_item.enabled = visible;
        c_item.fullWidth = false;
        c_item.setTextInternal(c.toString());
        c_item.kind = 19;
        c_item.timedOut = false;
        c_item.lineBreak = lineBreak;
        c_item.selectable = focusable;
        c_item.height = height;
        c_item.width = width;
        return c_item;
    }

    /**
     * Draws a framed key, filled in the scroll colour when focused, with its character centred; a
     * newline key is drawn as the shape from paintCross.
     */
    private void paintButton(Graphics g, boolean focused) {
        if (focused) {
            g.setColor(Menu.scrollColor);
            g.fillRect(0, 0, width, height);
        }
        g.setColor(Menu.backColor);
        g.drawRect(0, 0, width, height);
        if (focused) {
            g.setColor(Menu.highlightColor);
        } else {
            g.setColor(Menu.backColor);
        }
        g.setFont(textFont);
        int cursor_y = (height - textFont.getHeight()) / 2 - 1;
        int cursor_x = (width - textFont.stringWidth(text.toString())) / 2;
        String value = text.toString();
        if (value.equals((new Character('\n')).toString())) {
            paintCross(g);
            return;
        }
        g.drawString(value, cursor_x, cursor_y, 20);
    }

    /**
     * Draws an arrow as wide as 'W': a short vertical stroke at the right, a horizontal stroke to
     * the left, and two diagonals forming a left-pointing head.
     */
    private void paintCross(Graphics g) {
        int fontwidth = textFont.charWidth('W');
        g.drawLine((width + fontwidth) / 2, height / 2 - 2, (width + fontwidth) / 2, height / 2);
        g.drawLine((width + fontwidth) / 2, height / 2, (width - fontwidth) / 2, height / 2);
        g.drawLine((width - fontwidth) / 2, height / 2, (width - fontwidth) / 2 + 2, height / 2 - 2);
        g.drawLine((width - fontwidth) / 2, height / 2, (width - fontwidth) / 2 + 2, height / 2 + 2);
    }

    /**
     * Builds a block of kind 20 filled with the back colour at the given size.
     */
    public static FormItem newBlank(Menu menu, int height, int width, boolean visible) {
        FormItem item = new FormItem(menu);
        item.selectable = false;
        item.timedOut = false;
        item.kind = 20;
        item.enabled = visible;
        item.height = height;
        item.width = width;
        return item;
    }

    private void paintFilled(Graphics g) {
        g.setColor(Menu.backColor);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Only key -5 commits the character; other keys return false.
     */
    private boolean handleSelectKey(int keyCode) {
        if (keyCode != -5) {
            return false;
        }
        return commitCharacter();
    }

    /**
     * Needs the screen, its parent menu and the item the picker serves; if any is null nothing
     * happens. The first character is inserted at that item's caret and passed to the midlet, and
     * the picker is closed; an empty key returns false.
     */
    private boolean commitCharacter() {
        if (super.parentScreen == null) {
            return false;
        }
        if (super.parentScreen.parentMenu == null) {
            return false;
        }
        if (super.parentScreen.parentItem == null) {
            return false;
        }

        if (text != null && text.length() > 0) {
            super.parentScreen.parentItem.insertChar(text.charAt(0));
            MidletBase.instance.handleChar(text.charAt(0));
            Menu.closeCharPicker();
            return true;
        }

        return false;
    }
}
