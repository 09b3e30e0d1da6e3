package okhttp3;

import java.nio.charset.Charset;

import okhttp3.internal.c_2;

public abstract class ac {
    /**
     * -1 means the length is not known.
     */
    public long b() {
        return -1;
    }

    /**
     * With a media type that yields no charset, falls back to c_2.c and appends "; charset=utf-8"
     * to the type's text.
     */
    public static ac a(x mediaType, String str) {
        Charset charset = c_2.c;
        if (mediaType != null) {
            charset = mediaType.a();
            if (charset == null) {
                charset = c_2.c;
                mediaType = x.a(new StringBuilder(String.valueOf(mediaType).length() + 14).append(mediaType).append("; charset=utf-8").toString());
            }
        }
        byte[] bytes = str.getBytes(charset);
        int byteCount = bytes.length;
        if (bytes == null) {
            throw new NullPointerException("content == null");
        }
        c_2.a(bytes.length, byteCount);
        return new ad(mediaType, byteCount, bytes);
    }

    public abstract x a();

    public abstract void a(b.f sink);
}
