/*
 * Shows the preference screen from the preferences XML resource and stores its values under the
 * same shared-preferences name the wallpaper engine reads and listens to.
 */
package com.garmera.android.livewallpapers.janephoenix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class GifWallpaperSettings extends PreferenceActivity{

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName(GifWallpaper.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
