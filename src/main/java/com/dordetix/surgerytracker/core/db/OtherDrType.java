package com.dordetix.surgerytracker.core.db;

import java.io.Serializable;

/**
 * Serializable record of one other-doctor type row; id -1 is the "any" placeholder. The name is
 * what spinners show.
 */
public class OtherDrType implements Serializable {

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
	 * There is no equals override, so two instances of the same row are unequal, and list lookups
	 * must compare ids.
	 */
	@Override
	public String toString() {
		return name;
	}
}
