/*
 * Carries a picture's location and tag, linked to a surgery by its id together with that surgery's
 * date, hospital id and patient id. It is Serializable so the whole object can be passed as one
 * value. It has plain getters and setters with no checks on any value.
 */
package com.dordetix.surgerytracker.core.db;

import java.io.Serializable;
import java.util.Date;

public class SurgeryPics implements Serializable {
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long surgeryId;
	private Date surgeryDate;
	private long hospitalFk;
	private String patientId;
	private String picLoc;
	private String picTag;
	

	public long getSurgeryId() {
		return surgeryId;
	}
	public void setSurgeryId(long surgeryId) {
		this.surgeryId = surgeryId;
	}
	public Date getSurgeryDate() {
		return surgeryDate;
	}
	public void setSurgeryDate(Date surgeryDate) {
		this.surgeryDate = surgeryDate;
	}
	public long getHospitalFk() {
		return hospitalFk;
	}
	public void setHospitalFk(long hospitalFk) {
		this.hospitalFk = hospitalFk;
	}
	public String getPicLoc() {
		return picLoc;
	}
	public void setPicLoc(String picLoc) {
		this.picLoc = picLoc;
	}
	public String getPatientId() {
		return patientId;
	}
	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}
	public String getPicTag() {
		return picTag;
	}
	public void setPicTag(String picTag) {
		this.picTag = picTag;
	}
}
