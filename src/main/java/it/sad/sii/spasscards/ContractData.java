/*
 * Pairs the fixed and variable contract parsed from a card, and converts between Date and the
 * card's eight-digit date text. getCnumber reads the fixed part, so fixedContractData must not be
 * null when it is called.
 */
package it.sad.sii.spasscards;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Contratto memorizzato sulla carta: dati fissi (file 1) e dati variabili (file 2).
//
public class ContractData implements SerializableData {

    /**
     * Dates on the card are 8 characters, year, month and day: "20240131".
     */
    private static final String DATE_PATTERN = "yyyyMMdd";

    private final FixedContractData fixedContractData;
    private final VariableContractData variableContractData;

    public ContractData(FixedContractData fixedContractData, VariableContractData variableContractData) {
        this.fixedContractData = fixedContractData;
        this.variableContractData = variableContractData;
    }

    public FixedContractData getFixedContractData() {
        return fixedContractData;
    }

    public VariableContractData getVariableContractData() {
        return variableContractData;
    }

    public String getCnumber() {
        return fixedContractData.cnumber;
    }

    /**
     * Returns null for a field that holds no date, such as "00000000" or NUL bytes.
     */
    public static Date stringToDate(String date) {
        // A new format is made on each call, because SimpleDateFormat is not thread-safe and these
        // static methods may be shared.
        DateFormat format = new SimpleDateFormat(DATE_PATTERN);
        // Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
        // over, so those also return null.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A missing date is written as "00000000", which stringToDate reads back as null.
     */
    public static String dateToString(Date date) {
        // Both directions use the default time zone, so a date written and read back on one device
        // becomes midnight of that day.
        return date == null ? "00000000" : new SimpleDateFormat(DATE_PATTERN).format(date);
    }
}
