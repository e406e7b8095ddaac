/*
 * Maps symbolic text keys to localized strings read from the /im.lng resource. Each public short[]
 * table holds one index per column into a 306-slot string cache: init fills the tables, setIndex
 * picks the column, and getText turns a table into its string through getString. The cache is
 * filled on the first getString call by loadStrings, which reads the locale block chosen once at
 * class load from the microedition.locale property. Text can carry %U or %nU placeholders that
 * format replaces with parameters, and every public accessor is synchronized on the class, so the
 * cache is loaded by one thread at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Lang
{
    /**
     * Guards initTables so the tables are filled only on the first init call.
     */
    private static boolean     initialized  = false;
    /**
     * Every table has 9 slots indexed by currentIndex; initTables sets slots 0, 2, 3 and 5, so the
     * others stay 0 and resolve to string 0. The arrays are final but their contents are writable,
     * and before init every slot is 0.
     */
    public static final short[] tableA     = new short[9];
    public static final short[] tableB     = new short[9];
    public static final short[] tableC     = new short[9];
    public static final short[] tableD     = new short[9];
    public static final short[] tableE     = new short[9];
    public static final short[] tableF     = new short[9];
    public static final short[] tableG     = new short[9];
    public static final short[] tableH     = new short[9];
    public static final short[] tableI     = new short[9];
    public static final short[] tableJ     = new short[9];
    public static final short[] tableK     = new short[9];
    public static final short[] tableL     = new short[9];
    public static final short[] tableM     = new short[9];
    public static final short[] tableN     = new short[9];
    public static final short[] tableO     = new short[9];
    public static final short[] tableP     = new short[9];
    public static final short[] tableQ     = new short[9];
    public static final short[] tableR     = new short[9];
    public static final short[] tableS     = new short[9];
    public static final short[] tableT     = new short[9];
    public static final short[] tableU     = new short[9];
    public static final short[] tableV     = new short[9];
    public static final short[] tableW     = new short[9];
    public static final short[] tableX     = new short[9];
    public static final short[] tableY     = new short[9];
    public static final short[] tableZ     = new short[9];
    /**
     * Same 9-slot layout as the plain tables; each entry is a string index that getText resolves
     * the same way.
     */
    public static final short[] wideTableA = new short[9];
    public static final short[] wideTableB = new short[9];
    public static final short[] wideTableC = new short[9];
    public static final short[] wideTableD = new short[9];
    public static final short[] wideTableE = new short[9];
    public static final short[] wideTableF = new short[9];
    public static final short[] wideTableG = new short[9];
    public static final short[] wideTableH = new short[9];
    public static final short[] wideTableI = new short[9];
    public static final short[] wideTableJ = new short[9];
    public static final short[] wideTableK = new short[9];
    public static final short[] wideTableL = new short[9];
    public static final short[] wideTableM = new short[9];
    public static final short[] wideTableN = new short[9];
    public static final short[] wideTableO = new short[9];
    public static final short[] wideTableP = new short[9];

    /**
     * Repeat calls return at once, and the class lock makes a concurrent second caller wait and
     * then skip the fill because the flag is already set.
     */
    public static synchronized void init()
    {
        if (initialized)
            return;

        initialized = true;
        initTables();
    }

    /**
     * Each table gets a string index for columns 0, 2, 3 and 5. Example: with currentIndex 3,
     * getText(tableC) reads tableC[3] = 243 and returns cached string 243; with column 1, 4, 6, 7
     * or 8 every table yields string 0.
     */
    private static final void initTables()
    {
        tableA[5] = 240;
        tableA[0] = 240;
        tableA[3] = 240;
        tableA[2] = 240;
        tableB[5] = 241;
        tableB[0] = 241;
        tableB[3] = 241;
        tableB[2] = 241;
        tableC[5] = 242;
        tableC[0] = 242;
        tableC[3] = 243;
        tableC[2] = 244;
        tableD[5] = 245;
        tableD[0] = 246;
        tableD[3] = 247;
        tableD[2] = 247;
        tableE[5] = 248;
        tableE[0] = 263;
        tableE[3] = 248;
        tableE[2] = 248;
        tableF[5] = 249;
        tableF[0] = 264;
        tableF[3] = 249;
        tableF[2] = 249;
        tableG[5] = 236;
        tableG[0] = 236;
        tableG[3] = 236;
        tableG[2] = 236;
        tableH[5] = 237;
        tableH[0] = 237;
        tableH[3] = 237;
        tableH[2] = 237;
        tableI[5] = 239;
        tableI[0] = 239;
        tableI[3] = 238;
        tableI[2] = 238;
        tableJ[5] = 250;
        tableJ[0] = 250;
        tableJ[3] = 250;
        tableJ[2] = 250;
        tableK[5] = 251;
        tableK[0] = 251;
        tableK[3] = 251;
        tableK[2] = 251;
        tableL[5] = 252;
        tableL[0] = 252;
        tableL[3] = 253;
        tableL[2] = 254;
        tableM[5] = 255;
        tableM[0] = 255;
        tableM[3] = 256;
        tableM[2] = 256;
        tableN[5] = 257;
        tableN[0] = 257;
        tableN[3] = 257;
        tableN[2] = 257;
        tableO[5] = 258;
        tableO[0] = 258;
        tableO[3] = 258;
        tableO[2] = 258;
        tableP[5] = 259;
        tableP[0] = 259;
        tableP[3] = 260;
        tableP[2] = 261;
        tableQ[5] = 262;
        tableQ[0] = 263;
        tableQ[3] = 263;
        tableQ[2] = 262;
        tableR[5] = 265;
        tableR[0] = 264;
        tableR[3] = 265;
        tableR[2] = 265;
        tableS[5] = 266;
        tableS[0] = 266;
        tableS[3] = 267;
        tableS[2] = 268;
        tableT[5] = 269;
        tableT[0] = 269;
        tableT[3] = 269;
        tableT[2] = 269;
        tableU[5] = 270;
        tableU[0] = 270;
        tableU[3] = 271;
        tableU[2] = 271;
        tableV[5] = 272;
        tableV[0] = 272;
        tableV[3] = 273;
        tableV[2] = 273;
        tableW[5] = 276;
        tableW[0] = 276;
        tableW[3] = 276;
        tableW[2] = 276;
        tableX[5] = 274;
        tableX[0] = 274;
        tableX[3] = 274;
        tableX[2] = 275;
        tableY[5] = 277;
        tableY[0] = 277;
        tableY[3] = 277;
        tableY[2] = 277;
        tableZ[5] = 278;
        tableZ[0] = 279;
        tableZ[3] = 280;
        tableZ[2] = 280;
        wideTableA[5] = 282;
        wideTableA[0] = 281;
        wideTableA[3] = 282;
        wideTableA[2] = 282;
        wideTableB[5] = 284;
        wideTableB[0] = 283;
        wideTableB[3] = 284;
        wideTableB[2] = 284;
        wideTableC[5] = 285;
        wideTableC[0] = 285;
        wideTableC[3] = 285;
        wideTableC[2] = 285;
        wideTableD[5] = 287;
        wideTableD[0] = 286;
        wideTableD[3] = 287;
        wideTableD[2] = 287;
        wideTableE[5] = 288;
        wideTableE[0] = 289;
        wideTableE[3] = 290;
        wideTableE[2] = 290;
        wideTableF[5] = 292;
        wideTableF[0] = 291;
        wideTableF[3] = 292;
        wideTableF[2] = 292;
        wideTableG[5] = 293;
        wideTableG[0] = 293;
        wideTableG[3] = 293;
        wideTableG[2] = 293;
        wideTableH[5] = 294;
        wideTableH[0] = 294;
        wideTableH[3] = 294;
        wideTableH[2] = 294;
        wideTableI[5] = 295;
        wideTableI[0] = 295;
        wideTableI[3] = 295;
        wideTableI[2] = 295;
        wideTableJ[5] = 195;
        wideTableJ[0] = 195;
        wideTableJ[3] = 195;
        wideTableJ[2] = 195;
        wideTableK[5] = 297;
        wideTableK[0] = 296;
        wideTableK[3] = 297;
        wideTableK[2] = 297;
        wideTableL[5] = 298;
        wideTableL[0] = 298;
        wideTableL[3] = 298;
        wideTableL[2] = 298;
        wideTableM[5] = 299;
        wideTableM[0] = 299;
        wideTableM[3] = 300;
        wideTableM[2] = 300;
        wideTableN[5] = 302;
        wideTableN[0] = 301;
        wideTableN[3] = 302;
        wideTableN[2] = 302;
        wideTableO[5] = 304;
        wideTableO[0] = 303;
        wideTableO[3] = 304;
        wideTableO[2] = 304;
        wideTableP[5] = 305;
        wideTableP[0] = 305;
        wideTableP[3] = 305;
        wideTableP[2] = 305;
    }

    private Lang()
    {
    }

    /**
     * Static initializers run in textual order, so this must stay above localeIndex:
     * findLocaleIndex reads it during class initialization and would see null if the two were
     * swapped.
     */
    private static String[] localeNames = MailTextHelper.splitString("en_US", ',', false);
    /**
     * Computed once when the class loads; a later change of the locale property is not seen.
     */
    private static int      localeIndex = getLocaleIndex();

    /**
     * Replaces every occurrence of from in s. Trace for s = "a%Ub", from = "%U", to = "x": indexOf
     * finds 1, the two characters become "x" giving "axb", offset moves to 2, the next indexOf
     * returns -1 and "axb" is returned.
     */
    private static String replaceAll(String s, String from, String to)
    {
        StringBuffer sb = new StringBuffer(s);
        // the search resumes after the inserted text
        for (int offset = 0; offset <= sb.length(); offset += to.length()) {
            offset = sb.toString().indexOf(from, offset);
            if (offset < 0)
                return sb.toString();
            // Deleting and inserting at the same offset replaces the match in place, changing the
            // buffer length by to.length() minus from.length().
            sb.delete(offset, offset + from.length()).insert(offset, to);
        }
        return sb.toString();
    }

    // A single parameter fills "%U", several fill "%0U", "%1U", ...
    private static String format(String s, String[] params)
    {
        // Null params leaves s untouched, and an empty array runs the loop zero times. With one
        // parameter only "%U" is replaced, so a "%0U" in the text survives; with {"a", "b"}, "%0U"
        // becomes a and "%1U" becomes b.
        if (params != null) {
            if (params.length == 1)
                s = replaceAll(s, "%U", params[0]);
            else {
                for (int i = 0; i < params.length; i++)
                    s = replaceAll(s, "%" + i + "U", params[i]);
            }
        }
        return s;
    }

    private static int getLocaleIndex()
    {
        return findLocaleIndex();
    }

    /**
     * Matches the MIDP microedition.locale property against localeNames, ignoring case and
     * treating '-' as '_'. An exact match returns its index at once; otherwise the last name
     * starting with the same two letters wins, and with no match or a missing or one-character
     * property the result is 0. Example: "en-GB" becomes "en_gb", which does not equal "en_us" but
     * shares "en", so index 0 is returned.
     */
    private static int findLocaleIndex()
    {
        String sysLocale;
        if ((sysLocale = System.getProperty("microedition.locale")) != null && sysLocale.length() >= 2) {
            sysLocale = sysLocale.replace('-', '_').toLowerCase();

            // These remaps apply only when the whole property is exactly that two-letter code,
            // since equals compares the full string.
            if (sysLocale.equals("ae"))
                sysLocale = "en";
            else if (sysLocale.equals("cf"))
                sysLocale = "fr";
            else if (sysLocale.equals("xl"))
                sysLocale = "es";

            int partialMatchIndex = 0;
            for (int i = 0; i < localeNames.length; i++) {
                String candidate = localeNames[i].toLowerCase();
                if (candidate.equals(sysLocale))
                    return i;
                if (candidate.startsWith(sysLocale.substring(0, 2)))
                    partialMatchIndex = i;
            }
            return partialMatchIndex;
        }
        return 0;
    }

    /**
     * Shared by loadStrings and closeStream; null means the next read opens /im.lng afresh.
     */
    private static DataInputStream langStream = null;
    /**
     * Column read from every table by getText, starting at 0. There is no bounds check, so a value
     * outside 0..8 makes getText throw ArrayIndexOutOfBoundsException.
     */
    private static int currentIndex = 0;

    /**
     * When the stream supports mark, a successful reset keeps it open and non-null for reuse;
     * otherwise, or when reset fails, it is closed and dropped, and a failing close still ends
     * with langStream null.
     */
    private static void closeStream()
    {
        if (langStream != null) {
            try {
                if (langStream.markSupported()) {
                    try {
                        langStream.reset();
                        return;
                    } catch (IOException ex) {
                    }
                }
                langStream.close();
            } catch (IOException ex) {
            }
            langStream = null;
        }
    }

    // Reads the strings of the current locale from /im.lng; -2 loads them all into the cache
    private static String loadStrings(int stringIndex)
    {
        // Returned when nothing is returned earlier, including after any exception the catch
        // absorbs.
        String result = "NoLang";
        // The cache is allocated before reading, so after a failed or partial read it stays
        // non-null: getString never retries, and unread slots give "NoLang". More than 306 entries
        // makes the store throw, and the catch keeps the slots already filled.
        if (stringIndex == -2)
            strings = new String[306];
        try {
            if (langStream == null) {
                InputStream is = Lang.class.getResourceAsStream("/im.lng");
                langStream = new DataInputStream(is);
            }
            if (langStream != null) {
                // offset counts bytes consumed from the start of the file, so the skip below lands
                // on the absolute position localeOffset. The header is a skipped byte, the section
                // count, the locale count, then one int per locale; reading localeIndex + 1 ints
                // leaves the wanted one. Example: localeIndex 0 reads one int, offset becomes 7,
                // and skipBytes(localeOffset - 7) reaches the locale block.
                int offset = 0;
                langStream.readByte();
                byte sectionCount = langStream.readByte();
                byte localeCount = langStream.readByte();
                offset += 3;
                int localeOffset = 0;
                // A locale beyond the file's count returns null; finally still runs closeStream,
                // and in cache mode every slot stays null.
                if (localeIndex >= localeCount)
                    return null;
                for (int i = 0; i <= localeIndex; i++) {
                    localeOffset = langStream.readInt();
                    offset += 4;
                }
                langStream.skipBytes(localeOffset - offset);
                // The locale block lists one absolute file offset per section.
                int[] sectionOffsets = new int[sectionCount];
                for (int i = 0; i < sectionCount; i++) {
                    sectionOffsets[i] = langStream.readInt();
                }
                // Each section is reached by skipping its absolute offset on a stream that
                // closeStream has just reset or dropped; the null check below reopens a dropped
                // one.
                closeStream();
                int currentStringIndex = 0;
                for (int section = 0; section < sectionCount; section++) {
                    if (langStream == null) {
                        InputStream is = Lang.class.getResourceAsStream("/im.lng");
                        langStream = new DataInputStream(is);
                    }
                    langStream.skipBytes(sectionOffsets[section]);
                    // sectionPos tracks the absolute position so the skip below lands on
                    // sectionEnd, where the entry count and the UTF strings begin.
                    int sectionPos = sectionOffsets[section];
                    byte stringCount = langStream.readByte();
                    sectionPos++;
                    int sectionEnd = langStream.readInt();
                    sectionPos += 4;
                    int[] stringOffsets = new int[stringCount];
                    for (int i = 0; i < stringCount; i++) {
                        stringOffsets[i] = langStream.readInt();
                        sectionPos += 4;
                    }
                    langStream.skipBytes(sectionEnd - sectionPos);
                    short entryCount = langStream.readShort();
                    // In cache mode entries from all sections go into consecutive slots in file
                    // order; for a single lookup, stringIndex is compared with the position inside
                    // each section, so the first section holding that many entries supplies the
                    // result.
                    for (int i = 0; i < entryCount; i++) {
                        String entry = langStream.readUTF();
                        if (stringIndex == -2) {
                            strings[currentStringIndex] = entry;
                            currentStringIndex++;
                        } else if (stringIndex == i) {
                            return entry;
                        }
                    }
                    closeStream();
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every exit, including the early returns, so the stream is reset or closed
            // before getString releases the class lock.
            closeStream();
        }
        return result;
    }

    /**
     * Only providerIndex is stored; it selects the table column for every later getText call.
     */
    public static void setIndex(String lang, int providerIndex)
    {
    	currentIndex = providerIndex;
    }

    public static synchronized String getText(short[] table)
    {
        return getText(table, null);
    }

    /**
     * Example: after setIndex with providerIndex 2, getText(tableL) reads tableL[2] = 254 and
     * returns cached string 254 with its placeholders filled from params.
     */
    private static synchronized String getText(short[] table, String[] params)
    {
        int mappedIndex = table[currentIndex];
        return getString(mappedIndex, params);
    }


    public static synchronized String getString(int index)
    {
        return getString(index, null);
    }

    /**
     * The first call loads the whole cache for the chosen locale; index must be below 306 or the
     * array access throws. A slot left empty by the file or by a failed load yields "NoLang"
     * instead of null.
     */
    public static synchronized String getString(int index, String[] params)
    {
        if (strings == null)
            loadStrings(-2);
        String result;
        if (strings[index] != null) {
            result = format(strings[index], params);
        } else
            result = "NoLang";
        return result;
    }

    /**
     * Its null initializer runs last in class initialization, after localeIndex is computed; null
     * means the cache has not been loaded yet.
     */
    private static String[] strings = null;
}
