/*
 * Abstract request body: subclasses report a media type and a length and write their bytes to an
 * okio sink. The create method encodes a string into an ad instance that holds the bytes and their
 * count.
 */
package okhttp3;

import java.nio.charset.Charset;

import okhttp3.internal.Util;

public abstract class ac {
    public long contentLength() {
        // A length of -1 means the length is unknown; ad overrides this with its byte count.
        return -1;
    }

    /**
     * With a media type that yields no charset, falls back to Util.UTF_8 and appends "; charset=utf-8"
     * to the type's text.
     */
    public static ac create(MediaType mediaType, String str) {
        Charset charset = Util.UTF_8;
        if (mediaType != null) {
            charset = mediaType.charset();
            if (charset == null) {
                charset = Util.UTF_8;
                mediaType = MediaType.parse(mediaType + "; charset=utf-8");
            }
        }
        // byteCount is the encoded byte length, not the character count; for example "é" gives 2
        // bytes in UTF-8.
        byte[] bytes = str.getBytes(charset);
        int byteCount = bytes.length;
        if (bytes == null) {
            throw new NullPointerException("content == null");
        }
        Util.checkOffsetAndCount(bytes.length, 0, byteCount);
        return new ad(mediaType, byteCount, bytes);
    }

    public abstract MediaType contentType();

    public abstract void writeTo(okio.BufferedSink sink) throws java.io.IOException;
}
