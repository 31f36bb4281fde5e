/*
 * Tests of the region and type list update. Clicking "updateRegions" in the settings queues one
 * "LIST_UPDATE" work that needs a connected network. Running that work stores both files and their
 * versions. The main screen then prompts the user, and accepting the prompt makes those versions
 * current so the settings lists show the new entries. A second test checks that failed fetches
 * keep the earlier file and version.
 */
package com.cybevex.cgspeedcamdownloader;

import static com.cybevex.cgspeedcamdownloader.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import java.io.File;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The region and type list update, from the settings screen to the main screen's prompt. */
@RunWith(RobolectricTestRunner.class)
public class ListUpdateTest {
    LocalServer server;
    File folder;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The same folder that UpdateSourcesWorker writes to.
        folder = new File(app().getExternalFilesDir(null), "cgspeedcamdownloader");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a minimal list file with the version in lastupdate and one string entry whose name is
     * the shown entry. For example, list(7, "Novosibirsk", "nsk").
     */
    static String list(int version, String name, String value) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n<lastupdate>" + version
                + "</lastupdate>\n<string name=\"" + name + "\">" + value + "</string>\n</resources>\n";
    }

    /**
     * A fresh settings screen on each call, so its lists are built from the files as they are now.
     */
    ListPreferenceMultiSelect listOnSettingsScreen(String key) {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        return (ListPreferenceMultiSelect) settings.findPreference(key);
    }

    @Test
    public void newerListsAreFetchedOfferedAndShownInSettings() throws Exception {
        server.answer("/regions.xml", list(7, "Novosibirsk", "nsk"));
        // The escaped "&amp;" must reach the settings list as "noise & light".
        server.answer("/filter_list.xml", list(5, "Noise cameras", "noise &amp; light"));
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();

        settings.findPreference("updateRegions").performClick(settings.getPreferenceScreen());
        assertEquals("Updating the region and file type lists…", ShadowToast.getTextOfLatestToast());
        WorkInfo queued = null;
        // Exactly one queued update is expected; assertNull fails on a second one.
        for (WorkInfo work : works("LIST_UPDATE")) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                assertNull("one queued list update", queued);
                queued = work;
            }
        }
        // queued is null, and this line throws, if no update was queued.
        assertEquals(NetworkType.CONNECTED, queued.getConstraints().getRequiredNetworkType());
        runWork("LIST_UPDATE");

        // The saved file matches the server body exactly.
        assertEquals(list(7, "Novosibirsk", "nsk"), read(new File(folder, "regions_latest.xml"), "UTF-8"));
        assertEquals("7", prefs().getString("latestBaseListVersion", ""));
        assertEquals("5", prefs().getString("latestFilterListVersion", ""));
        // Stamped only after both lists were fetched.
        assertTrue(prefs().getLong("lastListRunTime", 0) > 0);

        // The prompt comes from the list check in MainActivity.onCreate.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lists update", org.robolectric.Shadows.shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the prompt's work finish before the current versions are read.
        idle();
        assertEquals("7", prefs().getString("currentBaseListVersion", ""));
        assertEquals("5", prefs().getString("currentFilterListVersion", ""));

        // Region names are the shown entries, and type values are the stored entry values.
        assertEquals(Arrays.asList("Novosibirsk"), Arrays.asList(listOnSettingsScreen("regionPref").getEntries()));
        assertEquals(Arrays.asList("noise & light"), Arrays.asList(listOnSettingsScreen("typePref").getEntryValues()));
    }

    @Test
    public void failedFetchKeepsTheEarlierListsAndVersions() throws Exception {
        // An earlier version-3 region file exists, but no earlier type file does.
        write(new File(folder, "regions_latest.xml"), list(3, "Kazan", "kazan"));
        prefs().edit().putString("latestBaseListVersion", "3").commit();
        server.answers.put("/regions.xml", new MockResponse().setResponseCode(500).setBody("error"));
        server.answers.put("/filter_list.xml", new MockResponse().setResponseCode(500).setBody("error"));

        // Queued directly instead of from the settings screen.
        CgUtils.scheduleListUpdate(app());
        runWork("LIST_UPDATE");

        assertEquals(list(3, "Kazan", "kazan"), read(new File(folder, "regions_latest.xml"), "UTF-8"));
        // A failed type fetch creates no file and leaves "latestFilterListVersion" unset.
        assertFalse(new File(folder, "filter_list_latest.xml").exists());
        assertEquals("3", prefs().getString("latestBaseListVersion", ""));
        assertEquals("", prefs().getString("latestFilterListVersion", ""));
    }
}
