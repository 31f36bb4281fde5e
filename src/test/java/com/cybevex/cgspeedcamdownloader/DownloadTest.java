/*
 * Robolectric tests that drive a download end to end. Each test sets the app, region and type
 * preferences and registers server answers at paths such as "/cg7/moscow/fixed". It then presses
 * Download now, lets the broadcast be delivered, runs the queued "SPEEDCAM_DOWNLOAD" work and
 * checks the written files, request headers, preferences and notification text. Every test gets
 * its own LocalServer, which routes the app's fixed host to a local HTTPS server and is shut down
 * afterwards.
 */
package com.cybevex.cgspeedcamdownloader;

import static com.cybevex.cgspeedcamdownloader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The download run, started from the main screen's button, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A new server for each test, so answers from one test never leak into the next.
     */
    LocalServer server;
    File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
    }

    @After
    public void tearDown() throws Exception {
        // Also restores the earlier proxy selector, so later tests are not routed to a stopped
        // server.
        server.shutdown();
    }

    /** Opens the main screen, presses Download now and lets the run go. */
    MainActivity downloadNow() throws Exception {
        // setup() takes the activity through create, start and resume, so the sync receiver is
        // registered before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.downloadNow).performClick();
        // The order matters: idle delivers the button's broadcast, which queues the work that
        // runWork then executes.
        idle();
        runWork("SPEEDCAM_DOWNLOAD");
        return main;
    }

    String notificationText() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by an id equal to the string resource id; getNotification
        // finds nothing if no such notification was posted.
        Notification notification = shadowOf(manager).getNotification(R.string.download_service_started);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    String folder(String type) {
        return CgUtils.getMapPath(app(), type);
    }

    @Test
    public void downloadNowWritesOneRegionForCityGuideAndShowsSyncTime() throws Exception {
        // multi(...) is used wherever a preference holds several choices.
        prefs().edit().putString("appPref", "cg7").putString("regionPref", "moscow")
                .putString("typePref", multi("fixed", "mobile")).commit();
        // Several types are joined into one path: app cg7, region moscow and types fixed and
        // mobile give "/cg7/moscow/fixed/mobile".
        server.answer("/cg7/moscow/fixed/mobile", "cg7 cameras");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView lastSync = (TextView) main.findViewById(R.id.lastSync);
        // "lastSync" is unset at this point, so the label shows never.
        assertEquals("Last successful sync: never", lastSync.getText().toString());
        new File(folder("cg7")).mkdirs();

        main.findViewById(R.id.downloadNow).performClick();
        idle();
        runWork("SPEEDCAM_DOWNLOAD");

        assertEquals("cg7 cameras", read(new File(folder("cg7"), "SpeedCam.bkm"), "UTF-8"));
        // Reaching the fixed host through the proxy first records the tunnel's CONNECT request, so
        // those are skipped to reach the actual GET.
        RecordedRequest request = server.server.takeRequest();
        while (request.getMethod().equals("CONNECT")) request = server.server.takeRequest();
        assertEquals("SpeedCam Downloader/1.0/FREE", request.getHeader("User-Agent"));
        assertNotEquals("", prefs().getString("lastSync", ""));
        // The same TextView was updated by the sync broadcast while the activity stayed resumed.
        assertNotEquals("Last successful sync: never", lastSync.getText().toString());
        assertEquals("Speed cameras downloaded", notificationText());
    }

    @Test
    public void severalRegionsMergeIntoOneCityGuideFile() throws Exception {
        // Each region's answer starts with the same header line "2|Radars|1251" and uses CRLF line
        // ends and a trailing blank line.
        prefs().edit().putString("appPref", "cg77").putString("regionPref", multi("moscow", "spb", "kazan"))
                .putString("typePref", "fixed").commit();
        for (String region : new String[]{"moscow", "spb", "kazan"}) {
            server.answer("/cg77/" + region + "/fixed", "2|Radars|1251\r\n" + region + " camera\r\n\r\n");
        }
        CgUtils.setDefaultPaths(app());
        new File(folder("cg77")).mkdirs();

        downloadNow();

        // Read as windows-1251. The header appears once at the start, CRLF becomes LF and blank
        // lines are dropped, leaving 4 lines: the header plus three cameras. Camera order is not
        // fixed, so the lines are compared as a set.
        String merged = read(new File(folder("cg77"), "SpeedCam.bkm"), "windows-1251");
        assertTrue(merged.startsWith("2|Radars|1251\n"));
        assertEquals(new HashSet<String>(Arrays.asList("2|Radars|1251", "moscow camera", "spb camera", "kazan camera")),
                new HashSet<String>(Arrays.asList(merged.split("\n"))));
        assertEquals(4, merged.split("\n").length);
        // Only the merged file is left in the folder, with no per-region files.
        assertEquals(Arrays.asList("SpeedCam.bkm"), Arrays.asList(new File(folder("cg77")).list()));
    }

    @Test
    public void folderPickedInChooserReceivesTextFilesAndLosesOldDatabase() throws Exception {
        CgUtils.setDefaultPaths(app());
        // The default IGO path is used as the folder the chooser will show and confirm.
        File picked = new File(prefs().getString("prefPathIGO", ""));
        picked.mkdirs();
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // Clicking the preference starts the directory chooser for a result. The chooser is built
        // from that intent, confirmed, and its result is handed back to the settings screen.
        settings.findPreference("prefPathIGO").performClick(settings.getPreferenceScreen());
        Intent chooserIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooserIntent).setup().get();
        TextView shown = (TextView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder);
        assertEquals(picked.getPath(), shown.getText().toString());
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(settings).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(picked.getPath(), prefs().getString("prefPathIGO", ""));

        // An old database in the IGO folder must be removed by the run.
        write(new File(picked, "speedcam.spdb"), "old database");
        new File(folder("nn")).mkdirs();
        prefs().edit().putString("appPref", multi("nn", "igo")).putString("regionPref", "spb").putString("typePref", "fixed").commit();
        server.answer("/nn/spb/fixed", "navitel cameras");
        server.answer("/igo/spb/fixed", "igo cameras");

        downloadNow();

        // Text files are named SpeedCamOnline.ru_downloader_<app>_<region>.txt, with "igo" kept
        // lowercase and "Navitel" capitalised.
        assertEquals("igo cameras", read(new File(picked, "SpeedCamOnline.ru_downloader_igo_spb.txt"), "UTF-8"));
        assertFalse(new File(picked, "speedcam.spdb").exists());
        assertEquals("navitel cameras", read(new File(folder("nn"), "SpeedCamOnline.ru_downloader_Navitel_spb.txt"), "UTF-8"));
    }

    @Test
    public void customUrlReplacesTheCustomFileOnEachRunEvenWithNoRegionChosen() throws Exception {
        File target = new File(storage, "custom.txt");
        // The custom URL points straight at the server's own host and port. The proxy only covers
        // the fixed host, so this request goes direct. No region is chosen.
        prefs().edit().putString("appPref", multi("cg7", "custom")).putString("regionPref", "").putString("prefURL", "http://" + server.server.getHostName() + ":" + server.server.getPort() + "/mine.txt")
                .putString("prefFile", target.getPath()).commit();
        server.answer("/mine.txt", "my cameras");

        // Two runs must leave a single copy of the body, so the custom file is replaced and not
        // appended to.
        downloadNow();
        downloadNow();

        assertEquals("my cameras", read(target, "UTF-8"));
    }

    @Test
    public void runWithNoAppChosenFinishes() throws Exception {
        // An empty app choice still ends with the success notification.
        prefs().edit().putString("appPref", "").commit();

        downloadNow();

        assertEquals("Speed cameras downloaded", notificationText());
    }

    @Test
    public void oldFilesAreBackedUpWhenAsked() throws Exception {
        CgUtils.setDefaultPaths(app());
        write(new File(folder("cg7"), "SpeedCam.bkm"), "old cg7");
        write(new File(folder("nn"), "SpeedCamOnline.ru_downloader_Navitel_spb.txt"), "old navitel");
        // With backups on, each replaced file keeps its old content under the same name plus
        // ".bak".
        prefs().edit().putBoolean("createBackupPref", true).putString("appPref", multi("cg7", "nn"))
                .putString("regionPref", "spb").putString("typePref", "fixed").commit();
        server.answer("/cg7/spb/fixed", "new cg7");
        server.answer("/nn/spb/fixed", "new navitel");

        downloadNow();

        assertEquals("old cg7", read(new File(folder("cg7"), "SpeedCam.bkm.bak"), "UTF-8"));
        assertEquals("new cg7", read(new File(folder("cg7"), "SpeedCam.bkm"), "UTF-8"));
        assertEquals("old navitel", read(new File(folder("nn"), "SpeedCamOnline.ru_downloader_Navitel_spb.txt.bak"), "UTF-8"));
    }

    @Test
    public void sdCardTreeReceivesMergedAndTextFilesWithBackup() throws Exception {
        // Registers the external storage documents provider, so the tree URI below resolves to
        // files under storage.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        File tree = new File(storage, "Card");
        write(new File(tree, "SpeedCam.bkm"), "old merged");
        // The document id "primary:Card" maps to the Card folder under the primary storage.
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Card");
        // Both apps' tree preferences point at the same folder, and two regions are chosen.
        prefs().edit().putBoolean("pref_key_sdcard_support", true).putBoolean("createBackupPref", true)
                .putString("prefPathCG77LLP", treeUri.toString()).putString("prefPathNNLLP", treeUri.toString())
                .putString("appPref", multi("cg77", "nn")).putString("regionPref", multi("moscow", "spb"))
                .putString("typePref", "fixed").commit();
        for (String region : new String[]{"moscow", "spb"}) {
            server.answer("/cg77/" + region + "/fixed", "2|Radars|1251\n" + region + " camera\n");
            server.answer("/nn/" + region + "/fixed", region + " navitel");
        }

        downloadNow();

        assertEquals("old merged", read(new File(tree, "SpeedCam.bkm.bak"), "UTF-8"));
        assertEquals(new HashSet<String>(Arrays.asList("2|Radars|1251", "moscow camera", "spb camera")),
                new HashSet<String>(Arrays.asList(read(new File(tree, "SpeedCam.bkm"), "windows-1251").split("\n"))));
        assertEquals("spb navitel", read(new File(tree, "SpeedCamOnline.ru_downloader_Navitel_spb.txt"), "UTF-8"));
        // Four files: the merged file, its ".bak", and the Navitel texts for moscow and spb.
        assertEquals(4, tree.list().length);
    }

    @Test
    public void serverErrorKeepsLastSyncAndReportsTheError() throws Exception {
        prefs().edit().putString("appPref", "cg7").putString("regionPref", "moscow").putString("typePref", "fixed")
                .putString("lastSync", "1000").commit();
        // Answers are put directly when a non-200 response is needed.
        server.answers.put("/cg7/moscow/fixed", new MockResponse().setResponseCode(500).setBody("error page"));
        CgUtils.setDefaultPaths(app());
        write(new File(folder("cg7"), "SpeedCam.bkm"), "old cg7");

        downloadNow();

        // A failed run leaves "lastSync" at its earlier value and the old file unchanged.
        assertEquals("1000", prefs().getString("lastSync", ""));
        assertEquals("Download error: HTTP 500", notificationText());
        assertEquals("old cg7", read(new File(folder("cg7"), "SpeedCam.bkm"), "UTF-8"));
    }
}
