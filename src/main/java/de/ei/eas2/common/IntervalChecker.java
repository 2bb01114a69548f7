package de.ei.eas2.common;

/*
 * Sleeping in EAS2S loops is implemented by repeated sleeping with a 
 * short interval to allow termination of the loop won a stopServer() or 
 * a ShutdownHook. 
 * 
 * Some operations do not need to be performed in a minutes-interval, 
 * they may be performed less often, say in an hours-intervall.
 * In order to provide for those operations, use class IntervalChecker
 * like this:
 * 
 * 	IntervalChecker checkSomethingHourly = new IntervalChecker(3600, 10);
 * 
 *  while (true) {
 *    sleep(10);
 *    if (checkSomethingHourly.isElapsed()) {
 *      performCheckSomethingHourly();
 *    }
 *  }  
 * 
 */
public class IntervalChecker {
	private final long interval;
	private final long pause;
	private long counter = 0;
	
	/**
	 * Requires 0 < pause <= interval.
	 */
	public IntervalChecker(long interval, long pause) throws IntervalCheckerException {
		if (interval < pause) throw new IntervalCheckerException();
		if (interval <= 0) throw new IntervalCheckerException();
		if (pause <= 0) throw new IntervalCheckerException();
		
		this.interval = interval;
		this.pause = pause;
	}
	
	/**
	 * Returns true on the first call, then once every interval/pause calls; e.g. interval 3600,
	 * pause 10 gives true every 360 calls.
	 */
	public boolean isElapsed() {
		if (counter <= 0) {
			counter = interval - pause;
			return true;
		}
		counter -= pause;
		return false;
	}

	public class IntervalCheckerException extends Exception {
		
	}
}
