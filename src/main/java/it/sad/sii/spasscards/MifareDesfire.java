/*
 * Builds DESFire native frames, sends them through the CardChannel and handles the two multi-frame
 * patterns: exchange gathers answers that continue in additional frames, and writeFile splits a
 * long command over several frames. A session follows the order CardReader uses: connect,
 * selectApplication, authenticate, then reads, writes or commit, and finally close. A status byte
 * other than OK becomes an IOException, except in selectApplication and authenticate, which return
 * false.
 */
package it.sad.sii.spasscards;

import it.sad.sii.util.ByteBuilder;
import it.sad.sii.util.ByteUtils;
import it.sad.sii.util.CardChannel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Native Mifare DESFire commands over a CardChannel. Every answer starts with the DESFire status
 * byte. Authentication is the AES one (0xAA): each of the three messages is encrypted on its own
 * with AES/CBC/NoPadding and an IV of 16 zero bytes.
 */
public final class MifareDesfire {

	private static final byte SELECT_APPLICATION = (byte) 0x5A;
	private static final byte AUTHENTICATE_AES = (byte) 0xAA;
	private static final byte READ_DATA = (byte) 0xBD;
	private static final byte WRITE_DATA = (byte) 0x3D;
	private static final byte READ_RECORDS = (byte) 0xBB;
	private static final byte COMMIT_TRANSACTION = (byte) 0xC7;
	private static final byte ADDITIONAL_FRAME = (byte) 0xAF;
	private static final byte OPERATION_OK = (byte) 0x00;

	/**
	 * Longest native frame sent at once, command byte included; longer writes go on in
	 * additional frames.
	 */
	private static final int MAX_FRAME = 60;

	/**
	 * The card's answer to a single frame: its status byte and the bytes after it.
	 */
	public static final class Result {
		public final byte status;
		public final byte[] data;

		Result(byte[] response) {
			// response must hold at least one byte, which send guarantees for every answer it
			// returns.
			status = response[0];
			data = ByteUtils.removeFirstByte(response);
		}
	}

	private final CardChannel channel;
	public final byte[] uid;

	public MifareDesfire(CardChannel channel, byte[] uid) {
		this.channel = channel;
		this.uid = uid;
	}

	public boolean connect() {
		return channel.connect();
	}

	public void close() {
		channel.close();
	}

	/**
	 * Sends one frame. A null answer means the transport has just switched the ISO 7816 wrapping
	 * off, so the frame is sent once more.
	 */
	private byte[] send(byte[] command) throws IOException {
		byte[] response = channel.transceive(command);
		if (response == null) {
			response = channel.transceive(command);
		}
		// Two missing answers in a row, or an empty one, throw, so every caller can read
		// response[0].
		if (response == null || response.length == 0) {
			throw new IOException("No answer from the card");
		}
		return response;
	}

	/**
	 * Sends a command, collects the data of all additional frames and returns it without status.
	 */
	private byte[] exchange(byte[] command) throws IOException {
		ByteBuilder data = new ByteBuilder();
		byte[] response = send(command);
		// For example, the answers AF d1..d59 and then 00 d60 give d1..d60. After each AF, a bare
		// AF frame asks the card for the next part.
		while (response[0] == ADDITIONAL_FRAME) {
			data.append(response, 1, response.length - 1);
			response = send(new byte[]{ADDITIONAL_FRAME});
		}
		// A final error status throws and drops the data gathered so far.
		checkStatus(response);
		return data.append(response, 1, response.length - 1).toByteArray();
	}

	private static void checkStatus(byte[] response) throws IOException {
		if (response[0] != OPERATION_OK) {
			throw new IOException(String.format("DESFire error %02X", response[0]));
		}
	}

	private static byte[] fileCommand(byte command, byte fileNo, int offset, int length) {
		// Makes an 8-byte header: command, file number, then offset and length through
		// appendInt24.
		return new ByteBuilder().append(command).append(fileNo).appendInt24(offset).appendInt24(length).toByteArray();
	}

	public boolean selectApplication(byte[] aid) throws IOException {
		// Only the status byte is checked. A missing answer throws instead of returning false.
		return send(ByteUtils.concat(new byte[]{SELECT_APPLICATION}, aid))[0] == OPERATION_OK;
	}

