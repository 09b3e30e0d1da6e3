/*
 * Success step of the card write chain: it removes the stored last recharge of cnumber from the
 * database, and only then notifies the optional callback.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;

import it.sad.sii.android.contract.CardAndContract;
import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.spasscards.VariableContractData;

import rx.functions.Action1;

/**
 * Runs when the recharge has been written and read back: the stored recharge is done, so it is
 * cleared and not written again.
 */
class WriteSuccessHandler implements Action1<CardAndContract<MifareDesfire, VariableContractData>> {

	private final Context context;
	private final String cnumber;
	private final Nfc.Callback callback;

	WriteSuccessHandler(Context context, String cnumber, Nfc.Callback callback) {
		this.context = context;
		this.cnumber = cnumber;
		this.callback = callback;
	}

	@Override
	public void call(CardAndContract<MifareDesfire, VariableContractData> cardAndContract) {
		// The delete runs before onSuccess, so a callback that reads the database already finds no
		// pending recharge for this card.
		DBAccess.getInstance(context).deleteLastRecharge(cnumber);
		if (callback != null) {
			callback.onSuccess();
		}
	}
}
