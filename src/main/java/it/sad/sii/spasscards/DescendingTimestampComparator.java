/*
 * Orders Validation objects by timestamp, latest first, by swapping the operands passed to
 * compareTo. The reader field is kept but never read here.
 */
package it.sad.sii.spasscards;

import java.util.Comparator;

final class DescendingTimestampComparator implements Comparator {

	final CardReader reader;

	DescendingTimestampComparator(CardReader reader) {
		this.reader = reader;
	}

	public final int compare(Object firstObject, Object secondObject) {
		Validation first = (Validation) firstObject;
		Validation second = (Validation) secondObject;
		return second.timestamp.compareTo(first.timestamp);

	}
}
