package power.voice.recognition;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
