/*
 * Holds one surgery record as a plain bean whose fields mirror the surgery table, with hospital,
 * other-doctor type and procedure referenced by long ids. It also renders itself as CSV:
 * getCsvHeader builds the fixed header line and getCsvRow builds one matching data line, resolving
 * each id to a name through HospitalDAO, OtherDrTypeDAO and ProcedureDAO. Both lines end in CRLF,
 * so an export writes the header once and then one row per surgery.
 */
package com.dordetix.surgerytracker.core.db;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Surgery implements Serializable {
	
	/**
	 * Kept fixed so serialized instances stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private long id;
	private Date surgeryDate;	
	/**
	 * Ids into the hospitals, other_dr_type and procudure tables; a value never set stays at the
	 * default of zero.
	 */
	private long hospitalFk;
	private String caseSheetLoc;
	private long otherDrTypeFk;
	private String otherDrName;
	private String patientId;
	private String patientName;
	private long procedureFk;
	private int timeSpentMin;
	private long amount;
	private boolean patientInsured; 	
	private boolean paymentReceived; 	
	private boolean receiptIssued; 
	private String note;
	
	private static final String TAG = "surgerytracker.db.Surgery";
	/**
	 * Shared by all instances; built without an explicit locale, so month names follow the
	 * device's default locale, and the day is written without a leading zero.
	 */
	private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("d MMM yyyy");
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getCaseSheetLoc() {
		return caseSheetLoc;
	}

	public void setCaseSheetLoc(String caseSheetLoc) {
		this.caseSheetLoc = caseSheetLoc;
	}

	public long getOtherDrTypeFk() {
		return otherDrTypeFk;
	}

	public void setOtherDrTypeFk(long otherDrTypeFk) {
		this.otherDrTypeFk = otherDrTypeFk;
	}

	public String getOtherDrName() {
		return otherDrName;
	}

	public void setOtherDrName(String otherDrName) {
		this.otherDrName = otherDrName;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public long getProcedureFk() {
		return procedureFk;
	}

	public void setProcedureFk(long procedureFk) {
		this.procedureFk = procedureFk;
	}

	public int getTimeSpentMin() {
		return timeSpentMin;
	}

	public void setTimeSpentMin(int timeSpentMin) {
		this.timeSpentMin = timeSpentMin;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public boolean isPatientInsured() {
		return patientInsured;
	}

	public void setPatientInsured(boolean patientInsured) {
		this.patientInsured = patientInsured;
	}

	public boolean isPaymentReceived() {
		return paymentReceived;
	}

	public void setPaymentReceived(boolean paymentReceived) {
		this.paymentReceived = paymentReceived;
	}

	public boolean isReceiptIssued() {
		return receiptIssued;
	}

	public void setReceiptIssued(boolean receiptIssued) {
		this.receiptIssued = receiptIssued;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientIdNum) {
		this.patientId = patientIdNum;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Fifteen quoted column titles in the same order that getCsvRow writes its values; adding a
	 * field means changing both methods.
	 */
	public static String getCsvHeader() {
		StringBuilder sb = new StringBuilder(""); 
		sb.append("\"Date Time\"").append(",");
		sb.append("\"Date\"").append(",");
		sb.append("\"Time\"").append(",");
		sb.append("\"Hospital\"").append(",");
		sb.append("\"Other Dr Type\"").append(",");
		sb.append("\"Other Dr Name\"").append(",");
		sb.append("\"Patient ID\"").append(",");
		sb.append("\"Patient Name\"").append(",");
		sb.append("\"Procedure\"").append(",");
		sb.append("\"Time Spent Min\"").append(",");
		sb.append("\"Amount\"").append(",");
		sb.append("\"Patient Insured\"").append(",");
		sb.append("\"Payment Received\"").append(",");
		sb.append("\"Receipt Issued\"").append(",");
		sb.append("\"Note\"").append("");
		sb.append("\r\n");
		return sb.toString();
	}
	
	
	public String getCsvRow(Context context){
		StringBuilder sb = new StringBuilder(""); 

		// The same surgery date is written three ways (date with time, date only, time only),
		// unquoted, since the patterns produce no commas; the date must be non-null because format
		// dereferences it.
		sb.append(sdfDateTime.format(this.getSurgeryDate())).append(",");	
		sb.append(sdfDate.format(this.getSurgeryDate())).append(",");	
		sb.append(sdfTime.format(this.getSurgeryDate())).append(",");	
		
		HospitalDAO hospitalDao = new HospitalDAO(context);
		// When no hospital has this id, the cell shows "id:" plus the raw number, e.g. hospitalFk
		// 7 with no row gives "id:7", so the export still shows which reference was unresolved.
		Hospital hospital = hospitalDao.getById(this.getHospitalFk());
		if(hospital != null) {
			sb.append("\"").append(hospital.getName()).append("\"").append(",");	
		} else {
			sb.append("\"").append("id:" + this.getHospitalFk()).append("\"").append(",");	
		}		
		
		OtherDrTypeDAO otherDrTypeDAO = new OtherDrTypeDAO(context);
		OtherDrType otherDrType = otherDrTypeDAO.getById(this.getOtherDrTypeFk());
		if(otherDrType != null) {
			sb.append("\"").append(otherDrType.getName()).append("\"").append(",");	
		} else {
			sb.append("\"").append("id:" + this.getOtherDrTypeFk()).append("\"").append(",");	
		}
		
		// A null name is appended by StringBuilder as the text null inside the quotes.
		sb.append("\"").append(this.getOtherDrName()).append("\"").append(",");		
		
		// Unlike the name fields, the patient id is written without surrounding quotes.
		sb.append(this.getPatientId()).append(",");
		
		sb.append("\"").append(this.getPatientName()).append("\"").append(",");	
		
		// Each lookup opens and closes the database again, so building one row costs three
		// separate database opens.
		ProcedureDAO procudureDAO = new ProcedureDAO(context);
		Procedure procudure = procudureDAO.getById(this.getProcedureFk());
		if(procudure != null) {
			sb.append("\"").append(procudure.getName()).append("\"").append(",");	
		} else {
			sb.append("\"").append("id:" + this.getProcedureFk()).append("\"").append(",");	
		}
		
		sb.append(this.getTimeSpentMin()).append(",");
		sb.append(this.getAmount()).append(",");
		// Concatenating the boolean with "" gives "true" or "false", which is upper-cased to TRUE
		// or FALSE.
		sb.append((""+this.isPatientInsured()).toUpperCase()).append(",");
		sb.append((""+this.isPaymentReceived()).toUpperCase()).append(",");
		sb.append((""+this.isReceiptIssued()).toUpperCase()).append(",");
		// The note is trimmed, so it must be non-null here; it is the last cell, so no comma
		// follows it before the line break.
		sb.append("\"").append(this.getNote().trim()).append("\"").append("");
		sb.append("\r\n");
		return sb.toString();
	}
}
