package it.sad.sii.mypass;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
