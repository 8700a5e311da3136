package jp.co.weltalin.android.buzzhome.theme.heart1008;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
