package fr.welnora.localllight;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
