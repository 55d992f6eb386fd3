package com.garmera.android.livewallpapers.janephoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ListView;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Stand-in for the Android system, the wallpaper's host: it finds the wallpaper as the picker
 * does, binds the service, hands its engine a surface with its size, visibility and scroll
 * offsets, and opens the settings screen, printing what a user would see.
 * Run: mvn -B -q test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperHost.CanvasSurface.class, WallpaperHost.PreviewFlag.class})
public class WallpaperHost {

    /** The window's surface: each lock hands out a canvas over a bitmap of the surface's size. */
    @Implements(Surface.class)
    public static class CanvasSurface extends ShadowSurface {
        static Bitmap posted;

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            if (!isValid()) throw new IllegalStateException("Surface has been released");
            posted = Bitmap.createBitmap(dirty.width(), dirty.height(), Bitmap.Config.ARGB_8888);
            return new Canvas(posted);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    /** Whether the host shows the engine as the picker's preview. */
    @Implements(WallpaperService.Engine.class)
    public static class PreviewFlag {
        static boolean preview;

        @Implementation
        protected boolean isPreview() {
            return preview;
        }
    }

    static WallpaperInfo find() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo service = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        return new WallpaperInfo(RuntimeEnvironment.getApplication(), service);
    }

    /** Binds the service and shows its engine on a surface of the given size. */
    static GifWallpaper.GifEngine start(int width, int height, boolean preview) {
        PreviewFlag.preview = preview;
        GifWallpaper service = Robolectric.setupService(GifWallpaper.class);
        GifWallpaper.GifEngine engine = (GifWallpaper.GifEngine) service.onCreateEngine();
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        resize(engine, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static void resize(GifWallpaper.GifEngine engine, int width, int height) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        ((BaseSurfaceHolder) holder).setSurfaceFrameSize(width, height);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    /** Hides and destroys the engine as the system does, releasing its surface. */
    static void stop(GifWallpaper.GifEngine engine) {
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.getSurfaceHolder().getSurface().release();
        engine.onDestroy();
    }

    static void scroll(GifWallpaper.GifEngine engine, float xOffset) {
        engine.onOffsetsChanged(xOffset, 0.5f, 0.25f, 0, 0, 0);
    }

    static void scrollThrough(GifWallpaper.GifEngine engine, String where) {
        for (float offset : new float[]{0, 0.5f, 1}) {
            scroll(engine, offset);
            System.out.println("   " + where + " scrolled to " + offset + ": " + drawn());
        }
    }

    /** What the last posted frame shows: each bitmap drawn, its filter and where it lands. */
    static String drawn() {
        return shadowOf(CanvasSurface.posted).getDescription();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the engine draws a frame while the clock advances by the given time. */
    static boolean drawsWithin(long millis) {
        CanvasSurface.posted = null;
        advance(millis);
        return CanvasSurface.posted != null;
    }

    /** Picks a value as a user does: a click on the setting's row, then on the choice. */
    static void pick(PreferenceActivity settings, String key, String value) {
        ListView rows = settings.getListView();
        ListPreference row = (ListPreference) settings.findPreference(key);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) == row) rows.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, row.findIndexOfValue(value), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        WallpaperInfo info = find();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        System.out.println("1. Picker lists: " + info.loadLabel(pm) + " - " + info.loadDescription(pm)
                + "\n   settings: " + info.getSettingsActivity());

        System.out.println("2. Wallpaper on a 1080x1920 surface:");
        GifWallpaper.GifEngine engine = start(1080, 1920, false);
        for (int i = 0; i < 4; i++, advance(50))
            System.out.println("   frame " + engine.mGifLoadedFrame + ": " + drawn());
        scrollThrough(engine, "home screen");
        GifWallpaper.GifEngine preview = start(1080, 1920, true);
        scrollThrough(preview, "preview");
        stop(preview);
        PreviewFlag.preview = false;

        System.out.println("3. Settings (" + info.getSettingsActivity() + "):");
        PreferenceActivity settings = Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(PreferenceActivity.class)).setup().get();
        for (String key : new String[]{"fps", "filter"}) {
            ListPreference row = (ListPreference) settings.findPreference(key);
            System.out.println("   " + row.getTitle() + ": " + row.getEntry()
                    + " of " + String.join(", ", row.getEntries()));
        }
        pick(settings, "filter", "sepia");
        pick(settings, "fps", "10");
        System.out.println("   picked Sepia and 10 fps; the engine now has filter " + engine.mFilter
                + " at " + engine.mPlaybackFps + " fps and draws: " + drawn());
        int before = engine.mGifLoadedFrame;
        advance(100);
        System.out.println("   after 100 ms: frame " + before + " -> " + engine.mGifLoadedFrame);

        System.out.println("4. Hidden:");
        engine.onVisibilityChanged(false);
        System.out.println("   frames drawn in the next second: " + (drawsWithin(1000) ? "some" : "none"));
    }
}
