package okhttp3;

final class ad extends ac {
    final x a;
    final int b;
    final byte[] c;
    final int d;

    ad(x mediaType, int byteCount, byte[] content) {
        this.a = mediaType;
        this.b = byteCount;
        this.c = content;
        // Offset is always 0, so a(sink) passes the whole array of b bytes.
        this.d = 0;
    }

    public final x a() {
        return this.a;
    }

    public final long b() {
        return (long) this.b;
    }

    public final void a(b.f sink) {
        sink.b(this.c, this.d, this.b);
    }
}
