/*
 * Holds the summary that SurgeryDAO.getMis fills: one count-and-total pair for all matching
 * surgeries, plus one pair for each value of the payment received, patient insured and receipt
 * issued flags. It only stores these seven values through plain getters and setters, and each
 * field stays null until its setter is called.
 */
package com.dordetix.surgerytracker.core.db;

public class SurgeryMis {
	/**
	 * Counts and amount sum without any flag filter; the six pairs below are split by flag value.
	 */
	private CountAndTotal total;
	private CountAndTotal paymentReceived;
	private CountAndTotal paymentNotReceived;
	private CountAndTotal insured;
	private CountAndTotal notInsured;
	private CountAndTotal receiptIssued;
	private CountAndTotal receiptNotIssued;
	
	public CountAndTotal getTotal() {
		return total;
	}
	public void setTotal(CountAndTotal total) {
		this.total = total;
	}
	public CountAndTotal getPaymentReceived() {
		return paymentReceived;
	}
	public void setPaymentReceived(CountAndTotal paymentReceived) {
		this.paymentReceived = paymentReceived;
	}
	public CountAndTotal getPaymentNotReceived() {
		return paymentNotReceived;
	}
	public void setPaymentNotReceived(CountAndTotal paymentNotReceived) {
		this.paymentNotReceived = paymentNotReceived;
	}
	public CountAndTotal getInsured() {
		return insured;
	}
	public void setInsured(CountAndTotal insured) {
		this.insured = insured;
	}
	public CountAndTotal getNotInsured() {
		return notInsured;
	}
	public void setNotInsured(CountAndTotal notInsured) {
		this.notInsured = notInsured;
	}
	public CountAndTotal getReceiptIssued() {
		return receiptIssued;
	}
	public void setReceiptIssued(CountAndTotal receiptIssued) {
		this.receiptIssued = receiptIssued;
	}
	public CountAndTotal getReceiptNotIssued() {
		return receiptNotIssued;
	}
	public void setReceiptNotIssued(CountAndTotal receiptNotIssued) {
		this.receiptNotIssued = receiptNotIssued;
	}
}
