/*
 * Builds and sends an operator mail warning that a keystore certificate is close to expiry or has
 * expired. The constructor does all the work: it takes the recipient from a per-certificate
 * address in the database or else the default, lists the partner profiles that reference the
 * certificate, and maps the check status to alarm level 1, 2 or 3. Before sending it asks the
 * database whether this alias was already alarmed at that level and suppresses the mail if so;
 * after a successful send it records the level, so each level is mailed once per alias.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.MailHandler;

import java.sql.SQLException;
import java.util.HashMap;

import javax.mail.MessagingException;

public class CertificateValidityOperatorMail extends OperatorMail {
    /**
     * Shared by all instances for the address, partner and alarm lookups.
     */
    private static final Database db = new Database();

    /**
     * create and send an operator e-mail regarding the certificate's validity
     *
     * @param alias key entry's name
     * @param vcr   validity check result
     */
    protected CertificateValidityOperatorMail(String alias, KeystoreTemplate.ValidityCheckResult vcr) {
        String toAddr = PropertyReader.getMailTo();
        // Stays empty if the database lookup fails, so the body then reports that no partner
        // profile references the certificate.
        String[] partners = new String[0];
        try {
            String tmp = db.getAs2CertOMail(alias);
            // Only a non-blank database address replaces the default recipient.
            if (tmp != null && tmp.trim().length() > 0)
                toAddr = tmp;

            partners = db.getPartnersForAs2Cert(alias);
        } catch (Exception e) {
            // continue
        }
        int alarmLevel = 0;
        String subject = subjectPrefix() + "certificate '" + alias + "' ";
        String body = "WARNING! ";
        // Any other status returns here, so neither a mail is sent nor an alarm recorded.
        switch (vcr.getStatus()) {
            case thresholdExceeded:
                body += "X.509 certificate '" + alias + "' will expire in less than " + vcr.getFirstThreshold() + " days.\n\n";
                body += "If you use this certificate for signing messages, then your messages will probably be not accepted by your trading partner after this time.";
                subject += "expires in less then " + vcr.getFirstThreshold() + " days";
                alarmLevel = 1;
                break;
            case thresholdExceeded2:
                body += "X.509 certificate '" + alias + "' will expire in less than " + vcr.getSecondThreshold() + " days.\n\n";
                body += "If you use this certificate for signing messages, then your messages will probably be not accepted by your trading partner after this time.";
                subject += "expires in less then " + vcr.getSecondThreshold() + " days";
                alarmLevel = 2;
                break;
            case expired:
                body += "X.509 certificate '" + alias + "' is expired.\n\n";
                body += "If you use this certificate for signing messages, then your messages will probably be not accepted by your trading partner anymore.";
                subject += "expired";
                alarmLevel = 3;
                break;
            default:
                return;
        }

        HashMap<String, String> custnos = new HashMap<>();
        body += "\n\n";
        if (partners.length == 0) {
            body += "This certificate is not referenced in any partner profile.";
        } else {
            body += "This certificate is referenced in the following partner profiles:\n";
            for (String p : partners) {
                // Entries have the form "pid\tcustno": "P1\tC9" adds the line "    - P1 (C9)" and
                // maps P1 to C9, while "P2" adds only "    - P2".
                String[] pidCustno = p.split("\t");
                body += "    - " + pidCustno[0];
                if (pidCustno.length > 1) {
                    body += " (" + pidCustno[1] + ")";
                    custnos.put(pidCustno[0], pidCustno[1]);
                }
                body += "\n";
            }
        }

        String pid = null, custno = null;
        // The pid and customer number headers are filled only when exactly one referencing partner
        // has a customer number; otherwise both stay null.
        if (custnos.size() == 1) {
            for (String p : custnos.keySet()) {
                pid = p;
                custno = custnos.get(p);
            }
        }

        HashMap<String, String> xHeaders = makeXHeaders(pid, custno);

        try {
            // A positive count means this level was already mailed; a failed lookup falls through
            // and the mail is sent.
            int allreadyAlarmed = db.getAs2CertAlarmed(alias, alarmLevel);
            if (allreadyAlarmed > 0) {
                logger.debug("-- mail of this type already sent - suppressed");
                return;
            }
        } catch (SQLException e) {
        }

        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
            logger.error("-- sending certificate validity mail failed", e);
            return;
        }

        try {
            // The alarm is recorded only after the mail was sent, so a failed mail is retried.
            db.updAs2CertAlarmed(alias, alarmLevel);
        } catch (SQLException e) {
        }
    }
}
