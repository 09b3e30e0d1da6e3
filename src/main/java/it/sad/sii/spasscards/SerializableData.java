/*
 * Marker interface that adds no members to java.io.Serializable.
 */
package it.sad.sii.spasscards;

import java.io.Serializable;

public interface SerializableData extends Serializable {

}
