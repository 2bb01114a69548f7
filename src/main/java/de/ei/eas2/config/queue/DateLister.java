/*
 * Answers a config command by sending the count of transaction dates from getTransactionDates and
 * then each date as its own string, so the reader knows how many strings follow.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class DateLister extends ConfigCommandRunner {

    public DateLister(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        try {
            String[] dates = this.db.getTransactionDates();
            this.h.writeString(String.valueOf(dates.length));
            for (final String date : dates) {
                this.h.writeString(date);
            }
        } catch (final IOException e) {
            // I/O failures are rethrown unchecked as CommandRunnerException, so run() declares no
            // checked exception.
            throw new CommandRunnerException(e);
        }
    }

}
