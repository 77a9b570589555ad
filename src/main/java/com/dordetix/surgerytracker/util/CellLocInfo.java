package com.dordetix.surgerytracker.util;

/**
 * The network operator and serving cell: cellType is "GSM" or "CDMA", cellId the GSM cid or
 * "bid/sid/nid" for CDMA, and cellLac stays 0 when no LAC is known.
 */
public class CellLocInfo {
	private String networkOperatorId;
	private String networkOperatorName;
	private String cellType;
	/**
	 * A String rather than a number, because a CDMA cell id joins three values as "bid/sid/nid".
	 */
	private String cellId;
	/**
	 * A primitive int, so an unset LAC reads 0 rather than null.
	 */
	private int cellLac;

	public String getNetworkOperatorId() {
		return networkOperatorId;
	}
	public void setNetworkOperatorId(String networkOperatorId) {
		this.networkOperatorId = networkOperatorId;
	}
	public String getNetworkOperatorName() {
		return networkOperatorName;
	}
	public void setNetworkOperatorName(String networkOperatorName) {
		this.networkOperatorName = networkOperatorName;
	}
	public String getCellType() {
		return cellType;
	}
	public void setCellType(String cellType) {
		this.cellType = cellType;
	}
	public String getCellId() {
		return cellId;
	}
	public void setCellId(String cellId) {
		this.cellId = cellId;
	}
	public int getCellLac() {
		return cellLac;
	}
	public void setCellLac(int cellLac) {
		this.cellLac = cellLac;
	}
}
