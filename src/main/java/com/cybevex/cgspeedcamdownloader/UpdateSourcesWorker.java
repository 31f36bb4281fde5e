/*
 * Background worker that downloads the region list and the type list into a folder under the app's
 * external files directory as "*_latest.xml" files. It then records each file's version in shared
 * preferences. doWork makes both fetches in turn and only stamps "lastListRunTime" and reports
 * success when both succeed. fetchList changes a file and its version only after an HTTP success.
 * A file that was written but whose version was not stored can still occur if the later preference
 * write is skipped.
 */
package com.cybevex.cgspeedcamdownloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Worker that fetches the latest region and type lists into the app's external files folder and
 * records their versions, so that CgUtils.checkListUpdates can offer them.
 */
public class UpdateSourcesWorker extends Worker {
    private static String TAG = "CGSD-UpdateSources";

    public UpdateSourcesWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // mkdirs returns false when the folder already exists, and the result is ignored. A folder
        // that cannot be made shows up as an IOException from FileOutputStream in fetchList.
        File folder = new File(context.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader");
        folder.mkdirs();

        // Both fetches run before the result is tested, so a failed region fetch still lets the
        // type list update.
        boolean regions = fetchList(context, sharedPrefs, "regions.xml", new File(folder, "regions_latest.xml"), "latestBaseListVersion");
        boolean filters = fetchList(context, sharedPrefs, "filter_list.xml", new File(folder, "filter_list_latest.xml"), "latestFilterListVersion");
        if (!regions || !filters) {
            return ListenableWorker.Result.failure();
        }
        // Stamped only when both lists arrived. commit writes synchronously, which is fine here
        // because doWork runs off the main thread.
        sharedPrefs.edit().putLong("lastListRunTime", System.currentTimeMillis()).commit();
        return ListenableWorker.Result.success();
    }

    /**
     * Saves the server's list file as target and stores its version under versionKey. A failed
     * fetch leaves the earlier file and version as they were.
     */
    private boolean fetchList(Context context, SharedPreferences sharedPrefs, String listName, File target, String versionKey) {
        // For example, the base URL followed by "regions.xml". The tests serve this as the path
        // "/regions.xml".
        String url = context.getString(R.string.base_url) + listName;
        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", CgUtils.getUserAgent(context))
                    .build();
            // execute blocks, and a network failure throws an IOException that the outer catch
            // turns into false.
            Response response = client.newCall(request).execute();
            try {
                // Returning before the file is opened leaves the earlier file and stored version
                // untouched. The finally block still closes the response.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "List fetch failed: " + url + " " + response.code());
                    return false;
                }
                // The whole body is read into memory and then overwrites target in one write. If
                // the write throws, the version below is not updated.
                byte[] body = response.body().bytes();
                OutputStream os = new FileOutputStream(target);
                os.write(body);
                os.close();
            } finally {
                response.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "List fetch failed: " + url, e);
            return false;
        }
        // The version is read back from the saved file, so it matches what is on disk. In the
        // tests, a list whose lastupdate element is 7 stores "7".
        sharedPrefs.edit().putString(versionKey, CgUtils.readListVersion(target.getPath())).commit();
        return true;
    }
}
