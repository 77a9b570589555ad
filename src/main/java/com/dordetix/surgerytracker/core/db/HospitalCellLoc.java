package com.dordetix.surgerytracker.core.db;

import com.dordetix.surgerytracker.util.CellLocInfo;

import java.util.Date;

/**
 * One cell seen at a hospital. It has no id of its own: the hospital id with the cell fields is
 * the key.
 */
public class HospitalCellLoc {
	/**
	 * Refers to Hospital.id and is the first part of the key.
	 */
	private long hospitalId;
	/**
	 * Its fields complete the key, so changing them points at a different row rather than updating
	 * this one.
	 */
	private CellLocInfo cellLocInfo;
	private Date updatedDate;
	private Date usedDate;

	public long getHospitalId() {
		return hospitalId;
	}
	public void setHospitalId(long hospitalId) {
		this.hospitalId = hospitalId;
	}
	public CellLocInfo getCellLocInfo() {
		return cellLocInfo;
	}
	public void setCellLocInfo(CellLocInfo cellLocInfo) {
		this.cellLocInfo = cellLocInfo;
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
}
