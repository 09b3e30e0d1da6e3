/*
 * Works as the map step of an Rx chain: it changes the contract inside the given CardAndContract
 * in place and returns that same object, so the written card carries the new values.
 */
package it.sad.sii.mypass.utils;

import it.sad.sii.android.contract.CardAndContract;
import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.spasscards.VariableContractData;

import java.util.Date;

import org.joda.time.DateTime;

import rx.functions.Func1;

/**
 * Records the last successful recharge in the variable contract read from the card, ready to be
 * written back.
 */
class RechargeAction implements Func1<CardAndContract<MifareDesfire, VariableContractData>, CardAndContract<MifareDesfire, VariableContractData>> {

	private final DateTime lastSuccessfulRecharge;

	RechargeAction(String aid, DateTime lastSuccessfulRecharge) {
		this.lastSuccessfulRecharge = lastSuccessfulRecharge;
	}

	@Override
	public CardAndContract<MifareDesfire, VariableContractData> call(CardAndContract<MifareDesfire, VariableContractData> cardAndContract) {
		VariableContractData contract = cardAndContract.getContract();
		contract.lastcharge = lastSuccessfulRecharge.toDate();
		// lastcharge is the stored recharge time, while lastupdate is the time this step runs.
		contract.lastupdate = new Date();
		contract.valid = true;
		// the sequence is written with two digits
		contract.lastsequence = (contract.lastsequence + 1) % 100;
		return cardAndContract;
	}
}
