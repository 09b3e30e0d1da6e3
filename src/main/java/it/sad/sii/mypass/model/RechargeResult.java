/*
 * Carries the outcome of a recharge: either a success with amount, cnumber, contract number and
 * payment type, or a failure with two error messages, errorMsgIt and errorMsgDe. Each
 * argument-taking constructor sets success to match its case, and getErrorMsg picks which message
 * text to return for a language code.
 */
package it.sad.sii.mypass.model;

public class RechargeResult {
	private boolean success;
	private double amount;
	private String cnumber;
	private String contractNumber;
	private String paymentType;
	private String errorMsgIt;
	private String errorMsgDe;
	
	/**
	 * Leaves success false and every field null or zero until the setters fill them.
	 */
	public RechargeResult() {
		
	}
	
	public RechargeResult(double amount, String cnumber, String contractNumber, String paymentType) {
		this.success = true;
		this.amount = amount;
		this.cnumber = cnumber;
		this.contractNumber = contractNumber;
		this.paymentType = paymentType;
	}
	public RechargeResult(String errorMsgIt, String errorMsgDe) {
		this.success = false;
		this.errorMsgIt = errorMsgIt;
		this.errorMsgDe = errorMsgDe;
	}
	public double getAmount() {
		return amount;
	}
	public String getCnumber() {
		return cnumber;
	}
	public String getContractNumber() {
		return contractNumber;
	}
	/**
	 * Returns the shared text when both messages are equal; otherwise "de" yields errorMsgDe, "it"
	 * yields errorMsgIt, and any other code yields both joined by a slash, e.g. errorMsgDe "A",
	 * errorMsgIt "B" and language "fr" give "A/B".
	 */
	public String getErrorMsg(String language) {
		if (errorMsgDe.equals(errorMsgIt)) {
			return errorMsgDe;
		}
		else {
			if (language.equals("de")) {
				return errorMsgDe;
			}
			else {
				if (language.equals("it")) {
					return errorMsgIt;
				}
				else {
					return errorMsgDe + "/" + errorMsgIt;
				}
			}
		}
	}
	public String getPaymentType() {
		return paymentType;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setCnumber(String cnumber) {
		this.cnumber = cnumber;
	}
	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}
	public void setErrorMsgDe(String errorMsgDe) {
		this.errorMsgDe = errorMsgDe;
	}
	public void setErrorMsgIt(String errorMsgIt) {
		this.errorMsgIt = errorMsgIt;
	}
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	
}
