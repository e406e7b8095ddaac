/*
 * Builds outgoing client requests and renders them to bytes for three bindings: XML provisioning
 * requests (binding 5), IMAP commands (6) and SMTP commands (7). Static factories fix each
 * message's binding, a numeric type code, its transaction, a positional params array and an
 * attribute table keyed by Integer constants. renderMessage checks that exactly one message is
 * given and that its binding matches, then hands it to the renderer for that binding, which picks
 * a branch by msgType and reads the same keys the factory stored. Each IMAP factory except those
 * for raw and plain messages draws a tag from ServerCodes.nextId at creation, so getTag and the
 * rendered prefix agree. Rendering an account-add request can write an assigned slot back into
 * params, which getAccountName then reports.
 */
package unnamed;

import java.util.Hashtable;

public final class ImapClientMsg extends TemplateFormatter
{
  /**
   * Read only while the class initializes: each constant below takes the current value and then
   * increments it, so codes run 0, 1, 2 in textual order, from APPEND_MSG = 0 to GREETING_MSG =
   * 31. It must stay declared above them, and inserting or reordering any constant renumbers every
   * later code, public ones included.
   */
  private static short nextTypeCode = 0;

  private static final short APPEND_MSG = nextTypeCode++;
  private static final short RAW_MSG = nextTypeCode++;
  private static final short COPY_MSG = nextTypeCode++;
  private static final short STORE_DELETE_MSG = nextTypeCode++;
  private static final short STORE_SEEN_MSG = nextTypeCode++;
  private static final short EXPUNGE_MSG = nextTypeCode++;
  private static final short FETCH_PART_MSG = nextTypeCode++;
  private static final short FETCH_STRUCTURE_MSG = nextTypeCode++;
  private static final short FETCH_HEADER_RANGE_MSG = nextTypeCode++;
  private static final short FETCH_HEADERS_MSG = nextTypeCode++;
  private static final short FETCH_PART_ALT_MSG = nextTypeCode++;

  private static final short URL_AUTH_MSG = nextTypeCode++;

  private static final short LIST_MSG = nextTypeCode++;
  private static final short LOGIN_MSG = nextTypeCode++;
  private static final short LOGOUT_MSG = nextTypeCode++;
  private static final short SEARCH_MSG = nextTypeCode++;
  private static final short SEARCH_UNSEEN_MSG = nextTypeCode++;
  private static final short SELECT_MSG = nextTypeCode++;
  private static final short PLAIN_MSG = nextTypeCode++;

  private static final short ACCOUNT_ADD_MSG = nextTypeCode++;
  private static final short ACCOUNT_DELETE_MSG = nextTypeCode++;
  private static final short ACCOUNT_ADD_STORED_MSG = nextTypeCode++;

  /**
   * These SMTP codes are public so other classes can compare msgType against them, but their
   * numbers still depend on how many constants are declared above.
   */
  public static final short AUTH_LOGIN_MSG = nextTypeCode++;
  public static final short AUTH_PASSWORD_MSG = nextTypeCode++;
  public static final short AUTH_USER_MSG = nextTypeCode++;
  public static final short BDAT_MSG = nextTypeCode++;
  public static final short BURL_MSG = nextTypeCode++;
  public static final short EHLO_MSG = nextTypeCode++;
  public static final short MAIL_FROM_MSG = nextTypeCode++;
  public static final short QUIT_MSG = nextTypeCode++;
  public static final short RCPT_TO_MSG = nextTypeCode++;

  public static final short GREETING_MSG = nextTypeCode++;


  /**
   * Works like nextTypeCode: TOU_KEY gets 0, NOTIFY_KEY 1 and so on. Hashtable looks keys up with
   * equals, so it is the distinct counter values, not the distinct Integer objects, that keep
   * attributes apart.
   */
  private static int keyCounter = 0;

  /**
   * A fresh Object that equals nothing else; createAccountAdd stores it under TOU_KEY only to mark
   * the entry as present.
   */
  private static final Object PRESENT_MARKER = new Object();

  /**
   * Public, so a caller can replace the marker through setAttribute. The provisioning renderer
   * emits AcceptTOU only when this entry is the very MailTextHelper.TRUE object, because it
   * compares references.
   */
  public static final Integer TOU_KEY = new Integer(keyCounter++);
  
  private static final Integer NOTIFY_KEY = new Integer(keyCounter++);
  private static final Integer STORE_CREDENTIALS_KEY = new Integer(keyCounter++);
  private static final Integer NOTIFY_KEY_STORED = new Integer(keyCounter++);
  private static final Integer STORE_CREDENTIALS_KEY_STORED = new Integer(keyCounter++);

  private static final Integer USER_KEY = new Integer(keyCounter++);
  private static final Integer PASSWORD_KEY = new Integer(keyCounter++);
  private static final Integer RECIPIENT_KEY = new Integer(keyCounter++);
  private static final Integer DATA_KEY = new Integer(keyCounter++);
  private static final Integer LAST_FLAG_KEY = new Integer(keyCounter++);
  private static final Integer URL_KEY = new Integer(keyCounter++);
  private static final Integer URL_LAST_KEY = new Integer(keyCounter++);

  private static final Integer UID_SET_KEY = new Integer(keyCounter++);
  private static final Integer MAILBOX_KEY = new Integer(keyCounter++);
  private static final Integer RAW_KEY = new Integer(keyCounter++);
  private static final Integer SIZE_KEY = new Integer(keyCounter++);

  private static final Integer DEST_KEY = new Integer(keyCounter++);
  private static final Integer DEST_LIST_KEY = new Integer(keyCounter++);

  private static final Integer SEEN_UID_KEY = new Integer(keyCounter++);
  private static final Integer SEEN_FLAG_KEY = new Integer(keyCounter++);

  private static final Integer TAG_KEY = new Integer(keyCounter++);

  private static final Integer PART_UID_KEY = new Integer(keyCounter++);
  private static final Integer PART_NAME_KEY = new Integer(keyCounter++);
  private static final Integer PART_SPEC_KEY = new Integer(keyCounter++);
  private static final Integer START_KEY = new Integer(keyCounter++);
  private static final Integer END_KEY = new Integer(keyCounter++);

