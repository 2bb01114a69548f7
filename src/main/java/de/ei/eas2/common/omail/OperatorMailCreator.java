package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.MailParameterSet;
import de.ei.eas2.db.MailSrvStatus;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;

import java.nio.file.Path;
import java.util.ArrayList;

//
// this is a very simple class that consists of static helper methods to
// "create" various types of e-AS2 operator mails (see subsequent *OperatorMail
// classes in the same directory)
//
public class OperatorMailCreator {


    // the most simple of all mails
    //
    public static void createNonSpecificOperatorMail(
	    OperatorMail.SEVERITY severity, String text) {

	// All creators rely on the constructors to build and send the mail; the created object itself
	// is discarded.
	new NonSpecificOperatorMail(severity, text);

    }


    // tells the operator, that the configured POP3 server
    // could not be contacted
    //
    public static void createPop3ErrorOperatorMail(MailParameterSet mps) {

	new Pop3ErrorOperatorMail(mps);

    }


    // tells the operator, that a transaction has failed
    //
    public static void createTransactionErrorOperatorMail(Partner p,
	    Transaction t) {

	// depending on the configuration, we notify on a transaction
	// centric basis; receive transactions are always reported
	//
	if (   PropertyReader.isOperatorMailsTransactionCentric()
	    || t.isReceive() ) {

	    // Send errors are only mailed when transaction-centric mode is on; receive errors are
	    // mailed in every mode.
	    new TransactionErrorOperatorMail(p, t);

	}

    }


    // the same as the previous one, but without the configuration check
    //
    public static void forceCreateTransactionErrorOperatorMail(Partner p,
	    Transaction t) {

	// Skips the transaction-centric check, but the constructor may still suppress requestdr
	// transactions with limited error handling.
	new TransactionErrorOperatorMail(p, t);

    }


    // the same as the previous one (with special subject), but with special
    // handling for Requestdr transactions (i.e. we ignore the setting in 
    // limited error handling mode)
    //
    public static void forceCreateTransactionErrorOperatorMailIgnoreLimitedErrorHandling(
	    Partner p, Transaction t, String subject) {

	// The flag true makes the mail go out even for limited-error-handling requestdr transactions;
	// subject replaces the default short info.
	new TransactionErrorOperatorMail(p, t, subject, true);

    }
    
    
    // tells the operator, that a transaction has failed (without
    // partner information)
    //
    public static void createTransactionErrorOperatorMail(Transaction t) {

	// we don't use settings concerning operator mails here
	//
	new TransactionErrorOperatorMail(null, t);

    }


    // tells the operator about an MDN error transaction
    //
    public static void createMdnErrorOperatorMail(Partner partner,
	    Transaction t) {
	new MdnErrorOperatorMail(partner, t);
    }


    // tells the operator, that an "incident" has started for the given 
    // partner
    //
    public static void createPartnerIncidentOperatorMail(Partner p,
	    PartnerStatus ps, Transaction t) {

	// depending on the configuration, we notify on a
	// partner centric basis
	//
	if ( PropertyReader.isOperatorMailsPartnerCentric() ) {

	    // Incident and recovery mails are both gated by the same partner-centric setting, so they
	    // always appear as a pair or not at all.
	    new PartnerIncidentOperatorMail(p, ps, t);

	}

    }


    // tells the operator, that an successful transaction found a partner
    // "up again" after a previous incident
    //
    public static void createPartnerRecoveredOperatorMail(Partner p,
	    PartnerStatus ps, Transaction t) {

	// depending on the configuration, we notify on a
	// partner centric basis
	//
	if ( PropertyReader.isOperatorMailsPartnerCentric() ) {

	    new PartnerRecoveredOperatorMail(p, ps, t);

	}

    }


    // tells the operator, that an "incident" has started for the given 
    // mail server
    //
    public static void createMailSrvIncidentOperatorMail(MailSrvStatus ms,
	    Transaction t) {
	// Mail server incidents are reported regardless of the notification settings.
	new MailSrvIncidentOperatorMail(ms, t);
    }


    // tells the operator, that an successful transaction
    // found the mail server "up again" after a previous failure
    //
    public static void createMailSrvRecoveredOperatorMail(MailSrvStatus ms,
	    Transaction t) {
	new MailSrvRecoveredOperatorMail(ms, t);
    }


    // notifies the operator, that the definition of the given partner
    // has been disabled automatically, since its threshold of
    // consecutive failures has been exceeded
    //
    public static void createPartnerDisabledOperatorMail(Partner p,
	    int consecutiveErrors, int limit) {
	new PartnerDisabledOperatorMail(p, consecutiveErrors, limit);
    }


    // tells the operator, that a MDN could not be received from a given
    // partner in time
    //
    public static void createMdnTimeoutOperatorMail(Partner p, Transaction t) {
	new MdnTimeoutOperatorMail(p, t);
    }


    // notifies the operator about the validity check result
    // of the given certificate
    //
    public static void createCertificateValidityOperatorMail(String alias,
	    KeystoreTemplate.ValidityCheckResult vcr) {
	new CertificateValidityOperatorMail(alias, vcr);
    }


    // tells the operator, that there is a problem with heap allocation space
    //
    public static void createLowMemoryOperatorMail(long unused,
	    long warningLevel, long shutdownLevel) {

	// The two overloads share a parameter count only by type; argument order decides which
	// constructor runs.
	new LowMemoryOperatorMail(unused, warningLevel, shutdownLevel);

    }


    // tells the operator, that there is a problem with heap allocation space;
    // in this case without a warning level
    //
    public static void createLowMemoryOperatorMail(long unused,
	    long shutdownLevel) {

	new LowMemoryOperatorMail(unused, shutdownLevel);

    }


    // tells the operator, that there are old files in the given directory
    //
    public static void createOldFilesOperatorMail(Path d,
	    ArrayList<Path> findings) {
	new OldFilesOperatorMail(d, findings);
    }


    // tells the operator, that the receiver thread limit has been
    // reached and an incoming connection had to be rejected
    //
    public static void createReceiveTransferThreadLimitOperatorMail(
	    String protocol) {
	 	 
	// Receiver limit mails carry no partner and report direction as incoming, so the body speaks
	// of rejected connections.
	new TransferThreadLimitOperatorMail(protocol + 
	    "  receiver thread", null, 0, false);

    }


    // tells the operator, that the send thread limit for the given
    // partner has been reached
    //
    public static void createSendTransferThreadLimitOperatorMail(String pid,
	    int threshold) {

	// threshold is printed as the effective per-partner limit because pid is set.
	new TransferThreadLimitOperatorMail("send thread", pid, threshold,
	    true);

    }


    // tells the operator, that the general outgoing transfer handling
    // has reached its limit
    //
    public static void createSendDispatchLimitOperatorMail() {

	// A null pid leaves the per-partner line out of the body.
	new TransferThreadLimitOperatorMail(
	    "general outgoing transfer handling", null, 0, true);
    }


    // notifies the operator, that the connection to a T&T service fails
    //
    public static void createTTServiceUnavailableOperatorMail() {
	new TTServiceUnavailableOperatorMail();
    }


}
