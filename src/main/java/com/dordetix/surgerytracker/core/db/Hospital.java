package com.dordetix.surgerytracker.core.db;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record of one hospital row. learnLocation is not stored; id -1 is the "all"
 * placeholder. The name is what spinners show, and two hospitals are equal when their ids are.
 */
public class Hospital implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private boolean saveLocation;
	private boolean learnLocation;
	private Date updatedDate;
	private Date usedDate;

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
	public boolean isSaveLocation() {
		return saveLocation;
	}
	public void setSaveLocation(boolean saveLocation) {
		this.saveLocation = saveLocation;
	}
	public boolean isLearnLocation() {
		return learnLocation;
	}
	public void setLearnLocation(boolean learnLocation) {
		this.learnLocation = learnLocation;
	}
	public Date getUpdatedDate() {
		return updatedDate;
	}
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}
	public Date getUsedDate() {
		return usedDate;
	}
	public void setUsedDate(Date usedDate) {
		this.usedDate = usedDate;
	}

	/**
	 * Equality by id only, so a renamed or re-read copy equals the stored one.
	 * HospitalScrollViewMaker relies on this to keep its choice.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Hospital)) {
			return false;
		}
		return id == ((Hospital) o).id;
	}

	@Override
	public int hashCode() {
		// Folds both halves of the long, the same way Long.hashCode does, so it agrees with
		// equals.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		// A null name gives a null toString.
		return name;
	}
}
