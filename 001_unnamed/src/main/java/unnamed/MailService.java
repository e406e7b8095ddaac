package unnamed;

/**
 * Implements mail client side protocol.
 *
 */
public final class MailService extends MailWorker {

  /** Content type used in IMAP mode */
  public static final String IMAP_CONTENT_TYPE = null;
  /** Content type used in SMTP mode */
  public static final String SMTP_CONTENT_TYPE = null;
  /** IMAP Server URLs */
  public static final String[] IMAP_URLS =
      MailTextHelper.splitSemicolons("socket://imap.mail.example:143;socket://imap.mail.example:143;"
      + "socket://imap.mail.example:143;socket://imap.mail.example:143");
  /** HTTP Server URLs */
  public static final String[] HTTP_URLS =
      MailTextHelper.splitSemicolons("http://http.mail.example:80/cpg/cpg;http://http.mail.example:80/cpg/cpg;"
      + "http://http.mail.example:80/cpg/cpg;http://http.mail.example:80/cpg/cpg");
  /** SMTP Server URLs */
  public static final String[] SMTP_URLS =
      MailTextHelper.splitSemicolons("socket://smtp.mail.example:25;socket://smtp.mail.example:25;"
      + "socket://smtp.mail.example:25;socket://smtp.mail.example:25");
  
  /** Protocol used in the current mode */
  private short protocolMode;
  private String contentType;
  private String authToken;
  private String serverName;
  /** Progress of the IMAP session: 0 none, 1 logged in, 2 folder selected, 3 logged out */
  private int retryState = 0;
  /** Selected mailbox name used when connecting to the server */
  public String selectedFolder = "INBOX";
  /** Store for persistent data like acct id, auth token, etc. */
  private DefaultMailManager store;

  /** Number of entries in the array returned by saveFolderNames() */
  private static int modeCounter;
  /** Index of the port entry in saveFolderNames() */
  public static final int MODE_IMAP;
  /** Index of the account id entry in saveFolderNames() */
  public static final int MODE_HTTP;
  /** Index of the auth token entry in saveFolderNames() */
  public static final int MODE_SMTP;
  /** Index of the server name entry in saveFolderNames() */
  public static final int MODE_SECURE;
  /** Index of the user name entry in saveFolderNames() */
  public static final int MODE_PLAIN;
  /** Index of the password entry in saveFolderNames() */
  public static final int MODE_AUTH;
  /** Index of the folder name entry in saveFolderNames() */
  public static final int MODE_DONE;

  static {
    // Assigns consecutive slot indices 0 to 6 in declaration order, leaving modeCounter at 7, the
    // array length used by saveFolderNames(). Reordering these lines changes every slot index; a
    // new slot must take the next increment.
    modeCounter = 0;
    MODE_IMAP = modeCounter++;
    MODE_HTTP = modeCounter++;
    MODE_SMTP = modeCounter++;
    MODE_SECURE = modeCounter++;
    MODE_PLAIN = modeCounter++;
    MODE_AUTH = modeCounter++;
    MODE_DONE = modeCounter++;
  }
  
  private MailService(int kind,
      String url,
      short mode,
      short protocolMode,
      String contentType,
      String accountName,
      short accountId,
      String authToken,
      String serverName,
      String eol,
      String domain,
      String host,
      String portNo,
      String folderName,
      DefaultMailManager store,
      MailController owner,
      boolean poll,
      String pfodId,
      Scheduler alarm) {
    super(url, accountName, accountId,
        eol, domain, host, portNo, folderName,
        mode,
        store,
        owner,
        poll, pfodId, alarm);
    this.protocolMode = protocolMode;
    this.contentType = contentType;
    this.authToken = authToken;
    this.serverName = serverName;
    this.store = store;
  }
  
  /**
   * Factory, creates a mail service that starts in HTTP mode.
   *
   * @return New instance using the given parameters
   */
  public static MailService create(String accountName, short accountId,
      String userName, String password,
      String eol, String domain, String serverName, String port,
      String folderName, DefaultMailManager store,
      MailController owner,
      boolean poll,
      String pfodId,
      Scheduler alarm) {
    // Every new service starts in mode 5 with protocol 2 and a form-urlencoded body, the same
    // values setMode applies for mode 5.
    String url = EmailAccounts.getEnvironmentUrl(HTTP_URLS);
    return new MailService(1, url, (short)5, (short)2,
        "application/x-www-form-urlencoded",
        accountName, accountId,
        userName, password, eol, domain, serverName, port, folderName,
        store,
        owner,
        poll, pfodId, alarm);
  }
  
