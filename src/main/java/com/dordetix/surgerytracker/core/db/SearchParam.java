/*
 * Plain holder of search filters with no logic beyond accessors and toString. Hospital,
 * OtherDrType and Procedure are Serializable too, so the whole object can travel as one intent
 * extra.
 */
package com.dordetix.surgerytracker.core.db;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable set of search filters passed to the results and export screens. A null field
 * means no filter; patientInsured, paymentReceived and receiptIssued hold "1", "0" or null.
 */
public class SearchParam implements Serializable {

	/**
	 * Java serialization compares this value when the object is read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both ends of the date range are stored as given, with no check here that fromDate comes
	 * before toDate.
	 */
	private Date fromDate;
	private Date toDate;
	/**
	 * May hold the id -1 "all" placeholder; Hospital equality compares ids only.
	 */
	private Hospital hospital;
	/**
	 * May hold the id -1 "any" placeholder.
	 */
	private OtherDrType otherDrType;
	private String otherDrName;
	private String patientId;
	private String patientName;
	private Procedure procedure;
	/**
	 * Because these three are strings and not booleans, null is available as the third value that
	 * leaves the field unfiltered.
	 */
	private String patientInsured;
	private String paymentReceived;
	private String receiptIssued;

	/**
	 * Setters store the reference they are given, so changing a Date after it has been set also
	 * changes this filter.
	 */
	public Date getFromDate() {
		return fromDate;
	}
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	public Date getToDate() {
		return toDate;
	}
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	public Hospital getHospital() {
		return hospital;
	}
	public void setHospital(Hospital hospital) {
		this.hospital = hospital;
	}
	public OtherDrType getOtherDrType() {
		return otherDrType;
	}
	public void setOtherDrType(OtherDrType otherDrType) {
		this.otherDrType = otherDrType;
	}
	public String getOtherDrName() {
		return otherDrName;
	}
	public void setOtherDrName(String otherDrName) {
		this.otherDrName = otherDrName;
	}
	public String getPatientId() {
		return patientId;
	}
	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}
	public String getPatientName() {
		return patientName;
	}
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	public Procedure getProcedure() {
		return procedure;
	}
	public void setProcedure(Procedure procedure) {
		this.procedure = procedure;
	}
	public String getPatientInsured() {
		return patientInsured;
	}
	public void setPatientInsured(String patientInsured) {
		this.patientInsured = patientInsured;
	}
	public String getPaymentReceived() {
		return paymentReceived;
	}
	public void setPaymentReceived(String paymentReceived) {
		this.paymentReceived = paymentReceived;
	}
	public String getReceiptIssued() {
		return receiptIssued;
	}
	public void setReceiptIssued(String receiptIssued) {
		this.receiptIssued = receiptIssued;
	}

	@Override
	public String toString() {
		// Hospital, OtherDrType and Procedure print their names, so this shows names rather than
		// ids.
		return "SearchParam[fromDate=" + fromDate + ", toDate=" + toDate + ", hospital=" + hospital
				+ ", otherDrType=" + otherDrType + ", otherDrName=" + otherDrName + ", patientId=" + patientId
				+ ", patientName=" + patientName + ", procedure=" + procedure + ", patientInsured=" + patientInsured
				+ ", paymentReceived=" + paymentReceived + ", receiptIssued=" + receiptIssued + "]";
	}
}
