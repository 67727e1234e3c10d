/*
 * Sends one newsletter message to its recipients on a worker thread, recording progress in
 * NL_MESSAGES and in one NL_MESSAGE_LOG row per recipient. run marks the message A and builds the
 * recipient list. On a first send the list is the active subscribers of the message's active
 * groups; on a resend it is the log rows not yet marked F. It then mails each recipient through
 * the email module and marks each log row F or E. Other threads call suspendSending and
 * resumeSending, which flip a volatile flag and use this object's monitor to pause the loop
 * between recipients. On both the normal and the exception path, run removes the message's entry
 * from the shared runningThreads map before writing the final status.
 */
package palio.modules.newsletter;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.Email;
import palio.modules.Palio;

public class MessageSender implements Runnable {

    private final Instance instance;
    private final Long messageId;
    private final String host;
    private final Long smtpPort;
    private final String login;
    private final String password;
    private final String from;
    private final String subject;
    private final String charset;
    private final String contentHTML;
    private final String contentTXT;
    private final SQLConnectable conn;
    /**
     * Set once in the constructor, so every log row inserted by initSubscribers in this run gets
     * the same CREATED_DATE.
     */
    private Date createdDate;
    /**
     * Counts only deliveries whose F log update succeeded; run treats zero with a non-empty list
     * as total failure.
     */
    private int sentMessages = 0;
    /**
     * Holds only the last failure's message, overwritten per failed recipient; it is logged only
     * when nothing was sent.
     */
    private String errorMessage = null;
    /**
     * Volatile because sendMessage reads it without holding the lock before deciding whether to
     * wait.
     */
    private volatile boolean threadSuspended = false;
    private final boolean resend;
    /**
     * Keyed by messageId; this sender only removes its own entry from it.
     */
    private final Map runningThreads;
    /**
     * When null, every recipient gets the unchanged base content.
     */
    private final String listenerObjectCode;

    public MessageSender(Instance instance, SQLConnectable connector,
            Long messageId, String host, Long smtpPort, String login,
            String password, String from, String subject, String contentHTML,
            String contentTXT, String charset, boolean resend,
            Map runningThreads, String listenerObjectCode) {

        this.instance = instance;
        this.conn = connector;
        this.messageId = messageId;
        this.host = host;
        this.smtpPort = smtpPort;
        this.login = login;
        this.password = password;
        this.from = from;
        this.subject = subject;
        this.charset = charset;
        this.contentHTML = contentHTML;
        this.contentTXT = contentTXT;
        this.createdDate = new Date();
        this.resend = resend;
        this.runningThreads = runningThreads;
        this.listenerObjectCode = listenerObjectCode;
    }

    /**
     * Marks the message active before building the recipient list. Any exception that ends the run
     * is logged, frees the message's entry and marks the message E, so it can be sent again.
     */
    @Override
    public void run() {
        try {
            // Binds a Current for this instance to the worker thread before any module lookup or
            // database write.
            Instance.setCurrent(new Current(instance));

            conn.write("update NL_MESSAGES set STATUS='A' where ID=?",
                    new Object[]{this.messageId});

            // Each element is an Object[] row: subscriber id, e-mail address and content format,
            // plus the log row id when resending.
            LinkedList subscribers;
            if (!this.resend) {
                Logger.getLogger(instance, "newsletter").info("sending message " + this.messageId + "...");
                subscribers = initSubscribers();
            } else {
                Logger.getLogger(instance, "newsletter").info("resending message " + this.messageId + "...");
                subscribers = initLeftSubscribers();
            }

            this.sendMessage(subscribers);

            runningThreads.remove(this.messageId);

            // Example: with 5 recipients all failing, sentMessages stays 0 and the message becomes
            // E; if 1 of 5 succeeds it becomes F despite 4 failures. An empty list also gives F.
            if (subscribers.size() > 0 && sentMessages == 0) {
                conn.write("update NL_MESSAGES set STATUS='E' where ID=?",
                        new Object[]{messageId});
                Logger.getLogger(instance, "newsletter").error("message " + this.messageId
                        + ": " + errorMessage);
            } else {
                conn.write("update NL_MESSAGES set STATUS='F',SENT_DATE=? where ID=?",
                        new Object[]{new Date(), messageId});

                Logger.getLogger(instance, "newsletter").info("message " + this.messageId
                        + " has been sent");
            }
        } catch (Exception e) {
            // Reached when building the list or writing a log or status row fails; recipients
            // already mailed keep their F log rows.
            runningThreads.remove(this.messageId);
            Logger.getLogger(instance, "newsletter").error("Sending message " + this.messageId, e);
            try {
                conn.write("update NL_MESSAGES set STATUS='E' where ID=?", new Object[]{messageId});
            } catch (PalioException ex) {
                Logger.getLogger(instance, "newsletter").error("Marking message " + this.messageId, ex);
            }
        }
    }

