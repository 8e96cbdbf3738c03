package jp.co.welrirel.system.tablet.padcloseservice;

public final class BuildConfig {
    public final static boolean DEBUG=false;
}
