/*
 * Entry points for the card pipeline. authenticate gives an Observable that runs the
 * authentication when subscribed, while readContract and writeContract give mapping functions to
 * chain after it.
 */
package it.sad.sii.android.contract;

import it.sad.sii.network.RestClient;
import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.spasscards.VariableContractData;

import rx.Observable;
import rx.functions.Func1;

public final class ContractOps {

    public static Observable<MifareDesfire> authenticate(RestClient restClient, MifareDesfire card) {
        // Observable.create runs the authenticator for each subscriber, so each subscription
        // performs its own authentication.
        return Observable.create(new CardAuthenticator(card, restClient));
    }

    public static Func1<? super MifareDesfire, CardAndContract<MifareDesfire, VariableContractData>> readContract() {
        return new ReadContract();
    }

    public static Func1<CardAndContract<MifareDesfire, VariableContractData>, MifareDesfire> writeContract() {
        return new WriteContract();
    }
}
