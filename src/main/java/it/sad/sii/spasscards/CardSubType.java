/*
 * Bit flags, each a distinct power of two, so they combine with OR. For example, 1 | 8 = 9 means
 * DisableCharge and Free.
 */
package it.sad.sii.spasscards;

/**
 * Sottotipi della carta: i codici famiglia sotto 10 sono combinazioni di questi bit.
 */
public enum CardSubType {
	DisableCharge(1),
	ForceEnableExtraServices(2),
	EnableOBBCards(4),
	Free(8);

	private final int value;

	CardSubType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