  /**
   * Switches between HTTP (5), IMAP (6) and SMTP (7) mode.
   *
   * @param mode Mode to set
   */
  private void setMode(short mode) {
    
    // Repeated requests in the same mode return here, so the host URL is not re-picked for each
    // request. A mode other than 5, 6 or 7 changes nothing.
    if (this.kind == mode) {
      return;
    }
    // Each branch sets host, kind, protocolMode and contentType together so the header stamped in
    // sendRequest stays consistent. IMAP and SMTP both use protocol 3.
    if (mode == 5) {
      this.host = EmailAccounts.getEnvironmentUrl(HTTP_URLS);
      this.kind = mode;
      this.protocolMode = 2;
      this.contentType = "application/x-www-form-urlencoded";
    } else if (mode == 6) {
      this.host = EmailAccounts.getEnvironmentUrl(IMAP_URLS);
      this.kind = mode;
      this.protocolMode = 3;
      this.contentType = IMAP_CONTENT_TYPE;
    } else if (mode == 7) {
      this.host = EmailAccounts.getEnvironmentUrl(SMTP_URLS);
      this.kind = mode;
      this.protocolMode = 3;
      this.contentType = SMTP_CONTENT_TYPE;
    }
  }
  
  
  /**
   * Queues a request.
   *
   * @param command Client request.
   */
  public final void sendRequest(ImapClientMsg command,
      Object parameter, ResponseListener handler) {
    
    // The command's binding selects the mode before any state check, so the checks below see the
    // mode this command needs.
    this.setMode(command.binding);
    // In state 1 only an opening request may pass: any HTTP request, an SMTP greeting (which also
    // resets the connection) or an IMAP plain message. Anything else returns without queuing, and
    // its handler is never called.
    if (this.state == 1) {
      if (this.kind == 5) {
        this.state = 2;
      } else if (this.kind == 7 && command.isGreetingMsg()) {
        this.state = 2;
        MailWorker.resetConnection(this, this.host, this.kind,
            this.protocolMode);
      } else if (this.kind == 6 && command.isPlainMsg()) {
        this.state = 2;
      } else {
        return;
      }
    }
    // When checkAuthState has turned the transaction into a connect, login or select and retried
    // it, the original command is not queued as well.
    if (this.checkAuthState(command)) return;
    // Queue request.
    ImapClientMsg items[] = new ImapClientMsg[] { command };

    Cell event =
        new Cell(items, this, parameter, this.nextCounter(), handler);

    // The header takes the host and mode fields as setMode left them for this command.
    event.setHeader(this.host, this.kind, this.protocolMode,
        (short)0, this.accountId, this.contentType);
    this.notifyListener(event);
  }
  

  /**
   * Check Auth state.
   *
   * @param command Imap request.
   *
   * @return Boolean TRUE if request was issued, FALSE otherwise
   */
  private boolean checkAuthState(ImapClientMsg command) {
    // Check Auth state.
    if (this.kind == 6) {
      // After a logout (3), the connection is reset and the session starts again from 0 before
      // this command is examined.
      if (this.retryState == 3) {
        MailWorker.resetConnection(this, this.host, this.kind,
            this.protocolMode);
        this.retryState = 0;
      }
      ImapTransaction transaction = command.transaction;
      // Plain messages skip the session steps and restart progress at 0. Otherwise the order is
      // connect, then login (progress 0), then select (progress 1). Progress 2 needs nothing more.
      if (command.isPlainMsg()) {
        this.retryState = 0;
      } else if (!MailWorker.isConnected(this, this.host,
          this.kind, this.protocolMode)) {
        this.retryState = 0;
        transaction.setCommand(ImapTransaction.CMD_CONNECT);
        transaction.retry();
        return true;
      } else if (this.retryState == 2) {
      } else if (this.retryState == 1) {
        if (transaction.needsSelect()) {
          transaction.setCommand(ImapTransaction.CMD_SELECT);
          transaction.setParameter(ImapTransaction.PARAM_MAILBOX,
              this.selectedFolder);
          transaction.retry();
          return true;
        }
      } else if (transaction.needsLogin()) {
        transaction.setCommand(ImapTransaction.CMD_LOGIN);
        transaction.retry();
        return true;
      }
    }
    // Returns true only when the transaction was rewritten and retried, which happens only in IMAP
    // mode (6).
    return false;
  }
  
