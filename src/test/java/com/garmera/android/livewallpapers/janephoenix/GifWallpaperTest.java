/*
 * Checks the GIF wallpaper's behaviour through WallpaperHost. The host binds the service, sizes,
 * shows and scrolls the engine's surface, advances the main looper's clock, and reads back a text
 * description of the last posted bitmap. Each test starts an engine and acts on it through host
 * helpers, shared preferences or the settings activity. It then compares drawn() output or engine
 * fields with expected values.
 */
package com.garmera.android.livewallpapers.janephoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Both shadows must be listed: drawn() reads the bitmap that CanvasSurface records on each lock,
 * and start() sets the preview flag that PreviewFlag reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperHost.CanvasSurface.class, WallpaperHost.PreviewFlag.class})
public class GifWallpaperTest {

    // Base image on a 1080x1920 surface: scaled to the surface height, so 2560 wide, 1480 px wider
    // than the screen.
    private static final String BASE = "Bitmap with ColorMatrixColorFilter at (-0.0,0.0) with height=1920.0 and width=2560.0";
    // The frame's height is 0.72 of the base's (1382.4 of 1920), and its x offset is 480 of the
    // base's 2560 width.
    private static final String FRAME = "Bitmap with ColorMatrixColorFilter at (480.0,0.0) with height=1382.4 and width=1388.8";

    // Uses the same file name as the engine, so edits made here reach the running engine.
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GifWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The paint's colour filter after the engine applies its filter, as text. */
    private static String filterOf(GifWallpaper.GifEngine engine) {
        // A fresh Paint shows only what applyFilters sets.
        Paint paint = new Paint();
        engine.applyFilters(paint);
        // A lighting filter is reduced to its additive colour. Every other result must be a
        // ColorMatrixColorFilter, or the cast below fails.
        if (paint.getColorFilter() instanceof LightingColorFilter)
            return "add " + ((LightingColorFilter) paint.getColorFilter()).getColorAdd();
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(matrix);
        return Arrays.toString(matrix.getArray());
    }

    @Test
    public void pickerFindsTheWallpaperAndItsSettings() throws Exception {
        WallpaperInfo info = WallpaperHost.find();
        assertEquals(GifWallpaper.class.getName(), info.getServiceName());
        assertEquals(GifWallpaperSettings.class.getName(), info.getSettingsActivity());
    }

    @Test
    public void engineDrawsBaseAndFrameAndLoopsThroughAllFrames() {
        // start() returns the engine already visible, so the first frame is posted before any
        // clock advance.
        GifWallpaper.GifEngine engine = WallpaperHost.start(1080, 1920, false);
        assertEquals("Bitmap (1080 x 1920)\n" + BASE + "\n" + FRAME, WallpaperHost.drawn());
        // Each frame is checked and then the clock moves 50 ms, one period at the default 20 fps.
        // After three frames it wraps back to 0.
        for (int frame : new int[]{0, 1, 2, 0}) {
            assertEquals(frame, engine.mGifLoadedFrame);
            WallpaperHost.advance(50);
        }
    }

    // Under the "ar" locale the drawing must match the default-locale output exactly.
    @Test
    @Config(qualifiers = "ar")
    public void framesLoadWhereTheLocaleWritesOtherDigits() {
        WallpaperHost.start(1080, 1920, false);
        assertEquals("Bitmap (1080 x 1920)\n" + BASE + "\n" + FRAME, WallpaperHost.drawn());
    }

    @Test
    public void resizedSurfaceShowsTheCurrentFrameAtOnce() {
        GifWallpaper.GifEngine engine = WallpaperHost.start(1080, 1920, false);
        WallpaperHost.resize(engine, 1920, 1080);
        // At 1920x1080 the base covers the width: 1920 wide, 4:3, so 1440 high. The frame scales
        // with it to 0.72 x 1440 = 1036.8.
        assertTrue(WallpaperHost.drawn().contains("at (0.0,0.0) with height=1440.0 and width=1920.0"));
        assertTrue(WallpaperHost.drawn().contains("at (360.0,0.0) with height=1036.8"));
    }

