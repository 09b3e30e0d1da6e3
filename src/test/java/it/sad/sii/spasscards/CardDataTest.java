/*
 * Checks the text layouts read from card files. These are FixedContractData in its current and
 * older layouts, VariableContractData and its byte round trip, and Validation records with their
 * option flags. It also checks the pass description built from the contract family and the stop
 * names from Zones.
 */
package it.sad.sii.spasscards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardDataTest {

	/**
	 * Fields follow each other without separators. Surname and name each carry a three-digit
	 * length first, such as 005 before a five-letter surname.
	 */
	static final String FIXED = "01" + "12" + "000000123456" + "0042" + "005Rossi" + "004Anna" + "F" + "19800131" + "2";
	/**
	 * The contract family sits at characters 9 and 10, which pass() swaps out.
	 */
	static final String VARIABLE = "20301231" + "1" + "03" + "20240101" + "20240102" + "07" + "005" + "30" + "20240103";

	@Test
	public void zoneNamesListTheStopsNames() {
		java.util.List<String> names = java.util.Arrays.asList(Zones.getNames(Zones.getNodes(false)));
		assertTrue(names.contains("Bozen"));
		// The names are stop names, not numeric codes.
		assertFalse(names.contains("4001"));
	}

	@Test
	public void fixedContractIsReadWithAndWithoutLengthPrefixes() {
		FixedContractData fixed = FixedContractData.create(FIXED);
		assertEquals("12", fixed.ctype);
		assertEquals("000000123456", fixed.cnumber);
		assertEquals(42, fixed.emitid);
		assertEquals("Rossi", fixed.surname);
		assertEquals("Anna", fixed.name);
		assertEquals("F", fixed.sex);
		assertEquals("31/01/1980", new java.text.SimpleDateFormat("dd/MM/yyyy").format(fixed.birthDate));
		assertEquals(2, fixed.language);

		// Older cards: a 30-character surname at position 20 and a one-character name.
		String old = FIXED.substring(0, 20) + String.format("%-30s", "Bianchi") + "LM" + "19800131" + "1";
		// old keeps the first 20 characters (2 + 2 + 12 + 4), which run up to the emitid field.
		// After them come a space-padded surname, a one-character name, a one-character sex, the
		// birth date and the language.
		FixedContractData oldFixed = FixedContractData.create(old);
		// The padding is kept, hence the trim.
		assertEquals("Bianchi", oldFixed.surname.trim());
		assertEquals("L", oldFixed.name);
		assertEquals("M", oldFixed.sex);
	}

	@Test
	public void variableContractRoundTripsThroughItsBytes() throws Exception {
		VariableContractData data = VariableContractData.create(VARIABLE, 3);
		assertTrue(data.valid);
		assertEquals("03", data.cfamily);
		assertEquals(7, data.lastsequence);
		assertEquals(5, data.progressive_cnumber);
		assertEquals(30, data.days_of_validity);
		assertArrayEquals(VARIABLE.getBytes("ISO-8859-1"), data.toArray());

		// Version 2 writes 29 bytes; a NUL sequence reads as -1; no data gives no contract.
		assertEquals(29, VariableContractData.create(VARIABLE, 2).toArray().length);
		assertEquals(-1, VariableContractData.create(VARIABLE.substring(0, 27) + "\0\0", 2).lastsequence);
		assertNull(VariableContractData.create("", 3));
	}

	/**
	 * With a four-character option, this builds a 42-character record: 10 time digits, then fields
	 * of 6, 6, 6 and 4 digits with the line third, then the option, then a 6-digit destination.
	 */
	static String record(String time, int line, String option, int destination) {
		return time + String.format("%06d%06d%06d%04d", 12, 3, line, 9) + option + String.format("%06d", destination);
	}

	@Test
	public void validationRecordsSetOneOptionFlagEach() {
		Validation bike = Validation.create(record("1700000000", 201, "0004", 15));
		assertTrue(bike.hasBike);
		assertFalse(bike.hasDog || bike.isCancelled || bike.hasObbFare);
		assertTrue(bike.hasDestination());
		assertEquals(1700000000L, bike.getTime());
		assertTrue(Validation.create(record("1700000000", 201, "0032", 0)).isCancelled);
		assertTrue(Validation.create(record("1700000000", 201, "0129", 0)).hasObbFare);
		assertFalse(Validation.create(record("1700000000", 201, "0012", 0)).hasOptions());
		assertTrue(Validation.create(record("1700000000", 778, "0000", 0)).isRailway());
		// A short record has no option and no destination.
		Validation shortRecord = Validation.create(record("1700000000", 201, "", 0).substring(0, 32));
		assertFalse(shortRecord.hasDestination());
		assertNull(Validation.create(""));
	}

	private static SuedtirolPass pass(String family) {
		SuedtirolPass pass = new SuedtirolPass();
		pass.contractData = new ContractData(FixedContractData.create(FIXED),
				VariableContractData.create(VARIABLE.substring(0, 9) + family + VARIABLE.substring(11), 3));
		return pass;
	}

	@Test
	public void cardDescriptionDecodesTheFamilyBits() {
		// The tables are static, so these entries remain for later tests in the same run.
		SuedtirolPass.cardTypeTable.put("12", "Pass");
		for (String code : new String[] {"00", "01", "02", "04", "08", "42"}) {
			SuedtirolPass.cardFamilyTable.put(code, "f" + code);
		}
		assertEquals("f42", new SuedtirolPass().getCardDescription());
		assertEquals("Pass\nf08", pass("09").getCardDescription());
		// Family "03" lists two entries, f01 and f02, while "09" gives f08 alone and a pass
		// without contract data gives f42.
		assertEquals("Pass\nf01\nf02", pass("03").getCardDescription());
		assertEquals("Pass\nf00\nf04", pass("04").getCardDescription());
		assertEquals("Pass\nf42", pass("42").getCardDescription());
		assertTrue(pass("06").isExtraServiceEnabled() && pass("06").isOebbCardEnabled());
	}
}
