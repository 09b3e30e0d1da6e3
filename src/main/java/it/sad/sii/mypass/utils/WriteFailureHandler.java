/*
 * Error step of the card write chain: any Throwable, whose details are dropped, becomes one
 * onFailure call when a callback is set.
 */
package it.sad.sii.mypass.utils;

import rx.functions.Action1;

class WriteFailureHandler implements Action1<Throwable> {

	private final Nfc.Callback callback;

	WriteFailureHandler(Nfc.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void call(Throwable throwable) {
		if (callback != null) {
			callback.onFailure();
		}
	}
}
