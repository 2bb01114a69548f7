/*
 * Limits a recurring action to at most once per configured number of hours, measured with the
 * system clock.
 */
package de.ei.eas2.common;

public class RepetitionCalculator {
    private final static long hourMillis = 3600*1000L;

    private long repeatHours;
    private long repeatMillis;
    /**
     * Starts at 0, so the first repeat() returns true.
     */
    private long lastRepetition;

    public RepetitionCalculator(long hours) {
        repeatHours = hours;
        repeatMillis = hours * hourMillis;
    }

    public boolean repeat() {
        long nowMillis = System.currentTimeMillis();
        // The comparison is strict: with 2 hours, a call exactly 7,200,000 ms after the last
        // repetition still returns false. Only a true result moves the timestamp.
        if ((lastRepetition + repeatMillis) < nowMillis) {
            lastRepetition = nowMillis;
            return true;
        } else {
            return false;
        }
    }

    public long hours() {
        return repeatHours;
    }
}
