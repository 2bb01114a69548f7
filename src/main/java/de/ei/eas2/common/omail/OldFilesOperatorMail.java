/*
 * Warns the operator about old files in a watched directory, at most as often as a per-directory
 * RepetitionCalculator allows. The recipient is the operator address of a partner whose id equals
 * the directory name, else the default address, and the body lists each file with its
 * last-modified time. For a directory named "out_mdn" it also groups the MDN files by the operator
 * address of the partner each belongs to and mails each address its own list.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RepetitionCalculator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.MessagingException;

public class OldFilesOperatorMail extends OperatorMail {
    private final static Database db = new Database();
    /**
     * Read once per class load; every directory's calculator uses the same repeat interval.
     */
    private static final String repeatHours = PropertyReader.getOldFilesWarningRepeatHours();
    /**
     * Shared by all instances and keyed by absolute path, so the repeat schedule of a directory
     * survives between calls; a calculator is created at the first warning for that directory.
     */
    private static HashMap<Path,RepetitionCalculator> oldFilesWarnings = new HashMap<>();
    
    /**
     * create and send operator e-mail regarding old files in watched directory
     * @param d watched directory
     * @param findings list of files causing the warning
     */
    protected OldFilesOperatorMail(Path d, ArrayList<Path> findings) {
        // An empty result returns before the calculator is looked up or created.
        if (findings.size() == 0) return;
        RepetitionCalculator rc = oldFilesWarnings.get(d.toAbsolutePath());
        if (rc == null) {
            // The property must hold a whole number of hours, otherwise Long.parseLong throws out
            // of the constructor.
            long hours = Long.parseLong(repeatHours);
            rc = new RepetitionCalculator(hours);
            oldFilesWarnings.put(d.toAbsolutePath(),rc);
        }
        // When repeat() returns false, no mail of either kind is sent.
        if (!rc.repeat()) return;
        
        String toAddr=PropertyReader.getMailTo();

        try {
            // if the directory is named after a partner, send to the alarm mail
            // address of that partner. If unavailable send to default target
            Partner p = db.getPartner(d.toFile().getName());
            if (p != null) {
                String tmp = p.getEmailOSnd();
                if (tmp != null && tmp.trim().length() > 0) {
                    toAddr = tmp;
                }
            }
        } catch (Exception e) {
            // continue
        }

        String subject = subjectPrefix() + "old files warning";
        HashMap<String, String> xHeaders = makeXHeaders();
        String body = "WARNING! The directory '" + d.toAbsolutePath() + "' contains old files.\nPlease check.\n\n";
        for (Path f : findings) {
            try {
                // A file whose attributes cannot be read, such as one removed since the scan, is
                // left out of the body.
                BasicFileAttributes attr = Files.readAttributes(f, BasicFileAttributes.class);
                body += f.toAbsolutePath() + "\n\tlast modified: " + attr.lastModifiedTime()+ "\n";
            } catch (IOException e) {
            }
        }
        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
        }
        // Only the directory's own name is compared, so any directory named "out_mdn" triggers the
        // per-partner mails.
        if (d.toFile().getName().equals("out_mdn")) {
            createAdditionalOperatorMails(findings);
        }
    }

    /**
     * sends a list of the old outgoing MDN files to the operator address of
     * each partner the MDNs belong to
     * @param findings old MDN files
     */
    private void createAdditionalOperatorMails(ArrayList<Path> findings) {
        String subject="e-AS2: old MDN files warning";
        // Keyed by recipient address, so partners sharing one operator address get a single
        // combined mail.
        HashMap<String,ArrayList<Path>> mailOrganizer = new HashMap<>();
        try {
            for (Path f: findings) {
                MDNFile mdn=new MDNFile();
                mdn.loadFile(f);
                // The MDN's message id is matched against a received ("R") transaction; files
                // without a transaction, partner or non-blank address are not mailed.
                Transaction t = db.getTransactionFromMsgId(mdn.getMsgid(), "R");
                if (t != null) {
                    Partner p = db.getPartner(t.getPid());
                    if (p != null) {
                        String toAddr = p.getEmailOSnd();
                        if (toAddr != null && toAddr.trim().length() > 0) {
                            ArrayList<Path> mdns=mailOrganizer.get(toAddr);
                            if (mdns == null) {
                                mdns = new ArrayList<>();
                                mailOrganizer.put(toAddr,mdns);
                            }
                            mdns.add(f);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        for (String addr : mailOrganizer.keySet()) {
            ArrayList<Path> mdns=mailOrganizer.get(addr);
            String body = "WARNING! There are old outgoing MDN files.\nPlease check.\n\n";
            for (Path f: mdns) {
                body+=f.toAbsolutePath()+"\n";                
            }
            try {
                // These per-partner mails carry no X-headers and ignore send failures.
                MailHandler.sendMail(addr, null, null, null, null, null, subject, body, null, new HashMap<>());
            } catch (MessagingException e) {
            }
        }
    }
}
