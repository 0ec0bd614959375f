/*
 * Shows the wallpaper settings screen. onCreate loads the preference layout and attaches one
 * change listener to the album, count and down-resolution entries. It also fills the album list
 * with folder names found on external storage. The listener accepts a change only for those three
 * keys, updating the summary and showing a toast; the wallpaper engine's own preference listener
 * then reads the stored values. On about three in ten openings, an interstitial ad is requested
 * and shown as soon as it loads.
 */
package fenleno.com.photowall;

import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Defines the key used to store the selected Album.
     */
    public static final String ALBUM_SELECT_KEY = "album";

    /**
     * Defines the key used to store the number of pictures.
     */
    public static final String PICTURE_SELECT_COUNT = "countPic";

    /**
     * Defines the key used to store Down Resolution.
     */
    public static final String DOWN_RESOLUTION_KEY = "downResolution";


    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        addPreferencesFromResource(R.xml.prefs);


        // Change count picture
        Preference selectCountPicPref = findPreference(PICTURE_SELECT_COUNT);
        // The same listener serves all three preferences and tells them apart by key.
        selectCountPicPref.setOnPreferenceChangeListener(prefChangeListener);

        // Change album
        Preference selectAlbumPref = findPreference(ALBUM_SELECT_KEY);
        selectAlbumPref.setOnPreferenceChangeListener(prefChangeListener);

        // Change Resolution
        Preference downResolutionPref = findPreference(DOWN_RESOLUTION_KEY);
        downResolutionPref.setOnPreferenceChangeListener(prefChangeListener);


        // Get Firt count pic
        ListPreference countListPref = (ListPreference) findPreference(PICTURE_SELECT_COUNT);
        CharSequence currText = countListPref.getEntry();
        // Shows the label of the stored count; if the stored value matches no entry, getEntry
        // returns null and no summary text is shown.
        countListPref.setSummary(currText);

        // Get First Album
        ListPreference albumListPref = (ListPreference) findPreference(ALBUM_SELECT_KEY);

        // Lista de folders fuera de Galeria
        File[] dirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (dirs == null) dirs = new File[0];
        List<String> folders = new ArrayList<String>();
        // "All" makes AnalogClock.loadPics query without an album filter; every other name is
        // matched against the bucket display name of MediaStore images.
        folders.add("All");
        folders.add("Camera");

        // listFiles() returns null when the directory cannot be read; it then counts as empty.
        for (File f : dirs) {
            // Every direct subfolder of the public Pictures directory is listed, whether or not it
            // holds images.
            if (f.isDirectory())
                folders.add(f.getName());
        }

        // Lista de folders fuera de Galeria en el storage externo
        dirs = Environment.getExternalStorageDirectory().listFiles();
        if (dirs == null) dirs = new File[0];

        // Top-level folders of external storage are added only if they directly contain a file
        // ending in .jpg or .png. The check is case-sensitive and not recursive, and a name
        // already listed can be added again.
        for (File f : dirs) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files == null) files = new File[0];
                int count = 0;
                for (File ff : files)
                    if (ff.getName().endsWith(".jpg") || ff.getName().endsWith(".png"))
                        count++;

                if (count > 0)
                    folders.add(f.getName());
            }
        }

        if (albumListPref != null) {
            // Entries double as entry values, so the stored preference value is the bare folder
            // name.
            CharSequence[] entries = new String[folders.size()];
            int i = 0;
            for (String s : folders) {
                entries[i] = s;
                i++;
            }

            albumListPref.setEntries(entries);
            albumListPref.setEntryValues(entries);
        }

        // Read after the entries are replaced, so the summary shows the stored album only if its
        // name is still in the new list.
        currText = albumListPref.getEntry();
        albumListPref.setSummary(currText);


        // Interstitial ad
        Random r = new Random();
        int rand = r.nextInt(100);

        // nextInt(100) gives 0 to 99, so 30 of the 100 values request an ad.
        if (rand < 30) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it loads, while the settings screen is open.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            });

            requestNewInterstitial();
        }

    }

    /**
     * Verify the preference changed
     */
    private Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Stays false for any other key, which makes that preference reject the new value.
            boolean result = false;
            if (ALBUM_SELECT_KEY.equals(preference.getKey())) {
                String value = (String) newValue;
                preference.setSummary(value);
                Toast.makeText(getApplicationContext(), "Album: " + value, Toast.LENGTH_SHORT).show();
                result = true;
            } else if (PICTURE_SELECT_COUNT.equals(preference.getKey())) {
                String value = (String) newValue;
                preference.setSummary(value);
                Toast.makeText(getApplicationContext(), "Photos count: " + value, Toast.LENGTH_SHORT).show();
                result = true;
            } else if (DOWN_RESOLUTION_KEY.equals(preference.getKey())) {
                // This value arrives as a Boolean and no summary is set, so only the toast reports
                // the new state.
                boolean value = (Boolean) newValue;
                Toast.makeText(getApplicationContext(), "Down Resolution: " + (value ? "Active" : "Disabled"), Toast.LENGTH_SHORT).show();
                result = true;
            }

            return result;
        }
    };


    // ----------------------------------------------------------------------------
    // Google Play settings
    // ----------------------------------------------------------------------------

    // Interstitial: The current InterstitialAd.
    InterstitialAd mInterstitialAd;

    /**
     * Call on Google ads.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }


}
