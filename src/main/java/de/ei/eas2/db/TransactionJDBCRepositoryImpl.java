/*
 * Implements the transaction repository over a single Database helper, which it creates itself and
 * which does all SQL work. Lookups return a Transaction or throw NoTransactionFoundException
 * instead of returning null, so callers of the @Nonnull lookup methods need no null test. The
 * three set methods share one pattern: pick the delivery flag of the given REST channel, write 1
 * for delivered, 2 for cleaned or 0 for available, then persist the whole transaction with
 * updateTransaction. ID lists, multifiles and the MDN text are passed straight through from
 * Database.
 */
package de.ei.eas2.db;

import de.ei.eas2.rest.service.in.RestReceiveChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Repository;

@Repository
public class TransactionJDBCRepositoryImpl implements TransactionRepository {
    /**
     * Created in the constructor and used by every method; no other state is kept.
     */
    private Database db;

    TransactionJDBCRepositoryImpl() {
        db = new Database();
    }

    @Override
    @Nonnull
    public Transaction nextFinishedRestTransaction(final RestReceiveChannel channel) {
        // The channel supplies its used and delivered field names, so the same Database query
        // serves each of the four channels.
        Transaction transaction = db.getNextFinishedRestTransaction(channel.getUsedFieldName(), channel.getDeliveredFieldName());
        if (transaction != null) {
            return transaction;
        } else {
            // A null from Database becomes an unchecked exception, which keeps the @Nonnull
            // promise.
            throw new NoTransactionFoundException();
        }
    }

    @Override
    @Nonnull
    public Transaction nextFinishedRestTransactionWithDeliveryReport(final RestReceiveChannel channel) {
        Transaction transaction = db.getNextFinishedRestTransactionWithDeliveryReport(channel.getUsedFieldName(), channel.getDeliveredFieldName());
        if (transaction != null) {
            return transaction;
        } else {
            throw new NoTransactionFoundException();
        }
    }

    @Override
    @Nonnull
    public List<Long> getTransactionIds(final RestReceiveChannel channel, final boolean delivered) {
        return db.getTransactionIds(channel, delivered);
    }

    @Override
    @Nonnull
    public List<Long> getTransactionIdsWithDeliveryReport(RestReceiveChannel channel, boolean delivered) {
        return db.getTransactionIdsWithDeliveryReport(channel, delivered);
    }

    @Override
    public void setRestTransactionDelivered(final Transaction transaction, final RestReceiveChannel channel) {
        // A null channel throws NullPointerException here, before anything is written; only the
        // matching channel's flag changes.
        switch (channel) {
            case Primary:
                transaction.setPrimaryRestInterfaceDelivered(1);
                break;
            case Secondary:
                transaction.setSecondaryRestInterfaceDelivered(1);
                break;
            case Tertiary:
                transaction.setTertiaryRestInterfaceDelivered(1);
                break;
            case Quaternary:
                transaction.setQuaternaryRestInterfaceDelivered(1);
                break;
        }
        // The whole transaction is written, so other changes already made to it are saved too.
        db.updateTransaction(transaction);
    }

    @Override
    public void setRestTransactionCleaned(final Transaction transaction, final RestReceiveChannel channel) {
        switch (channel) {
            case Primary:
                transaction.setPrimaryRestInterfaceDelivered(2);
                break;
            case Secondary:
                transaction.setSecondaryRestInterfaceDelivered(2);
                break;
            case Tertiary:
                transaction.setTertiaryRestInterfaceDelivered(2);
                break;
            case Quaternary:
                transaction.setQuaternaryRestInterfaceDelivered(2);
                break;
        }
        db.updateTransaction(transaction);
    }

    @Override
    public void setRestTransactionAvailable(final Transaction transaction, final RestReceiveChannel channel) {
        switch (channel) {
            case Primary:
                transaction.setPrimaryRestInterfaceDelivered(0);
                break;
            case Secondary:
                transaction.setSecondaryRestInterfaceDelivered(0);
                break;
            case Tertiary:
                transaction.setTertiaryRestInterfaceDelivered(0);
                break;
            case Quaternary:
                transaction.setQuaternaryRestInterfaceDelivered(0);
                break;
        }
        db.updateTransaction(transaction);
    }

    @Override
    public Collection<Multifile> multifiles(final Transaction transaction) {
        Collection<Multifile> result = new ArrayList<>();
        // try-with-resources closes the iterator even when reading stops early; next() returning
        // null marks the end.
        try (Database.MultifileIterator mfi = db.getMultifilesForTransaction(transaction)) {
            for (
                Multifile mf = mfi.next();
                mf != null;
                mf = mfi.next()
            ){
                result.add(mf);
            }
        } catch (IOException e) {
            // ignored; the multifiles read so far are returned
        }
        return result;
    }


    @Nonnull
    @Override
    public Transaction read(final Long transactionId) {
        // The numeric id is passed as its decimal string, e.g. 42L becomes "42"; a null id throws
        // NullPointerException.
        Transaction t = db.getTransactionFromId(transactionId.toString());
        if (t != null) {
            return t;
        } else {
            throw new NoTransactionFoundException();
        }
    }

    @Override
    public void update(final Transaction transaction) {
        db.updateTransaction(transaction);
    }

    /**
     * Unchecked, so the interface methods need no throws clause.
     */
    public static class NoTransactionFoundException extends RuntimeException {}

    @Override
    public String mdnMessageForTransaction(Transaction transaction) {
        // Looks up by the transaction's id and returns whatever Database gives back, with no null
        // check here.
        return db.getMdnMessage(transaction.getId());
    }



}
