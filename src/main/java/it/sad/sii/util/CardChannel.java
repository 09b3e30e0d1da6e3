/*
 * Connection to a card: calls that open, close and check the link, plus transceive, which sends
 * bytes and returns the reply.
 */
package it.sad.sii.util;

public interface CardChannel {
    byte[] transceive(byte[] bytes);

    boolean connect();
    void close();
    boolean isConnected();
    void disconnect();
}
