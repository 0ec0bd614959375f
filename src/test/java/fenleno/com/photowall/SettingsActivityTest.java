package fenleno.com.photowall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // From this tree, the album list must show Trips under Pictures and Photos for its jpg. It
        // must not show Docs, which holds only a text file.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, "Trips").mkdirs());
        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "Photos").mkdirs());
        assertTrue(new File(root, "Photos/beach.jpg").createNewFile());
        assertTrue(new File(root, "Docs").mkdirs());
        assertTrue(new File(root, "Docs/notes.txt").createNewFile());
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** What a preference does first with a user's choice: asks the screen's listener; the caller then saves. */
    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void listsAlbumsAndShowsSavedCount() {
        // A saved count must show as the summary from the moment the screen opens.
        prefs.edit().putString("countPic", "20").commit();
        SettingsActivity activity = open();

        ListPreference album = (ListPreference) activity.findPreference("album");
        assertEquals(new HashSet<>(Arrays.asList("All", "Camera", "Trips", "Photos")),
                new HashSet<>(Arrays.asList(album.getEntryValues())));
        assertEquals("20", activity.findPreference("countPic").getSummary());
    }

    @Test
    public void opensWhenStorageCannotBeListed() {
        // This removes the storage root itself, so listing it fails. The screen must still open,
        // listing All, Camera and Trips in that order.
        deleteAll(Environment.getExternalStorageDirectory());
        ListPreference album = (ListPreference) open().findPreference("album");
        assertEquals(Arrays.asList("All", "Camera", "Trips"), Arrays.asList(album.getEntryValues()));
    }

    /**
     * Children are deleted first, because a directory is deleted only when it is empty.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        assertTrue(file.delete());
    }

    @Test
    public void changesGoThroughTheListenerAndAreSaved() {
        SettingsActivity activity = open();

        ListPreference album = (ListPreference) activity.findPreference("album");
        assertTrue(change(album, "Trips"));
        // This stands for the save the preference makes once the listener returns true.
        album.setValue("Trips");
        assertEquals("Trips", album.getSummary());
        assertEquals("Album: Trips", ShadowToast.getTextOfLatestToast());
        assertEquals("Trips", prefs.getString("album", null));

        ListPreference count = (ListPreference) activity.findPreference("countPic");
        // Nothing has been saved yet, so the summary shows 5.
        assertEquals("5", count.getSummary());
        assertTrue(change(count, "10"));
        count.setValue("10");
        assertEquals("10", count.getSummary());
        assertEquals("Photos count: 10", ShadowToast.getTextOfLatestToast());
        assertEquals("10", prefs.getString("countPic", null));

        CheckBoxPreference down = (CheckBoxPreference) activity.findPreference("downResolution");
        assertTrue(change(down, true));
        down.setChecked(true);
        assertEquals("Down Resolution: Active", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("downResolution", false));
        // Only the listener's toast is checked here; the box is not unchecked.
        assertTrue(change(down, false));
        assertEquals("Down Resolution: Disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialIsShownOnSomeOpeningsOnly() {
        int withAd = 0;
        // Sixty openings let both outcomes turn up. The stub logs one line per shown ad, and that
        // count must match the openings that kept an ad.
        int openings = 60;
        for (int i = 0; i < openings; i++) {
            if (open().mInterstitialAd != null) {
                withAd++;
            }
        }
        assertTrue(withAd > 0 && withAd < openings);
        assertEquals(withAd, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
