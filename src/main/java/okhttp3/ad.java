/*
 * Request body backed by a byte array that reports its stored media type and length and writes the
 * bytes straight to the sink.
 */
package okhttp3;

final class ad extends ac {
    final MediaType contentType;
    final int byteCount;
    final byte[] content;
    final int offset;

    ad(MediaType mediaType, int byteCount, byte[] content) {
        this.contentType = mediaType;
        this.byteCount = byteCount;
        this.content = content;
        // Offset is always 0, so writeTo(sink) passes the whole array of byteCount bytes.
        this.offset = 0;
    }

    public final MediaType contentType() {
        return this.contentType;
    }

    public final long contentLength() {
        return this.byteCount;
    }

    public final void writeTo(okio.BufferedSink sink) throws java.io.IOException {
        // Writes exactly byteCount bytes starting at offset, which matches the length that
        // contentLength reports.
        sink.write(this.content, this.offset, this.byteCount);
    }
}
