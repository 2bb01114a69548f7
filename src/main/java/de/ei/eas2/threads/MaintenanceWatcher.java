/*
 * Periodically starts database cleanup in the background until a stop is requested. The
 * constructor reads the pause and the delete interval from the properties. run() checks the
 * interval once per pass and sleeps for the pause between passes.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IntervalChecker;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceWatcher extends Eas2Thread
{
    private static final Logger logger = LoggerFactory.getLogger(MaintenanceWatcher.class);

    private final Database db;
    private final long pause;
    private final IntervalChecker deleteInterval;

    /**
     * pause must be assigned before getDeleteIntervalChecker() runs, because that method passes
     * this.pause to the IntervalChecker.
     */
    public MaintenanceWatcher() throws IntervalChecker.IntervalCheckerException
    {
        this.db = new Database();
        this.pause = Long.parseLong(PropertyReader.getDbWatcherPause());
        this.deleteInterval = getDeleteIntervalChecker();
    }

    private IntervalChecker getDeleteIntervalChecker() throws IntervalChecker.IntervalCheckerException
    {
        long deleteInterval = Long.parseLong(PropertyReader.getDbWatcherDeleteInterval());

        return new IntervalChecker(deleteInterval, pause);
    }

    public void run()
    {
        boolean ok = register();
        if (!ok)
        {
            return;
        }

        logger.info("### START MAINTENANCE WATCHER  THREAD ###");

        try
        {
            // The do-while makes at least one interval check even if a stop was requested before
            // the thread started.
            do
            {
                if (deleteInterval.isElapsed())
                {
                    DatabaseMaintenance dm = new DatabaseMaintenance(db);
                    // Cleanup runs in its own thread at minimum priority, so this loop keeps its
                    // timing while maintenance is in progress.
                    dm.setPriority(Eas2Thread.MIN_PRIORITY);
                    dm.start();
                }

                // Sleeping is skipped once a stop is requested. Passing stopRequest to
                // Helper.sleep lets the loop condition be checked again right after the sleep
                // returns.
                if (stopRequest.booleanValue() == false)
                {
                    Helper.sleep(pause, stopRequest);
                }
            } while (stopRequest.booleanValue() == false);

            logger.debug("# stopping on request #");
        }
        catch (Exception ex)
        {
            doPanicShutdown(ex);
        }

        logger.info("### END MAINTENANCE WATCHER THREAD ###");

        this.unregister();
    }

    protected String getThreadName()
    {
        return "MNTWATCHER";
    }
}
