/*
 * Authenticates a DESFire card with a remote server each time it is subscribed to. Each attempt
 * reconnects, selects an application and reads a card challenge. The server turns that challenge
 * into bytes that are sent to the card, and the server is then asked to verify the card's answer.
 * On success the card is emitted once and the stream completes; otherwise the last error is
 * reported.
 */
package it.sad.sii.android.contract;

import it.sad.sii.network.RestClient;
import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.util.ByteUtils;

import java.util.Hashtable;

import rx.Observable;
import rx.Subscriber;

final class CardAuthenticator implements Observable.OnSubscribe<MifareDesfire> {

    final MifareDesfire card;
    final boolean writeKey;
    final RestClient restClient;

    CardAuthenticator(MifareDesfire card, RestClient restClient) {
        this.card = card;
        // writeKey is always true, so every run uses key number 1 and sends the "key-type: write"
        // header.
        this.writeKey = true;
        this.restClient = restClient;
    }

    @Override
    public final void call(Subscriber<? super MifareDesfire> subscriber) {
        Exception lastError = null;
        boolean success = false;

        // up to four attempts before the last error is reported
        for (int retries = 0; !success; ++retries) {
            try {
                // Closing before connecting gives each retry a fresh connection, even after a
                // half-finished exchange.
                card.close();
                if (!card.connect()) {
                    throw new IllegalStateException("Cannot connect to the card");
                }

                if (!card.selectApplication(new byte[]{0x10, 0x00, 0x00})) {
                    throw new IllegalStateException("Error selecting application");
                }

                int keyNumber = writeKey ? 1 : 3;

                byte[] cardChallenge = card.getCardChallenge((byte) keyNumber);

                Hashtable<String, String> headers = new Hashtable<>();
                if (writeKey) {
                    headers.put("key-type", "write");
                }
                String urlSuffix = String.format("/card-auth/%s/card-challenge-to-coupler-challenge/%s",
                        ByteUtils.toHexString(card.uid),
                        ByteUtils.toHexString(cardChallenge));

                String card2coupTxt = restClient.request(urlSuffix, headers);
                byte[] card2coup = ByteUtils.hexToBytes(card2coupTxt);

                byte[] out = card.sendBytes(card2coup).data;
                // A missing reply or one shorter than 8 bytes counts as a failed attempt and is
                // retried.
                if (out == null || out.length < 8) {
                    throw new IllegalStateException("Wrong card response: " + ByteUtils.toHexString(out));
                }

                urlSuffix = String.format("/card-auth/%s/verify-card-response/%s",
                        ByteUtils.toHexString(card.uid),
                        ByteUtils.toHexString(out));
                // The verification response body is ignored, so success depends only on this
                // request not throwing.
                restClient.request(urlSuffix, headers);

                success = true;

            } catch (Exception ex) {
                lastError = ex;
                // The error is recorded before this check, so onError receives the exception from
                // the final attempt.
                if (retries >= 3) {
                    break;
                }
            }
        }

        if (success) {
            try {
                subscriber.onNext(card);
                subscriber.onCompleted();
                return;
            } catch (Exception ex) {
                // An exception thrown by the subscriber's onNext or onCompleted is passed to
                // onError instead.
                lastError = ex;
            }
        }
        subscriber.onError(lastError);
    }
}
