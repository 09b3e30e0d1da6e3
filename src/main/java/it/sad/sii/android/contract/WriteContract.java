/*
 * Serializes the paired contract, writes it to file 2 of the paired card, commits it and returns
 * the same card so the pipeline can continue.
 */
package it.sad.sii.android.contract;

import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.spasscards.VariableContractData;

import java.io.IOException;

final class WriteContract extends IoFunction<CardAndContract<MifareDesfire, VariableContractData>, MifareDesfire> {
    private static MifareDesfire writeToCard(CardAndContract<MifareDesfire, VariableContractData> cardAndContract) {
        try {
            MifareDesfire card = cardAndContract.getCard();
            VariableContractData contract = cardAndContract.getContract();

            // commit runs only after writeFile returns.
            card.writeFile(contract.toArray(), 2, 0, 0);
            card.commit();

            return card;

        } catch (IOException ioex) {
            // IOException is wrapped here, and IoFunction.call wraps it again, so subscribers see
            // a RuntimeException inside a RuntimeException.
            throw new RuntimeException(ioex);
        }
    }

    @Override
    public final MifareDesfire execute(CardAndContract<MifareDesfire, VariableContractData> in) {
        return writeToCard(in);
    }
}
