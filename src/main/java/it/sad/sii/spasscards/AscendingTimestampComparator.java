package it.sad.sii.spasscards;

import java.util.Comparator;

final class AscendingTimestampComparator implements Comparator {

	final CardReader reader;

	AscendingTimestampComparator(CardReader cardreader) {
		reader = cardreader;
	}

	/**
	 * Oldest timestamp first; both arguments must be Validation with non-null timestamps.
	 */
	public final int compare(Object obj1, Object obj2) {
		Validation validation = (Validation) obj1;
		Validation validation1 = (Validation) obj2;
		return validation.timestamp.compareTo(validation1.timestamp);
	}
}
