/*
 * Receives AS2 messages over SMTP on one connection: it reads each message with a DeEnveloper,
 * hands it to MimeMessageProcessor, and repeats while the DeEnveloper reports another message
 * pending, then closes the connection. A static, lock-guarded count of running receivers is
 * compared with a limit read from configuration, and isMaxActiveReached lets callers check it,
 * sending an operator mail when the repetition calculator allows. The peak count is kept until
 * logMaxReceiversActivatedInParallel logs and resets it.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RepetitionCalculator;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.mime.MimeMessageProcessor;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiverSmtp extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(ReceiverSmtp.class);

    private final IOHandler h;
    private static int currentNumber = 0;

    /**
     * Loaded once per class; a non-numeric setting becomes Integer.MAX_VALUE, a count the
     * receivers practically cannot reach.
     */
    private static int maxActiveAllowed;
    private static boolean maxActiveReached = false;
    private static final Object lock = new Object();

    private static int currentlyActive = 0;
    private static int maxThreadsActivatedInParallel = 0;

    static {
        try {
            maxActiveAllowed = Integer.parseInt(PropertyReader.getLimitIncomingSmtp());
        }
        catch (NumberFormatException e) {
            maxActiveAllowed = Integer.MAX_VALUE;
        }
    }

    /**
     * null when the repeat setting is not a number, which turns off operator mails about the
     * limit.
     */
    private static RepetitionCalculator mailRepetition;
    static {
        try {
            int mailRepeat = Integer.parseInt(PropertyReader.getLimitReachedMailRepeat());
            mailRepetition = new RepetitionCalculator(mailRepeat);
        }
        catch (NumberFormatException e) {
            mailRepetition = null;
        }
    }


    public ReceiverSmtp(IOHandler h) {
        this.h = h;
    }

    @Override
    protected String getThreadName() {
        currentNumber++;
        return "RCVM-"+currentNumber;
    }

    @Override
    protected boolean register() {
        synchronized (lock) {
            currentlyActive++;
            // The flag is set once the count reaches the limit, e.g. with a limit of 5 the fifth
            // registered receiver sets it and the next unregister back to 4 clears it.
            if (currentlyActive >= maxActiveAllowed) {
                maxActiveReached = true;
            }
            if (currentlyActive > maxThreadsActivatedInParallel) {
                maxThreadsActivatedInParallel = currentlyActive;
            }
        }
        return super.register();
    }

    @Override
    protected void unregister() {
        synchronized (lock) {
            currentlyActive--;
            if (currentlyActive < maxActiveAllowed) {
                maxActiveReached = false;
            }
        }
        super.unregister();
    }

    public static boolean isMaxActiveReached() {
        if (maxActiveReached) {

            // While the limit is reached, each check may send an operator mail, but only when the
            // repetition calculator's repeat() returns true.
            if (mailRepetition != null && mailRepetition.repeat()) {
                OperatorMailCreator.createReceiveTransferThreadLimitOperatorMail("SMTP");
            }

            return true;
        }
        else {
            return false;
        }
    }

    public static void logMaxReceiversActivatedInParallel() {
        logger.info("max parallel SMTP receive threads: {}", maxThreadsActivatedInParallel);
        // Resets the peak so the next log shows the highest count since this call.
        maxThreadsActivatedInParallel = 0;
    }

    @Override
    public void run() {

        boolean ok = register();
        if (!ok) {
            return;
        }

        logger.info("### START SMTP RECEIVER THREAD ###");
        try {
            DeEnveloper deEnveloper = new DeEnveloper(h);
            // One connection can carry several messages; each is processed before the next is
            // read.
            while (true) {
                MimeMessage mesg = deEnveloper.readSmtpMessage();
                MimeMessageProcessor mmp = new MimeMessageProcessor(mesg);
                mmp.process();

                if (!deEnveloper.isMessagePending()) {
                    break;
                }
            }
        }
        catch (DeEnveloper.SmtpResetException e) {
            // An SMTP reset is logged as a warning rather than an error and ends the session.
            logger.warn(e.getMessage());
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }

            logger.error(e.getMessage());
        }
        finally {
            // Close and unregister run in every outcome after a successful register, so the active
            // count is decremented once per registered run.
            h.close();
            logger.info("### END SMTP RECEIVER THREAD ###");
            unregister();
        }
    }

}
