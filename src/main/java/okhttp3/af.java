/*
 * Abstract response body that exposes its content as an okio source. The bytes method reads the
 * whole source into memory and closes it afterwards, and string decodes those bytes with the media
 * type's charset.
 */
package okhttp3;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.internal.Util;

public abstract class af implements Closeable {
    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract okio.BufferedSource source();

    private byte[] bytes() throws IOException {
        long contentLength = contentLength();
        // A length above Integer.MAX_VALUE cannot fit in one byte array, so buffering is refused
        // before any read.
        if (contentLength > Integer.MAX_VALUE) {
            throw new IOException("Cannot buffer entire body for content length: " + contentLength);
        }
        byte[] bytes;
        okio.BufferedSource source = source();
        try {
            bytes = source.readByteArray();
        } finally {
            Util.closeQuietly(source);
        }
        // A declared length of -1 means unknown and skips this check; otherwise a mismatch, such
        // as 10 declared and 8 read, raises an error.
        if (contentLength != -1 && contentLength != ((long) bytes.length)) {
            throw new IOException("Content-Length and stream length disagree");
        }
        return bytes;
    }

    public final String string() throws IOException {
        MediaType mediaType = contentType();
        // Falls back to Util.UTF_8 when there is no media type.
        return new String(bytes(), (mediaType != null ? mediaType.charset(Util.UTF_8) : Util.UTF_8).name());
    }

    public void close() {
        Util.closeQuietly(source());
    }
}