  private static final Integer STRUCTURE_UID_KEY = new Integer(keyCounter++);

  private static final Integer RANGE_START_KEY = new Integer(keyCounter++);
  private static final Integer RANGE_END_KEY = new Integer(keyCounter++);

  private static final Integer FIELDS_KEY = new Integer(keyCounter++);
  
  private static final Integer SEARCH_KEY = new Integer(keyCounter++);
  private static final Integer MAILBOX_NAME_KEY = new Integer(keyCounter++);
  private static final Integer URL_USER_KEY = new Integer(keyCounter++);
  private static final Integer URL_UID_KEY = new Integer(keyCounter++);
  private static final Integer URL_SECTION_KEY = new Integer(keyCounter++);


  
  /**
   * Selects the renderer in renderMessage and must equal the binding passed there.
   */
  public short binding;
  /**
   * One of the type codes above; each renderer branches on it.
   */
  public short msgType;
  public ImapTransaction transaction;

  /**
   * Positional values read at MailService index constants such as MODE_SMTP and MODE_HTTP. The
   * array is held, not copied, so a slot written during rendering is visible to whoever holds it.
   */
  String[] params;
  /**
   * Null for greeting, EHLO, AUTH LOGIN and QUIT messages, whose render branches read no
   * attributes. setAttribute, getTag and getMailboxName need a non-null table.
   */
  private Hashtable attributes;



  /**
   * Stores every argument as given; only the factories below call it, and they decide which of
   * params and attributes may be null.
   */
  private ImapClientMsg(short binding, short msgType, ImapTransaction account, String[] params, Hashtable attributes)
  {
    this.binding = binding;
    this.msgType = msgType;
    this.transaction = account;
    this.params = params;
    this.attributes = attributes;
  }

  //
  // getters
  //

  public final String getAccountName()
  {
    // Reads the same params slot that the renderers send as the slot number. After an account-add
    // render fills a blank slot, this returns the assigned index. Needs non-null params, which
    // most SMTP factories do not supply.
    return(this.params[MailService.MODE_SMTP]);
  }


  //
  // rendering (client message -> byte array)
  //

  public static byte[] renderMessage(ImapClientMsg[] aImapClientMsgs, short binding)
  {
    // Exactly one message per call: a null array, an empty one or one with two or more entries all
    // fail before anything is rendered.
    if (aImapClientMsgs == null || aImapClientMsgs.length != 1)
    {
      String s = "ImapClientMsg.getRenderedImapMessage: aImapClientMsgs assert failed";

      throw new NullPointerException(s);
    }

    ImapClientMsg cm = aImapClientMsgs[0];

    // Guards against rendering a message with the wrong protocol's renderer. For example, an SMTP
    // message (binding 7) passed with binding 6 fails here.
    if (cm.binding != binding)
    {
      String s = "ImapClientMsg.getRenderedImapMessage: binding mismatch (" + cm.binding +
                 " != " + binding + ")";

      throw new NullPointerException(s);
    }

    // Binding 5 produces an XML provisioning document, 6 an IMAP command line, 7 an SMTP command
    // line.
    if (binding == 5)
    {
      return(renderProvisioning(cm));
    }
    else if (binding == 6)
    {
      return(renderImap(cm));
    }
    else if (binding == 7)
    {
      return(renderSmtp(cm));
    }

    // Any other binding value is rejected, so every path either returns bytes or throws.
    String s = "ImapClientMsg.getRenderedImapMessage: invalid binding=" + binding;

    throw new NullPointerException(s);
  }




  //
  // attributes
  //

  public final synchronized void setAttribute(Integer key, Object value)
  {
    // Hashtable refuses null values, so a null value removes the key instead; a missing key then
    // reads back as null, or as false through getFlag. Hashtable methods are synchronized
    // themselves, and this method holds the message's monitor for the whole choice.
    if (value == null)
    {
      this.attributes.remove(key);
    }
    else
    {
      this.attributes.put(key, value);
    }
  }



  //
  // msg factories
  //

  private static void putIfNotNull(Hashtable attributes, Integer key, Object value)
  {
    // Optional factory arguments go through here, because Hashtable.put throws on a null value; an
    // omitted value simply leaves the key absent.
    if (value != null)
    {
      attributes.put(key, value);
    }
  }





  //
  // msg factories (prov)
  //

  public static ImapClientMsg createAccountAdd(ImapTransaction account,
                                               String[] params,
                                               Boolean notifyOn,
                                               Boolean storeCredentials)
  {
    // notifyOn and storeCredentials are put directly, so both must be non-null or the put throws.
    Hashtable attributes = new Hashtable(5);

    attributes.put(NOTIFY_KEY, notifyOn);
    attributes.put(STORE_CREDENTIALS_KEY, storeCredentials);
    // Marks the TOU entry as present. renderProvisioning still emits AcceptTOU only if this entry
    // is later replaced by MailTextHelper.TRUE.
    attributes.put(TOU_KEY, PRESENT_MARKER);

    return(new ImapClientMsg((short) 5, ACCOUNT_ADD_MSG, account, params, attributes));
  }

  public static ImapClientMsg createAccountDelete(ImapTransaction account,
                                                  String[] params)
  {
    Hashtable attributes = new Hashtable(3);

    return(new ImapClientMsg((short) 5, ACCOUNT_DELETE_MSG, account, params, attributes));
  }

  public static ImapClientMsg createAccountAddStored(ImapTransaction account,
                                                     String[] params,
                                                     Boolean notifyOn,
                                                     Boolean storeCredentials)
  {
    Hashtable attributes = new Hashtable(3);

    // Uses separate keys from createAccountAdd; the ACCOUNT_ADD_STORED branch reads only these, so
    // the two factories cannot share flag entries.
    attributes.put(NOTIFY_KEY_STORED, notifyOn);
    attributes.put(STORE_CREDENTIALS_KEY_STORED, storeCredentials);

    return(new ImapClientMsg((short) 5, ACCOUNT_ADD_STORED_MSG, account, params, attributes));
  }






