package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The IMAP answer parsing the message list and the reader rest on (ImapResponse), as the gateway answers.
public class ImapResponseTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        PhoneHarness.start();   // MailTextHelper (charsets) reads the MIDlet's JAD properties once
    }

    @AfterClass
    public static void stopPhone()
    {
        PhoneHarness.stop();
    }

    static final String HEADERS = "* 1 FETCH (UID 7 FLAGS (\\Seen) BODY[HEADER.FIELDS (SUBJECT FROM)] {66}\r\n"
        + "From: Mail Service <postmaster@mail.example>\r\nSubject: Welcome\r\n\r\n)\r\n"
        + "* 2 FETCH (UID 9 FLAGS () BODY[HEADER.FIELDS (SUBJECT FROM)] {60}\r\n"
        + "From: bob@mail.example\r\nSubject: Lunch\r\n tomorrow?\r\n\r\n)\r\n";

    @Test(timeout = 5000)
    public void fetchBlocksAreSplitNewestFirstWhateverElseTheAnswerHolds()
    {
        // The answer also holds an EXISTS line, a flags-only FETCH and the tagged OK. Only the two
        // FETCHes carrying a header literal become blocks, and the later one (UID 9) comes first.
        Vector blocks = ImapResponse.splitFetchResponses("* 2 EXISTS\r\n" + HEADERS + "* 3 FETCH (FLAGS (\\Seen) UID 3)\r\nA4 OK FETCH completed\r\n");
        assertEquals(2, blocks.size());
        assertEquals("9", ImapResponse.parseUid((String) blocks.elementAt(0)));
        assertEquals("7", ImapResponse.parseUid((String) blocks.elementAt(1)));
        // An answer with no FETCH at all gives an empty Vector, not null.
        assertEquals(0, ImapResponse.splitFetchResponses("* 1 EXPUNGE\r\nA5 NO FETCH failed\r\n").size());
        Hashtable h = ImapResponse.parseHeaders(ImapResponse.splitLines((String) blocks.elementAt(0)));
        assertEquals("Lunch tomorrow?", h.get("subject"));   // a folded header line joins its value
        assertEquals("bob@mail.example", h.get("from"));
        h = ImapResponse.parseHeaders(ImapResponse.splitLines("* 3 FETCH (UID 3 BODY[HEADER] {32}\r\nSubject: Lunch\r\n\ttomorrow?\r\n\r\n)\r\n"));
        assertEquals("Lunch\ttomorrow?", h.get("subject"));   // also when folded with a tab
        Vector to = ImapResponse.extractAddresses("adds", "\"Doe, John\" <john@mail.example>");
        assertEquals("[john@mail.example]", to.toString());   // a comma inside a quoted name splits nothing
    }

    @Test
    public void encodedWordsAreDecodedAndPlainWordsKeepTheirSpaces()
    {
        assertEquals("Caf\u00e9 au lait", ImapResponse.decodeHeaderValue("=?utf-8?Q?Caf=C3=A9?= au lait", false));
        // Two encoded words with only a space between them join with no space: "Hel" and "lo" give
        // "Hello".
        assertEquals("Hello", ImapResponse.decodeHeaderValue("=?utf-8?B?SGVs?= =?utf-8?B?bG8=?=", false));
    }

    @Test
    public void bodyStructureGivesEachPartItsTypeNameEncodingAndSize()
    {
        String s = ImapResponse.extractBodyStructure("* 3 FETCH (BODYSTRUCTURE ((\"text\" \"plain\" (\"charset\" \"utf-8\") NIL NIL \"7bit\" 32 1)"
            + "(\"image\" \"png\" (\"name\" \"photo.png\") NIL NIL \"base64\" 250) \"mixed\") UID 3)\r\nA6 OK FETCH completed\r\n");
        Vector parts = ImapResponse.splitParenthesized(s);
        // Each part is {1-based part number, type/subtype, name, charset, encoding, size}. A
        // missing name or charset is "", and a plain name keeps its quotes.
        assertArrayEquals(new String[] { "1", "text/plain", "", "utf-8", "7bit", "32" }, ImapResponse.parseBodyPart(0, (String) parts.elementAt(0)));
        assertArrayEquals(new String[] { "2", "image/png", "\"photo.png\"", "", "base64", "250" }, ImapResponse.parseBodyPart(1, (String) parts.elementAt(1)));
        // a disposition group after the parameters, and a name given as an encoded word
        assertArrayEquals(new String[] { "3", "image/png", "\"photo.png\"", "", "base64", "250" }, ImapResponse.parseBodyPart(2,
            "(\"image\" \"png\" (\"name\" \"photo.png\") NIL NIL \"base64\" 250 NIL (\"attachment\" (\"filename\" \"photo.png\")) NIL)"));
        // A name given as an encoded word is decoded and loses its quotes.
        assertEquals("Caf\u00e9.png", ImapResponse.parseBodyPart(3, "(\"image\" \"png\" (\"name\" \"=?utf-8?Q?Caf=C3=A9.png?=\") NIL NIL \"base64\" 250)")[2]);
        String page = "* 3 FETCH (BODY[1]<0> {10}\r\nHere is th UID 3)\r\nA7 OK FETCH completed\r\n";
        // The {10} literal gives exactly ten characters; the " UID 3)" after it is not part of the
        // result.
        assertEquals("Here is th", ImapResponse.extractLiteral(page, ImapResponse.parseLiteralSize(page)));
    }
}
