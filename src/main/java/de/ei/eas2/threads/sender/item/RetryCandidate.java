package de.ei.eas2.threads.sender.item;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;

/*
 * RetryCandidate.java - retry candidate file
 */
public class RetryCandidate extends SendItem {

    /**
     * Retry candidate item from database retrieved transaction record
     *
     * @param db the database
     * @param t  the transaction to be returned as retry
     */
    public RetryCandidate(Database db, Transaction t) {

        super(db);
        transaction = t;

        // Direct transfers have no work file or sub-items to restore, so nothing more is prepared.
        if (t.getDirectTransfer() != 0) return;

        if (t.getName() != null)
            prepareExistingFileForTransfer(t.getName());

        if (t.getMultifile() != 0)
            subItemList = getSubItemList();
    }

    private ArrayList<MultifileSubItem> getSubItemList() {

        // Sub-items come back in the iterator's order, each pointing at its existing work file.
        try (Database.MultifileIterator multifileIterator = db.getMultifilesForTransaction(transaction)) {

            ArrayList<MultifileSubItem> multifileSubItems = new ArrayList<>();

            Multifile mf;
            while ((mf = multifileIterator.next()) != null) {
                MultifileSubItem si = new MultifileSubItem();
                si.mfItem = mf;
                si.prepareExistingFileForTransfer(mf.getName());
                multifileSubItems.add(si);
            }

            return multifileSubItems;
        } catch (IOException e) {
            // A failure while closing the iterator drops all sub-items and leaves subItemList
            // null.
            return null;
        }

    }

    /*
     * constructor for derived classes
     *
     * @param db  database
     * @param t   transaction
     * @param f   data work file
     */
    protected RetryCandidate(Database db, Transaction t, Path f) {

        super(db);

        transaction = t;
        workFilePath = f;

    }

}