  /**
   * Get folder data.
   *
   * @return Stored values of this service.
   */
  public final String[] saveFolderNames() {
    // Side effect: refreshes loaded from the lock state of the account matched by port.
    this.loaded =
        EmailAccounts.isAccountLocked(
        EmailAccounts.findAccountByEmail(this.port));
    // Seven slots, indexed by the MODE_ constants; for example an accountId of 12 is stored as
    // "12". Null fields stay null.
    String folders[] = new String[modeCounter];
    folders[MODE_IMAP] = this.port;
    folders[MODE_HTTP] = "" + this.accountId;
    folders[MODE_SMTP] = this.authToken;
    folders[MODE_SECURE] = this.serverName;
    folders[MODE_PLAIN] = this.userName;
    folders[MODE_AUTH] = this.password;
    folders[MODE_DONE] = this.folderName;
    return folders;
  }
  
  /**
   * Handle received response.
   *
   * @param status Response status code.
   * @param url Response url.
   * @param obj Response object.
   * @param parameter Object passed as a parameter in connect().
   * @param event Event that was assigned to handle the response.
   */
  public final void handleResult(int status, String url, ContentFactory obj,
      Object parameter, Cell event) {
    
    try {
      // Retrieve the mode of the server being communicated with
      short serverMode = event.order;
      // Check the error code
      if (serverMode == 6) {
        // A failed IMAP response after some session progress resets the connection and re-runs the
        // session steps. If that issued a connect, login or select, the failure is not reported.
        if (status >= 2000 && this.retryState != 0) {
          this.setMode(serverMode);
          MailWorker.resetConnection(this, this.host, this.kind,
              this.protocolMode);
          this.retryState = 0;
          if (this.checkAuthState((ImapClientMsg)event.items[0])) {
            return;
          }
        }
      }
      // Response != success
      if (status >= 2000 || obj == null) {
        // 200201 is reported with its own status and message; every other failure, or a missing
        // response object, is reported as 2003.
        if (status == 200201) {
          String data1 = Lang.getString(99);
          this.controller.onResult(status, data1, null, parameter, event);
          return;
        }
        String data1 = Lang.getString(84);
        this.controller.onResult(2003, data1, null, parameter, event);
        return;
      }
      ImapResponse response = (ImapResponse)obj;
      // Mirrors the gate in sendRequest: in state 1 responses are dropped, and state 2 moves to 3
      // only on the response to a matching opening request.
      if (this.state == 1) {
        return;
      } else if (this.state == 2) {
        ImapClientMsg command = response.commandDef;
        if (serverMode == 5) {
          this.state = 3;
        } else if (serverMode == 7 && command.isGreetingMsg()) {
          this.state = 3;
        } else if (serverMode == 6 && command.isPlainMsg()) {
          this.state = 3;
        } else {
          return;
        }
      }
      if (serverMode == 5) {

        // The parameter must be an Integer command id; any other type throws and ends in the catch
        // below.
        this.handleHttpResponse(status, url, response, (Integer)parameter);
      }
      else if (serverMode == 6) {

        this.handleImapResponse(status, url, response, (Integer)parameter);
      }
      else if (serverMode == 7) {

        this.handleSmtpResponse(status, url, response, (Integer)parameter);
      }
    }
    catch (Exception e) {

      // Reports the raw status as text. A failure while reporting is swallowed, so handleResult
      // never throws.
      try {
        String data1 = Integer.toString(status);
        this.controller.onResult(status, data1, null, parameter, event);
      }
      catch (Exception secondaryException) {
      }
    } 
  }
  

