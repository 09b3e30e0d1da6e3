package it.sad.sii.spasscards;

import java.util.Comparator;

final class DescendingTimestampComparator implements Comparator {

	final CardReader reader;

	DescendingTimestampComparator(CardReader cardreader) {
		reader = cardreader;
	}

	/**
	 * Arguments swapped against the ascending order, so the newest timestamp comes first.
	 */
	public final int compare(Object obj, Object obj1) {
		Validation validation = (Validation) obj;
		Validation validation1 = (Validation) obj1;
		return validation1.timestamp.compareTo(validation.timestamp);

	}
}
