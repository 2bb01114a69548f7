/*
 * Builds an outbound transaction from parameters held in memory rather than from a file on disk.
 * Callers fill a SendDirectItemParSet through its setters, one entry per part in parallel lists.
 * The constructor copies these values into a new Transaction and allocates a document id. When
 * there is more than one part, it also creates a sub-item with a generated content id for each
 * part. It then loads the partner profile and writes the transaction, followed by any sub-items.
 * loadTransferData later returns the same in-memory lists, so this item is built and sent without
 * reading a data file.
 */
package de.ei.eas2.threads.sender.item;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.mime.ContentIdGenerator;
import de.ei.eas2.threads.sender.partner.SendPartner;
import de.ei.eas2.threads.sender.transfer.TransferData;

import java.util.ArrayList;
import java.util.Optional;

/*
 * SendDirectItem.java - outgoing "direct" transfer item
 */
public class SendDirectItem extends SendItem {

    /**
     * Send Direct Item Parameter Set
     */
    public static class SendDirectItemParSet {
        /**
         * pid stays null until setPid is called; subject defaults to an empty string.
         */
        String pid, subject = "";
        /**
         * name, data, contentType and contentId are parallel lists: index i describes one part.
         * The setters append, so the order of calls decides the alignment.
         */
        ArrayList<String> name = new ArrayList<>();
        ArrayList<byte[]> data = new ArrayList<>();
        ArrayList<String> contentType = new ArrayList<>();
        ArrayList<String> contentId = new ArrayList<>();
        /**
         * These default to empty strings, not null. Only a null mailTo gives smtp 0, so the
         * default empty string still sets smtp to 1.
         */
        String mailTo = "", mailCc = "", mailBcc = "", mailReplyTo = "";
        int mdnTimeout;

        public void setPid(String pid) {
            this.pid = pid;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setName(String name) {
            this.name.add(name);
        }

        public void setData(byte[] data) {
            this.data.add(data);
        }

        public void setContentType(String contentType) {
            this.contentType.add(contentType);
        }

        public void setContentId(String contentId) {
            this.contentId.add(contentId);
        }

        /**
         * Unlike the three setters below, the literal text "null" is kept here as it is.
         */
        public void setMailTo(String mailTo) {
            this.mailTo = mailTo;
        }

        public void setMailCc(String mailCc) {
            // The literal string "null" is mapped to a Java null. A null argument throws
            // NullPointerException at equals.
            this.mailCc = (mailCc.equals("null")) ? null : mailCc;
        }

        public void setMailBcc(String mailBcc) {
            this.mailBcc = (mailBcc.equals("null")) ? null : mailBcc;
        }

        public void setMailReplyTo(String mailReplyTo) {
            this.mailReplyTo = (mailReplyTo.equals("null")) ? null : mailReplyTo;
        }

        public void setMdnTimeout(int mdnTimeout) {
            this.mdnTimeout = mdnTimeout;
        }

        public int getMdnTimeout() {
            return mdnTimeout;
        }
    }

    /**
     * Kept so that loadTransferData can return the part data after construction.
     */
    private SendDirectItemParSet parameters = null;

    /*
     * constructor
     */
    protected SendDirectItem(Database db, SendDirectItemParSet parameters) {

        super(db);

        logger.info("direct transfer to partner '{}'", parameters.pid);
        this.parameters = parameters;

        transaction = new Transaction();

        // direct transfers are always outbound
        transaction.setDir("S");

        // partner id
        transaction.setPid(parameters.pid);

        // direct transfer
        transaction.setDirectTransfer(1);

        // AS2 id (new)
        transaction.setMsgid(generateMessageId(Optional.empty()));

        // data file name
        transaction.setAs2Name(parameters.name.get(0));

        // subject line
        transaction.setSubject(parameters.subject);

        // content type
        transaction.setContType(parameters.contentType.get(0));

        // hisid
        transaction.setHisid(parameters.mailTo);

        // mail headers
        transaction.setM_ccadr(parameters.mailCc);
        transaction.setM_bccadr(parameters.mailBcc);
        transaction.setM_reply(parameters.mailReplyTo);

        // data file size
        transaction.setSize(parameters.data.get(0).length);

        // send over SMTP if a mail recipient is set
        transaction.setSmtp((parameters.mailTo == null) ? 0 : 1);

        // get a new document id
        String docId = db.getNextDocId(serverId);
        // docid and orgDocid receive the same freshly generated id.
        transaction.setDocid(docId);
        transaction.setOrgDocid(docId);
        orgDocIdGenerated = true;


        // request receipt (short)
        transaction.setRequestdr(2);

        // if more than one data file the transaction becomes a multifile
        if (parameters.name.size() > 1) {
            // For example, three names give multifile 1, null top-level name and type, three
            // sub-items and three content ids. The per-part values live in the Multifile records
            // instead.
            transaction.setMultifile(1);
            // (and name and type become null)
            transaction.setAs2Name(null);
            transaction.setContType(null);

            // need list of subitems
            subItemList = new ArrayList<>();
            // will need to allocate content id's
            ContentIdGenerator cig = new ContentIdGenerator();

            // for every sub-item
            for (int i = 0; i < parameters.name.size(); i++) {

                // Only the Multifile record is filled; no data file path is prepared for these
                // sub-items.
                MultifileSubItem si = new MultifileSubItem();
                si.mfItem.setAs2name(parameters.name.get(i));
                si.mfItem.setContType(parameters.contentType.get(i));
                si.mfItem.setSize(parameters.data.get(i).length);
                si.mfItem.setContId(cig.getNextContentId());
                subItemList.add(si);

                // Appending in the loop order keeps contentId aligned with name, data and
                // contentType for loadTransferData.
                parameters.setContentId(si.mfItem.getContId());

            }
        } else {
            // A single part gets one null content id, so all four lists still have length 1.
            parameters.setContentId(null);
        }

        // Runs after all fields are set. On an unknown partner, ok becomes false and the
        // constructor returns before anything is written to the database.
        try {
            // load partner info
            accessPartnerProfile();
        } catch (SendPartner.UnknownPartnerException e) {
            ok = false;
            return;
        }

        // write transaction
        db.writeTransaction(transaction);

        // if multifile, write all sub-items
        if (subItemList != null)
            for (MultifileSubItem si : subItemList) {
                // The id is read after writeTransaction, so each sub-item refers to the
                // transaction just stored.
                si.mfItem.setTid(transaction.getId());
                db.writeMultifile(si.mfItem);
            }

    }

    @Override
    public TransferData loadTransferData() {
        // Returns the four parallel lists built above, index-aligned per part.
        return new TransferData( parameters.data, parameters.name, parameters.contentType, parameters.contentId);
    }

    /**
     * No file or stream is held by this item, so there is nothing to release.
     */
    @Override
    public void close() {
        // nothing to do here...
    }
}
