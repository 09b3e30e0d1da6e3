/*
 * Orders Validation objects by their timestamp field, earliest first, using the timestamp's own
 * compareTo. The stored reader is never read here.
 */
package it.sad.sii.spasscards;

import java.util.Comparator;

final class AscendingTimestampComparator implements Comparator {

	final CardReader reader;

	AscendingTimestampComparator(CardReader reader) {
		this.reader = reader;
	}

	public final int compare(Object firstObject, Object secondObject) {
		Validation first = (Validation) firstObject;
		Validation second = (Validation) secondObject;
		return first.timestamp.compareTo(second.timestamp);
	}
}
