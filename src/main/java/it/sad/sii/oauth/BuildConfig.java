package it.sad.sii.oauth;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
