package okhttp3;

public interface b_2 {
    /**
     * Shared default instance c, whose a() always returns null.
     */
    public static final b_2 a = new c();

    Request a();
}
