package com.dordetix.surgerytracker.core.ui;

/**
 * Callback a picker fragment calls once the user has set its value.
 */
public interface FragmentNotifier {
	/**
	 * Called after the new value is stored, so the fragment's getter already returns it.
	 */
	public void iamdone();
}