	/**
	 * Starts the authentication with key keyNo and returns the card's encrypted challenge ek(RndB).
	 */
	public byte[] getCardChallenge(byte keyNo) throws IOException {
		byte[] response = send(new byte[]{AUTHENTICATE_AES, keyNo});
		// The card answers AF with its challenge because it waits for the reply in the next frame.
		// Any other status is an error.
		if (response[0] != ADDITIONAL_FRAME) {
			throw new IOException(String.format("DESFire error %02X", response[0]));
		}
		return ByteUtils.removeFirstByte(response);
	}

	/**
	 * Sends the bytes in an additional frame and returns the card's answer.
	 */
	public Result sendBytes(byte[] bytes) throws IOException {
		return new Result(send(ByteUtils.concat(new byte[]{ADDITIONAL_FRAME}, bytes)));
	}

	/**
	 * Mutual authentication with key keyNo: false when the card refuses the key or its answer
	 * does not prove it knows the key.
	 */
	public boolean authenticate(byte keyNo, byte[] key) throws IOException {
		try {
			// A key of invalid AES length, or a challenge that is not a multiple of 16 bytes,
			// throws a GeneralSecurityException, which is rethrown below as an IOException.
			byte[] rndB = crypt(Cipher.DECRYPT_MODE, key, getCardChallenge(keyNo));
			// RndA has the same length as RndB, so the reply RndA plus rotated RndB stays a whole
			// number of blocks: 16 + 16 = 32 bytes.
			byte[] rndA = new byte[rndB.length];
			new SecureRandom().nextBytes(rndA);

			Result answer = sendBytes(crypt(Cipher.ENCRYPT_MODE, key,
					ByteUtils.concat(rndA, ByteUtils.rotateLeft(rndB.clone()))));
			// The card proves it knows the key by returning rotated RndA, encrypted. The length is
			// checked before decrypting, so a short answer gives false instead of an exception.
			return answer.status == OPERATION_OK && answer.data.length == rndA.length
					&& Arrays.equals(crypt(Cipher.DECRYPT_MODE, key, answer.data), ByteUtils.rotateLeft(rndA));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	/**
	 * Reads length bytes from offset of a data file; length 0 reads up to the end of the file.
	 */
	public byte[] readFile(byte fileNo, int offset, int length) throws IOException {
		return exchange(fileCommand(READ_DATA, fileNo, offset, length));
	}

	/**
	 * Reads count records starting from record offset; count 0 reads all records.
	 */
	public byte[] readRecords(byte fileNo, int offset, int count) throws IOException {
		return exchange(fileCommand(READ_RECORDS, fileNo, offset, count));
	}

	/**
	 * Writes length bytes of data at offset of a data file; length 0 writes all of data.
	 */
	public void writeFile(byte[] data, int fileNo, int offset, int length) throws IOException {
		// For example, 100 data bytes with length 0 give size 100 and a 108-byte command.
		int size = length == 0 ? data.length : length;
		byte[] command = new ByteBuilder().append(fileCommand(WRITE_DATA, (byte) fileNo, offset, size), 0, 8)
				.append(data, 0, size).toByteArray();

		// The first frame carries at most 60 bytes: in that example, the 8-byte header and 52 data
		// bytes.
		int sent = Math.min(command.length, MAX_FRAME);
		byte[] response = send(Arrays.copyOfRange(command, 0, sent));
		// The loop stops once the card answers something other than AF, or once everything is
		// sent. If all is sent and the card still answers AF, checkStatus throws.
		while (response[0] == ADDITIONAL_FRAME && sent < command.length) {
			// Each later frame starts with the AF byte, so it takes at most 59 command bytes to
			// stay within 60. In the example, the remaining 48 bytes go in one frame.
			int next = Math.min(command.length, sent + MAX_FRAME - 1);
			response = send(ByteUtils.concat(new byte[]{ADDITIONAL_FRAME}, Arrays.copyOfRange(command, sent, next)));
			sent = next;
		}
		checkStatus(response);
	}

	public void commit() throws IOException {
		// The answer data is dropped; only the status is checked.
		exchange(new byte[]{COMMIT_TRANSACTION});
	}
}
