/*
 * Mutable holder for one fare: a double amount, an int id and two name strings, fareNameDE and
 * fareNameIT. No constructor is declared, so a new instance starts at 0.0, 0, null and null.
 */
package it.sad.sii.mypass.model;

public class Fare {

	private double fare;
	private int fareId;
	private String fareNameDE;
	private String fareNameIT;
	
	public double getFare() {
		return fare;
	}
	public int getFareId() {
		return fareId;
	}
	public String getFareNameDE() {
		return fareNameDE;
	}
	public String getFareNameIT() {
		return fareNameIT;
	}
	public void setFare(double fare) {
		this.fare = fare;
	}
	public void setFareId(int fareId) {
		this.fareId = fareId;
	}
	public void setFareNameDE(String fareNameDE) {
		this.fareNameDE = fareNameDE;
	}
	public void setFareNameIT(String fareNameIT) {
		this.fareNameIT = fareNameIT;
	}
	
	
	
	
}
