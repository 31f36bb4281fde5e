/*
 * Helpers shared by the Robolectric tests give access to the application and its default shared
 * preferences. They also build the stored form of multi-select values, find queued WorkManager
 * work by tag and release it, drain the main looper, and read and write files.
 */
package com.cybevex.cgspeedcamdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests. */
class TestSupport {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Several choices as a multi-select preference stores them. */
    static String multi(String... values) {
        // multi("moscow", "spb") gives the two values with the separator between them; a single
        // value comes back alone, with no separator.
        return String.join("OV=I=XseparatorX=I=VO", values);
    }

    static List<WorkInfo> works(String tag) throws Exception {
        return WorkManager.getInstance(app()).getWorkInfosByTag(tag).get();
    }

    /** Lets the queued work under the tag run, as a device does once its network is there. */
    static void runWork(String tag) throws Exception {
        // Only ENQUEUED work is still waiting on its constraints; running or finished work is
        // skipped. idle() then runs whatever the work posted to the main thread.
        for (WorkInfo work : works(tag)) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(work.getId());
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(File file, String charset) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
    }

    static void write(File file, String text) throws Exception {
        // Missing parent folders are created first, so a nested path under the files folder can be
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
