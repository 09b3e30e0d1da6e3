package okhttp3;

public interface b_2 {
    /**
     * Shared default instance c, whose authenticate() always returns null.
     */
    public static final b_2 NONE = new c();

    Request authenticate();
}
