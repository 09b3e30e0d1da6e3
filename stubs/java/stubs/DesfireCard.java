package stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the transit pass itself, a MIFARE DESFire card (a device, which can't be had
 * here), as the phone's NFC reader meets it through IsoDep (see ShadowCardIsoDep). It holds
 * application 10 00 00 with AES keys 1 (read+write) and 3 (read), data files 1 (fixed contract)
 * and 2 (variable contract) and record file 3 (validations), all from stubs/cards.json.
 * It answers native DESFire frames (status byte first) or the same wrapped in ISO 7816 APDUs
 * (90 INS 00 00 Lc data 00, answered data 91 status); a card made with refuseWrapping() answers
 * 6F 00 to wrapped APDUs. Commands: select application 5A, AES authenticate AA (+AF; each
 * message encrypted on its own with AES/CBC/NoPadding and a zero IV, as the reader does), read
 * data BD, write data 3D (+AF frames), read records BB, commit C7; longer answers come in AF
 * frames. Data files behave as backup files: writes are seen after the commit. Changes stay in
 * memory: load() gives the card as the file has it.
 */
public class DesfireCard {

	static final String DATA_FILE = "stubs/cards.json";
	private static final byte OK = 0x00, MORE = (byte) 0xAF, ILLEGAL_COMMAND = 0x1C, NO_SUCH_KEY = 0x40,
			LENGTH_ERROR = 0x7E, PERMISSION_DENIED = (byte) 0x9D, PARAMETER_ERROR = (byte) 0x9E,
			APPLICATION_NOT_FOUND = (byte) 0xA0, AUTHENTICATION_ERROR = (byte) 0xAE, BOUNDARY_ERROR = (byte) 0xBE,
			FILE_NOT_FOUND = (byte) 0xF0;
	private static final byte[] AID = {0x10, 0x00, 0x00}, PICC = {0, 0, 0};
	/** Data bytes in one answer frame; the status byte comes with them. */
	private static final int FRAME = 59;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The card held to the phone, or null. */
	static volatile DesfireCard inField;

	/** A data file (data) or a record file (records, oldest first); the keys that may read or write it. */
	private static class DesFile {
		byte[] data;
		List<byte[]> records;
		List<Integer> read = new ArrayList<>(), write = new ArrayList<>();
	}

	public final byte[] uid;
	public final String cnumber;
	private final Map<Integer, byte[]> keys = new HashMap<>();
	private final Map<Integer, DesFile> files = new HashMap<>();
	private boolean refusesWrapping;

	// The session: selected application, authenticated key, a started authentication, the rest of
	// an answer, a write waiting for frames, and writes waiting for the commit.
	private boolean selected;
	private int authenticated = -1, authenticating;
	private byte[] rndB, rest;
	private ByteArrayOutputStream writing;
	private int writeFile, writeOffset, writeLength;
	private final Map<Integer, byte[]> uncommitted = new HashMap<>();

	private DesfireCard(JsonObject card) {
		uid = hex(card.get("uid").getAsString());
		cnumber = card.get("cnumber").getAsString();
		for (Map.Entry<String, JsonElement> key : card.getAsJsonObject("keys").entrySet()) {
			keys.put(Integer.valueOf(key.getKey()), hex(key.getValue().getAsString()));
		}
		for (Map.Entry<String, JsonElement> entry : card.getAsJsonObject("files").entrySet()) {
			JsonObject spec = entry.getValue().getAsJsonObject();
			DesFile file = new DesFile();
			spec.getAsJsonArray("read").forEach(k -> file.read.add(k.getAsInt()));
			spec.getAsJsonArray("write").forEach(k -> file.write.add(k.getAsInt()));
			if (spec.has("records")) {
				file.records = new ArrayList<>();
				spec.getAsJsonArray("records").forEach(r -> file.records.add(text(r.getAsJsonArray(), spec.get("record-size").getAsInt())));
			} else {
				file.data = text(spec.getAsJsonArray("fields"), spec.get("size").getAsInt());
			}
			files.put(Integer.valueOf(entry.getKey()), file);
		}
	}

	/** The card with that card number as stubs/cards.json describes it. */
	public static DesfireCard load(String cnumber) {
		for (JsonElement card : data().getAsJsonArray("cards")) {
			if (card.getAsJsonObject().get("cnumber").getAsString().equals(cnumber)) {
				return new DesfireCard(card.getAsJsonObject());
			}
		}
		throw new IllegalArgumentException("No card " + cnumber + " in " + DATA_FILE);
	}

