package okhttp3;

final class ad extends ac {
    final MediaType a;
    final int b;
    final byte[] c;
    final int d;

    ad(MediaType mediaType, int byteCount, byte[] content) {
        this.a = mediaType;
        this.b = byteCount;
        this.c = content;
        // Offset is always 0, so a(sink) passes the whole array of b bytes.
        this.d = 0;
    }

    public final MediaType a() {
        return this.a;
    }

    public final long b() {
        return (long) this.b;
    }

    public final void a(okio.BufferedSink sink) throws java.io.IOException {
        sink.write(this.c, this.d, this.b);
    }
}
