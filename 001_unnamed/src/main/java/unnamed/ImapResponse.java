/*
 * Interprets server replies for a mail client. A response is built from its text and a single
 * command definition. For binding 5 the text is read as an XML status document that fills success,
 * mobileToken, emailAddress, errorCode and slotNumber. For bindings 6 and 7 the raw text is kept,
 * and the status queries parse the status word of its last line once and cache it. The static
 * helpers take apart IMAP FETCH output into blocks, lines, BODYSTRUCTURE parts, literals, UIDs and
 * headers, decode RFC 2047 header words, and split address lists into names and addresses.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ImapResponse extends ContentFactory
{
  public ImapClientMsg commandDef;
  /**
   * Copy of commandDef.binding; the text constructor accepts only 5, 6 and 7.
   */
  public short kind;
  public String text;
  /**
   * Cached result of parseStatus: null until first parsed, then "" when no status word could be
   * found.
   */
  private String status;
  /**
   * Set only when the status is NO and the last line holds "1002" after it.
   */
  private boolean terminated;
  public boolean success;
  public String mobileToken;
  public String emailAddress;
  /**
   * 0 by default, -1 when the XML carries neither status marker, otherwise the parsed Code of a
   * failure.
   */
  public int errorCode;
  public String slotNumber;

  /**
   * Throws NullPointerException unless exactly one command definition is given and its binding is
   * 5, 6 or 7. Only binding 5 parses the text at construction; the others leave it to the lazy
   * status methods.
   */
  public ImapResponse(String aText, ImapClientMsg[] aCommandDefs)
  {
    this.errorCode = 0;
    this.status = null;
    this.terminated = false;
    this.text = aText;
    if ((aCommandDefs != null) && (aCommandDefs.length == 1))
    {
      this.commandDef = aCommandDefs[0];
      this.kind = this.commandDef.binding;
      this.text = aText;
      if (this.kind == 5) {
        parseResponse(aText);
        return;
      }
      if (this.kind == 7) {
        return;
      }
      if (this.kind == 6) {
        return;
      }
      throw new NullPointerException();
    }
    throw new NullPointerException();
  }

  public ImapResponse(byte[] aMessage)
  {
    System.out.println("**************** ImapServerMessage: byte[] aMessage = " + new String(aMessage));
    // Every call ends here with a NullPointerException after printing the raw bytes.
    throw new NullPointerException();
  }

  private void parseResponse(String aResponse)
  {
    if (aResponse.indexOf("<ResponseStatus>Success</ResponseStatus>") != -1) {
      this.success = true;
    } else {
      // With neither marker present the reply is treated as a failure with errorCode -1 and
      // slotNumber "NA", and no sections are read.
      if (aResponse.indexOf("<ResponseStatus>Failure</ResponseStatus>") == -1)
      {
        this.success = false; this.errorCode = -1; this.slotNumber = "NA";
        return;
      }this.success = false;
    }
    String section;
    if (this.success)
    {
      section = extractTag(aResponse, "<Data>", "</Data>");

      this.mobileToken = extractTag(section, "<MobileToken>", "</MobileToken>");

      this.emailAddress = extractTag(section, "<EmailAddress>", "</EmailAddress>");
    }
    else
    {
      section = extractTag(aResponse, "<Error>", "</Error>");

      extractTag(section, "<Description>", "</Description>");

      this.slotNumber = extractTag(section, "<SlotNumber>", "</SlotNumber>");

      // Integer.parseInt throws NumberFormatException when the Code tag is absent, since
      // extractTag then yields null.
      this.errorCode = Integer.parseInt(extractTag(section, "<Code>", "</Code>"));

      if (this.errorCode == 8011) {
        extractTag(section, "<TermsOfUse>", "</TermsOfUse>");

        extractTag(section, "<Privacy>", "</Privacy>");
      }
    }
  }

  /**
   * Returns the text between the first start tag and the next end tag after it. It returns null
   * when the source is null or lacks the start tag, and throws IllegalArgumentException when the
   * end tag is missing. For "<a>x</a>" it takes i=0, j=3, k=4 and returns "x".
   */
  private static final String extractTag(String aSource, String aStartTag, String aEndTag) {
    int i = aSource == null ? -1 : aSource.indexOf(aStartTag);
    if (i == -1) return null;
    int j = i + aStartTag.length();
    int k = aSource.indexOf(aEndTag, j);
    if (k == -1) throw new IllegalArgumentException("Malformed XML");
    return aSource.substring(j, k);
  }

  public final boolean hasError()
  {
    if (!MailTextHelper.isBlank(this.text)) {
      parseStatus();
      if (MailTextHelper.isBlank(this.status)) {
        return false;
      }
      // Any status other than OK, including BYE, NO and BAD, counts as an error.
      return !"OK".equals(this.status);
    }
    return false;
  }

  public final boolean isBad()
  {
    parseStatus();
    return "BAD".equals(this.status);
  }

  public final boolean isNo()
  {
    parseStatus();
    return "NO".equals(this.status);
  }

  public final boolean isTerminated()
  {
    parseStatus();

    return this.terminated;
  }

  // The status is the second word of the last line of the response
  private void parseStatus()
  {
    // Parsing runs once; status is set to "" before any work, so a failed parse is not retried.
    if (this.status != null) {
      return;
    }
    this.status = "";
    try {
      if (this.text.startsWith("* BYE")) {
        this.status = "BYE";
        return;
      }if (this.text.startsWith("+")) {
        this.status = "OK";
        return;
      }
      // The text is expected to end in CRLF, and i marks the start of that final CRLF. k lies just
      // after the CRLF that lastIndexOfFrom finds before i, or is 0 when it returns -1.
      int i = this.text.length() - "\r\n".length();
      int j = MailTextHelper.lastIndexOfFrom("\r\n", i - 1, this.text);
      int k = j == -1 ? 0 : j + "\r\n".length();

      String lastLine = this.text.substring(k, i);
      int m;
      if ((m = lastLine.indexOf(" ")) != -1) {
        lastLine.substring(0, m);
        int n;
        // For the last line "A1 NO quota 1002", m=2 and n=5 give status "NO", and "1002" found
        // after n sets terminated. Any exception leaves status as "".
        if ((n = lastLine.indexOf(" ", m + 1)) != -1) {
          this.status = lastLine.substring(m + 1, n);
          if ("NO".equals(this.status))
            this.terminated = (lastLine.indexOf("1002", n) != -1);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Throws NullPointerException for message types without an expected prefix, since startsWith
   * then receives null.
   */
  public final boolean matchesCommand() {
    String prefix = getExpectedPrefix(this.commandDef.msgType);
    return this.text.startsWith(prefix);
  }

  /**
   * Maps each message type to the three-digit SMTP reply code that a successful answer begins
   * with; other types give null.
   */
  private static String getExpectedPrefix(short aMsgType) {
    if (aMsgType == ImapClientMsg.GREETING_MSG) return "220";
    if (aMsgType == ImapClientMsg.EHLO_MSG) return "250";
    if (aMsgType == ImapClientMsg.AUTH_LOGIN_MSG) return "334";
    if (aMsgType == ImapClientMsg.AUTH_USER_MSG) return "334";
    if (aMsgType == ImapClientMsg.AUTH_PASSWORD_MSG) return "235";
    if (aMsgType == ImapClientMsg.MAIL_FROM_MSG) return "250";
    if (aMsgType == ImapClientMsg.RCPT_TO_MSG) return "250";
    if (aMsgType == ImapClientMsg.BDAT_MSG) return "250";
    if (aMsgType == ImapClientMsg.BURL_MSG) return "250";
    if (aMsgType == ImapClientMsg.QUIT_MSG) return "221"; return null;
  }

  /**
   * Each block starts at a line containing "FETCH (UID" and runs to the next "\r\n)\r\n"; k points
   * at its CR, and m = k+1+4 lies just past its five characters. Blocks are inserted at index 0,
   * so the vector holds them in reverse order. Scanning stops after a line containing "OK FETCH
   * completed", and every scanned line needs a following newline or substring throws.
   */
  public static final Vector splitFetchResponses(String aResponse)
  {
    Vector responses = new Vector();
    int i = 0;
    while (i < aResponse.length()) {
      String line = aResponse.substring(i, aResponse.indexOf("\n", i));
      if (line.indexOf("FETCH (UID") != -1) {
        int j = i;

        int k = aResponse.indexOf("\r\n)\r\n", i);
        int m = aResponse.indexOf("\n", k) + 4;
        responses.insertElementAt(aResponse.substring(j, m), 0);
        i = m;
      } else i += line.length() + 1;
      if (line.indexOf("OK FETCH completed") != -1) break;
    }
    return responses;
  }

  /**
   * Each line must end in CRLF: "a\r\nb\r\n" gives ["a", "b"], while text without a final CRLF
   * makes substring throw.
   */
  public static final Vector splitLines(String aText)
  {
    Vector lines = new Vector();
    for (int i = 0; i < aText.length(); 
      i = aText.indexOf("\r\n", i) + 2)
      lines.addElement(aText.substring(i, aText.indexOf("\r\n", i)));
    return lines;
  }

  public static final String extractBodyStructure(String aResponse)
  {
    if (aResponse.indexOf("\r\n") != -1)
    {
      String firstLine = aResponse.substring(0, aResponse.indexOf("\r\n"));
      // Keeps the first line from just after "(BODYSTRUCTURE" (14 characters) through its
      // second-to-last ')' (code 41), which drops the ')' that closes the FETCH list.
      String structure = firstLine.substring(firstLine.indexOf("(BODYSTRUCTURE") + 14, firstLine.lastIndexOf(41, firstLine.lastIndexOf(41, firstLine.length()) - 1) + 1).trim();

      // A '(' right after the opening one marks a list of parts. "((a)(b) \"MIXED\")" is cut to
      // "(a)(b)" by dropping the outer '(' and ending at its second-to-last ')'.
      if (structure.charAt(1) == '(') {
        structure = structure.substring(1, structure.lastIndexOf(41, structure.lastIndexOf(41, structure.length()) - 1) + 1).trim();
      }
      return structure;
    }return null;
  }

  // Splits top-level parenthesized groups; parentheses inside quotes are kept as text
  public static final Vector splitParenthesized(String aText) {
    Vector parts = new Vector();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Text outside groups stays in the buffer and is prefixed to the next group, and text after
    // the last group is dropped. "(a)(b)" gives ["(a)", "(b)"].
    int depth = 0;
    int firstParen = 1;
    int quoteDepth = 0;
    boolean firstQuote = true;
    for (int m = 0; m < aText.length(); m++) {
      if ((aText.charAt(m) == '(') || (aText.charAt(m) == ')'))
      {
        if ((aText.charAt(m) == '(') && (firstParen != 0) && (quoteDepth == 0)) {
          depth++;
          firstParen = 0;
        }
        else if ((aText.charAt(m) == '(') && (firstParen == 0) && (quoteDepth == 0)) {
          depth++;
        }
        else if ((aText.charAt(m) == ')') && (quoteDepth == 0)) {
          depth--;
          buffer.write(aText.charAt(m));
          if (depth == 0) {
            parts.addElement(buffer.toString());
            buffer.reset();
          }
          continue;
        }
      }
      else if (aText.charAt(m) == '"') {
        if (firstQuote) {
          quoteDepth++;
          firstQuote = false;
        }
        else if (quoteDepth == 1) {
          quoteDepth--;
        } else {
          quoteDepth++;
        }
      }
      buffer.write(aText.charAt(m));
    }
    return parts;
  }

  /**
   * Reads the number between the first '{' and the first '}', so "BODY[1] {42}" gives 42. No brace
   * or a non-numeric size gives 0.
   */
  public static final int parseLiteralSize(String aText) {
    try {
      if (aText.indexOf("{") == -1) return 0;
      String size = aText.substring(aText.indexOf("{") + 1, aText.indexOf("}"));

      return Integer.parseInt(size); } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Returns the first aLength bytes after the first CRLF, counted in the platform default encoding
   * because the literal size counts bytes. Fewer bytes than aLength makes arraycopy throw.
   */
  public static final String extractLiteral(String aResponse, int aLength)
  {
    String str = aResponse;

    str = str.substring(str.indexOf("\r\n") + "\r\n".length());
    byte[] source = str.getBytes();
    byte[] literal = new byte[aLength];
    System.arraycopy(source, 0, literal, 0, aLength);
    return new String(literal);
  }

  /**
   * Pairs the tokens of a list such as ("name" "a.txt") into key and value, with quotes kept. A
   * trailing unpaired token is ignored, and blank text or text not starting with '(' gives an
   * empty table.
   */
  private static Hashtable parseParamList(String aText) {
    Hashtable params = new Hashtable();
    if ((MailTextHelper.isBlank(aText)) || (aText.charAt(0) != '(')) return params;

    String inner = aText.substring(1, aText.length() - 1);
    String[] tokens = splitTokens(inner);
    for (int i = 0; i < tokens.length - 1; i += 2) {
      params.put(tokens[i], tokens[(i + 1)]);
    }
    return params;
  }

  public static final String decodeHeaderValue(String aValue, boolean aSkipFirst)
  {
    String[] words = MailTextHelper.splitString(aValue, ' ', false);
    StringBuffer buffer = new StringBuffer();
    for (int i = aSkipFirst ? 1 : 0; i < words.length; i++) {
      // No space goes between two adjacent encoded words, as whitespace between them is not part
      // of the text under RFC 2047. When aSkipFirst drops word 0, the buffer is still empty at
      // i=1, so words[0] is never compared.
      if (buffer.length() > 0 && !(words[i].trim().startsWith("=?") && words[i - 1].trim().endsWith("?="))) buffer.append(' ');
      buffer.append(decodeEncodedWord(words[i].trim()));
    }
    return buffer.toString();
  }

  // Decodes an RFC 2047 encoded word of the form =?charset?encoding?text?=
  private static String decodeEncodedWord(String aWord)
  {
    if ((aWord.startsWith("=?")) && (aWord.endsWith("?="))) {
      int i = "=?".length();
      int j = aWord.indexOf("?", i);
      String charset = aWord.substring(i, j);
      i = j + "?".length();
      j = aWord.indexOf("?", i);
      String encoding = aWord.substring(i, j);
      i = j + "?".length();
      j = aWord.indexOf("?=", i);
      String encodedText = aWord.substring(i, j);
      // Encodings other than Q and B return the inner text undecoded.
      if ((encoding.equals("Q")) || (encoding.equals("q")))
        return decodeQuotedPrintable(encodedText, charset);
      if ((encoding.equals("B")) || (encoding.equals("b")))
        return MailTextHelper.decodeWithCharset(Base64.decode(encodedText), charset);
      return encodedText;
    }
    return aWord;
  }

  /**
   * Each =XY becomes one byte, so "=C3" gives (12<<4)+3 = 195, and '_' becomes a space. Other
   * characters are written as their low byte before charset decoding, and a '=' without two
   * following hex digits throws.
   */
  private static String decodeQuotedPrintable(String aText, String aCharset)
  {
    char[] chars = aText.toCharArray();
    ByteArrayOutputStream out = new ByteArrayOutputStream(chars.length);

    for (int i = 0; i < chars.length; i++)
      if (chars[i] == '=') {
        char c1 = chars[(++i)];
        char c2 = chars[(++i)];
        out.write((Integer.parseInt(c1 + "", 16) << 4) + Integer.parseInt(c2 + "", 16));
      }
      else if (chars[i] == '_')
      {
        out.write(32);
      } else {
        out.write(chars[i]);
      }
    return MailTextHelper.decodeWithCharset(out.toByteArray(), aCharset);
  }

  /**
   * The first and last entries of aLines are skipped. A line starting with space or tab is
   * appended untrimmed to the previous header's value. Other lines with a colon start a header
   * keyed by its lower-cased name, and a repeated name replaces the earlier value.
   */
  public static final Hashtable parseHeaders(Vector aLines)
  {
    Hashtable headers = new Hashtable();
    String lastKey = "";
    for (int i = 1; i < aLines.size() - 1; i++) {
      String line = aLines.elementAt(i).toString();
      int j = line.indexOf(":");

      if ((line.startsWith(" ") || line.startsWith("\t")) && (!"".equals(lastKey)))
      {
        headers.put(lastKey, headers.get(lastKey).toString() + line);
      }
      else if (j != -1) {
        lastKey = line.substring(0, j).trim().toLowerCase();
        headers.put(lastKey, line.substring(j + 1, line.length()).trim());
      }
    }
    return headers;
  }

  /**
   * Returns the trimmed text between "(UID" and "FLAGS", so "* 3 FETCH (UID 17 FLAGS (\Seen))"
   * gives "17". Without "(UID" both indexes stay 0 and the result is "".
   */
  public static final String parseUid(String aResponse)
  {
    int i = 0;
    int j = 0;

    if (aResponse.indexOf("(UID") != -1) {
      i = aResponse.indexOf("(UID") + 4;

      j = aResponse.indexOf("FLAGS");
    }

    return aResponse.substring(i, j).trim();
  }

  public static final String extractUidValue(String aPart, String aResponse, int aOffset)
  {
    String uid = null;

    // For a BODYSTRUCTURE reply the UID ends the first line: i is the last ')' at or before the
    // first CRLF. The value lies between the "UID" before it and i, so "UID 42)\r\n" gives "42".
    if (aPart.equals("bodystructure")) {
      int i = aResponse.lastIndexOf(41, aResponse.indexOf("\r\n"));

      int j = MailTextHelper.lastIndexOfFrom("UID", i, aResponse);

      uid = aResponse.substring(j + "UID".length(), i).trim();
    } else if (aPart.equals("body")) {
      // For a body reply the search for "UID" starts past the first line plus aOffset characters,
      // skipping the literal, and the value runs to the next ')'. Other aPart values return null.
      int i = aResponse.indexOf("UID", aResponse.indexOf("\r\n") + "\r\n".length() + aOffset) + "UID".length();

      int j = aResponse.indexOf(")", i);

      uid = aResponse.substring(i, j).trim();
    }

    return uid;
  }

  /**
   * Reads a part list laid out as type, subtype, params, id, description, encoding, size. It
   * returns the 1-based part number, lower-cased type/subtype, file name, charset, unquoted
   * encoding and the size token as given. Fewer than seven tokens make indexing throw.
   */
  public static final String[] parseBodyPart(int aIndex, String aPart) {
    String[] result = new String[6];
    String inner = aPart.substring(1, aPart.length() - 1);
    String[] tokens = splitTokens(inner);
    result[0] = Integer.toString(aIndex + 1);
    String type = tokens[0].substring(1, tokens[0].length() - 1);
    String subtype = tokens[1].substring(1, tokens[1].length() - 1);
    result[1] = (type + "/" + subtype).toLowerCase();
    Hashtable params = parseParamList(tokens[2]);
    String name = "";
    // Parameter keys keep their quotes and are matched case-sensitively.
    if (params.containsKey("\"name\"")) name = (String)params.get("\"name\"");
    if (name.startsWith("\"=?")) name = decodeEncodedWord(name.substring(1, name.length() - 1));
    // Without a name parameter the description token is used verbatim, quotes included, unless it
    // is NIL.
    if ((MailTextHelper.isBlank(name)) && (!"NIL".equals(tokens[4]))) {
      name = tokens[4];
    }
    result[2] = name;
    String charset = "";
    if (params.containsKey("\"charset\"")) {
      String quotedCharset = (String)params.get("\"charset\"");
      charset = quotedCharset.substring(1, quotedCharset.length() - 1);
    }
    result[3] = charset;
    result[4] = tokens[5].substring(1, tokens[5].length() - 1);
    result[5] = tokens[6];
    return result;
  }

  /**
   * Splits on spaces at the top level, keeping a nested parenthesized group or a double-quoted
   * string as one token. "\"A\" (x y) 5" gives ["\"A\"", "(x y)", "5"]. i = j + 1 skips the space
   * after each token, and a last token with no space after it sets j to -1, ending the loop.
   */
  private static String[] splitTokens(String aText) {
    Vector tokens = new Vector();
    int i = 0;
    int j = 0;
    while ((j >= 0) && (j < aText.length())) {
      char c = aText.charAt(i);
      if (c == '(') {
        int depth = 0;
        j = i;
        do {
          if (aText.charAt(j) == '(') depth++;
          else if (aText.charAt(j) == ')') depth--;
          j++;
        } while ((depth > 0) && (j < aText.length()));
      }
      else if (c == '"')
        j = aText.indexOf(34, i + 1) + 1;
      else {
        j = aText.indexOf(32, i);
      }
      if (j == -1) {
        tokens.addElement(aText.substring(i));
      } else {
        tokens.addElement(aText.substring(i, j));
      }
      i = j + 1;
    }
    String[] result = new String[tokens.size()];
    tokens.copyInto(result);
    return result;
  }

  /**
   * Returns 1 when aNeedle occurs in aHaystack, 0 when it does not, and 2 when the search throws,
   * as with a null argument.
   */
  public static final short matchResult(String aNeedle, String aHaystack)
  {
    int i = 2;
    try
    {
      if (aHaystack.indexOf(aNeedle) != -1)
        i = 1;
      else {
        i = 0;
      }
    } catch (Exception e) {
    }
    return (short)i;
  }

  /**
   * Mode "adds" yields addresses and "names" yields display names in list order; any other mode
   * gives an empty vector.
   */
  public static final Vector extractAddresses(String aMode, String aList) {
    Vector result = new Vector();
    Vector entries = splitAddressList(aList);
    if (aMode.equals("adds")) {
      for (int i = 0; i < entries.size(); i++) {
        result.addElement(extractAddress(entries.elementAt(i).toString()));
      }
    }
    else if (aMode.equals("names")) {
      for (int j = 0; j < entries.size(); j++) {
        String name = extractName(entries.elementAt(j).toString());
        result.addElement(name);
      }
    }

    return result;
  }

  // Splits on commas, skipping a comma that lies inside a quoted name
  private static Vector splitAddressList(String aList)
  {
    Vector entries = new Vector();
    Vector quotePositions = new Vector();
    // Records the index of every double quote so commas inside quoted names can be recognised.
    for (int q = 0; (q < aList.length()) && (aList.indexOf("\"", q) != -1); q = aList.indexOf("\"", q) + 1) {
      quotePositions.addElement(new Integer(aList.indexOf("\"", q)));
    }
    int i = 0;
    while (i < aList.length()) {
      int j = i;
      int k;
      if (aList.indexOf(",", i) != -1) {
        // A comma inside a quote pair extends the entry to the next comma, or to the end. In
        // "\"Doe, J\" <j@x>, b@y" the comma at 4 lies between quotes 0 and 7, so the entry ends at
        // 14 and " b@y" follows.
        if ((quotePositions.size() > 0) && (isInQuotedRange(aList.indexOf(",", i), quotePositions))) {
          k = aList.indexOf(",", i);
          int m;
          if ((m = aList.indexOf(",", k + 1)) != -1) k = m;
          else k = aList.length();
        }
        else {
          k = aList.indexOf(",", i);
        }
        entries.addElement(aList.substring(j, k));
        i = k + 1;
      } else {
        k = aList.length();
        entries.addElement(aList.substring(j, k));
        i = k + 1;
      }
    }
    return entries;
  }

  private static boolean isInQuotedRange(int aPos, Vector aQuotePositions)
  {
    boolean result = false;

    try {
      // Quotes are taken in pairs (0,1), (2,3) and so on, and a position strictly between a pair
      // is inside. An unpaired last quote makes elementAt throw, which is caught and gives false.
      for (int i = 0; i < aQuotePositions.size(); i += 2) {
        if ((((Integer)aQuotePositions.elementAt(i)).intValue() < aPos) && (aPos < ((Integer)aQuotePositions.elementAt(i + 1)).intValue()))
          return true;
        result = false;
      }
      return result;
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Returns the text between the first two double quotes, or else the trimmed text before the last
   * space ahead of '@'. "John Smith j@x" gives "John Smith", "j@x" gives "", and any exception
   * leaves "".
   */
  public static final String extractName(String aEntry) {
    String name = "";

    try
    {
      if (aEntry.indexOf("\"") != -1) {
        name = aEntry.substring(aEntry.indexOf("\"") + 1, aEntry.indexOf("\"", aEntry.indexOf("\"") + 1));
      }
      else
      {
        int i = aEntry.indexOf("@");
        int j = aEntry.lastIndexOf(32, i) != -1 ? aEntry.lastIndexOf(32, i) + 1 : 0;

        name = aEntry.substring(0, j).trim();
      }
    } catch (Exception e) {
    }
    return name;
  }

  /**
   * Returns the text between the first '<' and '>', or else the space-delimited word containing
   * '@'. " b@y" gives "b@y", and any exception leaves "".
   */
  public static final String extractAddress(String aEntry) {
    String address = "";
    int i = 0;
    int j = 0;
    try
    {
      if (aEntry.indexOf("<") != -1) {
        address = aEntry.substring(aEntry.indexOf("<") + 1, aEntry.indexOf(">"));
      }
      else
      {
        i = aEntry.indexOf("@");
        if (aEntry.lastIndexOf(32, i) != -1)
          j = aEntry.lastIndexOf(32, i) + 1;
        else {
          j = 0;
        }
        int k = aEntry.indexOf(32, i) != -1 ? aEntry.indexOf(32, i) : aEntry.length();

        address = aEntry.substring(j, k);
      }
    } catch (Exception e) {
    }
    return address;
  }
}
