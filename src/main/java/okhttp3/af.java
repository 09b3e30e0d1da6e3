package okhttp3;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.internal.c_2;

public abstract class af implements Closeable {
    public abstract long b();

    public abstract x a();

    public abstract b.g c();

    private byte[] e() throws IOException {
        long contentLength = b();
        // A byte array cannot hold more than Integer.MAX_VALUE bytes.
        if (contentLength > 2147483647L) {
            throw new IOException(new StringBuilder(60).append("Cannot buffer entire body for content length: ").append(contentLength).toString());
        }
        byte[] bytes;
        b.g source = c();
        try {
            bytes = source.o();
        } finally {
            c_2.a(source);
        }
        // -1 skips the check; any other length must equal the bytes read.
        if (contentLength != -1 && contentLength != ((long) bytes.length)) {
            throw new IOException("Content-Length and stream length disagree");
        }
        return bytes;
    }

    public final String d() throws IOException {
        x mediaType = a();
        // Falls back to c_2.c when there is no media type.
        return new String(e(), (mediaType != null ? mediaType.a(c_2.c) : c_2.c).name());
    }

    public void close() {
        c_2.a(c());
    }
}
