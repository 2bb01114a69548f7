/*
 * Tracks a named current count together with the highest value it has reached since the last
 * reset, and lets callers compare the count against a bound.
 */
package de.ei.eas2.common;

/**
 * Counter
 */
public class Counter {
	private final String name;
	private int counter = 0;
	private int maximum = 0;
	
	public Counter(String name) {
		this.name = name;
	}
	
	public int intValue() {
		return counter;
	}
	
	public void incr() {
		counter++;
		if (counter > maximum) {
			maximum = counter;
		}
	}
	
	/**
	 * The count is lowered before the check, so after the exception it stays at -1.
	 */
	public void decr() throws CounterUnderflowException {
		counter--;
		if (counter < 0) {
			throw new CounterUnderflowException(name);
		}
	}
	
	public boolean isGreaterThan(int v) {
		return counter > v;
	}

	public boolean isGreaterOrEqual(int v) {
		return counter >= v;
	}

	public boolean isLessThan(int v) {
		return counter < v;
	}

	public boolean isLessOrEqual(int v) {
		return counter <= v;
	}

	/**
	 * This overloads equals with an int parameter and does not override Object.equals.
	 */
	public boolean equals(int v) {
		return counter == v;
	}
	
	public int getMaximum() {
		return maximum;
	}
	
	/**
	 * The peak is reset to 0, not to the current count, so a new peak is recorded only by later
	 * incr calls; for example, with count 3 and peak 5, this returns 5 and getMaximum then returns
	 * 0.
	 */
	public int getMaximumAndReset() {
		int max = this.maximum;
		this.maximum = 0;
		return max;
	}
	
	public static class CounterUnderflowException extends RuntimeException {			
		public CounterUnderflowException(String name) {
			super( "counter: " + name );
		}
	}
	
}
