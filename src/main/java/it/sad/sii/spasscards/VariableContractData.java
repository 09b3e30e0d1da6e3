package it.sad.sii.spasscards;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class VariableContractData implements SerializableData {

	private int dataContract;	
	/**
	 * 8 expiry + 1 valid + 2 family + 8 update + 8 charge + 2 sequence = 29 bytes.
	 */
	public static final int DATAVERSION_2_SIZE = 29;
	/**
	 * Version 2 bytes plus 3 progressive + 2 days + 8 valid-from = 42.
	 */
	public static final int DATAVERSION_3_SIZE = 42;
	
	/**
	 * Leaves dataContract at 0, so toArray writes the 29-byte version 2 layout.
	 */
	public VariableContractData() {
		valid = false;
		cfamily = "";
		progressive_cnumber = 0;
	}
	
	/*
	 *  Compact data version 2
	 *	
	 *	0	Expiration date
	 *  8	Valid
	 *	9	Family
	 *	11	Last update
	 *	19	Last charge
	 *	
	 */ 
	
	//DataContract > 1
	public Date cexpire;
	public boolean valid;
	public String cfamily;
	public Date lastupdate;
	public Date lastcharge;
	public int lastsequence;
	
	//DataContract == 3	
	public int progressive_cnumber;
	public int days_of_validity;
	public Date valid_from;
	
	
	/**
	 * Zero-pads on the left to len or keeps the leftmost len chars: 7 with len 2 gives "07", 123
	 * gives "12".
	 */
	private int appendInt(byte[] dst, int start, int value, int len) throws UnsupportedEncodingException{
		return appendString(dst, start, trimOrPad(String.valueOf(value), '0', len));
	}
	
	/**
	 * No length limit: the bytes must fit in dst from start, or arraycopy throws.
	 */
	private int appendString(byte[] dst, int start, String string) throws UnsupportedEncodingException {
		byte[] data = string.getBytes("ISO-8859-1");
		System.arraycopy(data, 0, dst, start, data.length);
		return start + data.length;
	}

	private int appendString(byte[] dst, int start, String string, int len) throws UnsupportedEncodingException {
		string = trimOrPad(string, '0', len);		
		byte[] data = string.getBytes("ISO-8859-1");
		System.arraycopy(data, 0, dst, start, data.length);
		return start + data.length;
	}
	
	/**
	 * Returns null for an empty string. With contractType above 1, fewer than 27 chars make
	 * substring throw and non-digit fields make parseInt throw.
	 */
	public static VariableContractData create (String vcd, int contractType) {
		
		VariableContractData ret = null;
		
		if(vcd.length() != 0){
			ret = new VariableContractData();
	
			ret.dataContract = contractType;
			
			if(ret.dataContract > 1)
			{
				ret.cexpire = ContractData.stringToDate(vcd.substring(0,8));
				ret.valid = Integer.parseInt(vcd.substring(8, 9)) != 0;
				ret.cfamily = vcd.substring(9,11);
				ret.lastupdate = ContractData.stringToDate(vcd.substring(11,19));
				ret.lastcharge = ContractData.stringToDate(vcd.substring(19,27));
				// Sequence is -1 when the string stops before 29 chars or char 27 is NUL.
				if(vcd.length() >= 29 && vcd.charAt(27) != '\0') ret.lastsequence = Integer.parseInt(vcd.substring(27,29)); else ret.lastsequence = -1;
			}
			if(ret.dataContract > 2)
			{
				// Otherwise the version 3 fields stay 0 or null.
				if(vcd.length() >= 42 && vcd.charAt(29) != '\0'){
					ret.progressive_cnumber = Integer.parseInt(vcd.substring(29,32));
					ret.days_of_validity = Integer.parseInt(vcd.substring(32,34));
					ret.valid_from = ContractData.stringToDate(vcd.substring(34,42));
				}
			}
		}
		return ret;
		
	}
	
	/**
	 * Restituisce una stringa alla quale, a sinistra, viene aggiunto
	 * il carattere indicato per il numero di volte specificato
	 * 
	 * @param the_string
	 *            La stringa
	 * @param padding_char
	 *            Il carattere da usare per il padding
	 * @param padding_len
	 *            Il numero di caratteri
	 */
	private String padLeft(String the_string, char padding_char, int padding_len)
	{
		StringBuilder stringBuf = new StringBuilder();
		for(;padding_len > 0; --padding_len )
			stringBuf.append(padding_char);
		return stringBuf.append(the_string).toString();
	}
	
	/**
	 * Elabora una stringa in modo che abbia una lunghezza esatta <b>len</b>,
	 * eliminando caratteri in eccesso o applicando padding
	 * 
	 * @param the_string
	 *            La stringa da elaborare
	 * @param padding_char
	 *            Non usato: il padding avviene sempre con '0'
	 * @param len
	 *            La lunghezza finale della stringa
	 */
	private String trimOrPad(String the_string, char padding_char, int len)
	{
		if(the_string.length() > len)
			the_string = the_string.substring(0, len);
		else if(the_string.length() < len)
			the_string = padLeft(the_string, '0', len - the_string.length());
		
		return the_string;
	}
	
	public byte[] toArray() throws UnsupportedEncodingException {
		// Any dataContract other than 3 gets the 29-byte buffer and only the version 2 fields.
		byte[] data = new byte[dataContract == 3 ? DATAVERSION_3_SIZE : DATAVERSION_2_SIZE];
		
		int offset = appendString(data, 0, ContractData.dateToString(cexpire));
		offset = appendInt(data, offset, valid? 1 : 0, 1);
		offset = appendString(data, offset, cfamily, 2);
		offset = appendString(data, offset, ContractData.dateToString(lastupdate));
		offset = appendString(data, offset, ContractData.dateToString(lastcharge));
		offset = appendInt(data, offset, lastsequence, 2);
		
		if(dataContract == 3){
			offset = appendInt(data, offset, progressive_cnumber, 3);
			offset = appendInt(data, offset, days_of_validity, 2);
			offset = appendString(data, offset, ContractData.dateToString(valid_from));
		}
		
		return data;
	}
}
