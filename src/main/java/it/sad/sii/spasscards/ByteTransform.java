/*
 * Declares one operation that maps a byte array to a byte array.
 */
package it.sad.sii.spasscards;

public interface ByteTransform {
	
	byte[] transform(byte[] data);
}
