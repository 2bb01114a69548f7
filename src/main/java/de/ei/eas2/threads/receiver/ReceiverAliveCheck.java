/*
 * Answers a connection that only checks whether the receiver is alive: if the first string read
 * begins with "GET", it writes a fixed HTTP 200 reply, and the connection is closed in any case.
 * register and unregister keep a static count of running checks under one lock, and
 * isMaxActiveReached reports whether the limit of one is in use, letting callers decide before
 * starting another.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiverAliveCheck extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(ReceiverAliveCheck.class);

    private IOHandler h;

    private static Boolean maxActiveReached = false;
    /**
     * Guards currentlyActive, maxActiveReached and the peak counter, which all instances share.
     */
    private static Object lock = new Object();

    private static final int maxActiveAllowed = 1;
    private static final String hgetprf = "GET";

    private static int currentlyActive = 0;
    private static int maxThreadsActivatedInParallel = 0;


    public ReceiverAliveCheck(IOHandler h) {
        this.h = h;
    }

    @Override
    protected String getThreadName() {
        return "RCVM-GET-CHECK";
    }

    @Override
    protected boolean register() {
        synchronized (lock) {
            currentlyActive++;
            // With a limit of one the first registered check sets the flag: the count goes from 0
            // to 1 and 1 >= 1; unregistering back to 0 clears it.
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
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void run() {

        boolean ok = register();
        if (!ok) {
            return;
        }

        logger.trace("### START GET CHECK RECEIVER THREAD ###");

        try {
            String line = h.readString();
            // Any other first string gets no reply; the connection is just closed.
            if (line.startsWith(hgetprf)) {
                logger.trace("HTTP GET received from {}", h.getRemoteAddress());
                h.writeFile(httpack());
            }
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }

            logger.error(e.getMessage());
        }
        finally {
            // Closed in finally so the connection is released even after a read or write error.
            h.close();
            logger.trace("### END GET CHECK RECEIVER THREAD ###");
            unregister();
        }
    }


    private byte[] httpack() {

        String shortmsg = "200 0K";
        // Content-Length is the length of the six-character ASCII body, so it matches the byte
        // count after getBytes.
        String ack = "HTTP/1.1 200 OK\r\n"+
                     Enveloper.hservrnm+"\r\n"+
                     "Connection: close\r\n"+
                     "Content-Length: "+shortmsg.length()+"\r\n\r\n"+
                     shortmsg;

        return ack.getBytes();
    }

}
