package it.sad.sii.mypass.utils;

import java.util.Hashtable;

public class Math {
	
	private static Hashtable <String, Byte> hashtable = null; 

	public static byte[] hexStringToByteArray(String hexString) {
        if(hexString == null || hexString.length()%2 != 0) {
            return null;
        }
        
        if (hashtable == null) {
        	hashtable = new Hashtable<String, Byte>(); // lower and higher hexadecimal
        	
        	// lower
        	hashtable.put("l0", (byte) 0x00);
        	hashtable.put("l1", (byte) 0x01);
        	hashtable.put("l2", (byte) 0x02);
        	hashtable.put("l3", (byte) 0x03);
        	hashtable.put("l4", (byte) 0x04);
        	hashtable.put("l5", (byte) 0x05);
        	hashtable.put("l6", (byte) 0x06);
        	hashtable.put("l7", (byte) 0x07);
        	hashtable.put("l8", (byte) 0x08);
        	hashtable.put("l9", (byte) 0x09);
        	hashtable.put("lA", (byte) 0x0A);
        	hashtable.put("lB", (byte) 0x0B);
        	hashtable.put("lC", (byte) 0x0C);
        	hashtable.put("lD", (byte) 0x0D);
        	hashtable.put("lE", (byte) 0x0E);
        	hashtable.put("lF", (byte) 0x0F);
        	
        	// higher
        	hashtable.put("h0", (byte) 0x00);
        	hashtable.put("h1", (byte) 0x10);
        	hashtable.put("h2", (byte) 0x20);
        	hashtable.put("h3", (byte) 0x30);
        	hashtable.put("h4", (byte) 0x40);
        	hashtable.put("h5", (byte) 0x50);
        	hashtable.put("h6", (byte) 0x60);
        	hashtable.put("h7", (byte) 0x70);
        	hashtable.put("h8", (byte) 0x80);
        	hashtable.put("h9", (byte) 0x90);
        	hashtable.put("hA", (byte) 0xA0);
        	hashtable.put("hB", (byte) 0xB0);
        	hashtable.put("hC", (byte) 0xC0);
        	hashtable.put("hD", (byte) 0xD0);
        	hashtable.put("hE", (byte) 0xE0);
        	hashtable.put("hF", (byte) 0xF0);
        }
        
        byte[] byteArray = new byte[hexString.length()/2];
        
        int i = 0;
        while (i < byteArray.length) {
            byteArray[i] = (byte) (hashtable.get("h" + hexString.charAt(i*2)) ^ hashtable.get("l" + hexString.charAt(i*2 + 1)));
            i++;
        }
        
        return byteArray;
    }
}
