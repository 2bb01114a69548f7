/*
 * Resolves the partner profile for an outgoing send item and copies its connection and addressing
 * settings onto the item's transaction. The constructor runs two steps in a fixed order. The first
 * finds the profile by the transaction's pid, or else by its AS2 id pair, and sets the MDN wait
 * timeout. The second, which subclasses may override, overlays the master record's communication
 * settings and fills the transaction. The partner and optional master stay in fields so that
 * releaseFrozenTransactions can act on both later.
 */
package de.ei.eas2.threads.sender.partner;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendPartner {
    private static final Logger logger = LoggerFactory.getLogger(SendPartner.class);

    /**
     * Read once at construction and passed only to the id-pair lookup.
     */
    private final boolean allowWorldWildcard;
    protected Database db;
    protected Partner partner = null;
    /**
     * Set only when the partner names a master and that record exists; otherwise it stays null.
     */
    protected Partner master = null;

    protected SendPartner(Database db, SendItem item) throws UnknownPartnerException {
        this.db = db;
        allowWorldWildcard = PropertyReader.isSmtpSendEnableWorldWildcard();

        // Order matters: the second step reads the partner found by the first, and a subclass
        // override may still create one, so the null check comes last.
        beginPartnerAndTransactionSettings(item);
        completePartnerAndTransactionSettings(item);

        if (partner == null) {
            throw new UnknownPartnerException("partner profile could not be found in configuration database");
        }
    }

    /**
     * With a pid, the profile's own id pair replaces the transaction's ids. Without one, the
     * transaction's pair drives the lookup and the found profile supplies the pid.
     */
    protected void beginPartnerAndTransactionSettings(SendItem item) {
        Transaction transaction = item.getTransaction();
        String pid = transaction.getPid();
        String as2From = transaction.getMyid();
        String as2To = transaction.getHisid();
        String forward = null;

        if (pid != null) {
            partner = db.getPartner(pid);
            if (partner != null) {
                as2From = partner.getMyid();
                as2To = partner.getHisid();
                forward = partner.getForward();
            }
        } else {
            partner = db.getPartner(as2From, as2To, allowWorldWildcard);
            if (partner != null) {
                pid = partner.getPid();
                forward = partner.getForward();
                // The profile takes the transaction's concrete receiver id, whatever id it was
                // matched by.
                partner.setHisid(as2To);
            }
        }

        // The transaction is only touched when a pid is known. If a pid is given but no profile is
        // found, the transaction gets its own ids written back and forward set to null.
        if (pid != null) {
            transaction.setPid(pid);
            transaction.setForward(forward);
            transaction.setMyid(as2From);
            // For SMTP transactions that already have a hisid, that hisid is kept.
            if (transaction.getSmtp() == 0 || transaction.getHisid() == null) {
                transaction.setHisid(as2To);
            }
        }


        // A positive result implies partner is non-null. The stored value is the same effective
        // timeout that made the check pass, including the default when the profile has none.
        int mdnTimeout = getMdnTimeoutIfApplicableForPartner(partner);
        // Direct transfers never wait for an MDN. Otherwise the item registers one more waiting
        // file.
        if (transaction.getDirectTransfer() == 0 && mdnTimeout > 0) {
            transaction.setMdntimeout(mdnTimeout);
            item.addWaitingFile();
        }
    }


    /**
     * Returns a positive value only when an MDN is expected. That means partners whose smtp is
     * SMTP_NO with asynchronous or mail acknowledgement, or any other partner whose ack mode is
     * not ACK_NONE. Returns 0 for a null partner.
     */
    private int getMdnTimeoutIfApplicableForPartner(Partner partner) {
        if (partner != null) {
            if (partner.getSmtp() == Partner.SMTP_NO) {
                if (partner.getAckmode() == Partner.ACK_ASYN) {
                    return getMdnTimeoutFromPartnerProfileOrDefaultTimeout(partner);
                } else if (partner.getAckmode() == Partner.ACK_MAIL) {
                    return getMdnTimeoutFromPartnerProfileOrDefaultTimeout(partner);
                }
            } else if (partner.getAckmode() != Partner.ACK_NONE) {
                return getMdnTimeoutFromPartnerProfileOrDefaultTimeout(partner);
            }
        }

        return 0;
    }

    /**
     * A profile value above zero wins. Otherwise the configured default is parsed: "600" gives
     * 600, while a missing or non-numeric default gives 0, which means no waiting.
     */
    private int getMdnTimeoutFromPartnerProfileOrDefaultTimeout(Partner partner) {
        if (partner.getMdntimeout() > 0) {
            return partner.getMdntimeout();
        } else {
            String defaultTimeout = PropertyReader.getAsyncMdnWaitTimeout();

            if (defaultTimeout != null) {
                try {
                    return Integer.parseInt(defaultTimeout);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }


    /**
     * Returns at once without a partner, leaving the constructor to raise UnknownPartnerException.
     */
    protected void completePartnerAndTransactionSettings(SendItem item) {
        Transaction t = item.getTransaction();
        if (partner == null) {
            return;
        }

        // Server, port, URI, retry pattern and stl come from the master when it is found; every
        // other field stays the partner's own.
        if (partner.getMaster() != null) {
            logger.debug("searching for master record");
            master = db.getPartner(partner.getMaster());
            if (master != null) {
                logger.debug("found master record - patching comm pars");
                partner.setServer(master.getServer());
                partner.setPortno(master.getPortno());
                partner.setUri(master.getUri());
                partner.setRetryPattern(master.getRetryPattern());
                partner.setStl(master.getStl());
            }
        }

        t.setMyid(partner.getMyid());
        // Reads the transaction's smtp value from before the setSmtp call below. For SMTP
        // transactions, a profile hisid starting with "*" is not copied, so the concrete receiver
        // set earlier survives.
        if (t.getSmtp() == 0 || !partner.getHisid().startsWith("*")) {
            t.setHisid(partner.getHisid());
        }

        t.setHttpuser(partner.getHttpuser());
        t.setHttppasswd(partner.getHttppasswd());

        t.setServer(partner.getServer());
        t.setPortno(partner.getPortno());
        t.setUri(partner.getUri());
        t.setSmtp(partner.getSmtp());
        t.setPureHttp(partner.getPurehttp());

        t.setMailsrv(partner.getMailsrv());
        // Runs after setSmtp, so it tests the partner's mode: non-mail transfers get cc, bcc and
        // reply-to cleared.
        if (t.getSmtp() == 0) {
            t.setM_ccadr(null);
            t.setM_bccadr(null);
            t.setM_reply(null);
        }

        t.setRetryPattern(partner.getRetryPattern());
    }


    public Partner getPartner() {
        return partner;
    }


    /**
     * Releases the master first, then the partner. Each is released only if its retry pattern is
     * exactly "-". The partner is non-null once construction has succeeded.
     */
    public void releaseFrozenTransactions() throws SQLException {
        if (master != null) {
            releaseFrozenTransactions(master);
        }

        releaseFrozenTransactions(partner);
    }

    private void releaseFrozenTransactions(Partner p) throws SQLException {
        if (p.getRetryPattern() != null && p.getRetryPattern().equals("-")) {
            logger.debug("RELEASING FROZEN TRANSACTIONS FOR {}", p.getPid());
            db.releaseFrozenTransactions(p.getPid());
        }
    }

    public static class UnknownPartnerException extends Exception {
        UnknownPartnerException(String s) {
            super(s);
        }
    }

}
