package kr.y2b.pentalk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
