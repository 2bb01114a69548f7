/*
 * Declares the storage operations for transactions used by the REST delivery side: reading and
 * updating a transaction, finding the next finished one or lists of ids per REST channel, changing
 * a channel's delivery state, and reading a transaction's multifiles and MDN message.
 */
package de.ei.eas2.db;

import de.ei.eas2.rest.service.in.RestReceiveChannel;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public interface TransactionRepository {
    /**
     * The JDBC implementation throws NoTransactionFoundException rather than returning null when
     * nothing matches.
     */
    @Nonnull
    Transaction read(final Long transactionId);

    void update(final Transaction transaction);

    @Nonnull
    Transaction nextFinishedRestTransaction(final RestReceiveChannel channel);

    @Nonnull
    List<Long> getTransactionIds(final RestReceiveChannel channel, final boolean delivered);

    @Nonnull
    List<Long> getTransactionIdsWithDeliveryReport(final RestReceiveChannel channel, final boolean delivered);

    void setRestTransactionDelivered(final Transaction transaction, final RestReceiveChannel channel);

    Collection<Multifile> multifiles(final Transaction transaction);

    void setRestTransactionCleaned(final Transaction transaction, final RestReceiveChannel channel);

    void setRestTransactionAvailable(final Transaction transaction, final RestReceiveChannel channel);

    @Nonnull
    Transaction nextFinishedRestTransactionWithDeliveryReport(final RestReceiveChannel channel);

    String mdnMessageForTransaction(final Transaction transaction);
}
