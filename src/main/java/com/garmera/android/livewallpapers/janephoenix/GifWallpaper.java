/*
 * Animates a live wallpaper: a static base image is scaled to cover the surface, and one JPEG from
 * the frames asset folder is drawn over it, chosen from elapsed uptime and the playback rate. The
 * engine redraws on preference, surface, offset and visibility changes. While visible, each draw
 * posts the next one through a handler, so the loop stops only when visibility is lost, the
 * surface is destroyed or the engine is destroyed. Preferences supply the rate and a colour
 * filter, which is applied to both layers through one shared Paint.
 */
package com.garmera.android.livewallpapers.janephoenix;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Locale;

public class GifWallpaper extends WallpaperService {

    public static final String SHARED_PREFS_NAME="preferences";
    private static final String TAG = "GIFWALL";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new GifEngine();
    }

    /**
     * Listens to its own preferences from construction until onDestroy unregisters it.
     */
    class GifEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        Bitmap mBaseBitmap;
        /**
         * Area in base-image pixels where overlay frames are drawn; drawFrame maps it with the
         * same scale and horizontal shift as the base image.
         */
        Rect mGifFramesOffset = new Rect(75, 0, 292, 216);
        /**
         * Currently decoded overlay frame; it is also handed to the next decode as inBitmap for
         * reuse.
         */
        Bitmap mFrameDiffBitmap;
        BufferedInputStream mFrameDiffBuffer;
        /**
         * Shared decode options; inBitmap is reassigned before every frame decode.
         */
        BitmapFactory.Options mFrameDiffOpts;
        int mWidth;
        int mHeight;
        float mOffsetX;
        float mPreviewOffset = 0.5f;
        float mPlaybackFps;
        String mFilter;
        String mDefaultPlaybackFps="20";
        /**
         * Index of the frame held in mFrameDiffBitmap; -1 means none, so the next loadCurrentFrame
         * decodes.
         */
        int mGifLoadedFrame=-1;
        int mGifFramesCount=0;
        /**
         * Uptime that frame indices are counted from.
         */
        long mStart=-1;
        /**
         * drawFrame schedules the next draw only while this is true.
         */
        boolean mVisible=false;
        private final Handler mHandler = new Handler();
        /**
         * Posted by drawFrame to itself, forming the animation loop.
         */
        private final Runnable mDrawRunner = new Runnable() {
            public void run() {
                drawFrame();
            }
        };


        GifEngine(){
            super();
            mFrameDiffOpts = new BitmapFactory.Options();
            mFrameDiffOpts.inSampleSize=1;

            SharedPreferences prefs=getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
            // A null key makes the listener read every setting once, so mPlaybackFps and mFilter
            // are set.
            onSharedPreferenceChanged(prefs, null);

            mStart=SystemClock.uptimeMillis();

            try {
                BufferedInputStream buf=new BufferedInputStream(getAssets().open("base-frame.png"));
                mBaseBitmap=BitmapFactory.decodeStream(buf);
                buf.close();
                // The number of entries in the frames folder; loadCurrentFrame wraps the frame
                // index modulo this count.
                mGifFramesCount=getAssets().list("frames").length;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences prefs, String key) {
            if(BuildConfig.DEBUG)
                Log.v(TAG, "pref changed: "+key+" -> "+prefs.getString(key, "??"));
            // The rate is stored as a string; the default "20" gives 50 ms per frame.
            mPlaybackFps=Float.parseFloat(prefs.getString("fps", mDefaultPlaybackFps));
            mFilter=prefs.getString("filter", null);
            drawFrame();
        }

        @Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering stops preference changes from reaching this engine, and removing
            // callbacks ends the self-posting draw loop.
            getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
            mHandler.removeCallbacks(mDrawRunner);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // mVisible gates rescheduling in drawFrame; hiding also cancels the draw already
            // pending.
            mVisible=visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawRunner);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if(width!=mWidth || height!=mHeight){
                // On a size change the cached frame is released, so the next decode allocates a
                // new bitmap instead of reusing it; the current frame is decoded again at once.
                if(mFrameDiffBitmap!=null){
                    mFrameDiffBitmap.recycle();
                    mFrameDiffBitmap=null;
                    mGifLoadedFrame=-1;
                }
            }
            mWidth = width;
            mHeight = height;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the flag keeps drawFrame from rescheduling once the surface is gone.
            mVisible=false;
            mHandler.removeCallbacks(mDrawRunner);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // In preview the pan is fixed at 0.5, which centres the image; otherwise the
            // launcher's xOffset, from 0 to 1, selects the visible slice.
            mOffsetX= (isPreview()? mPreviewOffset : xOffset);
            drawFrame();
        }

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    loadCurrentFrame();
                    Paint p=new Paint();
                    // The larger of the two scale factors makes the base image cover the whole
                    // canvas and crops the excess. Example: a 1080x1920 canvas and a 540x480 base
                    // give ratios 2 and 4, so the ratio is 4 and the scaled size is 2160x1920.
                    float ratio=
                            Math.max((float)c.getWidth()/mBaseBitmap.getWidth(), (float)c.getHeight()/mBaseBitmap.getHeight());
                    int scaledWidth=(int)(ratio*mBaseBitmap.getWidth());
                    int scaledHeight=(int)(ratio*mBaseBitmap.getHeight());
                    p.setAntiAlias(true);
                    p.setFilterBitmap(true);
                    applyFilters(p);
                    // Pans across the overflow. With canvas width 1080 and scaled width 2160,
                    // mOffsetX 0.5 gives -540, which centres the image; 0 shows the left edge and
                    // 1 the right edge.
                    float offsetX = mOffsetX*(c.getWidth()-scaledWidth);
                    c.drawBitmap(mBaseBitmap, null,
                            new RectF(offsetX, 0, offsetX+scaledWidth, scaledHeight), p);
                    if(mFrameDiffBitmap!=null){
                        // Only the horizontal position gets the pan offset, because the base image
                        // is always drawn from top 0.
                        RectF frameArea=new RectF(mGifFramesOffset.left*ratio+offsetX, mGifFramesOffset.top*ratio, mGifFramesOffset.right*ratio+offsetX, mGifFramesOffset.bottom*ratio);
                        c.drawBitmap(mFrameDiffBitmap, null, frameArea, p);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Unlocking in finally releases the canvas even when frame loading throws.
                if (c != null) try { holder.unlockCanvasAndPost(c); } catch (Exception e) { }
            }
            // Removing first keeps at most one pending draw, since drawFrame is also called from
            // other callbacks. The delay is 1000/fps ms, so 20 fps gives 50 ms.
            if(mVisible){
                mHandler.removeCallbacks(mDrawRunner);
                mHandler.postDelayed(mDrawRunner, (int)(1000/mPlaybackFps));
            }
        }

        /**
         * Builds the paint's colour filter from mFilter; for null, "none" or an unknown value the
         * matrix stays identity. Because setColorFilter keeps only the last filter, the "ghost"
         * lighting filter replaces the matrix.
         */
        void applyFilters(Paint p){
            ColorMatrix cm = new ColorMatrix();
            ColorMatrix tmpCm = new ColorMatrix();
            ColorFilter colorFilterTint = null;

            if(!"none".equals(mFilter)){
                if("toned_down".equals(mFilter)){
                    cm.setSaturation(0.5f);
                } else if("sepia".equals(mFilter)){
                    cm.set(new float[]{
                            0.393f, 0.769f, 0.189f, 0, 0,
                            0.349f, 0.686f, 0.168f, 0, 0,
                            0.272f, 0.534f, 0.131f, 0, 0,
                            0, 0, 0, 1, 0
                    });
                } else if("grayscale".equals(mFilter)){
                    cm.setSaturation(0);
                } else if("bw".equals(mFilter)){
                    // Each output channel is 0.75*(R+G+B) - 1, the same for all three channels, so
                    // the result is gray.
                    float scale = .75f;
                    cm.set(new float[]{
                            scale,     scale,     scale,     0, -1,
                            scale,     scale,     scale,     0, -1,
                            scale,     scale,     scale,     0, -1,
                            0,             0,             0,     1, 0
                    });
                } else if("polaroid".equals(mFilter)){
                    cm.set(new float[]{
                            1.438f, -0.122f, -0.016f, 0, -0.03f,
                            -0.062f, 1.378f, -0.016f, 0, -0.050f,
                            -0.062f, -0.122f, 1.483f, 0, -0.02f,
                            0, 0, 0, 1, 0
                    });
                } else if("red".equals(mFilter)){
                    // Converts to YUV, rotates about axis 0 (luma) by the given degrees, and
                    // converts back, shifting hue while keeping brightness; "blue" differs only in
                    // the angle.
                    cm.setRGB2YUV();
                    tmpCm.setRotate(0, 40);
                    cm.postConcat(tmpCm);
                    tmpCm.setYUV2RGB();
                    cm.postConcat(tmpCm);
                } else if("blue".equals(mFilter)){
                    cm.setRGB2YUV();
                    tmpCm.setRotate(0, 130);
                    cm.postConcat(tmpCm);
                    tmpCm.setYUV2RGB();
                    cm.postConcat(tmpCm);
                } else if("ghost".equals(mFilter)){
                    // Multiplying by white keeps each channel, and adding 0xFF00ffff drives green
                    // and blue to 255, so only red varies.
                    colorFilterTint=new LightingColorFilter(0xFFffffff, 0xFF00ffff);
                }
            }
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            if(colorFilterTint!=null)
                p.setColorFilter(colorFilterTint);
        }

        /**
         * Uses inBitmap to load next frame, if possible
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        void loadCurrentFrame() throws IOException {

            // Frame index is elapsed ms divided by ms per frame, wrapped by the frame count.
            // Example: at 20 fps a frame lasts 50 ms, so 1234 ms gives 24.68, truncated to 24;
            // with 30 frames the index stays 24.
            long time=SystemClock.uptimeMillis()-mStart;
            int currentFrame=(int)(time/(1000/mPlaybackFps))%mGifFramesCount;

            if(currentFrame!=mGifLoadedFrame){
                // Frame assets use four-digit zero-padded names, e.g. frame 7 is
                // frames/frame0007.jpg, with Latin digits whatever the device's locale.
                String path = String.format(Locale.US, "frames/frame%04d.jpg", currentFrame);
                BufferedInputStream buf=new BufferedInputStream(getAssets().open(path));
                // inBitmap exists only from API 11. Reusing the previous frame's bitmap avoids a
                // new allocation per frame; the first decode passes null.
                boolean inBitmapSupported=Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB;
                if(inBitmapSupported)
                    mFrameDiffOpts.inBitmap=mFrameDiffBitmap;
                mFrameDiffBitmap=BitmapFactory.decodeStream(buf, null, mFrameDiffOpts);
                buf.close();
                // Recording the index lets draws within the same frame period skip decoding.
                mGifLoadedFrame=currentFrame;
            }
        }

    }

}
