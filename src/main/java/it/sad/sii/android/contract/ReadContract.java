/*
 * Reads file 2 from the card, parses it into contract data and returns the card paired with that
 * data.
 */
package it.sad.sii.android.contract;

import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.spasscards.VariableContractData;

import java.io.IOException;

final class ReadContract extends IoFunction<MifareDesfire, CardAndContract<MifareDesfire, VariableContractData>> {
    @Override
    public final CardAndContract<MifareDesfire, VariableContractData> execute(MifareDesfire card) throws IOException {

        // ISO-8859-1 maps each byte to exactly one char, so the raw bytes pass to the parser
        // unchanged.
        VariableContractData contract = VariableContractData.create(new String(card.readFile(
                (byte) 2, 0, 0), "ISO-8859-1"), 3);

        return new CardAndContract<>(card, contract);
    }
}
