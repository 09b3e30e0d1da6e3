/*
 * Gathers the state of one card account: card identifiers and status, balance and bonusKm, the
 * fare, user details, and two collections, travels and trips. Travels carry their own nested trips
 * and validations, while the trips list stands apart from them; allTravelsLoaded and
 * allTripsLoaded are plain flags that callers set. The class fills its lists only by appending,
 * through addTravel and addTrip or the set methods that loop over them, and reads them through
 * index-checked getters that return null instead of throwing. The counting methods walk these
 * nested lists and skip null entries.
 */
package it.sad.sii.mypass.model;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class SuedtirolPassOAuth {
	private String cardid;
	private String cnumber;
	private String contractNumber;
	private int paymentMethodType;
	private boolean paymentsActive;
	private String contractTypeIT;
	private String contractTypeDE;
	private boolean cardStatusInvalidated;
	private String cardBalanceStatus;
	private int cardStatusCode;
	private String cardStatusMessageIT;
	private String cardStatusMessageDE;
	
	private DateTime cardExpire;
	private boolean valid;
	
	private double bonusKm;
	private double balance;
	
	private String fareType;
	private Fare fare;
	private String key;
	
	/**
	 * Both lists start empty in the constructor; addTravel and addTrip still recreate a list if
	 * they find it null.
	 */
	private ArrayList<Travel> travels;
	private ArrayList<Trip> trips;
	
	// tells if all travels or trips have been downloaded
	private boolean allTravelsLoaded;
	private boolean allTripsLoaded;
	
	// user details
	private String surname;
	private String name;
	private char sex;
	private DateTime birthdate;
	private String language;
	private String codFisc;
	private String contractHolderName;
	/**
	 * Starts at -1 in the constructor, not 0.
	 */
	private int userId;
	
	
	/**
	 * Starts every String field as an empty string rather than null, dates as null, numbers at
	 * zero except userId at -1, and both lists empty; fare is not assigned here and stays null.
	 */
	public SuedtirolPassOAuth() {
		this.cnumber = new String("");
		this.cardid = new String("");
		this.contractNumber = new String("");
		this.paymentMethodType = 0;
		this.paymentsActive = false;
		this.contractTypeIT = new String("");
		this.contractTypeDE = new String("");
		this.cardExpire = null;
		this.valid = false;
		this.cardStatusInvalidated = false;
		this.cardBalanceStatus = new String("");
		this.cardStatusCode = 0;
		this.cardStatusMessageIT = new String("");
		this.cardStatusMessageDE = new String("");
		this.bonusKm = 0.0;
		this.balance = 0.0;
		this.fareType = new String("");
		this.key = new String("");
		this.travels = new ArrayList<Travel>(); 
		this.trips = new ArrayList<Trip>(); 
		this.allTravelsLoaded = false;
		this.allTripsLoaded = false;
		this.surname = new String("");
		this.name = new String("");
		this.sex = 0;
		this.birthdate = null;
		this.language = new String("");
		this.codFisc = new String("");
		this.contractHolderName = new String("");
		this.userId = -1;
	}
	
	/**
	 * Ignores null; otherwise appends, so duplicates are kept and the list order follows the order
	 * of calls.
	 */
	public void addTravel(Travel travel) {
		if (travel != null) {
			if (this.travels == null) {
				this.travels = new ArrayList<Travel>();
			}
			this.travels.add(travel);
		}
	}
	
	/**
	 * Same rule as addTravel: null is ignored, anything else is appended.
	 */
	public void addTrip(Trip trip) {
		if (trip != null) {
			if (this.trips == null) {
				this.trips = new ArrayList<Trip>();
			}
			this.trips.add(trip);
		}
	}
	
	public boolean allTravelsLoaded() {
		return this.allTravelsLoaded;
	}
	
	public boolean allTripsLoaded() {
		return this.allTripsLoaded;
	}
	
	public double getBalance() {
		return balance;
	}
	public DateTime getBirthdate() {
		return birthdate;
	}
	public double getBonusKm() {
		return bonusKm;
	}
	public String getCardBalanceStatus() {
		return cardBalanceStatus;
	}
	public DateTime getCardExpire() {
		return cardExpire;
	}
	public int getCardStatusCode() {
		return cardStatusCode;
	}
	public String getCardStatusMessageDE() {
		return cardStatusMessageDE;
	}
	public String getCardStatusMessageIT() {
		return cardStatusMessageIT;
	}
	public String getCardid() {
		return cardid;
	}
	public String getCnumber() {
		return cnumber;
	}

	public String getCodFisc() {
		return codFisc;
	}
	
	public String getContractHolderName() {
		return contractHolderName;
	}
	public String getContractNumber() {
		return contractNumber;
	}
	public String getContractTypeDE() {
		return contractTypeDE;
	}
	public String getContractTypeIT() {
		return contractTypeIT;
	}
	
	public Fare getFare() {
		return fare;
	}
	
	public String getFareType() {
		return fareType;
	}
	public String getKey() {
		return key;
	}
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * Returns 0 when the list is null or empty instead of failing on size().
	 */
	public int getNTravels() {
		return (this.hasTravels() ? this.travels.size() : 0);
	}
	
	public int getNTrips() {
		return (this.hasTrips() ? this.trips.size() : 0 );
	}
	public String getName() {
		return name;
	}

	public int getPaymentMethodType() {
		return paymentMethodType;
	}
	
	public char getSex() {
		return sex;
	}
	
	public String getSurname() {
		return surname;
	}
	
	/**
	 * Returns null for an index that is negative, past the end, or holding a null element; e.g.
	 * with two travels, getTravel(2) and getTravel(-1) are both null.
	 */
	public Travel getTravel(int index) {
		return (this.hasTravel(index) ? this.travels.get(index) : null);
	}
	
	/**
	 * Returns the internal list itself, so changes made through it affect this object and the
	 * counts below.
	 */
	public ArrayList<Travel> getTravels() {
		return this.travels;
	}

	public Trip getTrip(int index) {
		return (this.hasTrip(index) ? this.trips.get(index) : null);
	}
	
	public ArrayList<Trip> getTrips() {
		return this.trips;
	}
	
	public int getUserId() {
		return this.userId;
	}
	
	/**
	 * Tests the index sign first and the null list before size(), so a negative index or a missing
	 * list yields false without get() ever being called.
	 */
	public boolean hasTravel(int index) {
		return (index >= 0 && this.travels != null && this.travels.size() > index && this.travels.get(index) != null);
	}
	
	public boolean hasTravels() {
		return (this.travels != null && this.travels.size() > 0);
	}
	
	public boolean hasTrip(int index) {
		return (index >= 0 && this.trips != null && this.trips.size() > index && this.trips.get(index) != null);
	}
	
	public boolean hasTrips() {
		return (this.trips != null && this.trips.size() > 0);
	}
	
	public boolean isCardStatusInvalidated() {
		return cardStatusInvalidated;
	}
	public boolean isPaymentsActive() {
		return paymentsActive;
	}
	public boolean isValid() {
		return valid;
	}
	
	public void setAllTravelsLoaded(boolean loaded) {
		this.allTravelsLoaded = loaded;
	}
	
	public void setAllTripsLoaded(boolean loaded) {
		this.allTripsLoaded = loaded;
	}
	
	public void setBalance(double balance) {
		this.balance = balance;
	}
	public void setBirthdate(DateTime birthdate) {
		this.birthdate = birthdate;
	}
	public void setBonusKm(double bonusKm) {
		this.bonusKm = bonusKm;
	}
	public void setCardBalanceStatus(String cardBalanceStatus) {
		this.cardBalanceStatus = cardBalanceStatus;
	}
	public void setCardExpire(DateTime cardExpire) {
		this.cardExpire = cardExpire;
	}
	public void setCardStatusCode(int cardStatusCode) {
		this.cardStatusCode = cardStatusCode;
	}
	public void setCardStatusInvalidated(boolean cardStatusInvalidated) {
		this.cardStatusInvalidated = cardStatusInvalidated;
	}
	public void setCardStatusMessageDE(String cardStatusMessageDE) {
		this.cardStatusMessageDE = cardStatusMessageDE;
	}
	public void setCardStatusMessageIT(String cardStatusMessageIT) {
		this.cardStatusMessageIT = cardStatusMessageIT;
	}
	public void setCardid(String cardid) {
		this.cardid = cardid;
	}
	public void setCnumber(String cnumber) {
		this.cnumber = cnumber;
	}
	
	public void setCodFisc(String codFisc) {
		this.codFisc = codFisc;
	}
	public void setContractHolderName(String contractHolderName) {
		this.contractHolderName = contractHolderName;
	}
	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}
	public void setContractTypeDE(String contractTypeDE) {
		this.contractTypeDE = contractTypeDE;
	}
	public void setContractTypeIT(String contractTypeIT) {
		this.contractTypeIT = contractTypeIT;
	}
	
	public void setFare(Fare fare) {
		this.fare = fare;
	}
	
	public void setFareType(String fareType) {
		this.fareType = fareType;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setPaymentMethodType(int paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}
	public void setPaymentsActive(boolean paymentsActive) {
		this.paymentsActive = paymentsActive;
	}
	
	public void setSex(char sex) {
		this.sex = sex;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	/**
	 * Appends each element through addTravel, skipping nulls, instead of replacing the list;
	 * calling it twice with the same list doubles the contents.
	 */
	public void setTravels(ArrayList<Travel> travels) {
		for (Travel t : travels) {
			this.addTravel(t);
		}
	}
	
	/**
	 * Same appending behaviour as setTravels, through addTrip.
	 */
	public void setTrips(ArrayList<Trip> trips) {
		for (Trip t : trips) {
			this.addTrip(t);
		}
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	/**
	 * Sums the sizes of the trip lists nested inside travels and ignores the separate trips list;
	 * e.g. travels holding 3 and 0 trips give 3.
	 */
	public int tripsInTravels() {
		int count = 0;
		if (this.hasTravels()) {
			for (Travel t : this.travels) {
				if (t != null && t.hasTrips()) {
					count += t.getTrips().size();
				}
			}
		}
		return count;
	}
	
	/**
	 * Counts validations two levels down, travels to trips to validations, skipping null travels
	 * and trips; e.g. one travel whose two trips hold 1 and 2 validations gives 3.
	 */
	public int validationsInTravels() {
		int count = 0;
		if (this.hasTravels()) {
			for (Travel t : this.travels) {
				if (t != null && t.hasTrips()) {
					for (Trip trip : t.getTrips()) {
						if (trip != null && trip.hasValidations()) {
							count+= trip.getValidations().size();
						}
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Counts validations only over this object's own trips list, so trips nested in travels are
	 * not included here.
	 */
	public int validationsInTrips() {
		int count = 0;
		if (this.hasTrips()) {
			for (Trip t : this.trips) {
				if (t != null && t.hasValidations()) {
					count += t.getValidations().size();
				}
			}
		}
		return count;
	}
}
