/*
 * Holds two values of any types, set once in the constructor; the contract code pairs a card with
 * its contract data.
 */
package it.sad.sii.android.contract;

public final class CardAndContract<T1, T2> {
    private final T1 card;
    private final T2 contract;

    public CardAndContract(T1 card, T2 contract) {
        this.card = card;
        this.contract = contract;
    }

    public final T1 getCard() {
        return card;
    }

    public final T2 getContract() {
        return contract;
    }
}
