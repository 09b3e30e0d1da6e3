/*
 * Immutable pair of counts for new trips and new travels; the constructor takes trips first, then
 * travels.
 */
package it.sad.sii.mypass.model;

public class UpdateInfo {
	final private int newTravels;
	final private int newTrips;
	
	public UpdateInfo(int newTrips, int newTravels) {
		this.newTrips = newTrips;
		this.newTravels = newTravels;
	}

	public int getNewTravels() {
		return newTravels;
	}

	public int getNewTrips() {
		return newTrips;
	}

}
