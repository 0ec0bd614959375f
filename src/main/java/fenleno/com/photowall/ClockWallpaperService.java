/*
 * Runs a live wallpaper that crossfades album pictures. Each engine owns an AnalogClock view and
 * draws it onto the wallpaper surface through a Handler loop. While a fade runs, the loop redraws
 * every 40 ms. Once AnalogClock.anima reports the fade finished, the loop waits 10 seconds before
 * starting the next fade. A SharedPreferences listener updates the fields the loop reads, and the
 * visibility and surface callbacks start or stop the loop.
 */
package fenleno.com.photowall;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class ClockWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ClockWallpaperEngine();
    }

    private class ClockWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Bound to the looper of the thread that constructs the engine, so every scheduled draw
         * runs on that thread.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private boolean visible = true;
        /**
         * True only for the single frame in which anima reports a finished fade; it picks the
         * 10-second delay instead of the 40 ms frame delay.
         */
        private boolean sleep = false;
        private SharedPreferences prefs;
        private String selectedFolder;
        private int countPic;
        private boolean downResolution;

        private AnalogClock clock;

        private int width;
        private int height;
        private int bgColor;


        public ClockWallpaperEngine() {
            prefs = PreferenceManager.getDefaultSharedPreferences(ClockWallpaperService.this);
            prefs.registerOnSharedPreferenceChangeListener(this);

            selectedFolder = prefs.getString(SettingsActivity.ALBUM_SELECT_KEY, "");
            // The count preference is stored as a string, hence the parse; "5" is used when
            // nothing is stored.
            countPic = Integer.parseInt(prefs.getString(SettingsActivity.PICTURE_SELECT_COUNT, "5"));
            downResolution = prefs.getBoolean(SettingsActivity.DOWN_RESOLUTION_KEY, false);

            bgColor = Color.parseColor("#FF222222");
            clock = new AnalogClock(getApplicationContext(), selectedFolder, countPic, downResolution);

            // Starts the draw loop; each run of draw schedules the next one itself.
            handler.post(drawRunner);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {

            this.visible = visible;

            if (visible) {
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        private void draw() {

            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;

            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    draw(canvas);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            // Drops any run still queued, such as one posted by onVisibilityChanged while another
            // was pending, so at most one loop stays scheduled.
            handler.removeCallbacks(drawRunner);

            if (visible) {
                if (sleep) {
                    // Album changes take effect only here, between fades.
                    // onSharedPreferenceChanged just records the new folder, and the list is
                    // reloaded when it differs from the clock's current album.
                    if (!selectedFolder.equals(clock.getAlbum())) {
                        clock.loadPics(getApplicationContext(), selectedFolder, countPic, downResolution);
                    }

                    handler.postDelayed(drawRunner, 10000);
                } else {
                    // 1000 / 25 = 40 ms, about 25 frames per second while the alpha steps toward
                    // 255.
                    handler.postDelayed(drawRunner, 1000 / 25);
                }
            }
        }

        public void draw(Canvas canvas) {

            canvas.drawColor(bgColor);

            // config must come before anima, because anima may decode a new picture, which is
            // scaled to the size set here.
            clock.config(width, height);
            sleep = clock.anima(width, height);
            // View.draw calls onDraw, which paints both slots and advances the fade alpha for the
            // next frame.
            clock.draw(canvas);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (SettingsActivity.ALBUM_SELECT_KEY.equals(key)) {
                selectedFolder = sharedPreferences.getString(SettingsActivity.ALBUM_SELECT_KEY, "");
            }

            if (SettingsActivity.PICTURE_SELECT_COUNT.equals(key)) {
                countPic = Integer.parseInt(sharedPreferences.getString(SettingsActivity.PICTURE_SELECT_COUNT, "5"));
                // A new count reloads the list at once, using whichever folder was recorded last.
                clock.loadPics(getApplicationContext(), selectedFolder, countPic, downResolution);
            }

            if (SettingsActivity.DOWN_RESOLUTION_KEY.equals(key)) {
                downResolution = sharedPreferences.getBoolean(SettingsActivity.DOWN_RESOLUTION_KEY, false);
                // Only the flag changes; pictures already decoded keep their color depth until the
                // next one is loaded.
                clock.setDownResolution(downResolution);
            }
        }
    }
}
