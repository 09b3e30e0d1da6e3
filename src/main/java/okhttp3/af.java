package okhttp3;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.internal.Util;

public abstract class af implements Closeable {
    public abstract long b();

    public abstract MediaType a();

    public abstract okio.BufferedSource c();

    private byte[] e() throws IOException {
        long contentLength = b();
        // A byte array cannot hold more than Integer.MAX_VALUE bytes.
        if (contentLength > 2147483647L) {
            throw new IOException(new StringBuilder(60).append("Cannot buffer entire body for content length: ").append(contentLength).toString());
        }
        byte[] bytes;
        okio.BufferedSource source = c();
        try {
            bytes = source.readByteArray();
        } finally {
            Util.closeQuietly(source);
        }
        // -1 skips the check; any other length must equal the bytes read.
        if (contentLength != -1 && contentLength != ((long) bytes.length)) {
            throw new IOException("Content-Length and stream length disagree");
        }
        return bytes;
    }

    public final String d() throws IOException {
        MediaType mediaType = a();
        // Falls back to Util.UTF_8 when there is no media type.
        return new String(e(), (mediaType != null ? mediaType.charset(Util.UTF_8) : Util.UTF_8).name());
    }

    public void close() {
        Util.closeQuietly(c());
    }
}