	static JsonObject data() {
		try (FileReader reader = new FileReader(DATA_FILE, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Holds the card to the phone (null takes it away): IsoDep talks to it from now on. Robolectric
	 * keeps this class between tests, so the card stays in the field until a run changes it.
	 */
	public static void inField(DesfireCard card) {
		inField = card;
	}

	/** From now on the card answers wrapped APDUs with 6F 00, so the reader must send native frames. */
	public DesfireCard refuseWrapping() {
		refusesWrapping = true;
		return this;
	}

	/** Gives the application key keyNo a new value (hex), as a ChangeKey would have. */
	public synchronized DesfireCard changeKey(int keyNo, String key) {
		keys.put(keyNo, hex(key));
		return this;
	}

	/** The committed contents of a data file. */
	public synchronized byte[] file(int fileNo) {
		return files.get(fileNo).data.clone();
	}

	/** The tag the system dispatches for this card: NfcA and IsoDep, with the card's uid as id. */
	public Tag tag() {
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x20);
		nfcA.putByteArray("atqa", new byte[] {0x44, 0x03});
		Bundle isoDep = new Bundle();
		isoDep.putByteArray("histbytes", new byte[] {(byte) 0x80});
		try {
			return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
					.invoke(null, uid, new int[] {1, 3}, new Bundle[] {nfcA, isoDep}, 0L);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The intent with which the system hands the card's tag to the app. */
	public Intent intent() {
		// The system's NFC dispatch also puts the tag's id under NfcAdapter.EXTRA_ID; this intent
		// carries only EXTRA_TAG.
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag());
	}

	/** A new connection: no application selected, nothing authenticated. */
	synchronized void reset() {
		select(PICC);
	}

	/** Answers one frame that IsoDep.transceive sends. */
	public synchronized byte[] transceive(byte[] apdu) {
		if (apdu.length == 0 || apdu[0] != (byte) 0x90) {
			return command(apdu);
		}
		if (refusesWrapping) {
			return new byte[] {0x6F, 0x00};
		}
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		if (apdu.length < 5 || (apdu.length > 5 && apdu.length != lc + 6)) {
			return new byte[] {0x67, 0x00};
		}
		byte[] answer = command(concat(new byte[] {apdu[1]}, Arrays.copyOfRange(apdu, 5, 5 + lc)));
		return concat(Arrays.copyOfRange(answer, 1, answer.length), new byte[] {(byte) 0x91, answer[0]});
	}

	private byte[] command(byte[] frame) {
		try {
			need(frame.length > 0, LENGTH_ERROR);
			byte[] args = Arrays.copyOfRange(frame, 1, frame.length);
			if (frame[0] == MORE) {
				return more(args);
			}
			rndB = null;
			rest = null;
			writing = null;
			switch (frame[0]) {
			case 0x5A:
				need(args.length == 3, LENGTH_ERROR);
				return status(select(args));
			case (byte) 0xAA:
				return authenticate(args);
			case (byte) 0xBD:
			case (byte) 0xBB:
				return read(frame[0] == (byte) 0xBB, args);
			case 0x3D:
				return write(args);
			case (byte) 0xC7:
				need(args.length == 0, LENGTH_ERROR);
				uncommitted.forEach((fileNo, data) -> files.get(fileNo).data = data);
				uncommitted.clear();
				return status(OK);
			default:
				return status(ILLEGAL_COMMAND);
			}
		} catch (Refused e) {
			return status(e.status);
		}
	}

	/** A command the card refuses with that status. */
	private static class Refused extends RuntimeException {
		final byte status;

		Refused(byte status) {
			super(null, null, false, false);
			this.status = status;
		}
	}

	private static void need(boolean condition, byte status) {
		if (!condition) {
			throw new Refused(status);
		}
	}

	/** Selecting ends the authentication and drops writes not committed. */
	private byte select(byte[] aid) {
		authenticated = -1;
		uncommitted.clear();
		selected = Arrays.equals(aid, AID);
		return selected || Arrays.equals(aid, PICC) ? OK : APPLICATION_NOT_FOUND;
	}

	/** AA keyNo: the card's challenge E(RndB). */
	private byte[] authenticate(byte[] args) {
		authenticated = -1;
		need(args.length == 1, LENGTH_ERROR);
		// At the PICC level, a real DESFire card can authenticate with its master key 0; this card
		// holds no PICC keys and answers 40 there.
		need(selected && keys.containsKey((int) args[0]), NO_SUCH_KEY);
		authenticating = args[0];
		rndB = new byte[16];
		RANDOM.nextBytes(rndB);
		return concat(status(MORE), aes(Cipher.ENCRYPT_MODE, keys.get(authenticating), rndB));
	}

	/** AF: the reader's E(RndA || rotl(RndB)), more of a write, or the next part of an answer. */
	private byte[] more(byte[] args) {
		if (rndB != null) {
			byte[] expected = rotateLeft(rndB);
			rndB = null;
			need(args.length == 32, LENGTH_ERROR);
			byte[] plain = aes(Cipher.DECRYPT_MODE, keys.get(authenticating), args);
			need(Arrays.equals(Arrays.copyOfRange(plain, 16, 32), expected), AUTHENTICATION_ERROR);
			// At this point a real card also derives a session key from RndA and RndB, used for
			// MACed or enciphered file traffic; this one keeps only the key number, and its files
			// always answer in plain.
			authenticated = authenticating;
			return concat(status(OK), aes(Cipher.ENCRYPT_MODE, keys.get(authenticating), rotateLeft(Arrays.copyOf(plain, 16))));
		}
		if (writing != null) {
			return written(args);
		}
		need(rest != null, ILLEGAL_COMMAND);
		return frames(rest);
	}

	/** The file named in the command, if the authenticated key may use it that way. */
	private DesFile file(byte fileNo, boolean records, boolean write) {
		DesFile file = selected ? files.get((int) fileNo) : null;
		need(file != null, FILE_NOT_FOUND);
		need((file.records != null) == records, PARAMETER_ERROR);
		need(authenticated >= 0, AUTHENTICATION_ERROR);
		need((write ? file.write : file.read).contains(authenticated), PERMISSION_DENIED);
		return file;
	}

	/** BD file offset length (length 0: to the end) or BB file offset count (offset 0: newest; count 0: all). */
	private byte[] read(boolean records, byte[] args) {
		need(args.length == 7, LENGTH_ERROR);
		DesFile file = file(args[0], records, false);
		int offset = int24(args, 1), length = int24(args, 4);
		int size = records ? file.records.size() : file.data.length;
		need(offset < size && offset + length <= size, BOUNDARY_ERROR);
		int count = length == 0 ? size - offset : length;
		if (!records) {
			return frames(Arrays.copyOfRange(file.data, offset, offset + count));
		}
		// The records come oldest first, from the count-th newest after the offset.
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		file.records.subList(size - offset - count, size - offset).forEach(answer::writeBytes);
		return frames(answer.toByteArray());
	}

	/** 3D file offset length data...: the data comes in this and further AF frames. */
	private byte[] write(byte[] args) {
		need(args.length >= 7, LENGTH_ERROR);
		DesFile file = file(args[0], false, true);
		writeFile = args[0];
		writeOffset = int24(args, 1);
		writeLength = int24(args, 4);
		need(writeLength > 0, LENGTH_ERROR);
		need(writeOffset + writeLength <= file.data.length, BOUNDARY_ERROR);
		writing = new ByteArrayOutputStream();
		return written(Arrays.copyOfRange(args, 7, args.length));
	}

	private byte[] written(byte[] data) {
		writing.writeBytes(data);
		if (writing.size() > writeLength) {
			writing = null;
			return status(LENGTH_ERROR);
		}
		if (writing.size() < writeLength) {
			return status(MORE);
		}
		byte[] file = uncommitted.getOrDefault(writeFile, files.get(writeFile).data).clone();
		System.arraycopy(writing.toByteArray(), 0, file, writeOffset, writeLength);
		uncommitted.put(writeFile, file);
		writing = null;
		return status(OK);
	}

	/** The first frame of the answer; AF when more follows. */
	private byte[] frames(byte[] data) {
		rest = data.length > FRAME ? Arrays.copyOfRange(data, FRAME, data.length) : null;
		return concat(status(rest != null ? MORE : OK), Arrays.copyOf(data, Math.min(FRAME, data.length)));
	}

	private static byte[] status(byte status) {
		return new byte[] {status};
	}

	private static int int24(byte[] bytes, int at) {
		return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16;
	}

	/** The fields joined as ISO-8859-1 text, padded with NUL bytes to size. */
	private static byte[] text(JsonArray fields, int size) {
		StringBuilder text = new StringBuilder();
		fields.forEach(field -> text.append(field.getAsString()));
		byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
		if (bytes.length > size) {
			throw new IllegalArgumentException("Longer than " + size + ": " + text);
		}
		return Arrays.copyOf(bytes, size);
	}

	/** One message with AES/CBC/NoPadding and a zero IV. */
	static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] rotateLeft(byte[] bytes) {
		byte[] rotated = Arrays.copyOfRange(bytes, 1, bytes.length + 1);
		rotated[bytes.length - 1] = bytes[0];
		return rotated;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	static String hex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}
}
