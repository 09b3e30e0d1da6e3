/*
 * Converts a hexadecimal string to bytes, two characters per byte, using a lookup table that is
 * filled on the first call and kept for later ones.
 */
package it.sad.sii.mypass.utils;

import java.util.Hashtable;

public class Math {
	
	private static Hashtable <String, Byte> nibbleValues = null; 

	public static byte[] hexStringToByteArray(String hexString) {
        // Null or odd-length input gives null. An empty string gives a zero-length array.
        if(hexString == null || hexString.length()%2 != 0) {
            return null;
        }
        
        if (nibbleValues == null) {
        	// Keys are "h" or "l" plus a digit character. An "h" key holds the digit times 16, an
        	// "l" key holds the digit itself. Only 0-9 and uppercase A-F have entries.
        	nibbleValues = new Hashtable<String, Byte>(); // lower and higher hexadecimal
        	
        	// lower
        	nibbleValues.put("l0", (byte) 0x00);
        	nibbleValues.put("l1", (byte) 0x01);
        	nibbleValues.put("l2", (byte) 0x02);
        	nibbleValues.put("l3", (byte) 0x03);
        	nibbleValues.put("l4", (byte) 0x04);
        	nibbleValues.put("l5", (byte) 0x05);
        	nibbleValues.put("l6", (byte) 0x06);
        	nibbleValues.put("l7", (byte) 0x07);
        	nibbleValues.put("l8", (byte) 0x08);
        	nibbleValues.put("l9", (byte) 0x09);
        	nibbleValues.put("lA", (byte) 0x0A);
        	nibbleValues.put("lB", (byte) 0x0B);
        	nibbleValues.put("lC", (byte) 0x0C);
        	nibbleValues.put("lD", (byte) 0x0D);
        	nibbleValues.put("lE", (byte) 0x0E);
        	nibbleValues.put("lF", (byte) 0x0F);
        	
        	// higher
        	nibbleValues.put("h0", (byte) 0x00);
        	nibbleValues.put("h1", (byte) 0x10);
        	nibbleValues.put("h2", (byte) 0x20);
        	nibbleValues.put("h3", (byte) 0x30);
        	nibbleValues.put("h4", (byte) 0x40);
        	nibbleValues.put("h5", (byte) 0x50);
        	nibbleValues.put("h6", (byte) 0x60);
        	nibbleValues.put("h7", (byte) 0x70);
        	nibbleValues.put("h8", (byte) 0x80);
        	nibbleValues.put("h9", (byte) 0x90);
        	nibbleValues.put("hA", (byte) 0xA0);
        	nibbleValues.put("hB", (byte) 0xB0);
        	nibbleValues.put("hC", (byte) 0xC0);
        	nibbleValues.put("hD", (byte) 0xD0);
        	nibbleValues.put("hE", (byte) 0xE0);
        	nibbleValues.put("hF", (byte) 0xF0);
        }
        
        byte[] byteArray = new byte[hexString.length()/2];
        
        int i = 0;
        while (i < byteArray.length) {
            // For "3F", h3 gives 0x30 and lF gives 0x0F, and XOR yields 0x3F. The nibbles never
            // overlap, so XOR acts as OR.
            byteArray[i] = (byte) (nibbleValues.get("h" + hexString.charAt(i*2)) ^ nibbleValues.get("l" + hexString.charAt(i*2 + 1)));
            i++;
        }
        
        return byteArray;
    }
}
