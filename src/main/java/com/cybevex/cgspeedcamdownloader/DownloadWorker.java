/*
 * Runs as a WorkManager job that downloads speed-camera databases for each navigation type chosen
 * in preferences. It writes them either to a plain file path or, when SD card support is on,
 * through a Storage Access Framework tree URI. doWork must run first: it fills the context,
 * preference and notification-manager fields that the other methods read, shows a start
 * notification, then calls downloadFiles. For each type, buildUrls and getFileName pair the j-th
 * region URL with the j-th file name, old files are backed up, and each URL is streamed into its
 * file. Multi-region archive types are then merged into one SpeedCam.bkm by mergeTempFiles, and a
 * final notification reports success, an error, or a missing folder permission.
 */
package com.cybevex.cgspeedcamdownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.documentfile.provider.DocumentFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class DownloadWorker extends Worker {
    private static String TAG = "CGSD-DownloadWorker";
    /**
     * These three fields stay null until doWork assigns them, so buildUrls, getFileName and the
     * notification helpers only work once doWork has started.
     */
    SharedPreferences sharedPrefs;
    Context context;
    NotificationManager notificationManager;
    /**
     * One channel ID is shared by the start, result and permission notifications; on Android 8 and
     * later the channel is created in showStartNotification, which therefore has to run before any
     * other notification is posted.
     */
    String channelId = "cgscd_download";


    /**
     * Nothing is set up here; all state is filled in lazily by doWork.
     */
    public DownloadWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);

    }

    /**
     * Posts the "started" notification under the ID R.string.download_service_started; the result
     * and permission notifications reuse that ID, so they replace this one rather than stacking
     * beside it.
     */
    private void showStartNotification() {
        // Create notification channel if Android >=8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Download", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Start notification will be title of the notification
        CharSequence text = context.getText(R.string.download_service_started);

        //Intent to open main activity
        Intent intentOpenMainActivity = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentOpenMainActivity, 0);

        // Create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_icon)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentTitle(context.getText(R.string.download_service_label))
                .setContentIntent(contentIntent);

        // Show notification
        notificationManager.notify(R.string.download_service_started, builder.build());
    }

    /**
     * Returns one URL per selected region, built as base, type folder, region and the selected
     * format types joined by "/". For example, downloadType "cg10", regions [r1, r2] and typePref
     * [t1, t2] give base+"cg77/r1/t1/t2" and base+"cg77/r2/t1/t2". For "custom" the result is the
     * single URL stored in prefURL.
     */
    public String[] buildUrls(String downloadType, Boolean runFromService) {
        String baseArchiveUrl = "";
        String[] urls;

        // runFromService picks the base from a string resource; otherwise a fixed host is used,
        // and downloadFiles always passes false.
        if (runFromService) {
            baseArchiveUrl = context.getString(R.string.base_url);
        } else {
            baseArchiveUrl = "https://speedcamonline.ru/";
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored typePref makes splitValues return null, so type stays "" and every URL
        // ends in a bare "/".
        String[] typeList = ListPreferenceMultiSelect.splitValues(sharedPrefs.getString("typePref", ""));
        String type = "";
        if (typeList != null && typeList.length > 0) {
            for (int j = 0; j < typeList.length; j++) {
                type += typeList[j] + "/";
            }
        }
        // The loop leaves a trailing "/" after the last type; it is cut here so the URL ends with
        // the last type name.
        if (type.endsWith("/")) type = type.substring(0, type.length() - 1);

        // The default of a single space is not the empty string, so splitValues yields one entry
        // holding that space; null only comes from a stored empty value.
        urls = ListPreferenceMultiSelect.splitValues(sharedPrefs.getString("regionPref", " "));
        if (urls == null) urls = new String[0];

        // Ready urls list
        if (downloadType.equals("custom")) {
            urls = new String[1];
            urls[0] =
                    sharedPrefs.getString("prefURL", "");
        } else {
            int urls_len = urls.length;
            String tmp_type;
            // "7way" downloads come from the "nn" folder, so the folder name and the type name
            // differ here.
            if (downloadType.equals("7way")) {
                tmp_type = "nn";
            } else {
                tmp_type = downloadType;
            }

            // These three archive types share the "cg77" server folder; only getFileName and the
            // merge step treat them as archive types.
            if (downloadType.equals("cg10") || downloadType.equals("bgeo") || downloadType.equals("geonet")) {
                tmp_type = "cg77";
            }

            for (int i = 0; i < urls_len; i++) {
                // The array is rewritten in place, so index i here matches item_id in getFileName,
                // which splits regionPref the same way.
                urls[i] = baseArchiveUrl + tmp_type + "/" + urls[i] + "/" + type;
            }
        }
        return urls;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "Starting Worker doWork()");
        // context is assigned inside this call, and it has to be set before the next line uses it
        // to fetch the notification manager.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context = getApplicationContext());
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        showStartNotification();
        downloadFiles();


        // Success is returned even when downloads failed; failures are reported only through the
        // notification that downloadFiles posts.
        return ListenableWorker.Result.success();
    }

    /**
     * Handles every selected type in turn: builds URLs, resolves the target folder, backs up old
     * data, downloads each URL, merges archive parts and deletes a stale speedcam.spdb. Per-URL
     * errors are collected rather than thrown, and the final notification depends on whether any
     * error or permission failure occurred.
     */
    void downloadFiles() {
        String errorMessage = "";

        Boolean permissionDenied = false;

        // The timestamp is taken before any download starts and is saved as lastSync only if the
        // whole run succeeds.
        Long tsLong = (new Date()).getTime();
        String type;


        String[] typeList;
        String[] urls = new String[0];

        // An unset appPref yields one entry holding a single space, which matches none of the
        // named types below.
        typeList = ListPreferenceMultiSelect.splitValues(sharedPrefs.getString("appPref", " "));
        if (typeList == null) typeList = new String[0];

        Boolean allowSdcardSupport = sharedPrefs.getBoolean("pref_key_sdcard_support", false);
        Boolean hideNotification = sharedPrefs.getBoolean("hideNotificationPref", false);

        for (int t2 = 0; t2 < typeList.length; t2++) {
            type = typeList[t2];

            urls = buildUrls(type, false);

            String path = CgUtils.getMapPath(context, type);
            Log.d(TAG, "File path: " + path);

            String uriPath = null;
            int apiVersion = Build.VERSION.SDK_INT;

            // A tree URI is used only when SD card support is on and the API level is at least 21.
            if (allowSdcardSupport  && apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                // useDocAPI below becomes true only when this lookup returns a tree URI string;
                // otherwise the plain path is used even with SD card support on.
                uriPath = CgUtils.getNonEmptyPath(context, type);
            }

            boolean useDocAPI = uriPath != null;
            Log.d(TAG, "useDocAPI: " + useDocAPI);

            // Archive types are backed up once per type before the download loop, whereas every
            // other type is backed up file by file inside it.
            if (type.equals("cg7") || type.equals("cg77") || type.equals("cg10") || type.equals("bgeo") || type.equals("geonet")) {
                CgUtils.createCgBackup(context, useDocAPI, type);
            }

            for (int j = 0; j < urls.length; j++) {
                String fileName = getFileName(type, j);

                if (!type.equals("cg7") && !type.equals("cg77") && !type.equals("cg10") && !type.equals("bgeo") && !type.equals("geonet")) {
                    // The document path passes the tree URI and bare file name, while the file
                    // path passes the directory and the directory joined with the name.
                    if (useDocAPI) CgUtils.createBackup(uriPath, fileName, context, useDocAPI);
                    else CgUtils.createBackup(path, path + fileName, context, useDocAPI);
                }

                DocumentFile sdCardFile = null;

                if (useDocAPI) {
                    Uri treeUri = Uri.parse(uriPath);
                    try {
                        DocumentFile targetDirectory = DocumentFile.fromTreeUri(context, treeUri);
                        sdCardFile = targetDirectory.findFile(fileName);
                        // Any existing document of this name is removed first so the download
                        // writes into a newly created, empty document.
                        if (sdCardFile != null && sdCardFile.exists()) sdCardFile.delete();

                        sdCardFile = targetDirectory.createFile("application/speedcamdownloader", fileName);
                    } catch (SecurityException e) {
                        // A lost folder grant is only flagged here; the download is still
                        // attempted, and the flag later switches the final notification to the
                        // permission request.
                        permissionDenied = true;
                    }
                }

                Log.i(TAG, "File: " + fileName + " URL:" + urls[j]);
                try {
                    URL databaseUrl = new URL(urls[j]);

                    // A fresh client is built for each URL and follows both plain and
                    // HTTP-to-HTTPS redirects.
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                    builder.followRedirects(true);
                    builder.followSslRedirects(true);
                    OkHttpClient client = builder.build();

                    Request.Builder rbuilder = new Request.Builder();
                    rbuilder.url(databaseUrl);
                    rbuilder.addHeader("User-Agent", CgUtils.getUserAgent(context));
                    Request requestdatabase = rbuilder.build();
                    Response responsedatabase = client.newCall(requestdatabase).execute();

                    // Non-2xx responses become an IOException, caught below, so that one failing
                    // region is logged and the loop carries on with the next URL.
                    if (!responsedatabase.isSuccessful()) throw new IOException("HTTP " + responsedatabase.code());

                    InputStream is = new BufferedInputStream(responsedatabase.body().byteStream());

                    // Create the new database file and open it
                    OutputStream os = null;
                    if (useDocAPI && !type.equals("custom")) {
                        // Mode "wa" appends, but the document was created empty just above, so the
                        // result holds only this download.
                        os = context.getContentResolver().openOutputStream(sdCardFile.getUri(), "wa");
                    } else if (type.equals("custom")) {
                        // The prefFile name is used as given, without path. Opened without append,
                        // so each run replaces the file.
                        os = new FileOutputStream(fileName);
                    } else {
                        // Plain storage writes straight to the folder from getMapPath, overwriting
                        // any existing file of this name.
                        os = new FileOutputStream(path + File.separator + fileName);
                    }

                    // Copies the body in 1 KB chunks until read returns -1 at end of stream.
                    byte buffer[] = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();

                    // Close all streams
                    os.close();
                    is.close();
                    responsedatabase.close();
                } catch (Exception e) {
                    // Every failing URL overwrites errorMessage, so after the loop it holds only
                    // the last failure's text, yet any non-empty value marks the run as failed.
                    Log.e(TAG, context.getString(R.string.download_error) + e.getMessage());
                    errorMessage = context.getString(R.string.download_error) +
                            e.getMessage();
                    e.printStackTrace();
                }

            }

            // Merge temporary files into SpeedCam.bkm
            if ((type.equals("cg7") || type.equals("cg77") || type.equals("cg10") || type.equals("bgeo") || type.equals("geonet")) && urls.length > 1) {
                if (useDocAPI) {
                    try {
                        mergeTempFiles(useDocAPI, uriPath);
                    } catch (SecurityException e) {
                        permissionDenied = true;
                    }
                } else {
                    mergeTempFiles(useDocAPI, path);
                }

            }

            // Remove old speedcam.spdb
            if (type.equals("igoext") || type.equals("primo") || type.equals("igo")) {
                // For these types a leftover speedcam.spdb in the target folder is removed after
                // the new files are written.
                if (useDocAPI) {
                    Uri treeUri = Uri.parse(uriPath);
                    DocumentFile sdCardFileOld = DocumentFile.fromTreeUri(context, treeUri).findFile("speedcam.spdb");
                    if (sdCardFileOld != null && sdCardFileOld.exists()) sdCardFileOld.delete();
                } else {
                    File fileToDelete = new File(path + "speedcam.spdb");
                    fileToDelete.delete();
                }

            }

        }

        // A permission failure takes precedence: it replaces any download error with a
        // notification that opens folder selection.
        if (permissionDenied || !errorMessage.equals("")) {
            if (!permissionDenied) {
                showResultNotification(errorMessage);
            } else {
                //Intent to open preferences with folder selection
                Intent intentOpenPreferences = new Intent(context, Preferences.class);
                // SELECT_FOLDER asks the preferences screen to open its folder picker so the user
                // can grant access again.
                intentOpenPreferences.putExtra("SELECT_FOLDER", true);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentOpenPreferences, 0);

                // Create notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_icon)
                        .setContentText(context.getString(R.string.grant_permission_to_folder))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.grant_permission_to_folder)))
                        .setAutoCancel(true)
                        .setContentTitle(context.getText(R.string.grant_permission_to_folder_title))
                        .setContentIntent(contentIntent);

                // Show notification
                notificationManager.notify(R.string.download_service_started, builder.build());

            }
        } else {
            // Because the result notification reuses the start notification's ID, the cancel on
            // the next line removes this success message too when hideNotification is set.
            showResultNotification(context.getString(R.string.download_service_finished_successful));
            if (hideNotification) notificationManager.cancel(R.string.download_service_started);

            // Record timestamp of successful sync operation
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // lastSync is stored as milliseconds since the epoch in string form; commit writes
            // synchronously before the broadcast goes out.
            editor.putString("lastSync", (String.valueOf(tsLong)));
            editor.commit();
            Intent intent = new Intent("com.example.CGSpeedcamDownloader.SYNC").putExtra("status", "ok");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Maps a type and region index to the target file name. Archive types get "SpeedCam.bkm" for a
     * single region, otherwise "<index>.sdcgtmp", so index 2 gives "2.sdcgtmp", which
     * mergeTempFiles later collects. Text types embed the region value, and custom uses prefFile.
     * When regionPref is stored empty, only custom gets a name and every other type gets "".
     */
    public String getFileName(String type, Integer item_id) {
        String filename = "";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // prefFile defaults to a single space, which would then be used as the custom file name.
        String tmpCustomUrl = sharedPrefs.getString("prefFile", " ");

        String[] urls = ListPreferenceMultiSelect.splitValues(sharedPrefs.getString("regionPref", " "));
        if (urls != null) {

            // If archive contains more than one file, create temporary one with unique name
            if (type.equals("cg7") || type.equals("cg77") || type.equals("cg10") || type.equals("bgeo") || type.equals("geonet")) {
                if (urls.length == 1) {
                    filename = "SpeedCam.bkm";
                } else {
                    filename = item_id + ".sdcgtmp";
                }
            } else if (type.equals("nn")) {
                filename = "SpeedCamOnline.ru_downloader_Navitel_" + urls[item_id] + ".txt";
            } else if (type.equals("igo")) {
                filename = "SpeedCamOnline.ru_downloader_igo_" + urls[item_id] + ".txt";
            } else if (type.equals("igoext")) {
                filename = "SpeedCamOnline.ru_downloader_igoext_" + urls[item_id] + ".txt";
            } else if (type.equals("primo")) {
                filename = "SpeedCamOnline.ru_downloader_primo_" + urls[item_id] + ".txt";
            } else if (type.equals("7way")) {
                filename = "SpeedCamOnline.ru_downloader_7way_" + urls[item_id] + ".txt";
            } else if (type.equals("custom")) {
                filename = tmpCustomUrl;
            } else {
                filename = urls[item_id] + ".radar.txt";
            }
        }
        if (urls == null && type.equals("custom")) {
            filename = tmpCustomUrl;
        }

        return filename;
    }

    /**
     * Combines every ".sdcgtmp" file in the folder into a fresh SpeedCam.bkm. It writes one header
     * line, then appends each part without its first line and without lines of one character or
     * fewer. Parts are read and written as windows-1251, taken in the order the directory listing
     * returns them, and each part is deleted once copied.
     */
    private void mergeTempFiles(Boolean useDocAPI, String path) {
        String targetFile;
        ArrayList<DocumentFile> files = new ArrayList<DocumentFile>();

        if (useDocAPI) {
            Uri treeUri = Uri.parse(path);
            DocumentFile targetDirectory = DocumentFile.fromTreeUri(context, treeUri);
            DocumentFile f = targetDirectory.findFile("SpeedCam.bkm");
            // The old SpeedCam.bkm is deleted before a new document is created so the merge starts
            // from an empty file.
            if (f != null && f.exists()) f.delete();

            DocumentFile targetDocument = targetDirectory.createFile("application/speedcamdownloader", "SpeedCam.bkm");

            // The scan covers all ".sdcgtmp" documents in the folder, not just the ones downloaded
            // in this run.
            for (DocumentFile file : targetDirectory.listFiles()) {
                if (file.getName().toLowerCase().endsWith(".sdcgtmp")) {
                    files.add(file);
                }
            }

            try {
                BufferedWriter writer =
                        new BufferedWriter(
                                new OutputStreamWriter(
                                        context.getContentResolver().openOutputStream(targetDocument.getUri(), "w"),
                                        "windows-1251"
                                )
                        );

                // A fixed header line goes first, once; each part's own first line is skipped
                // below so this stays the only header.
                writer.write("2|Radars|1251");
                writer.newLine();

                for (int i = 0; i < files.size(); i++) {
                    BufferedReader inputReader1 = new BufferedReader(
                            new InputStreamReader(context.getContentResolver().openInputStream(files.get(i).getUri()),
                                    "windows-1251")
                    );

                    // Skip the header line of the temporary file
                    String line = inputReader1.readLine();

                    while ((line = inputReader1.readLine()) != null) {
                        // Empty lines and single-character lines are dropped, so stray blank lines
                        // between parts do not reach the merged file.
                        if (line.length() > 1) {
                            writer.write(line);
                            writer.newLine();
                        }
                    }
                    writer.flush();
                    inputReader1.close();
                    // A part is deleted only after its lines are copied; if an IOException
                    // interrupts the merge, the remaining parts stay in the folder.
                    files.get(i).delete();
                }
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            File file = new File(path);

            targetFile = file + "/SpeedCam.bkm";

            final File[] files_array = file.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".sdcgtmp");
                }
            });

            BufferedReader inputReader;
            BufferedWriter outputWriter;

            try {
                // Creating the target truncates any existing SpeedCam.bkm, and closing it after
                // the header lets each part below reopen it in append mode.
                outputWriter =
                        new BufferedWriter(
                                new OutputStreamWriter(
                                        new FileOutputStream(targetFile),
                                        "windows-1251"
                                )
                        );
                outputWriter.write("2|Radars|1251");
                outputWriter.newLine();
                outputWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // listFiles returns null when the path is not a readable directory, and in that case
            // the file keeps only the header.
            if (files_array != null) {

                for (int i = 0; i < files_array.length; i++) {
                    String path_to_file = files_array[i].getPath();

                    try {

                        inputReader = new BufferedReader(
                                new InputStreamReader(new FileInputStream(path_to_file),
                                        "windows-1251")
                        );

                        // Opened with append=true, so each part is added after the header and the
                        // earlier parts instead of replacing them.
                        outputWriter = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(targetFile, true),
                                        "windows-1251"));


                        // Skip the header line of the temporary file
                        String line = inputReader.readLine();

                        while ((line = inputReader.readLine()) != null) {
                            if (line.length() > 1) {
                                outputWriter.write(line);
                                outputWriter.newLine();
                            }
                        }
                        outputWriter.flush();
                        outputWriter.close();
                        inputReader.close();

                        // Remove temp file
                        files_array[i].delete();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Replaces the start notification with the given text, using BigTextStyle so long error
     * messages are not cut to one line. If showToastNotification is on, the same text is also
     * shown as a toast.
     */
    private void showResultNotification(final String text) {
        //Intent to open main activity
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        Intent intentOpenMainActivity = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentOpenMainActivity, 0);
        builder = builder
                .setSmallIcon(R.drawable.ic_icon)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentTitle(getApplicationContext().getText(R.string.download_service_label))
                .setContentIntent(contentIntent);

        notificationManager.notify(R.string.download_service_started, builder.build());

        if (sharedPrefs.getBoolean("showToastNotification", false)) {
            // doWork runs off the main thread, so the toast is posted to the main looper instead
            // of being shown directly.
            Handler mHandler = new Handler(context.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }
}
