package fenleno.com.photowall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host: starts the service, binds its engine, and hands the engine's draw(Canvas) a
 * canvas frame by frame, while the engine's own loop runs on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWallpaperServiceTest {

    private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

    /**
     * The engine draws to this 24x16 bitmap, and frame() reads its centre pixel, (12, 8).
     */
    private final Bitmap screen = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private SharedPreferences prefs;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        addPicture("Trips", "red.png", RED);
        addPicture("Trips", "green.png", GREEN);
        addPicture("Pets", "blue.png", BLUE);
    }

    private static void addPicture(String album, String name, int color) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, name);
        values.put(Media.RELATIVE_PATH, "Pictures/" + album + "/");
        values.put(Media.MIME_TYPE, "image/png");
        Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        Bitmap picture = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Color.TRANSPARENT asks for a file that is not a picture, so decoding it fails.
            if (color == Color.TRANSPARENT) {
                out.write("not a picture".getBytes());
            } else {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // As on a phone, the bucket is the picture's own folder.
        ContentValues bucket = new ContentValues();
        bucket.put(Media.BUCKET_DISPLAY_NAME, album);
        resolver.update(uri, bucket, null, null);
    }

    private void start() {
        engine = Robolectric.setupService(ClockWallpaperService.class).onCreateEngine();
        // This gives the engine the screen's size before the first draw. idle() then runs the
        // tasks posted for now and leaves the next frame scheduled.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, screen.getWidth(), screen.getHeight());
        looper.idle();
    }

    /**
     * Calling draw directly makes each call exactly one frame, whatever the looper has scheduled.
     */
    private int frame() throws Exception {
        Method draw = engine.getClass().getMethod("draw", Canvas.class);
        draw.setAccessible(true);
        draw.invoke(engine, new Canvas(screen));
        return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }

    /** The photo under the veil: the colour whose channel is lit. */
    private static int photo(int pixel) {
        // The veil leaves the lit channel at 0xAA. Integer division then maps 0xAA to 0xFF and any
        // lower value to 0, so (0xAA, 0, 0) gives RED.
        assertEquals(0xAA, Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel))));
        return Color.rgb(Color.red(pixel) / 0xAA * 0xFF, Color.green(pixel) / 0xAA * 0xFF,
                Color.blue(pixel) / 0xAA * 0xFF);
    }

    /** Draws one whole fade; gives the photo faded out and the one faded in. */
    private int[] fade() throws Exception {
        // A fade is 19 frames: the outgoing photo, 16 blends, the incoming photo, and one frame
        // that closes it.
        int out = photo(frame());
        for (int i = 0; i < 16; i++) {
            frame();
        }
        int in = photo(frame());
        frame();
        return new int[]{out, in};
    }

    /**
     * This is the number of milliseconds until the next posted task. A time of Duration.ZERO means
     * no task is posted.
     */
    private long nextDrawIn() {
        return looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void fadesThePhotosOfTheChosenAlbum() throws Exception {
        prefs.edit().putString("album", "Trips").commit();
        start();
        // Frames are 40 ms apart while fading.
        assertEquals(40, nextDrawIn());

        int out = photo(frame());
        for (int i = 1; i < 17; i++) {
            int pixel = frame();
            // With both channels lit, the two Trips photos are being blended.
            assertTrue(Color.red(pixel) > 0 && Color.green(pixel) > 0);
        }
        int in = photo(frame());
        List<Integer> trips = Arrays.asList(RED, GREEN);
        assertTrue(trips.contains(out) && trips.contains(in));
        assertNotEquals(out, in);

        frame();
        // Running the pending frame leaves a 10-second pause before the next fade.
        looper.idleFor(Duration.ofMillis(40));
        assertEquals(10000, nextDrawIn());

        // The next fade never brings back the photo just shown.
        assertEquals(out, fade()[1]);
    }

    @Test
    public void settingsReachTheRunningWallpaper() throws Exception {
        prefs.edit().putString("album", "Trips").commit();
        start();
        fade();
        prefs.edit().putString("album", "Pets").commit();
        // Idling past the pause lets the next fade use the new album.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(BLUE, fade()[1]);

        prefs.edit().putString("album", "All").commit();
        looper.idleFor(Duration.ofSeconds(10));
        // A new count reloads at once, without waiting for a pause.
        prefs.edit().putString("countPic", "1").commit();
        fade();
        int[] next = fade();
        // With one photo, the fade brings back the same photo it fades out.
        assertEquals(next[0], next[1]);
    }

    @Test
    public void albumsWithoutReadablePhotosShowNoneUntilChanged() throws Exception {
        // Broken holds only a file that does not decode, and Empty holds no picture. Frames drawn
        // over either album must not throw.
        addPicture("Broken", "broken.png", Color.TRANSPARENT);
        prefs.edit().putString("album", "Empty").commit();
        start();
        for (int i = 0; i < 19; i++) {
            frame();
        }
        prefs.edit().putString("album", "Broken").commit();
        looper.idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 19; i++) {
            frame();
        }
        prefs.edit().putString("album", "Trips").commit();
        looper.idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 17; i++) {
            frame();
        }
        // The 18th frame of a fade is its incoming photo, so a Trips photo here means the new
        // album took effect.
        assertTrue(Arrays.asList(RED, GREEN).contains(photo(frame())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void downResolutionDecodesLaterPhotosIn4444() throws Exception {
        start();
        for (int i = 0; i < 19; i++) {
            frame();
        }
        prefs.edit().putBoolean("downResolution", true).commit();
        // The next frame decodes image 1 in ARGB_4444, while image 2 keeps ARGB_8888.
        frame();
        Object clock = field(engine, "clock");
        assertEquals(Bitmap.Config.ARGB_4444, ((Bitmap) field(clock, "currentImage1")).getConfig());
        assertEquals(Bitmap.Config.ARGB_8888, ((Bitmap) field(clock, "currentImage2")).getConfig());
    }

    @Test
    public void hidingOrDestroyingStopsTheLoop() throws Exception {
        start();
        engine.onVisibilityChanged(false);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        engine.onVisibilityChanged(true);
        // Becoming visible again posts a draw. idle() runs it, and the loop goes back to 40 ms.
        looper.idle();
        assertEquals(40, nextDrawIn());

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        // Still listening until the engine is destroyed: a count of one makes the second fade
        // repeat its photo.
        prefs.edit().putString("countPic", "1").commit();
        fade();
        int[] second = fade();
        assertEquals(second[0], second[1]);
    }
}