  //
  // msg factories (smtp)
  //

  public static ImapClientMsg createGreeting(ImapTransaction account)
  {
    // Carries no params or attributes; renderSmtp returns an empty byte array for it.
    return(new ImapClientMsg((short) 7, GREETING_MSG, account, null, null));
  }

  public static ImapClientMsg createEhlo(ImapTransaction account)
  {
    return(new ImapClientMsg((short) 7, EHLO_MSG, account, null, null));
  }

  public static ImapClientMsg createAuthLogin(ImapTransaction account)
  {
    return(new ImapClientMsg((short) 7, AUTH_LOGIN_MSG, account, null, null));
  }

  public static ImapClientMsg createAuthUser(ImapTransaction account,
                                             String user)
  {
    Hashtable attributes = new Hashtable(1);

    // user is put directly and must be non-null; renderSmtp Base64-encodes it.
    attributes.put(USER_KEY, user);

    return(new ImapClientMsg((short) 7, AUTH_USER_MSG, account, null, attributes));
  }

  public static ImapClientMsg createAuthPassword(ImapTransaction account,
                                                 String password)
  {
    Hashtable attributes = new Hashtable(3);

    // password must be non-null for the same reason.
    attributes.put(PASSWORD_KEY, password);

    return(new ImapClientMsg((short) 7, AUTH_PASSWORD_MSG, account, null, attributes));
  }

  public static ImapClientMsg createMailFrom(ImapTransaction account,
                                             String[] params)
  {
    // The table stays empty because the MAIL FROM branch takes the sender, slot, mode and
    // credentials from params.
    Hashtable attributes = new Hashtable(1);

    return(new ImapClientMsg((short) 7,
                             MAIL_FROM_MSG,
                             account,
                             params,
                             attributes));
  }

  public static ImapClientMsg createRcptTo(ImapTransaction account,
                                           String recipient)
  {
    Hashtable attributes = new Hashtable(3);

    // A leading "recent:" on the recipient is stripped at render time, not here.
    attributes.put(RECIPIENT_KEY, recipient);

    return(new ImapClientMsg((short) 7, RCPT_TO_MSG, account, null, attributes));
  }

  public static ImapClientMsg createBdat(ImapTransaction account,
                                         String data, Boolean last)
  {
    Hashtable attributes = new Hashtable(3);

    // Both data and last must be non-null. last is later tested with equals against
    // MailTextHelper.TRUE.
    attributes.put(DATA_KEY, data);
    attributes.put(LAST_FLAG_KEY, last);

    return(new ImapClientMsg((short) 7, BDAT_MSG, account, null, attributes));
  }

  public static ImapClientMsg createBurl(ImapTransaction account,
                                         String url, Boolean last)

  {
    Hashtable attributes = new Hashtable(3);

    // Same as createBdat: url and last must be non-null.
    attributes.put(URL_KEY, url);
    attributes.put(URL_LAST_KEY, last);

    return(new ImapClientMsg((short) 7, BURL_MSG, account, null, attributes));
  }

  public static ImapClientMsg createQuit(ImapTransaction account)
  {
    return(new ImapClientMsg((short) 7, QUIT_MSG, account, null, null));
  }



  //
  // msg factories (imap)
  //

  public static ImapClientMsg createStoreDelete(ImapTransaction account,
                                                String[] params,
                                                String[] uids)
  {
    Hashtable attributes = new Hashtable(3);

    // The tag is fixed at creation, so getTag returns the same value that renderImap puts in front
    // of the command.
    attributes.put(TAG_KEY, ServerCodes.nextId());
    // Joined into one comma-separated UID set at creation and sent unchanged after UID STORE.
    attributes.put(UID_SET_KEY, MailTextHelper.joinStrings(uids, ',', false));

    return(new ImapClientMsg((short) 6, STORE_DELETE_MSG, account, params, attributes));
  }


  /**
   * size is sent in braces after the quoted mailbox name, for example {120} for size "120".
   */
  public static ImapClientMsg createAppend(ImapTransaction account,
                                           String[] params,
                                           String mailboxName,
                                           String size)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    attributes.put(MAILBOX_KEY, mailboxName);
    attributes.put(SIZE_KEY, size);

