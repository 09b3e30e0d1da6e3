package okhttp3;

final class c implements b_2 {
    c() {
    }

    /**
     * Always returns null, serving as the b_2.NONE default.
     */
    public final Request authenticate() {
        return null;
    }
}
