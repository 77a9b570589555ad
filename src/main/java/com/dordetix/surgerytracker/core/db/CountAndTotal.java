package com.dordetix.surgerytracker.core.db;

/**
 * Number of matching surgeries and the sum of their amounts.
 */
public class CountAndTotal {
	private long count;
	/**
	 * This is a double, so amounts add with binary rounding; for example 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	private double totalSum;

	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public double getTotalSum() {
		return totalSum;
	}
	public void setTotalSum(double totalSum) {
		this.totalSum = totalSum;
	}

	@Override
	public String toString() {
		// Meant for logging.
		return "CountAndTotal[count=" + count + ", totalSum=" + totalSum + "]";
	}
}
