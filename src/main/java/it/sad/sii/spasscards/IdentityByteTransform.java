/*
 * Implements ByteTransform by returning the given array itself, without copying it.
 */
package it.sad.sii.spasscards;

public final class IdentityByteTransform implements ByteTransform {

	public final byte[] transform(byte[] data) {
		//argomento passato direttamente
		return data;
	}
}
