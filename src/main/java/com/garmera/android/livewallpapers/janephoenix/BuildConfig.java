package com.garmera.android.livewallpapers.janephoenix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
