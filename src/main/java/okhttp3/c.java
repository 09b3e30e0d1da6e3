package okhttp3;

final class c implements b_2 {
    c() {
    }

    /**
     * Always returns null, serving as the b_2.a default.
     */
    public final Request a() {
        return null;
    }
}
