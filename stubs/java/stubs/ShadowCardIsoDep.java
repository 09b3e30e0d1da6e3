package stubs;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the phone's NFC reader as IsoDep reaches it: every IsoDep talks to the
 * DesfireCard held in the field (DesfireCard.inField) when that card's uid is the tag's id;
 * otherwise the tag is gone, as when the card has left the field. Registered for all tests in
 * robolectric.properties.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

	private Tag tag;

	@Override
	@Implementation
	protected void __constructor__(Tag tag) {
		this.tag = tag;
	}

	private DesfireCard card() throws IOException {
		DesfireCard card = DesfireCard.inField;
		if (card == null || tag == null || !Arrays.equals(card.uid, tag.getId())) {
			// Android's IsoDep reports a tag that has left the field with TagLostException, a
			// subclass of IOException with this message; here it is a plain IOException.
			throw new IOException("Tag was lost.");
		}
		return card;
	}

	@Override
	@Implementation
	protected void connect() throws IOException {
		card().reset();
		super.connect();
	}

	@Override
	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		if (!isConnected()) {
			throw new IllegalStateException("Call connect() first!");
		}
		return card().transceive(data);
	}
}
