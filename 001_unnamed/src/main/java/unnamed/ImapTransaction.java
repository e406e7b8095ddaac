package unnamed;

import java.util.Hashtable;

/**
 * One protocol operation of a MailService session ("fetch headers", "send", ...). It remembers the
 * operation's own message and re-issues it, or the step the session puts in front of it
 * (connect, login, select), each time it is retried or resumed.
 */
public final class ImapTransaction {
    /**
     * Command ids are compared with == here and in the checks below, so each must be its own
     * Integer object; an equal Integer made elsewhere matches none of them.
     */
    private static int counter = 0;

    public static final Integer CMD_CONNECT = new Integer(counter++);
    public static final Integer CMD_LOGIN = new Integer(counter++);
    public static final Integer CMD_SELECT = new Integer(counter++);
    public static final Integer CMD_EXAMINE = new Integer(counter++);
    public static final Integer CMD_LOGOUT = new Integer(counter++);
    public static final Integer CMD_AUTH = new Integer(counter++);

    /**
     * Used only as a key of parameters, so its value may equal a command id without clashing.
     */
    public static final Integer PARAM_MAILBOX = new Integer(0);

    /** Failed attempts of the current step. */
    public int failures;
    /** The step in progress: the operation itself or a step put in front of it. */
    public Integer command;
    /** The operation's own command id, handed back as the response parameter. */
    public final Integer operation;
    public ImapClientMsg request;
    private final MailService session;
    private final ResponseListener handler;
    private final Hashtable parameters = new Hashtable(2);

    public ImapTransaction(MailService session, Integer operation, ResponseListener handler) {
        this.session = session;
        this.operation = operation;
        this.command = operation;
        this.handler = handler;
    }

    /** Sends the operation's own message. */
    public final void send(ImapClientMsg request) {
        this.request = request;
        // A new message starts its attempts from zero.
        this.failures = 0;
        this.resume();
    }

    /** Sends the operation's own message again, e.g. once the step put in front of it is done. */
    public final void resume() {
        this.command = this.operation;
        this.failures = 0;
        this.retry();
    }

    public final void setCommand(Integer command) {
        this.command = command;
    }

    public final void setParameter(Integer key, String value) {
        this.parameters.put(key, value);
    }

    /** Re-issues the current step with the session's current account values. */
    public final void retry() {
        // Read on every attempt, so changed account values reach the next message.
        String[] params = this.session.saveFolderNames();
        ImapClientMsg msg;
        if (this.command == CMD_CONNECT) {
            msg = ImapClientMsg.createPlain(this, params);
        } else if (this.command == CMD_LOGIN) {
            msg = ImapClientMsg.createLogin(this, params);
        } else if ((this.command == CMD_SELECT || this.command == CMD_EXAMINE) && this.command != this.operation) {
            msg = ImapClientMsg.createSelect(this, params, (String) this.parameters.get(PARAM_MAILBOX));
        } else if (this.command == CMD_LOGOUT && this.command != this.operation) {
            msg = ImapClientMsg.createLogout(this, params);
        } else {
            msg = this.request;
            // The stored request's params are replaced on every attempt.
            msg.params = params;
        }
        this.session.sendRequest(msg, this.command, this.handler);
    }

    public final boolean needsLogin() {
        // Connect, login and auth come before a login, so they never need one.
        return this.command != CMD_CONNECT && this.command != CMD_LOGIN && this.command != CMD_AUTH;
    }

    public final boolean needsSelect() {
        // Select, examine and logout never need a folder selected first.
        return this.needsLogin() && this.command != CMD_SELECT && this.command != CMD_EXAMINE
                && this.command != CMD_LOGOUT;
    }

    /** True on the first attempt of the current step. */
    public final boolean isFirst() {
        return this.failures == 0;
    }
}
