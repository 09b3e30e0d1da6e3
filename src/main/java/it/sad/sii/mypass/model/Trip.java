/*
 * Describes one trip leg: from and to stops by id and IT/DE name, times, line, carrier, transport
 * type, flags and distance, plus a list of Validation records. addValidation keeps out entries
 * whose time matches one already stored, and deleteValidations swaps in a new empty list. Times
 * may be null; the AsString methods format them with a shared pattern or return null.
 */
package it.sad.sii.mypass.model;

import it.sad.sii.spasscards.Validation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Trip {
	/**
	 * Same pattern as the formatter in Travel, so both classes print times alike.
	 */
	private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
	private int fromId;
	private int toId;
	private String fromIT;
	private String toIT;
	private String fromDE;
	private String toDE;
	private DateTime fromTime;
	private DateTime toTime;
	private boolean hasBike;
	private boolean hasDog;
	private boolean hasObbFare;
	private boolean hasFixedFare;
	private boolean isAbroad;
	private boolean isNightliner;
	private boolean isCancelled;
	/**
	 * A boolean here, whereas Travel stores the same-named value as an int.
	 */
	private boolean isCheckoutMissing;
	private double distance;
	private int line;
	private String carrier;
	private int transportType;
	private DateTime createTime;
	private List<Validation> validations;
	
	
	/**
	 * Strings start empty, times null, numbers zero, flags false and validations an empty list.
	 */
	public Trip() {
		this.fromId = 0;
		this.toId = 0;
		this.fromIT = new String("");
		this.toIT = new String("");
		this.fromDE = new String("");
		this.toDE = new String("");
		this.fromTime = null;
		this.toTime = null;
		this.hasBike = false;
		this.hasDog = false;
		this.hasObbFare = false;
		this.hasFixedFare = false;
		this.isAbroad = false;
		this.isNightliner = false;
		this.isCancelled = false;
		this.isCheckoutMissing = false;
		this.distance = 0.0;
		this.line = 0;
		this.carrier = new String("");
		this.transportType = 0;
		this.createTime = null;
		this.validations = new ArrayList<Validation>();
	}
	
	/**
	 * Null is ignored. Before appending, scans every stored non-null validation and drops the new
	 * one if the getTime() values compare equal with ==; the scan makes each insert linear in the
	 * list size.
	 */
	public void addValidation(Validation validation) {
		if (validation != null) {
			if (this.validations == null) {
				this.validations = new ArrayList<Validation>(); 
			}
			// skip validations whose time is already present
			boolean append = true;
			for (Validation storedValidation : this.validations) {
				if (storedValidation != null && storedValidation.getTime() == validation.getTime()) {
					append = false;
					break;
				}
			}
			if (append) {
				this.validations.add(validation);
			}	
		}
	}
	
	/**
	 * Replaces the list instead of clearing it, so a list obtained earlier from getValidations
	 * keeps its old entries.
	 */
	public void deleteValidations() {
		this.validations = new ArrayList<Validation>();
	}
	
	public String getCarrier() {
		return carrier;
	}
	
	public DateTime getCreateTime() {
		return this.createTime;
	}
	
	public String getCreateTimeAsString() {
		return (this.hasCreateTime() ? dateFormat.print(this.createTime) : null);
	}
	
	public double getDistance() {
		return distance;
	}
	
	public String getFromDE() {
		return fromDE;
	}
	
	public String getFromIT() {
		return fromIT;
	}
	
	public int getFromId() {
		return fromId;
	}
	
	public DateTime getFromTime() {
		return fromTime;
	}
	
	public String getFromTimeAsString() {
		// Checks fromTime directly, since Trip declares no hasFromTime method; a null time gives
		// null.
		return (this.fromTime != null ? dateFormat.print(this.fromTime) : null);
	}
	
	public int getLine() {
		return line;
	}
	
	public String getToDE() {
		return toDE;
	}

	public String getToIT() {
		return toIT;
	}
	
	public int getToId() {
		return toId;
	}
	
	public DateTime getToTime() {
		return toTime;
	}
	
	public String getToTimeAsString() {
		return (this.hasToTime() ? dateFormat.print(this.toTime) : null);
	}
	
	public int getTransportType() {
		return transportType;
	}
	
	public Validation getValidation(int index) {
		return (this.hasValidation(index) ? this.validations.get(index) : null);
	}
	
	/**
	 * Returns the internal list; adding to it directly bypasses the duplicate-time check in
	 * addValidation.
	 */
	public List<Validation> getValidations() {
		return this.validations;
	}
	
	public boolean hasBicycle() {
		return hasBike;
	}
	
	public boolean hasCreateTime() {
		return (this.createTime!=null);
	}
	
	public boolean hasDog() {
		return hasDog;
	}
	
	public boolean hasFixedFare() {
		return hasFixedFare;
	}
	
	public boolean hasOebbFare() {
		return hasObbFare;
	}
	
	/**
	 * Needs both toIT and toDE to be non-null and non-empty.
	 */
	public boolean hasTo() {
		return !(this.getToIT() == null || this.getToIT().equals("") || this.getToDE() == null || this.getToDE().equals(""));
	}
	
	public boolean hasToTime() {
		return (this.toTime != null);
	}
	
	/**
	 * The range and null checks, in that order, let getValidation return null instead of throwing
	 * for bad indices.
	 */
	public boolean hasValidation(int index) {
		return (index >= 0 && this.validations != null && this.validations.size() > index && this.validations.get(index) != null);
	}
	
	public boolean hasValidations() {
		return (this.validations != null && this.validations.size() > 0);
	}
	
	public boolean isAbroad() {
		return isAbroad;
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
	
	public boolean isCheckoutMissing() {
		return this.isCheckoutMissing;
	}
	
	public boolean isNightliner() {
		return this.isNightliner;
	}
	
	public void setAbroad(boolean isAbroad) {
		this.isAbroad = isAbroad;
	}
	
	public void setBike(boolean hasBike) {
		this.hasBike = hasBike;
	}
	
	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}
	
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	
	public void setCheckoutMissing(boolean isCheckoutMissing) {
		this.isCheckoutMissing = isCheckoutMissing;
	}

	public void setCreateTime(DateTime createTime) {
		this.createTime = createTime;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDog(boolean hasDog) {
		this.hasDog = hasDog;
	}
	
	public void setFixedFare(boolean hasFixedFare) {
		this.hasFixedFare = hasFixedFare;
	}

	public void setFromDE(String fromDE) {
		this.fromDE = fromDE;
	}

	public void setFromIT(String fromIT) {
		this.fromIT = fromIT;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public void setFromTime(DateTime fromTime) {
		this.fromTime = fromTime;
	}
	
	public void setLine(int line) {
		this.line = line;
	}
	
	public void setNightliner(boolean isNightliner) {
		this.isNightliner = isNightliner;
	}
	
	public void setObbFare(boolean hasObbFare) {
		this.hasObbFare = hasObbFare;
	}

	public void setToDE(String toDE) {
		this.toDE = toDE;
	}

	public void setToIT(String toIT) {
		this.toIT = toIT;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	public void setToTime(DateTime toTime) {
		this.toTime = toTime;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}
	
	
	
}