    return(new ImapClientMsg((short) 6, APPEND_MSG, account, params, attributes));
  }

  public static ImapClientMsg createRawCommand(ImapTransaction account,
                                               String[] params,
                                               String tag,
                                               String raw)
  {
    // The caller provides the tag. renderImap adds no tag prefix for raw messages and sends raw as
    // given, followed by CRLF.
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, tag);
    attributes.put(RAW_KEY, raw);

    return(new ImapClientMsg((short) 6, RAW_MSG, account, params, attributes));
  }

  public static ImapClientMsg createCopy(ImapTransaction account,
                                         String[] params,
                                         String uidSet,
                                         String[] destFolders)
  {
    Hashtable attributes = new Hashtable(5);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    // The UID set is stored under DEST_KEY and the joined folder names under DEST_LIST_KEY; the
    // COPY branch reads them back in that same pairing.
    attributes.put(DEST_KEY, uidSet);
    // Several folders become one comma-joined string, which is then quoted as a single mailbox
    // argument.
    attributes.put(DEST_LIST_KEY, MailTextHelper.joinStrings(destFolders, ',', false));

    return(new ImapClientMsg((short) 6,
                             COPY_MSG,
                             account,
                             params,
                             attributes));
  }

  public static ImapClientMsg createSetSeen(ImapTransaction account,
                                            String[] params,
                                            String uidSet,
                                            Boolean flagValue)
  {
    Hashtable attributes = new Hashtable(5);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    // Both values are optional. A missing flag renders as "-FLAGS", because getFlag treats an
    // absent entry as false.
    putIfNotNull(attributes, SEEN_UID_KEY, uidSet);
    putIfNotNull(attributes, SEEN_FLAG_KEY, flagValue);

    return(new ImapClientMsg((short) 6, STORE_SEEN_MSG, account, params, attributes));
  }

  public static ImapClientMsg createExpunge(ImapTransaction account,
                                            String[] params)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());

    return(new ImapClientMsg((short) 6, EXPUNGE_MSG, account, params, attributes));
  }

  public static ImapClientMsg createLogout(ImapTransaction account,
                                           String[] params)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());

    return(new ImapClientMsg((short) 6, LOGOUT_MSG, account, params, attributes));
  }

  public static ImapClientMsg createFetchPart(ImapTransaction account,
                                              String[] params,
                                              String uid,
                                              String partName,
                                              Integer start,
                                              Integer end)
  {
    Hashtable attributes = new Hashtable(5);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    // Keys are set only when given, but the FETCH_PART branch calls toString on start and end, so
    // in practice both must be supplied.
    putIfNotNull(attributes, PART_UID_KEY, uid);
    putIfNotNull(attributes, PART_NAME_KEY, partName);
    putIfNotNull(attributes, START_KEY, start);
    putIfNotNull(attributes, END_KEY, end);

    return(new ImapClientMsg((short) 6,
                             FETCH_PART_MSG,
                             account,
                             params,
                             attributes));
  }

  /**
   * Identical to createFetchPart except that the section text is stored under PART_SPEC_KEY; both
   * render to the same UID FETCH form.
   */
  public static ImapClientMsg createFetchPartAlt(ImapTransaction account,
                                                 String[] params,
                                                 String uid,
                                                 String partSpec,
                                                 Integer start,
                                                 Integer end)
  {
    Hashtable attributes = new Hashtable(5);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    putIfNotNull(attributes, PART_UID_KEY, uid);
    putIfNotNull(attributes, PART_SPEC_KEY, partSpec);
    putIfNotNull(attributes, START_KEY, start);
    putIfNotNull(attributes, END_KEY, end);

    return(new ImapClientMsg((short) 6,
                             FETCH_PART_ALT_MSG,
                             account,
                             params,
                             attributes));
  }

  public static ImapClientMsg createFetchStructure(ImapTransaction account,
                                                   String[] params,
                                                   String uid)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    attributes.put(STRUCTURE_UID_KEY, uid);

    return(new ImapClientMsg((short) 6,
                             FETCH_STRUCTURE_MSG,
                             account,
                             params,
                             attributes));
  }

  public static ImapClientMsg createFetchHeaderRange(ImapTransaction account,
                                                     String[] params,
                                                     Integer start,
                                                     Integer end)
  {
    Hashtable attributes = new Hashtable(5);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    // Put directly, so start and end must be non-null. They become a sequence range such as 1:20.
    attributes.put(RANGE_START_KEY, start);
    attributes.put(RANGE_END_KEY, end);
    
    return(new ImapClientMsg((short) 6,
                             FETCH_HEADER_RANGE_MSG,
                             account,
                             params,
                             attributes));
  }

  public static ImapClientMsg createFetchHeaders(ImapTransaction account,
                                                 String[] params,
                                                 String[] uids)
  {
    Hashtable attributes = new Hashtable(5);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    // The UID array is stored unjoined under FIELDS_KEY, and the FETCH_HEADERS branch joins it at
    // render time.
    attributes.put(FIELDS_KEY, uids);

    return(new ImapClientMsg((short) 6,
                             FETCH_HEADERS_MSG,
                             account,
                             params,
                             attributes));
  }




  public static ImapClientMsg createList(ImapTransaction account,
                                         String[] params)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());

    return(new ImapClientMsg((short) 6, LIST_MSG, account, params, attributes));
  }

  public static ImapClientMsg createLogin(ImapTransaction account,
                                          String[] params)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());

    return(new ImapClientMsg((short) 6, LOGIN_MSG, account, params, attributes));
  }

  public static ImapClientMsg createSearch(ImapTransaction account,
                                           String[] params,
                                           String search)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    attributes.put(SEARCH_KEY, search);

    return(new ImapClientMsg((short) 6, SEARCH_MSG, account, params, attributes));
  }

  public static ImapClientMsg createSelect(ImapTransaction account,
                                           String[] params,
                                           String mailboxName)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    attributes.put(MAILBOX_NAME_KEY, mailboxName);

    return(new ImapClientMsg((short) 6, SELECT_MSG, account, params, attributes));
  }

  public static ImapClientMsg createSearchUnseen(ImapTransaction account,
                                                 String[] params)
  {
    Hashtable attributes = new Hashtable(3);

    attributes.put(TAG_KEY, ServerCodes.nextId());

    return(new ImapClientMsg((short) 6, SEARCH_UNSEEN_MSG, account, params, attributes));
  }

  public static ImapClientMsg createPlain(ImapTransaction account,
                                          String[] params)
  {
    // No tag and no attributes. renderImap adds no prefix for PLAIN_MSG and has no branch for it,
    // so it renders to zero bytes.
    Hashtable attributes = new Hashtable(1);

    return(new ImapClientMsg((short) 6, PLAIN_MSG, account, params, attributes));
  }



  public static ImapClientMsg createUrlAuth(ImapTransaction account,
                                            String[] params,
                                            String userName,
                                            String uid,
                                            String section)
  {
    Hashtable attributes = new Hashtable(5);

    attributes.put(TAG_KEY, ServerCodes.nextId());
    // Only spaces are encoded before the name goes into the URL, for example "a b" becomes
    // "a%20b". Other characters pass unchanged.
    String encodedUserName = MailTextHelper.replaceAll(userName, " ", "%20");
    attributes.put(URL_USER_KEY, encodedUserName);
    attributes.put(URL_UID_KEY, uid);
    attributes.put(URL_SECTION_KEY, section);

    return(new ImapClientMsg((short) 6,
                             URL_AUTH_MSG,
                             account,
                             params,
                             attributes));
  }



  //
  // renderers
  //


  private static void appendHeader(StringBuffer sb, String command)
  {
    // Opens the request envelope. The Command element names the operation, and the client version
    // comes from EmailAccounts.version; appendFooter must close the Data and ProvisioningRequest
    // elements opened here.
    sb.append("<?xml version=\"1.0\"?><ProvisioningRequest><Header>");
    sb.append("<Command>").append(command).append("</Command>");
    sb.append("<ClientVersion>").append(EmailAccounts.version).append("</ClientVersion>");
    sb.append("</Header><Data>");
  }

  private static void appendFooter(StringBuffer sb, short mode)
  {
    // Only modes 2 and 3 get an extra client-ID element before the closing tags.
    if (mode == 2 || mode == 3)
    {
      sb.append("<AOLClientID>").append("YOUR_CLIENT_ID").append("</AOLClientID>");
    }

    sb.append("</Data></ProvisioningRequest>");
  }


  private static byte[] renderProvisioning(ImapClientMsg cm)
  {
    short msgType = cm.msgType;

    StringBuffer prov = new StringBuffer(512);

    if (msgType == ACCOUNT_ADD_MSG)
    {
      // getFlag is true only when the stored Boolean equals MailTextHelper.TRUE, so the flags
      // become 1 or 0 for the XML.
      int notifyOn = cm.getFlag(NOTIFY_KEY) ? 1 : 0;
      int storeCredentials = cm.getFlag(STORE_CREDENTIALS_KEY) ? 1 : 0;

      // The mode travels as a decimal string in params; a non-numeric value throws
      // NumberFormatException here.
      short mode = Short.parseShort(cm.params[MailService.MODE_HTTP]);
      // Each value is escaped before it is placed into the XML. xmlEscape returns null for null
      // input, so later startsWith calls need non-null email and address.
      String email = xmlEscape(cm.params[MailService.MODE_SECURE]);
      String address = xmlEscape(cm.params[MailService.MODE_PLAIN]);
      String password = xmlEscape(cm.params[MailService.MODE_DONE]);
      String digest = xmlEscape(cm.params[MailService.MODE_IMAP]);
      String slot = xmlEscape(cm.params[MailService.MODE_SMTP]);

      Object presentTou = cm.attributes.get(TOU_KEY);

      // A blank slot gets the next free slot index from EmailAccounts, for example "3".
      if (MailTextHelper.isBlank(slot))
      {
        slot = "" + EmailAccounts.getFreeSlotIndex();

        // Writing the assigned slot back into the shared params array lets getAccountName and
        // later messages that reuse this array see the slot the server was told.
        cm.params[MailService.MODE_SMTP] = slot;
      }

      appendHeader(prov, "EmailAccountAdd");

      // In mode 8 a leading "recent:" is removed from the login and address, for example
      // "recent:x" becomes "x". Escaping cannot alter the prefix, because it contains no escaped
      // character.
      if (mode == 8)
      {
        String PREFIX = "recent:";

        email = email.startsWith(PREFIX) ? email.substring(PREFIX.length(), email.length()) : email;
        address = address.startsWith(PREFIX) ? address.substring(PREFIX.length(), address.length()) : address;
      }


      prov.append(TemplateFormatter.format("<SlotNumber>%1</SlotNumber>" +
                                           "<EmailAccountLoginName>%2</EmailAccountLoginName>" +
                                           "<EmailAccountNotificationOn>%3</EmailAccountNotificationOn>" +
                                           "<StoreCredentials>%4</StoreCredentials>",
                                           new String[] {slot, email, "" + notifyOn, "" + storeCredentials}));

      // Either the address or, when the address is blank, the digest identifies the account; the
      // two elements are never both sent.
      if (MailTextHelper.isBlank(address))
      {
        prov.append(TemplateFormatter.format("<EmailAccountDigest>%1</EmailAccountDigest>",
                                             new String[] {digest}));
      }
      else
      {
        prov.append(TemplateFormatter.format("<EmailAccountAddress>%1</EmailAccountAddress>",
                                             new String[] {address}));
      }

      // A blank password is left out entirely rather than sent as an empty element.
      if (!MailTextHelper.isBlank(password))
      {
        prov.append(TemplateFormatter.format("<EmailAccountPassword>%1</EmailAccountPassword>",
                                             new String[] {password}));
      }

      if (presentTou == MailTextHelper.TRUE)
      {
        prov.append("<AcceptTOU>1</AcceptTOU>");
      }

      appendFooter(prov, mode);
    }
    else if (msgType == ACCOUNT_DELETE_MSG)
    {
      // Unlike the add branches, values are escaped only when used, and only the one chosen value
      // is used.
      short mode = Short.parseShort(cm.params[MailService.MODE_HTTP]);
      String slot = cm.params[MailService.MODE_SMTP];
      String format = "<SlotNumber>%1</SlotNumber>";
      String[] args;

      // Falls back to identifying the account by digest when no slot is known. The format string
      // and its argument change together so the template and value stay paired.
      if (MailTextHelper.isBlank(slot))
      {
        String digest = cm.params[MailService.MODE_IMAP];

        args = new String[]{xmlEscape(digest)};
        format = "<EmailAccountDigest>%1</EmailAccountDigest>";
      }
      else
      {
        args = new String[]{xmlEscape(slot)};
      }

      appendHeader(prov, "EmailAccountDelete");
      prov.append(TemplateFormatter.format(format, args));
      appendFooter(prov, mode);
    }
    else if (msgType == ACCOUNT_ADD_STORED_MSG)
    {
      // Re-sends an account add under the same EmailAccountAdd command, but reads its flags from
      // the stored-variant keys and never assigns a slot.
      short mode = Short.parseShort(cm.params[MailService.MODE_HTTP]);
      String slot = xmlEscape(cm.params[MailService.MODE_SMTP]);
      String email = xmlEscape(cm.params[MailService.MODE_SECURE]);
      String address = xmlEscape(cm.params[MailService.MODE_PLAIN]);
      String password = xmlEscape(cm.params[MailService.MODE_DONE]);
      String digest = xmlEscape(cm.params[MailService.MODE_IMAP]);

      int notifyOn = cm.getFlag(NOTIFY_KEY_STORED) ? 1 : 0;
      int storeCredentials = cm.getFlag(STORE_CREDENTIALS_KEY_STORED) ? 1 : 0;

      appendHeader(prov, "EmailAccountAdd");

      if (mode == 8)
      {
        String PREFIX = "recent:";

        email = email.startsWith(PREFIX) ? email.substring(PREFIX.length(), email.length()) : email;
        address = address.startsWith(PREFIX) ? address.substring(PREFIX.length(), address.length()) : address;
      }

      prov.append(TemplateFormatter.format("<SlotNumber>%1</SlotNumber>" +
                                           "<EmailAccountLoginName>%2</EmailAccountLoginName>" +
                                           "<EmailAccountNotificationOn>%3</EmailAccountNotificationOn>" +
                                           "<StoreCredentials>%4</StoreCredentials>",
                                           new String[] {slot, email, "" + notifyOn, "" + storeCredentials}));

      if (MailTextHelper.isBlank(address))
      {
        prov.append(TemplateFormatter.format("<EmailAccountDigest>%1</EmailAccountDigest>",
                                             new String[] {digest}));
      }
      else
      {
        prov.append(TemplateFormatter.format("<EmailAccountAddress>%1</EmailAccountAddress>",
                                             new String[] {address}));
      }

      // Here the password is sent only for modes 2 and 3, and it is sent even when blank, unlike
      // the ACCOUNT_ADD branch.
      if (mode == 2 || mode == 3)
      {
        prov.append(TemplateFormatter.format("<EmailAccountPassword>%1</EmailAccountPassword>",
                                             new String[] {password}));
      }

      appendFooter(prov, mode);
    }
    else
    {
      // A provisioning-bound message with a non-provisioning type code ends here.
      String s = "ImapClientMsg.getRenderedProvProtocolMessage: unhandled msgType=" + msgType;

      throw new NullPointerException(s);
    }

    // The document is encoded with the platform default charset.
    return(prov.toString().getBytes());
  }



  private static byte[] renderImap(ImapClientMsg cm)
  {
    short msgType = cm.msgType;

    StringBuffer imap = new StringBuffer(256);

    // Every IMAP command except plain and raw starts with its stored tag and a space, for example
    // "<tag> SELECT ...".
    if (msgType != PLAIN_MSG && msgType != RAW_MSG)
    {
      imap.append(cm.getTag()).append(" ");
    }

    if (msgType == FETCH_HEADER_RANGE_MSG)
    {
      Integer rangeStart = cm.getInteger(RANGE_START_KEY);
      Integer rangeEnd = cm.getInteger(RANGE_END_KEY);

      // A plain FETCH over a message-sequence range, for example start 1 and end 20 gives FETCH
      // 1:20. PEEK leaves the seen flag alone. Null start or end throws here.
      imap.append(TemplateFormatter.format("FETCH %1 " +
                                           "(UID FLAGS BODY.PEEK[HEADER.FIELDS " +
                                           "(SUBJECT DATE FROM TO CC X-HAS-ATTACH " +
                                           "X-ORIGINALTO)])\r\n",
                                           new String[] {rangeStart.toString() + ":" + rangeEnd.toString()}));
    }
    else if (msgType == FETCH_HEADERS_MSG)
    {
      String[] uids = (String[]) cm.getObject(FIELDS_KEY);

      // Same header list as the range fetch, but addressed by UID. The UIDs are joined at this
      // point, for example {"4","9"} gives 4,9.
      imap.append(TemplateFormatter.format("UID FETCH %1 " +
                                           "(UID FLAGS BODY.PEEK[HEADER.FIELDS " +
                                           "(SUBJECT DATE FROM TO CC X-HAS-ATTACH " +
                                           "X-ORIGINALTO)])\r\n",
                                           new String[] {MailTextHelper.joinStrings(uids, ',', false)}));
    }
    else if (msgType == LOGIN_MSG)
    {
      String slot = cm.params[MailService.MODE_SMTP];

      String userName;
      String password;

      short mode = Short.parseShort(cm.params[MailService.MODE_HTTP]);

      // Unless provider field 7 for this mode is exactly "1", the login name is the literal CMV
      // and the password comes from the MODE_AUTH slot; otherwise the account's own address and
      // password are used.
      if (!"1".equals(EmailAccounts.getProviderField(mode, (short)7)))
      {
        userName = "CMV";
        password = cm.params[MailService.MODE_AUTH];
      }
      else
      {
        userName = cm.params[MailService.MODE_PLAIN];
        password = cm.params[MailService.MODE_DONE];
      }

      imap.append(TemplateFormatter.format("LOGIN CMV\\%1\\%2 CMV\\%3\r\n",
                                           new String[] {stripLineBreaks(userName),
                                                         stripLineBreaks(slot),
                                                         stripLineBreaks(password)}));
    }
    else if (msgType == SEARCH_MSG)
    {
      String search = cm.getString(SEARCH_KEY);

      // The search text is sent unquoted after SEARCH, with only line breaks removed.
      imap.append(TemplateFormatter.format("SEARCH %1\r\n", new String[] {stripLineBreaks(search)}));
    }
    else if (msgType == SELECT_MSG)
    {
      String mailboxName = cm.getString(MAILBOX_NAME_KEY);

      // The mailbox name is wrapped in double quotes after quotedEscape, so an embedded quote or
      // backslash does not end the quoted string early.
      imap.append(TemplateFormatter.format("SELECT \"%1\"\r\n",
                                           new String[] {quotedEscape(mailboxName)}));
    }
    else if (msgType == SEARCH_UNSEEN_MSG)
    {
      imap.append("SEARCH UNSEEN UNDELETED\r\n");
    }
    else if (msgType == LIST_MSG)
    {
      // An empty reference with the % wildcard lists mailboxes at the top level of the hierarchy.
      imap.append("LIST \"\" \"%\"\r\n");
    }
    else if (msgType == FETCH_STRUCTURE_MSG)
    {
      String uid = cm.getString(STRUCTURE_UID_KEY);

      imap.append(TemplateFormatter.format("UID FETCH %1 (BODYSTRUCTURE)\r\n",
                                           new String[] {uid}));
    }
    else if (msgType == FETCH_PART_MSG)
    {
      String uid = cm.getString(PART_UID_KEY);
      String partName = cm.getString(PART_NAME_KEY);
      Integer start = cm.getInteger(START_KEY);
      Integer end = cm.getInteger(END_KEY);

      // IMAP reads the second number of <a.b> as a length in octets, so the value stored under
      // END_KEY is sent as that length. Null start or end throws on toString.
      imap.append(TemplateFormatter.format("UID FETCH %1 (BODY[%2]<%3.%4>)\r\n",
                                           new String[] {uid,
                                                         partName,
                                                         start.toString(),
                                                         end.toString()}));
    }
    else if (msgType == FETCH_PART_ALT_MSG)
    {
      String uid = cm.getString(PART_UID_KEY);
      String partSpec = cm.getString(PART_SPEC_KEY);
      Integer start = cm.getInteger(START_KEY);
      Integer end = cm.getInteger(END_KEY);

      imap.append(TemplateFormatter.format("UID FETCH %1 (BODY[%2]<%3.%4>)\r\n",
                                           new String[] {uid,
                                                         partSpec,
                                                         start.toString(),
                                                         end.toString()}));
    }
    else if (msgType == URL_AUTH_MSG)
    {
      String slot = cm.params[MailService.MODE_SMTP];
      String user = cm.getString(URL_USER_KEY);
      String uid = cm.getString(URL_UID_KEY);
      String section = cm.getString(URL_SECTION_KEY);

      // The slot, the user name with spaces already encoded, the UID and the section are placed
      // into a fixed URL template and sent unescaped.
      imap.append(TemplateFormatter.format("GENURLAUTH \"imap://CMV-%1@imap.example:50143/%2/;uid=%3/;section=%4;urlauth=submit+CMV@java.client\" INTERNAL\r\n",
                                           new String[] {slot, user, uid, section}));
    }
    else if (msgType == APPEND_MSG)
    {
      String folder = cm.getString(MAILBOX_KEY);
      String size = cm.getString(SIZE_KEY);

      // Sends the literal size in braces; the message bytes themselves are not part of this
      // command.
      imap.append(TemplateFormatter.format("APPEND \"%1\" {%2}\r\n", new String[] {quotedEscape(folder),
                                                                                   stripLineBreaks(size)}));
    }
    else if (msgType == RAW_MSG)
    {
      String raw = cm.getString(RAW_KEY);

      // Raw text goes out as given, with no tag prefix and no escaping, followed by CRLF.
      imap.append(TemplateFormatter.format("%1\r\n", new String[] {raw}));
    }
    else if (msgType == COPY_MSG)
    {
      String uidSet = cm.getString(DEST_KEY);
      String destFolder = cm.getString(DEST_LIST_KEY);

      // The UID set has its line breaks stripped and the destination is quoted, for example UID
      // COPY 3,7 "Archive".
      imap.append(TemplateFormatter.format("UID COPY %1 \"%2\"\r\n", new String[] {stripLineBreaks(uidSet),
                                                                                    quotedEscape(destFolder)}));
    }
    else if (msgType == STORE_DELETE_MSG)
    {
      String uidSet = cm.getString(UID_SET_KEY);

      // Adds the deleted flag to the given UIDs; EXPUNGE removes them later.
      imap.append(TemplateFormatter.format("UID STORE %1 +FLAGS (\\deleted)\r\n", new String[] {uidSet}));
    }
    else if (msgType == STORE_SEEN_MSG)
    {
      String uidSet = cm.getString(SEEN_UID_KEY);
      boolean flagValue = cm.getFlag(SEEN_FLAG_KEY);

      // true adds the seen flag with +FLAGS and false removes it with -FLAGS.
      String flagSign = flagValue ? "+" : "-";

      imap.append(TemplateFormatter.format("UID STORE %1 %2FLAGS (\\seen)\r\n", new String[] {uidSet, flagSign}));
    }
    else if (msgType == EXPUNGE_MSG)
    {
      imap.append("EXPUNGE\r\n");
    }
    else if (msgType == LOGOUT_MSG)
    {
      imap.append("LOGOUT\r\n");
    }

    // Type codes with no branch, such as PLAIN_MSG, add nothing here, so the result may be empty
    // or only the tag prefix.
    return(imap.toString().getBytes());
  }


  private static byte[] renderSmtp(ImapClientMsg cm)
  {
    short msgType = cm.msgType;

    StringBuffer smtp = new StringBuffer(256);

    // A greeting message has nothing to send, so this returns an empty byte array.
    if (msgType == GREETING_MSG)
    {
      // greeting: nothing to send
    }
    else if (msgType == EHLO_MSG)
    {
      smtp.append("EHLO client.example\r\n");
    }
    else if (msgType == AUTH_LOGIN_MSG)
    {
      smtp.append("AUTH LOGIN\r\n");
    }
    else if (msgType == AUTH_USER_MSG)
    {
      String user = cm.getString(USER_KEY);

      // The AUTH LOGIN exchange sends each credential as Base64 of its default-charset bytes on
      // its own line.
      smtp.append(Base64.encode(user.getBytes())).append("\r\n");
    }
    else if (msgType == AUTH_PASSWORD_MSG)
    {
      String password = cm.getString(PASSWORD_KEY);

      smtp.append(Base64.encode(password.getBytes())).append("\r\n");
    }
    else if (msgType == MAIL_FROM_MSG)
    {
      String fromEmail = cm.params[MailService.MODE_PLAIN];
      String slot = cm.params[MailService.MODE_SMTP];

      String userName;
      String password;

      // Uses the same provider-field test as the IMAP LOGIN branch to choose between CMV with the
      // MODE_AUTH value and the account's own credentials.
      short mode = Short.parseShort(cm.params[MailService.MODE_HTTP]);

      if (!"1".equals(EmailAccounts.getProviderField(mode, (short)7)))
      {
        userName = "CMV";
        password = cm.params[MailService.MODE_AUTH];
      }
      else
      {
        userName = cm.params[MailService.MODE_PLAIN];
        password = cm.params[MailService.MODE_DONE];
      }

      // Only mode 8 strips "recent:" from the sender here, whereas the RCPT TO branch strips it
      // from every recipient.
      if (mode == 8)
      {
        String PREFIX = "recent:";

        fromEmail = fromEmail.startsWith(PREFIX) ? fromEmail.substring(PREFIX.length(),
                                                                       fromEmail.length()) : fromEmail;
      }


      // Hex-encoding the three values keeps the backslash separators in APARAMS unambiguous, and
      // it also keeps the values free of spaces and line breaks.
      userName = MailTextHelper.stringToHex(userName);
      slot = MailTextHelper.stringToHex(slot);
      password = MailTextHelper.stringToHex(password);

      // For example, sender "x", with hex forms H1, H2 and H3, gives MAIL FROM: <x>
      // APARAMS=H1\H2\H3 MSISDN=CMV.
      smtp.append(TemplateFormatter.format("MAIL FROM: <%1> APARAMS=%2\\%3\\%4 MSISDN=CMV\r\n",
                                           new String[] {stripLineBreaks(fromEmail), userName, slot, password}));
    }
    else if (msgType == RCPT_TO_MSG)
    {
      String toEmail = cm.getString(RECIPIENT_KEY);

      String PREFIX = "recent:";

      // Applied regardless of mode, for example "recent:y" becomes "y"; a null recipient throws
      // here.
      toEmail = toEmail.startsWith(PREFIX) ? toEmail.substring(PREFIX.length(),
                                                               toEmail.length()) : toEmail;

      smtp.append(TemplateFormatter.format("RCPT TO: <%1>\r\n",
                                           new String[] {stripLineBreaks(toEmail)}));
    }
    else if (msgType == BDAT_MSG)
    {
      String data = cm.getString(DATA_KEY);
      // The count covers the CRLF sent after the data, because that CRLF is part of the chunk.
      // Data "abc" gives 3 + 2 = 5, so the command reads BDAT 5 LAST, then abc, then CRLF when
      // last is true.
      int dataLength = data.getBytes().length + "\r\n".getBytes().length;

      boolean lastFlag = cm.getFlag(LAST_FLAG_KEY);
      String lastFlagString = lastSuffix(lastFlag);

      smtp.append(TemplateFormatter.format("BDAT %1%2\r\n%3\r\n",
                                           new String[]{Integer.toString(dataLength),
                                                        lastFlagString,
                                                        data}));
    }
    else if (msgType == BURL_MSG)
    {
      String url = cm.getString(URL_KEY);

      boolean lastFlag = cm.getFlag(URL_LAST_KEY);
      String lastFlagString = lastSuffix(lastFlag);

      // The URL is quoted after quotedEscape, and LAST is appended when the flag is set.
      smtp.append(TemplateFormatter.format("BURL \"%1\"%2\r\n", new String[]{quotedEscape(url), lastFlagString}));
    }
    else if (msgType == QUIT_MSG)
    {
      smtp.append("QUIT\r\n");
    }

    // Default-charset encoding, as in the other renderers; the BDAT count above is computed with
    // the same encoding.
    return(smtp.toString().getBytes());
  }


  private static String lastSuffix(boolean value)
  {
    // Returns the LAST keyword with its leading space, or nothing, so the templates can append it
    // directly after the preceding argument.
    return(value ? " LAST" : "");
  }

  /**
   * Replaces the five XML special characters with entities, for example "a<b" becomes "a&lt;b".
   * Null is returned unchanged.
   */
  private static String xmlEscape(String value)
  {
    if (value == null)
    {
      return(value);
    }

    StringBuffer sb = new StringBuffer(value.length() + 16);

    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);

      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }

    return(sb.toString());
  }

  /**
   * Prepares a value for a double-quoted string: CR and LF are dropped, and backslash and double
   * quote get a preceding backslash. For example, my"box becomes my\"box; null is returned as
   * null.
   */
  private static String quotedEscape(String value)
  {
    if (value == null)
    {
      return(value);
    }

    StringBuffer sb = new StringBuffer(value.length() + 8);

    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);

      if (c == '\r' || c == '\n')
      {
        continue;
      }

      if (c == '\\' || c == '"')
      {
        sb.append('\\');
      }

      sb.append(c);
    }

    return(sb.toString());
  }

  /**
   * Removes every CR and LF, for example "a\r\nb" becomes "ab", so the value stays on one command
   * line; null passes through.
   */
  private static String stripLineBreaks(String value)
  {
    if (value == null)
    {
      return(value);
    }

    StringBuffer sb = new StringBuffer(value.length());

    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);

      if (c != '\r' && c != '\n')
      {
        sb.append(c);
      }
    }

    return(sb.toString());
  }


  //
  // attribute getters
  //

  private boolean getFlag(Integer key)
  {
    // An absent key, null or any value not equal to MailTextHelper.TRUE all read as false.
    Object value = this.attributes.get(key);

    return(MailTextHelper.TRUE.equals(value));
  }

  private Integer getInteger(Integer key)
  {
    // The cast throws ClassCastException if a different type was stored under this key, for
    // example through setAttribute.
    return((Integer) this.attributes.get(key));
  }

  private String getString(Integer key)
  {
    return((String) this.attributes.get(key));
  }

  private Object getObject(Integer key)
  {
    return(this.attributes.get(key));
  }


  //
  // helpers
  //

  public final String getMailboxName()
  {
    // Only SELECT messages store this key; other types return null.
    return((String) attributes.get(MAILBOX_NAME_KEY));
  }

  /**
   * Returns the tag drawn at creation, or the caller's tag for raw messages. It is null for plain
   * messages and for SMTP messages that have a table, and it throws for messages created without
   * one.
   */
  public final String getTag()
  {
    return((String) attributes.get(TAG_KEY));
  }

  public final boolean isFirstAttempt()
  {
    // Delegates to the transaction, so every message created for the same transaction gives the
    // same answer.
    return(this.transaction.isFirst());
  }

  public final boolean isPlainMsg()
  {
    // Compares the type code only; the binding is not checked.
    boolean isPlain = msgType == PLAIN_MSG ? true : false;

    return(isPlain);
  }

  public final boolean isGreetingMsg()
  {
    boolean isGreeting = msgType == GREETING_MSG ? true : false;

    return(isGreeting);
  }

  public final boolean isLogoutMsg()
  {
    boolean isLogout = msgType == LOGOUT_MSG ? true : false;

    return(isLogout);
  }

}
