package de.ei.eas2.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

/**
 * Stores and reads the MDN message part of each transaction by transaction ID through one shared
 * Database.
 */
public class MdnMessages {
    private static final Database db = new Database();

    /**
     * Stores the specified sub-part of a mail message into EAS and
     * associates this record with the given Transaction(ID).
     *
     * @param tid the transaction ID.
     * @param msg internal representation of a mail object
     *            at a particular part of the mail message.
     */
    public static void storeMdnMessage(long tid, MimePart msg) {
        try {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            // The whole part, headers included, is written, and toString decodes it with the
            // platform default charset.
            msg.writeTo(temp);
            db.insertMdnMessage(tid, temp.toString());
        } catch (IOException | MessagingException e) {
            // On a write failure nothing is stored, and the caller gets no exception.
            e.printStackTrace();
        }
    }

    /**
     * Retrieves (as a String) from the EAS database the sub-part
     * of a mail message that has been previously associated with
     * a Transaction(ID).
     *
     * @param tid The ID of the Transaction the message sub-part
     *            is associated with.
     * @return msg String containing the message sub-part that
     * was previously stored.
     */
    public static String retrieveMdnMessage(long tid) {
        return db.getMdnMessage(tid);
    }
}
