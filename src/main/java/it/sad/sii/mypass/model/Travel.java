/*
 * Describes one travel: from and to stops by id and by IT/DE name, times, flags for extras and
 * fare kinds, cost, distance, and three lists of Via, Fare and Trip entries. Times are DateTime
 * objects that may be null, and the AsString methods render them as text with one shared pattern.
 * Fares and trips are filled by appending with null entries dropped, while setVia replaces the via
 * list outright. The has-by-index checks guard the indexed getters, so out-of-range access returns
 * null.
 */
package it.sad.sii.mypass.model;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Travel {
	/**
	 * One static formatter shared by all instances; its pattern prints day/month/four-digit year
	 * and then 24-hour time to the minute.
	 */
	private static DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
	private int fromId;
	private int toId;
	private String fromIT;
	private String toIT;
	private String fromDE;
	private String toDE;
	private DateTime fromTime;
	private DateTime toTime;
	private boolean hasBike;
	private boolean hasBike24;
	private boolean hasDog;
	private boolean hasObbFare;
	private boolean isNightliner;
	private boolean isNightliner24;
	/**
	 * Unlike the boolean flags, this is an int, and isCheckoutMissing() returns it unchanged.
	 */
	private int isCheckoutMissing;
	/**
	 * hasTripCostModifier treats any nonzero value, negative ones included, as present.
	 */
	private int tripCostModifier;
	private boolean fixedFare;
	private double costs;
	private double distance;
	private DateTime createTime;
	private ArrayList<Via> via;
	private ArrayList<Fare> fares;
	private ArrayList<Trip> trips;
	
	/**
	 * Strings start empty, times null, numbers and flags zero or false, and all three lists empty.
	 */
	public Travel() {
		this.fromId = 0;
		this.toId = 0;
		this.fromIT = new String("");
		this.toIT = new String("");
		this.fromDE = new String("");
		this.toDE = new String("");
		this.fromTime = null;
		this.toTime = null;
		this.hasBike = false;
		this.hasBike24 = false;
		this.hasDog = false;
		this.hasObbFare = false;
		this.isNightliner = false;
		this.isNightliner24 = false;
		this.isCheckoutMissing = 0;
		this.tripCostModifier = 0;
		this.fixedFare = false;
		this.costs = 0.0;
		this.distance = 0.0;
		this.createTime = null;
		this.via = new ArrayList<Via>();  
		this.fares = new ArrayList<Fare>();
		this.trips = new ArrayList<Trip>();
	}
	
	/**
	 * Null fares are dropped; others are appended, duplicates included.
	 */
	public void addFare(Fare f) {
		if (f != null) {
			if (this.fares == null) {
				this.fares = new ArrayList<Fare>();
			}
			this.fares.add(f);
		}
	}
	
	public void addTrip(Trip trip) {
		if (trip != null) {
			if (this.trips == null) {
				this.trips = new ArrayList<Trip>();
			}
			trips.add(trip);
		}
	}
	
	public double getCosts() {
		return costs;
	}
	
	public DateTime getCreateTime() {
		return this.createTime;
	}
	
	public String getCreateTimeAsString() {
		// Returns null rather than formatting when createTime is unset; the from and to variants
		// follow the same rule.
		return (this.hasCreateTime() ? dateTimeFormat.print(this.createTime) : null);
	}
	
	public double getDistance() {
		return distance;
	}
	
	public Fare getFare(int index) {
		return (this.hasFare(index) ? this.fares.get(index) : null);
	}

	/**
	 * Returns the internal list, not a copy.
	 */
	public ArrayList<Fare> getFares() {
		return fares;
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
		return (this.hasFromTime() ? dateTimeFormat.print(this.fromTime) : null);
	}
	
	public int getNTrips() {
		return (this.hasTrips() ? this.trips.size() : 0);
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
		return (this.hasToTime() ? dateTimeFormat.print(this.toTime) : null);
	}
	
	public Trip getTrip(int index) {
		return (this.hasTrip(index) ? this.trips.get(index) : null);
	}
	
	public int getTripCostModifier() {
		return this.tripCostModifier;
	}
	
	public ArrayList<Trip> getTrips(){
		return this.trips;
	}
	
	public Via getVia(int index) {
		return (this.hasVia(index) ? this.via.get(index) : null);
	}
	
	public ArrayList<Via> getVia() {
		return this.via;
	}
	
	public boolean hasBicycle() {
		return hasBike;
	}
	
	public boolean hasBicycle24() {
		return hasBike24;
	} 
	
	public boolean hasCreateTime() {
		return (this.createTime!=null);
	}
	
	public boolean hasDog() {
		return hasDog;
	}
	
	/**
	 * Returns false for a negative or too-large index, a null list, or a null entry, so
	 * getFare(index) never throws on bad input.
	 */
	public boolean hasFare(int index) {
		return (index >= 0 && this.fares != null && this.fares.size() > index && this.fares.get(index) != null);
	}
	
	public boolean hasFares() {
		return (this.fares != null && this.fares.size() > 0);
	}
	
	public boolean hasFixedFare() {
		return this.fixedFare;
	}
	
	public boolean hasFromTime() {
		return (this.fromTime != null);
	}
	
	public boolean hasOebbFare() {
		return hasObbFare;
	}
	
	/**
	 * True only if both toDE and toIT are non-null and non-empty; one missing name is enough to
	 * return false.
	 */
	public boolean hasTo() {
		return !(this.getToDE() == null || this.getToDE().equals("") || this.getToIT() == null || this.getToIT().equals(""));
	}
	
	public boolean hasToTime() {
		return (this.toTime != null);
	}
	
	public boolean hasTrip(int index) {
		return (index >= 0 && this.trips != null && this.trips.size() > index && this.trips.get(index) != null);
	}
	
	public boolean hasTripCostModifier() {
		return (this.tripCostModifier != 0);
	}
	
	public boolean hasTrips() {
		return (this.trips != null && this.trips.size() > 0);
	}
	
	/**
	 * Stops at the first non-null trip with at least one validation, so it is false when there are
	 * no trips or only empty ones.
	 */
	public boolean hasValidations() {
		if (this.hasTrips()) {
			for (Trip t : this.trips) {
				if (t != null && t.hasValidations()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasVia() {
		return (this.via !=null && this.via.size() > 0);
	}
	
	public boolean hasVia(int index) {
		return (index >= 0 && this.via != null && this.via.size() > index && this.via.get(index) != null);
	}
	
	public int isCheckoutMissing() {
		return this.isCheckoutMissing;
	}
	
	public boolean isNightliner() {
		return this.isNightliner;
	}
	
	public boolean isNightliner24() {
		return this.isNightliner24;
	}
	
	public void setBike(boolean hasBike) {
		this.hasBike = hasBike;
	}

	public void setBike24(boolean hasBike24) {
		this.hasBike24 = hasBike24;
	}

	public void setCheckoutMissing(int isCheckoutMissing) {
		this.isCheckoutMissing = isCheckoutMissing;
	}

	public void setCosts(double costs) {
		this.costs = costs;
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

	/**
	 * Appends through addFare instead of replacing; existing fares are kept and null elements
	 * skipped.
	 */
	public void setFares(ArrayList<Fare> fares) {
		for (Fare f : fares) {
			this.addFare(f);
		}
	}
	
	public void setFixedFare(boolean fixedFare) {
		this.fixedFare = fixedFare;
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
	
	public void setNightliner(boolean isNightliner) {
		this.isNightliner = isNightliner;
	}
	
	public void setNightliner24(boolean isNightliner24) {
		this.isNightliner24 = isNightliner24;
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
	
	public void setTripCostModifier(int tripCostModifier) {
		this.tripCostModifier = tripCostModifier;
	}
	
	/**
	 * Appends through addTrip like setFares, so earlier trips remain.
	 */
	public void setTrips(ArrayList<Trip> trips) {
		for (Trip t : trips) {
			this.addTrip(t);
		}
	}
	
	/**
	 * Unlike setFares and setTrips, stores the given list reference itself in place of the old
	 * one; a null argument makes hasVia() false and getVia(index) return null.
	 */
	public void setVia(ArrayList<Via> via) {
		this.via = via;
	}
}
