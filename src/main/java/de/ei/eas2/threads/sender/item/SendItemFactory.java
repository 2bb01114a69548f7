/*
 * Builds send items and retry candidates, all sharing one Database. Items for freshly picked-up
 * files queue a file-picked-up event, while the retry and direct variants do not. Any item or
 * candidate whose ok flag is false is closed and null is returned, so callers must check for null.
 * createMdnRetryCandidate skips this check and returns the new candidate directly.
 */
package de.ei.eas2.threads.sender.item;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.nio.file.Path;

import org.springframework.lang.NonNull;

public class SendItemFactory {
    /**
     * Shared by every item and candidate created here.
     */
    private static final Database db = new Database();

    public static SendItem createMdnItem(final Path tempFilePath, final Path originFilepath) {
        SendItem si = new SendMdnItem(db, tempFilePath, originFilepath);
        // The event is queued before ok is checked, so it is recorded even for items that are then
        // discarded.
        TTEvent event = TTEventFactory.createFilePickedUpEvent(si);
        TTHandler.queueEvent(event);

        if (si.ok) return si;
        else {
            // Closing a failed item reports its dispatcher state as finished. That state is null
            // if construction failed before permission was granted.
            si.close();
            return null;
        }
    }

    public static SendItem createMdnItem(final RetryCandidate candidate) {
        SendItem si = new SendMdnItem(candidate);

        if (si.ok) return si;
        else {
            si.close();
            return null;
        }
    }

    public static SendItem createInfItem(final Path tempFilePath, final Path originFilePath) {
        SendItem si = new SendInfItem(db, tempFilePath, originFilePath);
        TTEvent event = TTEventFactory.createFilePickedUpEvent(si);
        TTHandler.queueEvent(event);

        if (si.ok) return si;
        else {
            si.close();
            return null;
        }
    }
    
    public static SendItem createDataItem(final Path tempFilePath, final Path originFilePath, final String providerId) {
        SendItem si = new SendDataItem(db, tempFilePath, originFilePath, providerId);
        TTEvent event = TTEventFactory.createFilePickedUpEvent(si);
        TTHandler.queueEvent(event);

        if (si.ok) return si;
        else {
            si.close();
            return null;
        }
    }

    public static SendItem createDataItem(final RetryCandidate candidate) {
        SendItem si = new SendDataItem(candidate);

        if (si.ok) return si;
        else {
            si.close();
            return null;
        }
    }

    public static SendItem createDirectItem(final SendDirectItem.SendDirectItemParSet parameters) {
        SendItem si = new SendDirectItem(db, parameters);

        if (si.ok) return si;
        else {
            si.close();
            return null;
        }
    }

    public static RetryCandidate createRetryCandidate(final Transaction t) {
        RetryCandidate rc = new RetryCandidate(db, t);

        if (rc.ok) return rc;
        else {
            rc.close();
            return null;
        }
    }

    /**
     * No ok check is made, so the result is never null.
     */
    @NonNull
    public static RetryCandidate createMdnRetryCandidate(final Transaction t, final Path f) {
        return new RetryCandidate(db, t, f);
    }
}
