/*
 * Abstract controller between MailController screens and a MailWorker view: it declares the mail
 * operations subclasses implement and supplies shared helpers. onResult(Object) decodes a
 * two-element {worker, Integer op} result and either shows a download detail, deletes the
 * registration, or builds a request array; that array is handed to a prompt page when there is
 * prompt text and dispatched directly otherwise. When no request is built, or the result is not an
 * array, it falls back to onCommandEvent. setConnection swaps the current view in the shared
 * scheduler, and navigateTo shuts the view down before opening a page. commitData writes the array
 * staged by setData into an account record and clears it; insertRecord adds a row to the last
 * draft mailbox's store and queues it on the view.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public abstract class ScreenController implements ResultListener, ActionHandler
{
    public MailController context;
    public MailWorker view;
    public static boolean active = false;
    public Vector rows;
    public int index;
    public String[] data;
    public String title;

    public ScreenController(MailController mc)
    {
        rows = new Vector();
        index = -1;
        context = mc;
    }

    public abstract void setDraftId(String id);

    public abstract void deleteMessages(Mailbox box, String[] uids);
    
    public abstract void deleteRegistration(String key, String login, String address, int provider, boolean notify, boolean secure, String oldUser, String slot);

    public abstract void sendForward(String[] to, String[] cc, String[] bcc, String subject, String body, String folder, String uid, String[] attachments, String date);

    public abstract void openFolder(boolean older, Mailbox box, String uid, String text);

    public abstract boolean fetchBodyPage(int offset, int length, Mailbox box, String uid, boolean first, MessageStore st);

    public abstract void sendReplyAll(String[] to, String[] cc, String[] bcc, String subject, String body, String[] attachments, String folder, String uid, String date);

    public abstract void sendReply(String[] to, String[] cc, String[] bcc, String subject, String body, String folder, String uid, String date);

    public abstract void sendNewMessage(String[] to, String subject, String body, String[] cc, String[] bcc);

    public abstract void clearView();

    public abstract void openSession(int accountIndex, String password, String message, String oldUser);

    public abstract void markRead(Mailbox box, String uid, boolean read);

    public abstract void setNotification(boolean notify);

    public abstract void onCommand(Command cmd, FormItem2 item, Menu menu);

    public abstract void onResult(int code, String text, ContentFactory content, Object value, Cell cell);

    public abstract boolean fetchImage(int offset, int size, String uid, String text, MessageStore st, String imageId);

    final public boolean startTimer()
    {
        return false;
    }

    final public Command[] getCommands(FormItem2 item, Menu page)
    {
        return (new Command[0]);
    }

    public final void onItemChanged(FormItem2 item)
    {
    }

    final public void onResult(Object obj)
    {
        if(obj != null && (obj instanceof Object[]))
        {
            Object[] info;
			// Only a {worker, Integer op} pair is handled; an array of any other length is ignored
			// with no fallback.
			if ((info = (Object[]) obj).length != 2) {
				return;
			}
			int op = ((Integer) info[1]).intValue();
			Object[] response = null;
			String prompt = null;
			if (op == 2) {
				// The detail is shown only when the view is dirty and either the download handler
				// returns true or the context moved from state 268 to 278; the second argument is
				// false exactly in state 278.
				if ((MailController.handleDownload((MailWorker) info[0]) || context.state == 278 && context.lastState == 268) && view.dirty) {
					context.showMessageDetail(view, context.state != 278);
					view.dirty = false;
				}
				return;
			}
			if (op == 5) {
				context.deleteRegistration(null, null, null, -1, false, "", "");
				return;
			}
			// Op 6 sends sync behind prompt 0; op 1 sends an empty string behind prompt 3; op 15
			// sends an empty string with no prompt; op 12 sends a string request flagged true with
			// no prompt; op 0 sends one flagged false behind prompt 4. Op 13 and unlisted ops
			// leave response null and reach onCommandEvent, while op 14 returns with nothing done.
			if (op == 6) {
				prompt = Lang.getString(0);
				response = MidletBase.packSync();
			} else if (op != 0 && op != 12) {
				if (op == 14) {
					return;
				}
				if (op != 13) {
					if (op == 15) {
						response = MidletBase.packString("");
					} else if (op == 1) {
						prompt = Lang.getString(3);
						response = MidletBase.packString("");
					}
				}
			} else if (op == 12) {
				response = MidletBase.packStringRequest("", true);
			} else {
				prompt = Lang.getString(4);
				response = MidletBase.packStringRequest("", false);
			}

			if (response != null) {
				// A non-blank prompt makes the request the parameters of a scrollable prompt page
				// instead of dispatching it now.
				if (!MailTextHelper.isBlank(prompt)) {
					this.context.pushScreen(ScreenBuilder.openScrollablePage(1114672, prompt, this.context, response));
					return;
				}
				this.context.dispatchEvent(response);
				return;
			}
        }
		context.onCommandEvent(view);
    }

    /**
     * With goBack true the view is shut down only on timeout and the app keeps running; with
     * goBack false the view is always shut down, and the app is destroyed on timeout or paused
     * otherwise.
     */
    final public void onBack(boolean timedOut, boolean goBack)
    {
        if(goBack)
        {
            if(timedOut && view != null)
            {
                view.shutdown(true);
            }
        } else
        {
            if(view != null)
            {
                view.shutdown(true);
            }
            if(timedOut)
            {

                MidletBase.instance.destroyApp();
            } else
            {

                MidletBase.instance.pauseApp();
            }
        }
    }

    final public void refreshView()
    {
        if(view != null)
        {
            view.shutdown(false);
        }
    }

    public short toShort(int i)
    {
        return (short)i;
    }

    public static boolean isActive()
    {
        return active;
    }

    final public void addRowFields(String a, String b, String c, String d, String e, String f)
    {
        String[] flds = {
            a, b, c, d, e, f
        };
        rows.addElement(flds);
    }

    final public void navigateTo(String p, boolean fresh)
    {
        navigateTo(p, fresh, null);
    }

    final public void navigateTo(String page, boolean fresh, Menu parent)
    {
        // The current view is shut down before the new page is built; saved parameters are reused
        // unless fresh is set or getParams finds none, in which case a plain query array is
        // passed.
        refreshView();
        Object params[] = getParams();
        if(fresh || params == null)
           params = MidletBase.packQuery();
        Menu nxt = ScreenBuilder.openPage(1114674, page, context, params);
        if(parent != null)
        {
            nxt.parentMenu = parent;
            context.pushScreen(nxt);
           
        } else
        {
            context.pushScreen(nxt);
        }
    }

    final public void setData(String data[], int i)
    {
        this.data = data;
        index = i;
    }

    /**
     * Reads fixed indices up to 20 of the array staged by setData, so it must hold at least 21
     * entries. It adds or updates the account at index, then copies fields 13 to 17 and sets field
     * 18 from whether the view has loaded. data and index are reset even when save is false, and
     * -1 is returned unless an account was written.
     */
    final public int commitData(boolean save)
    {
        int accountId = -1;
        if(save && data != null)
        {
            if(view != null)
            {
                if(!MailTextHelper.isBlank(data[9]))
                    view.userName = data[9];
                MailTextHelper.isBlank(data[12]);
            }
            accountId = EmailAccounts.addAccount(EmailAccounts.parseIntOr(data[0], -1), data[4], data[5], EmailAccounts.getAccountPassword(data), data[7].equals("1"), data[9], data[12], index, data[10], data[19], data[20]);
            EmailAccounts.setAccountField(accountId, 13, data[13], false);
            EmailAccounts.setAccountField(accountId, 15, data[15], false);
            EmailAccounts.setAccountField(accountId, 16, data[16], false);
            EmailAccounts.setAccountField(accountId, 17, data[17], false);
            EmailAccounts.setAccountField(accountId, 14, data[14], false);
            EmailAccounts.setAccountField(accountId, 18, view == null || !view.loaded ? "0" : "1", true);
        }
        data = null;
        index = -1;
        return accountId;
    }

    final public void setCurrentUser(String user)
    {
        if(!MailTextHelper.isBlank(user))
        {
            view.currentUser = user;
        }
    }

    public final void insertRecord(String id, String fields[], String type, String data, String parentIds[], String recipients[], int status, String details[], String contacts[],
                                  String reactionIds[], boolean forward)
    {
        // Returns silently when there is no last draft mailbox or store, or when the store rejects
        // the id by returning a negative row.
        Mailbox master = view.lastDraft;
        if(master == null)
            return;
        MessageStore child = master.store;
        if(child == null)
            return;
        // A blank id is replaced by one from the view, and the store is loaded first if the
        // mailbox has not loaded it yet.
        if(MailTextHelper.isBlank(id))
            id = view.nextId();
        if(!master.storeLoaded)
            master.loadStore(child);
        int numeric = child.add(id);
        if(numeric < 0)
            return;
        child.setRow(numeric, id);
        child.headers[numeric] = type;
        child.titles[numeric] = MailTextHelper.joinStrings(fields, ',', false);
        child.fieldsB[numeric] = EmailAccounts.toVector(fields);
        child.listsB[numeric] = EmailAccounts.toVector(parentIds);
        child.bccLists[numeric] = EmailAccounts.toVector(recipients);
        child.secondLines[numeric] = EmailAccounts.formatDate(new Date(System.currentTimeMillis()), true, true);
        child.readState[numeric] = 1;
        child.kinds[numeric] = 1;
        child.summaries[numeric] = child.titles[numeric];
        child.recordLengths[numeric] = status;
        // Sender and header fields are filled only from an eight-element details array; otherwise
        // priority and sent flag default to "0".
        if(details != null && details.length == 8)
        {
            child.fromNames[numeric] = details[0];
            child.fromEmails[numeric] = details[1];
            child.fromAddresses[numeric] = details[2];
            child.replyAddresses[numeric] = details[3];
            child.subjects[numeric] = details[4];
            child.dateTexts[numeric] = details[5];
            child.priorities[numeric] = details[6];
            child.sentFlags[numeric] = details[7];
            child.toLists[numeric] = EmailAccounts.toVector(contacts);
            child.ccLists[numeric] = EmailAccounts.toVector(reactionIds);
        } else
        {
            child.priorities[numeric] = "0";
            child.sentFlags[numeric] = "0";
        }
        // The body is stored with its full string length as its size; forward queues the new id
        // under command 12 instead of 0.
        child.storeBody(id, data.length(), 0, "", false, 0, data, true, false);
        int cmd = 0;
        if(forward)
            cmd = 12;
        view.enqueue(cmd, new String[] {
            id
        });
        master.changed = true;
    }

    /**
     * Only a 30-element array yields a title: field 5, with field 17 appended when field 0 is not
     * 6 and field 17 is not blank. Fields 0="1", 5="Inbox" and 17="/x" give "Inbox/x". Field 0
     * must parse as an integer, or parseInt throws.
     */
    final public static String buildTitle(String fields[])
    {
        if(fields == null || fields.length != 30)
            return "";
        String p = fields[5];
        int x = Integer.parseInt(fields[0]);
        if(x != 6 && !MailTextHelper.isBlank(fields[17]))
            p = p + fields[17];
        return p;
    }

    /**
     * Compares the Short code at element 0 of the context's saved request array, the layout the
     * MidletBase pack methods produce; returns false when nothing is saved.
     */
    final public boolean isRequest(short request)
    {
        Object[] args = context.savedState;
        if(args == null)
            return false;
        return ((Short) args[0]).shortValue() == request;
    }

    /**
     * The old view is always removed from the scheduler, but the new worker becomes the view only
     * if the scheduler accepts it; otherwise view stays null.
     */
    final public void setConnection(MailWorker worker)
    {
        if(view != null)
        {
            MidletBase.resourceManager.remove(view);
            view = null;
        }
        if(MidletBase.resourceManager.add(worker))
            view = worker;
    }

    /**
     * Only a saved request with code 4103 yields parameters, taken from its element 6; any other
     * code, or no saved state, returns null, so navigateTo falls back to a query.
     */
    final public Object[] getParams()
    {
        Object[] as = null;
        Object[] args = context.savedState;
        if(args != null)
        {
            short p = ((Short)args[0]).shortValue();
            int t = -1;
            if(p == 4103)
                t = 6;
            if(t == -1)
                as = null;
            else
                as = (Object[])args[6];
        }
        return as;
    }

}
