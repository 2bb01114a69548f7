package de.ei.eas2.gui.queue;

import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.tcpip.IOHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.Timer;

/**
 * This class loads transactions from server in a separate thread. In case the
 * list contains a huge number of transactions loading may take a long time, so
 * the data is loaded asynchronously and handed over via callbacks.
 */
public class AsyncTransactionLoader extends Thread implements ActionListener {

	private String query1;
	private Consumer<Transaction> dataCallback1;
	private Consumer<Boolean> refreshCallback1;

	private String query2;
	private Consumer<Transaction> dataCallback2;
	private Consumer<Boolean> refreshCallback2;
	
	private boolean stopRequested = false;	
	private boolean query1IsRunning;
	
	/**
	 * Constructs a new asynchronous transaction loader.
	 */
	public AsyncTransactionLoader(String query, Consumer<Transaction> dataCallback, Consumer<Boolean> refreshCallback) {
		query1 = query;
		dataCallback1 = dataCallback;
		refreshCallback1 = refreshCallback;
	}

	/**
	 * Adds an additional query. It is executed after the first query has
	 * finished, unless a stop was requested.
	 */
	public void addSecondQuery(String query, Consumer<Transaction> dataCallback, Consumer<Boolean> refreshCallback) {
		query2 = query;
		dataCallback2 = dataCallback;
		refreshCallback2 = refreshCallback;		
	}
	
	/**
	 * Run method of the thread. Simply loads the query or the queries.
	 */
	@Override
	public void run() {
		
		// Create a 1s interval timer and start it. It triggers the refresh
		// callback of the currently running query.
		Timer timer = new Timer(1000, this);
		timer.start();

		// Set before the first query starts, so the timer's first tick already targets the first
		// query's refresh callback.
		query1IsRunning = true;
		executeQuery(query1, dataCallback1, refreshCallback1);
		
		// If we got a second query it is run immediately afterwards (to add
		// more and more data).
		if (!stopRequested && query2 != null) {
			// Switched only when a second query exists; afterwards timer ticks go to
			// refreshCallback2, which is non-null here because addSecondQuery set it.
			query1IsRunning = false;
			executeQuery(query2, dataCallback2, refreshCallback2);
		}
		
		// The timer is stopped only after both queries; if the first fails the second may still
		// run, and ticks keep firing until run ends.
		timer.stop();
	}

	/**
	 * Executes a query by connecting to the server and calling the
	 * callback functions whenever a transaction is available or loading
	 * was finished.
	 */
	private void executeQuery(String query, Consumer<Transaction> dataCallback, Consumer<Boolean> refreshCallback) {
		
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer();) {
			ioH.writeString("QUEUE-LIST\t" + query);
			boolean done = false;
			// A stop request is checked once per record, so a pending readString still blocks
			// until the server sends the next line.
			while (!done && !stopRequested) {
				String record = ioH.readString();
				// "DONE" ends the stream. A null record from readString would throw here, and that
				// is not caught below.
				done = record.equals("DONE");
				if (done) {
					continue;
				}
				Transaction t = new Transaction();
				t.loadObject(record);
				dataCallback.accept(t);
			}
			// Called with TRUE for a complete load and also after a stop, since leaving the loop
			// by stopRequested reaches this line too.
			refreshCallback.accept(Boolean.TRUE);
		} catch (IOException | DbObject.LoadObjectException e) {
			// The error is only printed; the final refresh is not triggered.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * This method is called by the timer that was set at the start as long
	 * as the loading process is still active. It is only responsible to
	 * trigger the refresh callback.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The timer fires on the Swing event thread while query1IsRunning is written by the loader
		// thread; the field is not volatile.
		if(query1IsRunning ) {
			refreshCallback1.accept(Boolean.FALSE);
		} else {
			refreshCallback2.accept(Boolean.FALSE);
		}
	}

	/**
	 * Sets a flag only; it does not close the connection or interrupt the thread.
	 */
	public void requestStop() {
		// We can't physically stop but we can keep all running methods from
		// loading more and more additional transactions.
		this.stopRequested = true;
	}
}