  /**
   * Handle HTTP response.
   *
   * @param status Response status code.
   * @param url Response url.
   * @param response Response object.
   * @param errorCode Command of the response.
   */
  private void handleHttpResponse(int status, String url,
      ImapResponse response,
      Integer errorCode) {
    if (errorCode == ImapTransaction.CMD_AUTH &&
        response.errorCode != 8011) {
      int folderRecordId = EmailAccounts.findAccountByEmail(this.port);
      boolean hasFolderId = (folderRecordId != -1);
      // Credentials are persisted only when value 7 of the account record is "1".
      boolean storeCredentials =
          ("1".equals(this.store.getValue(
          folderRecordId, 7)));
      if (response.success) {
        this.authToken = response.commandDef.getAccountName();

        this.store.setValue(folderRecordId,
            13,
            this.authToken, false);
        // the address the gateway delivers the account's mail to (the own address: bcc to self, reply-all)
        this.store.setValue(folderRecordId, 20, response.emailAddress == null ? "" : response.emailAddress, false);
        // A non-blank mobile token replaces the password.
        if (!MailTextHelper.isBlank(response.mobileToken)) {
          this.password = response.mobileToken;
          if (storeCredentials) {
            this.store.setValue(folderRecordId,
                15, this.password, false);
          }
        }
        // Long.MAX_VALUE is stored as its decimal text, "9223372036854775807".
        this.timestamp = Long.MAX_VALUE;
        if (storeCredentials) {
          this.store.setValue(
              folderRecordId,
              18, "1", false);
          this.store.setValue(
              folderRecordId,
              16,
              String.valueOf(this.timestamp), false);
        }
        this.loaded = true;
      }
      else if (response.errorCode == 8053) {

        // Error 8053 stores the slot number as the new token and retries the same transaction. The
        // early return skips onAuthResponse and flush.
        this.authToken = response.slotNumber;
        this.store.setValue(folderRecordId,
            13,
            this.authToken, false);
        ImapTransaction transaction =
            response.commandDef.transaction;
        transaction.retry();
        return;
      }
      this.store.onAuthResponse(response, errorCode);
      // Refresh only when the account has a stored record.
      if (hasFolderId) {
        this.flush();
      }
    }
    else {
      this.store.onAuthResponse(response, errorCode);
    }
  }
  

  /**
   * Handle Imap response.
   *
   * @param status Response status code.
   * @param url Response url.
   * @param response Response object.
   * @param errorCode Command of the response.
   */
  private void handleImapResponse(int status, String url,
      ImapResponse response,
      Integer errorCode) {
    if (response.hasError()) {
      if (!response.isTerminated()) {
        ImapTransaction transaction =
            response.commandDef.transaction;
        if (response.isBad()) {
          // A BAD reply to anything but LOGIN reconnects and retries. Failures count up per
          // transaction: attempts 1 to 3 are retried and the fourth is reported as 2003 with no
          // event. A BAD reply to LOGIN falls through to the store.
          if (errorCode != ImapTransaction.CMD_LOGIN) {
            // At most 3 retries
            int nFailedAttempts = transaction.failures + 1;
            if (nFailedAttempts > 3) {
              String strError =
                  Lang.getString(84);
              this.controller.onResult(
                  2003,
                  strError, null, errorCode, null);
              return;
            }
            transaction.failures = nFailedAttempts;
            this.setMode((short)6);
            MailWorker.resetConnection(this, this.host,
                this.kind,
                this.protocolMode);
            this.retryState = 0;
            // The original command is retried only when re-running the session steps did not
            // already issue a retry.
            if (!this.checkAuthState(response.commandDef)) {
              transaction.retry();
            }
            return;
          }
        }
        else if (response.isNo()) {
          // NO replies retry without reconnecting, with the same limit of three.
          int nFailedAttempts = transaction.failures + 1;
          if (nFailedAttempts > 3) {

            String strError =
                Lang.getString(84);
            this.controller.onResult(
                2003,
                strError, null, errorCode, null);
            return;
          }
          transaction.failures = nFailedAttempts;
          transaction.retry();
          return;
        }
      }
    }
    else {

      // Success moves session progress forward: LOGIN to 1, SELECT or EXAMINE to 2, LOGOUT to 3.
      if (errorCode == ImapTransaction.CMD_LOGIN) {
        this.retryState = 1;
      }
      else if (errorCode == ImapTransaction.CMD_SELECT
               || errorCode == ImapTransaction.CMD_EXAMINE) {
        // Progress and folder name are updated together under this object's lock.
        synchronized (this) {
          this.retryState = 2;
          this.selectedFolder =
              response.commandDef.getMailboxName();
        }
      }
      else if (errorCode == ImapTransaction.CMD_LOGOUT) {
        this.retryState = 3;
      }
    }
    this.store.onImapResponse(status, response, errorCode);
  }
  
  /**
   * Handle SMTP response.
   *
   * @param status Response status code.
   * @param url Response url.
   * @param response Response object.
   * @param errorCode Command of the response.
   */
  private void handleSmtpResponse(int status, String url,
      ImapResponse response,
      Integer errorCode) {
    this.store.onSmtpResponse(response, errorCode);
  }
  
  /**
   * Each call returns a new RequestImpl; length is passed as its priority.
   */
  public final Mailbox createMessage(String method, String url,
      int length, boolean sync) {
    return new RequestImpl(method, url, length, sync);
  }
} // Class MailService.
