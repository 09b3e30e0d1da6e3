package okhttp3;

import java.nio.charset.Charset;

import okhttp3.internal.Util;

public abstract class ac {
    /**
     * -1 means the length is not known.
     */
    public long b() {
        return -1;
    }

    /**
     * With a media type that yields no charset, falls back to Util.UTF_8 and appends "; charset=utf-8"
     * to the type's text.
     */
    public static ac a(MediaType mediaType, String str) {
        Charset charset = Util.UTF_8;
        if (mediaType != null) {
            charset = mediaType.charset();
            if (charset == null) {
                charset = Util.UTF_8;
                mediaType = MediaType.parse(new StringBuilder(String.valueOf(mediaType).length() + 14).append(mediaType).append("; charset=utf-8").toString());
            }
        }
        byte[] bytes = str.getBytes(charset);
        int byteCount = bytes.length;
        if (bytes == null) {
            throw new NullPointerException("content == null");
        }
        Util.checkOffsetAndCount(bytes.length, 0, byteCount);
        return new ad(mediaType, byteCount, bytes);
    }

    public abstract MediaType a();

    public abstract void a(okio.BufferedSink sink) throws java.io.IOException;
}
