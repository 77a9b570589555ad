package com.dordetix.surgerytracker.core.db;

import java.io.Serializable;

/**
 * Serializable record of one procedure row, also the base of SurgeryPicsTag. The name is what
 * lists show.
 */
public class Procedure implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * There is no equals override, unlike Hospital, so matching a selection against a list must
	 * compare ids.
	 */
	@Override
	public String toString() {
		return name;
	}
}