    /**
     * Goes through recipients in list order, and a failure on one does not stop the loop. Only a
     * failing E log write escapes, which aborts the remaining recipients and reaches run's catch.
     */
    private void sendMessage(LinkedList subscribers) throws PalioException, UnsupportedEncodingException {
        Palio palioModule = (Palio) instance.getModule("palio");
        Email email = (Email) instance.getModule("email");

        Object[] subscriber;
        Iterator iterator = subscribers.iterator();
        while (iterator.hasNext()) {
            subscriber = (Object[]) iterator.next();
            // check for sending suspension
            try {
                // The pause takes effect only between recipients, so a mail already in progress
                // completes. The inner while rechecks under the lock, so a wake-up while still
                // suspended waits again. An interrupt ends the wait and sending carries on.
                if (threadSuspended) {
                    synchronized (this) {
                        while (threadSuspended) {
                            wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
            }

            // Reset to the base content for each recipient, so one listener result never carries
            // over to the next recipient.
            String subscriberContentHTML = this.contentHTML;
            String subscriberContentTXT = this.contentTXT;

            try {
                // The listener may rewrite the content for each subscriber. It gets (messageId,
                // subscriber id, "H" or "T", base content) and its result is used as the body; its
                // failure counts as that subscriber's failed delivery.
                if (this.listenerObjectCode != null) {
                    //listener invoke for address
                    subscriberContentHTML = (String) palioModule.object(listenerObjectCode,
                            new Object[]{this.messageId, subscriber[0], "H", this.contentHTML});
                    subscriberContentTXT = (String) palioModule.object(listenerObjectCode,
                            new Object[]{this.messageId, subscriber[0], "T", this.contentTXT});
                }

                // Only the exact value "H" selects HTML; any other format, null included, is sent
                // as plain text.
                if ("H".equals(subscriber[2])) {
                    email.sendMessage(this.host, this.login,
                            this.password, this.from, new Object[]{subscriber[1]},
                            null, null, this.subject, subscriberContentHTML,
                            this.charset, "html", null, this.smtpPort);
                } else {
                    email.sendMessage(this.host, this.login,
                            this.password, this.from, new Object[]{subscriber[1]},
                            null, null, this.subject, subscriberContentTXT,
                            this.charset, "plain", null, this.smtpPort);
                }
                // Marked F only after sendMessage returns without throwing, so a failed mail
                // leaves the row to be marked E below.
                conn.write("update NL_MESSAGE_LOG set STATUS='F',SENT_DATE=? where SUBSCRIBER_ID=? and MESSAGE_ID=?",
                        new Object[]{new Date(), subscriber[0], this.messageId});

                sentMessages++;
            } catch (Exception e) {
                // Stores the exception text in the log row's MESSAGE column; a later resend picks
                // this row up again because its status is not F.
                this.errorMessage = e.getMessage();
                conn.write("update NL_MESSAGE_LOG set STATUS='E',MESSAGE=? where SUBSCRIBER_ID=? and MESSAGE_ID=?",
                        new Object[]{this.errorMessage, subscriber[0], this.messageId});
            }
        }
    }

    /**
     * Runs in one transaction: it reads the recipients, inserts an A log row for each and commits.
     * A PalioException rolls back all inserted rows and is rethrown, and transactionStop runs in
     * every case. The distinct select keeps a subscriber who belongs to several of the message's
     * groups from being mailed twice.
     */
    private LinkedList initSubscribers() throws PalioException {
        LinkedList subscribers = new LinkedList();
        conn.transactionStart();
        try {
            Iterator iterator = conn.read("select distinct S.ID,S.EMAIL_ADDRESS,"
                    + "S.CONTENT_FORMAT from NL_SUBSCRIBERS S,"
                    + "NL_SUBSCRIBER_GROUPS SG,NL_GROUPS G,NL_MESSAGE_GROUPS MG "
                    + "where S.ID=SG.SUBSCRIBER_ID and SG.GROUP_ID=G.ID "
                    + "and G.ID=MG.GROUP_ID and S.STATUS='A' and G.STATUS='A' "
                    + "and MG.MESSAGE_ID=?",
                    new Object[]{this.messageId}).iterator();
            Object[] subscriber;
            while (iterator.hasNext()) {
                subscriber = (Object[]) iterator.next();

                // connector type 4 generates log IDs itself, others use a sequence
                if (conn.getType() == 4) {
                    conn.write("insert into NL_MESSAGE_LOG (SUBSCRIBER_ID,"
                            + "MESSAGE_ID,STATUS,CREATED_DATE)"
                            + "values(?,?,'A',?)",
                            new Object[]{subscriber[0], this.messageId, this.createdDate});

                } else {
                    conn.write("insert into NL_MESSAGE_LOG (ID,SUBSCRIBER_ID,"
                            + "MESSAGE_ID,STATUS,CREATED_DATE)"
                            + "values(?,?,?,'A',?)",
                            new Object[]{conn.getSequence("NL_MESSAGE_LOG_S"),
                                subscriber[0], this.messageId,
                                this.createdDate});
                }

                // Added only after its log row insert, so every listed recipient has a row for
                // sendMessage to update.
                subscribers.add(subscriber);
            }
            conn.commit();
        } catch (PalioException ex) {
            conn.rollback();
            throw ex;
        } finally {
            conn.transactionStop();
        }

        return subscribers;
    }

    /**
     * Selects this message's log rows whose status is not F, such as E from failed sends or A from
     * an interrupted run, and resets each to A by its log id (column 4). Example: log rows F, E, A
     * give two recipients. Subscriber and group status are not rechecked here.
     */
    public LinkedList initLeftSubscribers() throws PalioException {
        LinkedList subscribers = new LinkedList();
        conn.transactionStart();
        try {
            Iterator iterator = conn.read("select distinct S.ID,S.EMAIL_ADDRESS,"
                    + "S.CONTENT_FORMAT,ML.ID from NL_SUBSCRIBERS S,NL_MESSAGE_LOG ML "
                    + "where S.ID=ML.SUBSCRIBER_ID and ML.STATUS<>'F' "
                    + "and ML.MESSAGE_ID=?",
                    new Object[]{this.messageId}).iterator();

            Object[] subscriber;
            while (iterator.hasNext()) {
                subscriber = (Object[]) iterator.next();

                conn.write("update NL_MESSAGE_LOG set STATUS = 'A' where ID=?",
                        new Object[]{subscriber[3]});

                subscribers.add(subscriber);
            }
            conn.commit();
        } catch (PalioException ex) {
            conn.rollback();
            throw ex;
        } finally {
            conn.transactionStop();
        }

        return subscribers;
    }

    /**
     * Writes status S before setting the flag; the sending loop blocks before its next recipient.
     */
    public synchronized void suspendSending() throws PalioException {
        Logger.getLogger(instance, "newsletter").info("suspending " + this.messageId);
        conn.write("update NL_MESSAGES set STATUS='S' where ID=?",
                new Object[]{this.messageId});
        threadSuspended = true;
    }

    /**
     * Must hold the monitor for notifyAll, which wakes the sender waiting in sendMessage; the flag
     * is cleared first so its recheck falls through.
     */
    public synchronized void resumeSending() throws PalioException {
        Logger.getLogger(instance, "newsletter").info("resuming " + this.messageId);
        conn.write("update NL_MESSAGES set STATUS='A' where ID=?",
                new Object[]{this.messageId});
        threadSuspended = false;
        notifyAll();
    }
}