    @Test
    public void offsetsPanTheImageAndThePreviewStaysCentred() {
        GifWallpaper.GifEngine engine = WallpaperHost.start(1080, 1920, false);
        // Offset 1 pans by the full overhang: 1080 - 2560 = -1480. The frame moves the same
        // amount, from 480 to -1000.
        WallpaperHost.scroll(engine, 1);
        assertTrue(WallpaperHost.drawn().contains("at (-1480.0,0.0) with height=1920.0"));
        assertTrue(WallpaperHost.drawn().contains("at (-1000.0,0.0) with height=1382.4"));
        GifWallpaper.GifEngine preview = WallpaperHost.start(1080, 1920, true);
        WallpaperHost.scroll(preview, 1);
        // The preview at offset 1 lands at -740, half the overhang, the same place as offset 0.5.
        assertTrue(WallpaperHost.drawn().contains("at (-740.0,0.0) with height=1920.0"));
    }

    @Test
    public void filterSettingColoursTheDrawing() {
        WallpaperHost.start(1080, 1920, false);
        // commit() writes synchronously, and the check below expects the redraw with no clock
        // advance.
        prefs().edit().putString("filter", "ghost").commit();
        assertTrue(WallpaperHost.drawn().contains("Bitmap with LightingColorFilter at (-0.0,0.0)"));
    }

    @Test
    public void eachFilterValueHasItsOwnColourFilterAndOthersDrawUnfiltered() {
        GifWallpaper.GifEngine engine = WallpaperHost.start(1080, 1920, false);
        String[] values = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.prefFilterValues);
        Set<String> filters = new HashSet<>();
        for (String value : values) {
            prefs().edit().putString("filter", value).commit();
            filters.add(filterOf(engine));
        }
        // Equal sizes mean no two listed values produce the same filter.
        assertEquals(values.length, filters.size());
        String identity = Arrays.toString(new ColorMatrix().getArray());
        // An unlisted value and a null (removed) value both fall back to the identity matrix, like
        // "none".
        for (String value : new String[]{"none", "neon", null}) {
            prefs().edit().putString("filter", value).commit();
            assertEquals(identity, filterOf(engine));
        }
    }

    @Test
    public void settingsPickIsStoredAndReachesTheRunningEngine() {
        WallpaperHost.start(1080, 1920, false);
        GifWallpaperSettings settings = Robolectric.buildActivity(GifWallpaperSettings.class).setup().get();
        // The settings open on defaults of 20 fps and no filter.
        assertEquals("20", ((ListPreference) settings.findPreference("fps")).getValue());
        assertEquals("none", ((ListPreference) settings.findPreference("filter")).getValue());
        WallpaperHost.pick(settings, "filter", "ghost");
        WallpaperHost.pick(settings, "fps", "10");
        assertEquals("ghost", prefs().getString("filter", null));
        assertEquals("10", prefs().getString("fps", null));
        // The picked filter is already drawn before the clock moves.
        assertTrue(WallpaperHost.drawn().contains("LightingColorFilter"));
        // At 10 fps the engine redraws every 100 ms, not every 50.
        assertFalse(WallpaperHost.drawsWithin(50));
        // The second 50 ms completes the 100 ms period.
        assertTrue(WallpaperHost.drawsWithin(50));
    }

    @Test
    public void hidingOrDestroyingStopsTheRedrawLoop() {
        GifWallpaper.GifEngine engine = WallpaperHost.start(1080, 1920, false);
        engine.onVisibilityChanged(false);
        // While hidden, a whole second passes with nothing posted.
        assertFalse(WallpaperHost.drawsWithin(1000));
        engine.onVisibilityChanged(true);
        assertTrue(WallpaperHost.drawsWithin(50));
        engine.onDestroy();
        // Destroying stops drawing even though the engine was last made visible.
        assertFalse(WallpaperHost.drawsWithin(1000));
    }
}
